// Stand-in for Google's WebRTC Android library, a native media engine that cannot load here.
package org.webrtc;

public class SessionDescription {
    public enum Type {
        /**
         * Lacks the library's PRANSWER type.
         */
        OFFER, ANSWER
    }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
