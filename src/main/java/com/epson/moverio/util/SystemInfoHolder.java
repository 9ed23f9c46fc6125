/*
 * Holds a Context and a DeviceInfoProvider created from it in the constructor; Property.Product
 * reads device values through its public system field.
 */
package com.epson.moverio.util;

import android.content.Context;

import com.epson.moverio.system.DeviceInfoProvider;

public class SystemInfoHolder {

    private final String TAG = SystemInfoHolder.class.getSimpleName();

    public Context context = null;
    public DeviceInfoProvider system = null;

    public SystemInfoHolder(Context mContext) {
        this.context = mContext;
        this.system = new DeviceInfoProvider(this.context);
    }
}
