/*
 * Reports a fixed SDK version, plus a name formed by joining the base name and the version with an
 * underscore, giving "BasicFunctionSDK_1.2.1". The DeviceInfoProvider built in the constructor is
 * not used by either getter.
 */
package com.epson.moverio.util;

import android.content.Context;

import com.epson.moverio.system.DeviceInfoProvider;

public class SdkInfo {

    private final String TAG = SdkInfo.class.getSimpleName();

    public Context context = null;
    public DeviceInfoProvider system = null;
    private static final String SDK_NAME_BASE = "BasicFunctionSDK";
    private static final String SDK_VERSION = "1.2.1";

    public SdkInfo(Context mContext) {
        this.context = mContext;
        this.system = new DeviceInfoProvider(this.context);
    }

    public String getSdkName() {
        return String.format("%s_%s", SDK_NAME_BASE, SDK_VERSION);
    }

    public String getSdkVersion() {
        return SDK_VERSION;
    }
}
