package signaling;

/**
 * Hub methods the client invokes, each mapped to its exact string on the wire; logs such as
 * "RequestCallAsync error = " use these strings.
 */
public enum OutboundMessageType {
    REGISTER("RegisterAsync"),
    LOGIN("LoginAsync"),
    REQUEST_CALL("RequestCallAsync"),
    ANSWER_CALL("AnswerCallAsync"),
    SEND_SDP("SendSdpAsync"),
    SEND_CANDIDATE("SendCandidateAsync"),
    END_CALL("EndCallAsync"),
    DELETE_DEVICE("DeleteDeviceAsync");

    private final String value;

    OutboundMessageType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
