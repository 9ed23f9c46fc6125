package com.epson.moverio.hardware.usb;

/**
 * Hears a supported device attach or detach; called by UsbAttachReceiver and UsbPermissionReceiver.
 */
public interface UsbDeviceStateCallback {
    void onDeviceAttached();

    void onDeviceDetached();
}
