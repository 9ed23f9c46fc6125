package com.epson.moverio.hardware.camera;

/**
 * Hears the capture, preview, recording and picture state of a CameraDevice.
 * @deprecated Use {@link CaptureStateCallback2}.
 */
@Deprecated
public interface CaptureStateCallback {
    void onCaptureStarted();

    void onCaptureStopped();

    void onPreviewStarted();

    void onPreviewStopped();

    void onRecordStarted();

    void onRecordStopped();

    void onPictureCompleted();
}
