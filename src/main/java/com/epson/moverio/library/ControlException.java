package com.epson.moverio.library;

/**
 * A UVC control request that the camera refused or did not answer.
 */
public class ControlException extends Exception {
    public ControlException(String message) {
        super(message);
    }
}
