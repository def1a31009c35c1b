// Stand-in for Google's WebRTC Android library, a native media engine that cannot load here.
package org.webrtc;

import android.hardware.Camera;

public class Camera1Enumerator implements CameraEnumerator {
    public Camera1Enumerator(boolean captureToTexture) {
    }

    @Override
    public String[] getDeviceNames() {
        // Names here are bare index strings; WebRTC's names also give facing and orientation.
        String[] deviceNames = new String[Camera.getNumberOfCameras()];
        for (int index = 0; index < deviceNames.length; index++) {
            deviceNames[index] = String.valueOf(index);
        }
        return deviceNames;
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(Integer.parseInt(deviceName), info);
        return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new CameraCapturer(deviceName, this);
    }
}
