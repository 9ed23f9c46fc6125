package com.jalvolix.ar;

/**
 * A camera image size in pixels.
 */
public class CameraSize {

    public int width;
    public int height;

    public CameraSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
