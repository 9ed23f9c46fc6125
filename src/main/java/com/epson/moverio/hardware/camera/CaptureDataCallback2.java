package com.epson.moverio.hardware.camera;

import java.nio.ByteBuffer;

/**
 * Receives each captured frame, in the capture data format, as a read-only buffer.
 */
public interface CaptureDataCallback2 {
    void onCaptureData(long timestamp, ByteBuffer data);
}
