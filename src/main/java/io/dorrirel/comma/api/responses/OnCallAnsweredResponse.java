/*
 * Message telling the caller whether the callee accepted.
 */
package io.dorrirel.comma.api.responses;

public class OnCallAnsweredResponse {
    public Boolean isAccepted;
}
