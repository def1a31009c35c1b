/*
 * Read-only details of an incoming call: who is calling and whether video was asked for, all fixed
 * at construction.
 */
package io.dorrirel.comma;

public class IncomingCall {
    /**
     * Boxed, so it can hold null.
     */
    private Integer companionId;
    private String companionName;
    private boolean videoRequested;

    /**
     * Leaves the fields at null and false, and cannot be called from outside the class.
     */
    private IncomingCall() {
    }

    public IncomingCall(Integer companionId, String companionName, boolean videoRequested) {
        this.companionId = companionId;
        this.companionName = companionName;
        this.videoRequested = videoRequested;
    }

    public Integer getCompanionId() {
        return companionId;
    }

    public String getCompanionName() {
        return companionName;
    }

    public boolean isVideoRequested() {
        return videoRequested;
    }
}
