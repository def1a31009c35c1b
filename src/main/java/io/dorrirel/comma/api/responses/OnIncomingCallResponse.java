/*
 * Message announcing an incoming call, shaped like a login's pending call.
 */
package io.dorrirel.comma.api.responses;

public class OnIncomingCallResponse {
    public LoginResponse.Data.PendingCall incomingCall;
}
