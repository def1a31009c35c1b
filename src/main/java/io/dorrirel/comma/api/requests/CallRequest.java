/*
 * Request body naming the user to call and the kind of call.
 */
package io.dorrirel.comma.api.requests;

public class CallRequest {
    public Integer calleeId;
    public Integer callType;

    public CallRequest(Integer calleeId, Integer callType) {
        this.calleeId = calleeId;
        this.callType = callType;
    }
}
