// Stand-in for Google's WebRTC Android library, a native media engine that cannot load here.
package org.webrtc;

public class SurfaceTextureHelper {
    public boolean disposed;

    public static SurfaceTextureHelper create(String threadName, EglBase.Context eglContext) {
        return new SurfaceTextureHelper();
    }

    public void dispose() {
        disposed = true;
    }
}
