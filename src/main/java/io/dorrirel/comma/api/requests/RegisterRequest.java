/*
 * Request body for registering a new device: the account and organization it belongs to, plus
 * device type, platform and name.
 */
package io.dorrirel.comma.api.requests;

public class RegisterRequest {
    public Integer accountType;
    public String accountName;
    public Integer organizationId;
    public String organizationName;
    public Integer deviceType;
    public Integer platformId;
    public String deviceName;

    /**
     * Every field is public and set once here, in the order of the parameters.
     */
    public RegisterRequest(Integer accountType, String accountName, Integer organizationId, String organizationName, Integer deviceType, Integer platformId, String deviceName) {
        this.accountType = accountType;
        this.accountName = accountName;
        this.organizationId = organizationId;
        this.organizationName = organizationName;
        this.deviceType = deviceType;
        this.platformId = platformId;
        this.deviceName = deviceName;
    }
}
