package com.epson.moverio.hardware.audio;

import android.util.Log;

import com.epson.moverio.hardware.usb.UsbDeviceStateCallback;

/**
 * Added by AudioModeController to its device monitor: logs the product id that each attach or
 * detach leaves, which is how a mode switch's re-enumeration shows.
 */
public class DeviceListener implements UsbDeviceStateCallback {
    public final AudioModeController controller;

    public DeviceListener(AudioModeController controller) {
        this.controller = controller;
    }

    @Override
    public void onDeviceAttached() {
        Log.d(controller.tag, "Audio device attached. #" + controller.audioDevice.findProductId());
    }

    @Override
    public void onDeviceDetached() {
        Log.d(controller.tag, "Audio device detached. #" + controller.audioDevice.findProductId());
    }
}
