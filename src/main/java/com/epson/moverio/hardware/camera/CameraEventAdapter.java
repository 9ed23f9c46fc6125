/*
 * Receives USB attach and detach events and ignores both, so it can be registered as a listener
 * that takes no action.
 */
package com.epson.moverio.hardware.camera;

import com.epson.moverio.hardware.usb.UsbEventListener;

/**
 * <strong>com.epson.moverio.hardware.camera.CameraEventAdapter</strong>
 * <p>Listener whose handlers do nothing.</p>
 */
public class CameraEventAdapter implements UsbEventListener {

    /**
     * The controller argument is neither stored nor used.
     */
    public CameraEventAdapter(CameraController controller) {
    }

    @Override
    public void onAttached() {
    }

    @Override
    public void onDetached() {
    }


}
