package com.epson.moverio.hardware.camera;

/**
 * Posted by CameraDevice.stopCapture to the controller's capture thread: ends recording, then
 * capture.
 */
public class StopCaptureTask implements Runnable {
    public final CameraController controller;

    public StopCaptureTask(CameraController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        controller.uvcControl.setRecording(false);
        controller.uvcControl.stopCapture(controller);
    }
}
