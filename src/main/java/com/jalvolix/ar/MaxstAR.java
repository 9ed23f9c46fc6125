package com.jalvolix.ar;

import android.content.Context;

/**
 * Holds the application context that the host program hands over before the camera starts.
 */
public class MaxstAR {

    private static Context applicationContext;

    /**
     * Called by the host program, before start(), with its application context.
     */
    public static void setApplicationContext(Context context) {
        applicationContext = context;
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }
}
