/*
 * Logs once the created answer has been set as the local description, reaching the listener
 * through the AnswerObserver that made it.
 */
package io.dorrirel.comma;

import signaling.SdpObserverAdapter;

public class LocalAnswerSetObserver extends SdpObserverAdapter {

    public final AnswerObserver parent;

    public LocalAnswerSetObserver(AnswerObserver parent) {
        this.parent = parent;
    }

    @Override
    public void onSetSuccess() {
        super.onSetSuccess();

        Comma.getCallListener(this.parent.comma).onLog("Set Local Description: success");
    }
}
