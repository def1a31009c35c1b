/*
 * Login reply with the local user id and any call left pending while the device was offline.
 */
package io.dorrirel.comma.api.responses;

public class LoginResponse extends BaseResponse {
    public Data data;

    public static class Data {
        public Integer localUserId;
        public PendingCall pendingCall;

        public static class PendingCall {
            public Integer localCallerId;
            public String callerName;
            public Integer callType;
        }
    }
}
