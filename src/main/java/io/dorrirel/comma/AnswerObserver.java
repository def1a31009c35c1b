/*
 * Handles the outcome of creating a WebRTC answer: success sets it as the local description and
 * passes it to Comma.sendSdp, while failure reports a disconnect, an error and a log line.
 */
package io.dorrirel.comma;

import signaling.SdpObserverAdapter;

import org.webrtc.SessionDescription;

public class AnswerObserver extends SdpObserverAdapter {

    public final Comma comma;

    public AnswerObserver(Comma comma) {
        this.comma = comma;
    }

    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
        Comma.getCallListener(this.comma).onLog("Create Answer: success. Sdp = " + sessionDescription.description);

        // The set completes asynchronously through LocalAnswerSetObserver, and the send below does
        // not wait for it.
        Comma.getPeerConnection(this.comma).setLocalDescription(new LocalAnswerSetObserver(this), sessionDescription);
        Comma.sendSdp(this.comma, sessionDescription);
    }

    @Override
    public void onCreateFailure(String error) {
        super.onCreateFailure(error);

        Comma.getCallListener(comma).onDisconnected();
        Comma.getCallListener(comma).onError("Create Answer: failure. Error = " + error);
        Comma.getCallListener(comma).onLog("Create Answer: failure. Error = " + error);
    }
}
