/*
 * Ties one Android context to two managers obtained from a DeviceInfoProvider and passes
 * permission events on to both. The callback constructor registers one callback with each manager
 * under a shared token. onRequestPermissionsResult forwards the activity's result arrays
 * unchanged, usbPermission first. release removes both registrations by that same token. With the
 * one-argument constructor the token stays null, so release then passes null to both managers.
 */
package com.epson.moverio.util;

import android.content.Context;

import com.epson.moverio.hardware.usb.SerialManager;
import com.epson.moverio.hardware.usb.UvcCamera;
import com.epson.moverio.system.DeviceInfoProvider;

public class PermissionHelper {

    private final String TAG = PermissionHelper.class.getSimpleName();

    public Context context = null;
    public DeviceInfoProvider system = null;
    public UvcCamera usbPermission = null;
    public SerialManager devicePermission = null;
    /**
     * Stays null unless the callback constructor ran; it is the key that release uses to
     * unregister.
     */
    public Object permissionToken = null;

    public static final String PERMISSION_TYPE_USB = "com.android.example.USB_PERMISSION";

    public static final String PERMISSION_TYPE_CAMERA = "android.permission.CAMERA";

    public static final String PERMISSION_TYPE_WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

    public static final String PERMISSION_TYPE_RECORD_AUDIO = "android.permission.RECORD_AUDIO";

    public static final int PERMISSION_GRANTED = 0x0;

    public static final int PERMISSION_DENIED = -1;

    private final String[] PERMISSIONS_CHANGE_AUDIO = {
            PERMISSION_TYPE_WRITE_EXTERNAL_STORAGE,
            PERMISSION_TYPE_RECORD_AUDIO,
            "android.permission.MODIFY_AUDIO_SETTINGS"
    };

    /**
     * Builds both managers without registering any callback, leaving permissionToken null.
     */
    public PermissionHelper(Context mContext) {
        this.context = mContext;
        this.system = new DeviceInfoProvider(this.context);
        this.usbPermission = this.system.getStatusManager();
        this.devicePermission = this.system.getSerialManager();
    }

    public PermissionHelper(Context mContext, PermissionGrantResultCallback callback) {
        this.context = mContext;
        this.system = new DeviceInfoProvider(this.context);
        this.usbPermission = this.system.getStatusManager();
        this.devicePermission = this.system.getSerialManager();
        // The same token identifies this helper's callback in both managers
        this.permissionToken = new Object();
        this.usbPermission.setPermissionGrantResultCallback(this.permissionToken, callback);
        this.devicePermission.registerCallback(this.permissionToken, callback);
    }

    public void onRequestPermissionsResult(int requestPermissionCode,
                                           String[] requestPermissionType,
                                           int[] requestPermissionResult) {
        // Both managers receive every result unfiltered; no request code or permission type is
        // checked here.
        this.usbPermission.onRequestPermissionsResult(requestPermissionCode, requestPermissionType, requestPermissionResult);
        this.devicePermission.onRequestPermissionsResult(requestPermissionCode, requestPermissionType, requestPermissionResult);
    }

    /**
     * Unregisters the callbacks registered with this helper's token.
     */
    public void release() {
        this.usbPermission.detach(this.permissionToken);
        this.devicePermission.unregisterCallback(this.permissionToken);
    }

}
