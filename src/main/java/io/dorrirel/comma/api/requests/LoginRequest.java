/*
 * Request body for logging in with a device id and secret saved at registration, plus a device
 * name.
 */
package io.dorrirel.comma.api.requests;

public class LoginRequest {
    public String deviceId;
    public String deviceSecret;
    public String deviceName;

    public LoginRequest(String deviceId, String deviceSecret, String deviceName) {
        this.deviceId = deviceId;
        this.deviceSecret = deviceSecret;
        this.deviceName = deviceName;
    }
}
