package com.jalvolix.ar;

/**
 * Result codes that the camera calls return as ints.
 */
public enum ResultCode {
    Success(0),
    UnknownError(1),
    CameraAlreadyOpened(2);

    private final int value;

    ResultCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
