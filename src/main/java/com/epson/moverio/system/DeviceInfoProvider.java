/*
 * Works out whether the app runs on the glasses themselves or talks to a headset over USB, and
 * reads the product name, serial number and firmware version to match. The constructor fills six
 * static manager fields, and the static queries read them. On a build whose brand is not MOVERIO,
 * an instance must therefore exist before getDeviceModel or getProductName is called. Every query
 * starts from getDeviceModel, which is worked out again on each call.
 */
package com.epson.moverio.system;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.epson.moverio.hardware.usb.SerialManager;
import com.epson.moverio.hardware.usb.UsbConnectionManager;
import com.epson.moverio.hardware.usb.UsbDeviceManager;
import com.epson.moverio.hardware.usb.UvcCamera;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DeviceInfoProvider {
    /**
     * Attribute (global).
     */
    public static UsbDeviceManager usbMonitor = null;
    /**
     * The first constructor call creates each manager, and every later instance shares it.
     * usbMonitor, deviceManager and firmwareManager are three separate UsbDeviceManager objects.
     */
    public static UsbDeviceManager deviceManager = null;
    public static UsbConnectionManager connectionManager = null;
    public static UvcCamera statusManager = null;
    public static SerialManager serialManager = null;
    public static UsbDeviceManager firmwareManager = null;

    /**
     * Attribute (local)
     */
    public final String tag = DeviceInfoProvider.class.getSimpleName();
    public Context context = null;

    public final List<String> supportedProducts = new ArrayList<>(Arrays.asList(new String[]{"BT-35E",
            "BT-30C",
            "BT-40",
            "BT-45C"}));

    /**
     * Constructor
     */
    public DeviceInfoProvider(Context context) {
        this.context = context;

        // The null checks create each manager only once, so a later instance, even one given a
        // different Context, reuses managers built with the first Context.
        if (null == deviceManager) {
            deviceManager = new UsbDeviceManager(this.context);
        }

        if (null == connectionManager) {
            connectionManager = new UsbConnectionManager(this.context);
        }

        if (null == statusManager) {
            statusManager = new UvcCamera(this.context);
        }

        if (null == usbMonitor) {
            usbMonitor = new UsbDeviceManager(this.context);
        }

        if (null == serialManager) {
            serialManager = new SerialManager(this.context);
        }

        if (null == firmwareManager) {
            firmwareManager = new UsbDeviceManager(this.context);
        }
    }

    /**
     * Method
     */
    @SuppressWarnings("StringEquality")
    public static String getDeviceModel() {
        // The method returns "Standalone" for the MOVERIO brand. It returns "Interface" when any
        // of the three managers reports a connection or usbMonitor finds an attached device, and
        // "Unknown" otherwise.
        String ret = "Unknown";

        if (Build.BRAND.equals("MOVERIO")) {
            ret = "Standalone";
        } else if (deviceManager.isConnected() ||
                connectionManager.isConnected() ||
                statusManager.isConnected()) {
            ret = "Interface";
        } else {
            // No interface reports a connection; look for the USB device directly.
            usbMonitor.findAttachedDevice();
            // This branch is reached only when no manager reports a connection, so an attached
            // device found here still counts as "Interface".
            if (null != usbMonitor.attachedDevice) {
                ret = "Interface";
            }
        }

        return ret;
    }

    @SuppressWarnings("StringEquality")
    public static String getProductName() {
        String ret = "Unknown";

        // When no device is found, "Unknown" passes through unchanged.
        switch (getDeviceModel()) {
            case "Standalone":
                ret = Build.PRODUCT;
                break;
            case "Interface":
                ret = deviceManager.getProductName();
                break;
            case "Unknown":
                // NOP
                break;
        }

        return ret;
    }

    @SuppressWarnings({"StringEquality", "deprecation", "StringEqualsEmptyString"})
    public String getSerialNumber() {
        String ret = "Unknown";

        // "Unknown" is returned for standalone, an unknown model, BT-35E, BT-30C or an unlisted
        // name. BT-40, BT-45C and "Debug device" get the reply text, or null on failure, so
        // callers must handle both null and "Unknown".
        switch (getDeviceModel()) {
            case "Standalone":
                // NOP
                break;
            case "Interface":
                switch (getProductName()) {
                    case "BT-35E":
                    case "BT-30C":
                        // NOP
                        break;
                    case "BT-40":
                    case "BT-45C":
                    case "Debug device":
                        String cmd = String.format("gethserial");
                        ret = deviceManager.sendCommand(cmd);

                        if (null == ret ||
                                ret.contains("NG 0") ||
                                ret.contains("NG 1") ||
                                ret.contains("NG 2") ||
                                ret.contains("NG 3") ||
                                ret.contains("NG 4")) {
                            Log.w(tag, new StringBuilder().append("\"").append(cmd).append(
                                    "\"is failed. [").append(ret).append("]").toString());

                            // Returning null rather than "Unknown" lets a failed command be told
                            // apart from an unsupported model.
                            ret = null;
                        }
                        break;
                    default:
                        Log.w(tag, "Unknown product name.");
                        break;
                }

                break;
            case "Unknown":
                // NOP
                break;
        }

        return ret;
    }

    @SuppressWarnings("StringEquality")
    public String getFirmwareVersion() {
        String ret = "Unknown";

        switch (getDeviceModel()) {
            case "Standalone":
                ret = Build.ID;
                break;
            case "Interface":
                String cmd = String.format("getfirmver");
                // The reply is returned as it is, without the NG checks that getSerialNumber
                // applies, so an error reply can come back as the version.
                ret = deviceManager.sendCommand(cmd);
                break;
            case "Unknown":
                // NOP
                break;
        }

        return ret;
    }

    /**
     * Getter
     */
    public UsbDeviceManager getUsbMonitor() {
        // Each getter returns a shared static manager, so every instance hands out the same
        // objects.
        return this.usbMonitor;
    }

    public UsbDeviceManager getDeviceManager() {
        return this.deviceManager;
    }

    public UsbConnectionManager getConnectionManager() {
        return this.connectionManager;
    }

    public SerialManager getSerialManager() {
        return this.serialManager;
    }

    public UsbDeviceManager getFirmwareManager() {
        return this.firmwareManager;
    }

    public UvcCamera getStatusManager() {
        return this.statusManager;
    }
}
