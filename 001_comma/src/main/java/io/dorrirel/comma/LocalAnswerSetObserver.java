package io.dorrirel.comma;

import a.a.a.e;

public class LocalAnswerSetObserver extends e {

    public final AnswerObserver parent;

    public LocalAnswerSetObserver(AnswerObserver parent) {
        this.parent = parent;
    }

    @Override
    public void onSetSuccess() {
        super.onSetSuccess();

        Comma commaInstance = this.parent.comma;
        Comma.g(commaInstance).onLog("Set Local Description: success");
    }
}
