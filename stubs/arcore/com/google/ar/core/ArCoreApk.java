// Stand-in for ARCore, which is not available here: only what ARCoreCameraController calls,
// plus the controls a run uses to drive it.
package com.google.ar.core;

import android.content.Context;

/**
 * Answers whether ARCore can run here. A Session refuses to open unless the answer is
 * SUPPORTED_INSTALLED.
 */
public class ArCoreApk {

    public enum Availability {
        SUPPORTED_INSTALLED,
        SUPPORTED_APK_TOO_OLD,
        UNSUPPORTED_DEVICE_NOT_CAPABLE
    }

    private static final ArCoreApk instance = new ArCoreApk();

    private Availability availability = Availability.SUPPORTED_INSTALLED;

    public static ArCoreApk getInstance() {
        return instance;
    }

    public Availability checkAvailability(Context context) {
        return availability;
    }

    /**
     * Control for a run: what checkAvailability answers from now on.
     */
    public void setAvailability(Availability availability) {
        this.availability = availability;
    }
}
