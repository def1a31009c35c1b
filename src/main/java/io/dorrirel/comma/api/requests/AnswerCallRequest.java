/*
 * Request body saying whether an incoming call is accepted.
 */
package io.dorrirel.comma.api.requests;

public class AnswerCallRequest {
    public boolean isAccepted;

    public AnswerCallRequest(boolean isAccepted) {
        this.isAccepted = isAccepted;
    }
}
