/*
 * Hub methods the client listens for, each paired with the exact method name string the hub sends.
 */
package signaling;

public enum InboundMessageType {
    CALL_ANSWERED("CallAnsweredAsync"),
    RECEIVED_INCOMING_CALL("ReceiveIncomingCallAsync"),
    RECEIVED_CANDIDATE("ReceiveCandidateAsync"),
    CALL_ENDED("CallEndedAsync"),
    RECEIVED_SDP("ReceiveSdpAsync");

    private final String value;

    InboundMessageType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
