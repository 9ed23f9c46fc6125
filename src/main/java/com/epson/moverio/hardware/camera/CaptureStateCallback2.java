package com.epson.moverio.hardware.camera;

/**
 * Hears the capture, preview, recording and picture state of a CameraDevice.
 */
public interface CaptureStateCallback2 {
    void onCaptureStarted();

    void onCaptureStopped();

    void onPreviewStarted();

    void onPreviewStopped();

    void onRecordStarted();

    void onRecordStopped();

    void onPictureCompleted();
}
