package com.epson.moverio.hardware.usb;

import android.Manifest;
import android.content.Context;

import com.epson.moverio.util.PermissionGrantResultCallback;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Passes on the app's runtime permission results to the callbacks registered with it: every
 * permission but the camera's, which UvcCamera passes on.
 */
public class SerialManager {
    public final String TAG = SerialManager.class.getSimpleName();
    public Context context;
    public HashMap<Object, PermissionGrantResultCallback> callbacks = new HashMap<Object, PermissionGrantResultCallback>();

    public SerialManager(Context context) {
        this.context = context;
    }

    public void registerCallback(Object token, PermissionGrantResultCallback callback) {
        callbacks.put(token, callback);
    }

    public void unregisterCallback(Object token) {
        callbacks.remove(token);
    }

    /**
     * Each result is 0 (granted) or -1 (denied), as Android reports it.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        for (int i = 0; i < permissions.length && i < results.length; i++) {
            if (Manifest.permission.CAMERA.equals(permissions[i])) {
                continue;
            }
            for (PermissionGrantResultCallback callback : new ArrayList<PermissionGrantResultCallback>(callbacks.values())) {
                callback.onPermissionGrantResult(permissions[i], results[i]);
            }
        }
    }
}
