/*
 * Registration reply carrying the new device's id and secret for later logins.
 */
package io.dorrirel.comma.api.responses;

public class RegisterResponse extends BaseResponse {
    public Data data;

    public static class Data {
        public String deviceId;
        public String deviceSecret;
    }
}
