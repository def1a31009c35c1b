/*
 * Camera capture presets; the only one, HD, asks for 1280 by 720 pixels at 30 frames per second,
 * and CallTest checks the capturer starts with exactly these.
 */
package io.dorrirel.comma;

public enum CaptureConfig {
    HD(1280, 720, 30);

    private final int width;
    private final int height;
    private final int frameRate;

    CaptureConfig(int width, int height, int frameRate) {
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getFrameRate() {
        return frameRate;
    }
}
