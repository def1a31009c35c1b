/*
 * Common reply shape: a success flag plus an error text.
 */
package io.dorrirel.comma.api.responses;

public class BaseResponse {
    public boolean isSuccessful;
    public String error;
}
