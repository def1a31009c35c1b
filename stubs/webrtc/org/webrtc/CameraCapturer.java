// Stand-in for Google's WebRTC Android library, a native media engine that cannot load here.
package org.webrtc;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

/**
 * Camera capturer of both enumerators: keeps the camera it opens and the format it captures at
 */
public class CameraCapturer implements CameraVideoCapturer {
    private final CameraEnumerator enumerator;
    public String cameraName;
    public CapturerObserver capturerObserver;
    public int width;
    public int height;
    public int framerate;
    public boolean capturing;

    CameraCapturer(String cameraName, CameraEnumerator enumerator) {
        this.cameraName = cameraName;
        this.enumerator = enumerator;
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context, CapturerObserver capturerObserver) {
        this.capturerObserver = capturerObserver;
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        this.width = width;
        this.height = height;
        this.framerate = framerate;
        capturing = true;
    }

    @Override
    public void stopCapture() {
        capturing = false;
    }

    @Override
    public void switchCamera(CameraSwitchHandler switchEventsHandler) {
        List<String> deviceNames = Arrays.asList(enumerator.getDeviceNames());
        // The handler is ignored here; the library reports each switch's outcome to it.
        cameraName = deviceNames.get((deviceNames.indexOf(cameraName) + 1) % deviceNames.size());
    }
}
