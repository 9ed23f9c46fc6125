package com.epson.moverio.hardware.camera;

/**
 * Receives each captured frame's bytes, in the capture data format.
 */
public interface CaptureDataCallback {
    void onCaptureData(long timestamp, byte[] data);
}
