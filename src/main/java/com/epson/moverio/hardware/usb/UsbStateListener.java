package com.epson.moverio.hardware.usb;

/**
 * Hears the state changes of a USB manager's connection.
 */
public interface UsbStateListener {
    void onStateChanged(UsbStateEvent event);
}
