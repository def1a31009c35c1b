/*
 * Request body carrying a session description as SDP text.
 */
package io.dorrirel.comma.api.requests;

public class SendSdpRequest {
    public String sdp;

    public SendSdpRequest(String sdp) {
        this.sdp = sdp;
    }
}
