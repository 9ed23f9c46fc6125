package com.jalvolix.ar;

/**
 * Pixel layout of a frame handed to CameraController, passed as an int.
 */
public enum ColorFormat {
    NONE(0),
    GRAY8(1),
    YUV420(2),
    YUV420_888(3);

    private final int value;

    ColorFormat(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
