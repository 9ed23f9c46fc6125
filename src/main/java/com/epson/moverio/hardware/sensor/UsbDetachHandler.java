package com.epson.moverio.hardware.sensor;

import android.util.Log;

import com.epson.moverio.hardware.usb.UsbConnectionListener;

public class UsbDetachHandler implements UsbConnectionListener {
    public final SensorBackend manager;

    public UsbDetachHandler(final SensorBackend manager) {
        this.manager = manager;
    }

    @Override
    public void onAttached() {}

    @Override
    public void onDetached() {
        // Force-closes only while a read task exists and is not cancelled. A detach after close,
        // or a repeated detach, does nothing.
        if((SensorBackend.getPrimaryTask(this.manager) != null && !SensorBackend.getPrimaryTask(this.manager).isCancelled()) || (SensorBackend.getSecondaryTask(this.manager) != null && !SensorBackend.getSecondaryTask(this.manager).isCancelled())) {
            Log.w(SensorBackend.getTag(this.manager), "Detached usb device. Force close all SensorDataListener.");
            SensorBackend.forceCloseAll(this.manager);
        }
    }
}
