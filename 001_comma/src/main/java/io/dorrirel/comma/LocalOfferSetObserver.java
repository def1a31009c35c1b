package io.dorrirel.comma;

import a.a.a.e;

public class LocalOfferSetObserver extends e {

    public final OfferObserver parent;

    public LocalOfferSetObserver(OfferObserver parent) {
        this.parent = parent;
    }

    @Override
    public void onSetSuccess() {
        super.onSetSuccess();

        Comma commaInstance = this.parent.comma;
        Comma.g(commaInstance).onLog("SimpleSdpObserver local Sdp set success");
    }
}
