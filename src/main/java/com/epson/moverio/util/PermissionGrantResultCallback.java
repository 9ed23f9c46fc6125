package com.epson.moverio.util;

/**
 * Hears the result of a permission request: result 0 when granted, -1 when denied.
 */
public interface PermissionGrantResultCallback {
    void onPermissionGrantResult(String permission, int result);
}
