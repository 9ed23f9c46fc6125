/*
 * Reacts to a USB permission result by opening the controller's usbAudioManager for its owner, but
 * only on a BT-45C where a device is present after a refresh. It reads the controller's
 * usbAudioManager and owner fields directly. The controller registers it through
 * displayManager.requestPermission.
 */
package com.epson.moverio.hardware.audio;

import com.epson.moverio.hardware.usb.UsbConnectionManager;
import com.epson.moverio.system.DeviceInfoProvider;
import com.epson.moverio.util.PermissionGrantResultCallback;
import com.epson.moverio.util.PermissionHelper;

import java.io.IOException;

public class AudioPermissionListener implements PermissionGrantResultCallback {
    public final AudioModeController controller;

    public AudioPermissionListener(final AudioModeController controller) {
        this.controller = controller;
    }

    @Override
    public void onPermissionGrantResult(String permission, int result) {
        // Only the USB_PERMISSION action with result code 0 goes on. Anything else returns with no
        // effect.
        if ("com.android.example.USB_PERMISSION".equals(permission) && result == PermissionHelper.PERMISSION_GRANTED) {
            if (DeviceInfoProvider.getProductName().equals("BT-45C")) {
                UsbConnectionManager audioManager = this.controller.usbAudioManager;
                audioManager.findDevice();
                if (audioManager.device != null) {
                    if (this.controller.usbAudioManager.canOpen(this.controller.owner)) {
                        try {
                            this.controller.usbAudioManager.open(this.controller.owner);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }
}
