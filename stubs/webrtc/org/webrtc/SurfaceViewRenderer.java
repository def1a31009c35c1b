// Stand-in for Google's WebRTC Android library, a native media engine that cannot load here.
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

/**
 * Only stores its settings and never draws frames, unlike WebRTC, which renders through EGL.
 */
public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    public EglBase.Context eglContext;
    public boolean mirror;
    public boolean hardwareScaler;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        eglContext = sharedContext;
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public void setEnableHardwareScaler(boolean enabled) {
        hardwareScaler = enabled;
    }

    public void release() {
        eglContext = null;
    }
}
