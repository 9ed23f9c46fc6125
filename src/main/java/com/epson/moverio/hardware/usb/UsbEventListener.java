package com.epson.moverio.hardware.usb;

/**
 * Hears a supported device with the manager's interface attach or detach.
 */
public interface UsbEventListener {
    void onAttached();

    void onDetached();
}
