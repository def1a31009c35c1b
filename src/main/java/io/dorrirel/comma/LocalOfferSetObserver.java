/*
 * Logs once the created offer has been set as the local description, reaching the listener through
 * the owning OfferObserver's Comma.
 */
package io.dorrirel.comma;

import signaling.SdpObserverAdapter;

public class LocalOfferSetObserver extends SdpObserverAdapter {

    public final OfferObserver parent;

    public LocalOfferSetObserver(OfferObserver parent) {
        this.parent = parent;
    }

    @Override
    public void onSetSuccess() {
        super.onSetSuccess();

        Comma.getCallListener(this.parent.comma).onLog("SimpleSdpObserver local Sdp set success");
    }
}
