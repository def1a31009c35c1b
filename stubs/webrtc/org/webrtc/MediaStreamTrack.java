// Stand-in for Google's WebRTC Android library, a native media engine that cannot load here.
package org.webrtc;

public class MediaStreamTrack {
    private boolean enabled = true;

    public boolean enabled() {
        return enabled;
    }

    /**
     * Always reports success here.
     */
    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }
}
