/*
 * Handles the result of applying the remote answer to an offer: on success it logs and unregisters
 * the RECEIVED_SDP hub handler that OfferObserver added.
 */
package io.dorrirel.comma;

import signaling.InboundMessageType;
import signaling.SdpObserverAdapter;

public class RemoteOfferSetObserver extends SdpObserverAdapter {

    public final OfferObserver parent;

    public RemoteOfferSetObserver(OfferObserver parent) {
        this.parent = parent;
    }

    @Override
    public void onSetSuccess() {
        super.onSetSuccess();

        Comma comma = this.parent.comma;

        Comma.getCallListener(comma).onLog("Set Remote Description: success");

        // Later SDP messages are then no longer applied by that handler.
        Comma.getHubConnection(comma).remove(InboundMessageType.RECEIVED_SDP.getValue());
    }
}
