/*
 * Call-event callbacks with empty bodies, so a listener overrides only the events it needs.
 */
package io.dorrirel.comma;

public class CallListener {
    public void onConnecting() {
    }

    public void onConnected(boolean isVideoCall) {
    }

    public void onDisconnected() {
    }

    public void onError(String message) {
    }

    public void onLog(String message) {
    }
}
