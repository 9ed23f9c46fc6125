/*
 * Listens for USB events and, on detach, releases the given SensorController while either of its
 * polling tasks is still running; attach events are ignored.
 */
package com.epson.moverio.hardware.sensor;

import android.util.Log;

import com.epson.moverio.hardware.usb.UsbEventListener;

public class UsbDetachHandler implements UsbEventListener {
    public final SensorController manager;

    public UsbDetachHandler(final SensorController manager) {
        this.manager = manager;
    }

    @Override
    public void onAttached() {}

    @Override
    public void onDetached() {
        // A detach after both tasks are null or cancelled does nothing.
        if((SensorController.getPollTask(this.manager) != null && !SensorController.getPollTask(this.manager).isCancelled()) || (SensorController.getPoll2Task(this.manager) != null && !SensorController.getPoll2Task(this.manager).isCancelled())) {
            Log.w(SensorController.getTag(this.manager), "Detached usb device. Force close all SensorDataListener.");
            SensorController.release(this.manager);
        }
    }
}
