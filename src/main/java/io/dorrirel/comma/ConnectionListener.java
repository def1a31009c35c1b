/*
 * No-op callbacks for service start, stop, errors and logs, on top of incoming-call notice;
 * subclasses override what they need.
 */
package io.dorrirel.comma;

import io.reactivex.annotations.Nullable;

public class ConnectionListener extends IncomingCallListener {
    public void onStarted(@Nullable IncomingCall callInfo) {
    }

    public void onStopped() {
    }

    public void onError(String message) {
    }

    public void onLog(String message) {
    }
}
