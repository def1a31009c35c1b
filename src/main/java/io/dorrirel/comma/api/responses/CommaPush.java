package io.dorrirel.comma.api.responses;

/**
 * Incoming call announced by a push's "WebRtcSdkPush" field
 */
public class CommaPush extends LoginResponse.Data.PendingCall {
}
