/*
 * Message carrying one ICE candidate from the other side, as a string.
 */
package io.dorrirel.comma.api.responses;

public class OnReceiveIceCandidateResponse {
    public String iceCandidate;
}
