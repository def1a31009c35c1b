// Stand-in for Google's WebRTC Android library, a native media engine that cannot load here.
package org.webrtc;

public class VideoSource implements CapturerObserver {
    public CapturerObserver getCapturerObserver() {
        return this;
    }
}
