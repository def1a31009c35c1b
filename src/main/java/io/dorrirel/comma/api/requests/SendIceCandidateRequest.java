/*
 * Request body carrying one local ICE candidate as a string.
 */
package io.dorrirel.comma.api.requests;

public class SendIceCandidateRequest {
    public String iceCandidate;

    public SendIceCandidateRequest(String iceCandidate) {
        this.iceCandidate = iceCandidate;
    }
}
