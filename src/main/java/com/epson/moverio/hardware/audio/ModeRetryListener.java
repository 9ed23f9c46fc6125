/*
 * Replays a device mode that setDeviceMode deferred because usbAudioManager was not open, once a
 * USB permission result arrives for a BT-45C that is now open.
 */
package com.epson.moverio.hardware.audio;

import com.epson.moverio.system.DeviceInfoProvider;
import com.epson.moverio.util.PermissionGrantResultCallback;
import com.epson.moverio.util.PermissionHelper;

public class ModeRetryListener implements PermissionGrantResultCallback {
    public final AudioModeController controller;

    public ModeRetryListener(final AudioModeController controller) {
        this.controller = controller;
    }

    @Override
    public void onPermissionGrantResult(String permission, int result) {
        if ("com.android.example.USB_PERMISSION".equals(permission) && result == PermissionHelper.PERMISSION_GRANTED) {
            if (DeviceInfoProvider.getProductName().equals("BT-45C") && this.controller.usbAudioManager.isOpen(this.controller.owner) && AudioModeController.modePending) {
                this.controller.setDeviceMode(AudioModeController.pendingMode);
            }
        }
        // The static pending state is cleared on every callback, whatever the action or result, so
        // a deferred mode is retried at most once.
        AudioModeController.modePending = false;
        AudioModeController.pendingMode = -1;
    }
}
