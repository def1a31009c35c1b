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
        Comma.g(this.comma).onLog("Create Answer: success. Sdp = " + sessionDescription.description);

        Comma.a(this.comma).setLocalDescription(new LocalAnswerSetObserver(this), sessionDescription);
        Comma.a(this.comma, sessionDescription);
    }

    @Override
    public void onCreateFailure(String error) {
        super.onCreateFailure(error);

        Comma.g(comma).onDisconnected();
        Comma.g(comma).onError("Create Answer: failure. Error = " + error);
        Comma.g(comma).onLog("Create Answer: failure. Error = " + error);
    }
}
