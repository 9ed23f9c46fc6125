/*
 * Turns both USB attach and detach events into the same static HeadsetStateMonitor.updateState()
 * call, so either event refreshes the headset state.
 */
package com.epson.moverio.system;

import com.epson.moverio.hardware.usb.UsbEventListener;

public class ConnectionMonitor implements UsbEventListener {

    @Override
    public void onAttached() {
        HeadsetStateMonitor.updateState();
    }

    @Override
    public void onDetached() {
        HeadsetStateMonitor.updateState();
    }
}
