package com.epson.moverio.hardware.camera;

/**
 * Hears the capture, preview, recording and picture state of a CameraDevice.
 * @deprecated Use {@link CaptureStateCallback2}.
 */
@Deprecated
public interface CaptureStateCallback extends CaptureStateCallback2 {
}
