/*
 * Drives the caller's side of the SDP exchange. A created offer becomes the local description and
 * is passed to Comma.sendSdp, and a hub handler is then registered to wait for the remote reply.
 * That handler applies the reply as the remote description, and RemoteOfferSetObserver unregisters
 * the handler once the set succeeds.
 */
package io.dorrirel.comma;

import signaling.InboundMessageType;
import signaling.SdpObserverAdapter;

import io.dorrirel.comma.api.responses.OnReceiveSdpResponse;

import org.webrtc.SessionDescription;

public class OfferObserver extends SdpObserverAdapter {

    public final Comma comma;

    public OfferObserver(Comma comma) {
        this.comma = comma;
    }

    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
        Comma.getCallListener(this.comma).onLog("Create Offer: success. Sdp = " + sessionDescription.description);

        Comma.getPeerConnection(this.comma).setLocalDescription(new LocalOfferSetObserver(this), sessionDescription);
        Comma.sendSdp(this.comma, sessionDescription);

        // Registered once for each successful offer; RemoteOfferSetObserver removes it after a
        // successful set.
        Comma.getHubConnection(this.comma).on(InboundMessageType.RECEIVED_SDP.getValue(), (OnReceiveSdpResponse onSdpResponse) -> {

            Comma.getCallListener(this.comma).onLog(InboundMessageType.RECEIVED_SDP.getValue() + " remote Sdp = " + onSdpResponse.sdp);

            // The incoming text is always typed as ANSWER, since it replies to the offer made
            // here.
            SessionDescription remoteSdp = new SessionDescription(SessionDescription.Type.ANSWER, onSdpResponse.sdp);
            Comma.getPeerConnection(this.comma).setRemoteDescription(new RemoteOfferSetObserver(this), remoteSdp);
        }, OnReceiveSdpResponse.class);
    }

    @Override
    public void onCreateFailure(String error) {
        super.onCreateFailure(error);

        // The listener hears of the disconnect before the error and the log message.
        Comma.getCallListener(comma).onDisconnected();
        Comma.getCallListener(comma).onError("Create Offer: failure. Error = " + error);
        Comma.getCallListener(comma).onLog("Create Offer: failure. Error = " + error);
    }
}
