/*
 * Callback base with a no-op default; subclasses override onIncomingCall.
 */
package io.dorrirel.comma;

public class IncomingCallListener {
    public void onIncomingCall(IncomingCall callInfo) {
    }
}
