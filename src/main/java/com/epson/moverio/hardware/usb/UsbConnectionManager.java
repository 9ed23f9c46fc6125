/*
 * The headset's HID interface: sensor reports and the built-in audio switch. Finds the attached
 * supported device that has a HID interface, opens it once USB permission is held, and reads input
 * reports from its two interrupt IN endpoints (pollEndpoint for the first sensor group,
 * poll2Endpoint for the second). Users are keyed in the static permissionStates map as
 * {opened, permissionRequested}; the connection closes when no user holds it open.
 */
package com.epson.moverio.hardware.usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.epson.moverio.util.PermissionGrantResultCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class UsbConnectionManager {
    public static HashMap<Object, Boolean[]> permissionStates = new HashMap<Object, Boolean[]>();
    public static HashMap<Object, PermissionGrantResultCallback> permissionCallbacks = new HashMap<Object, PermissionGrantResultCallback>();

    /**
     * HID report id of the built-in audio switch; its second byte is 1 for on, 0 for off.
     */
    public static final int REPORT_ID_BUILT_IN_AUDIO = 0x30;
    private static final int HID_SET_REPORT = 0x09;
    private static final int HID_REPORT_TYPE_FEATURE = 0x300;
    private static final int[] SENSORS_BASIC = {1, 2, 4, 5, 9, 10, 11};
    private static final int[] SENSORS_ALL = {1, 2, 4, 5, 9, 10, 11, 15, 35, 14, 16, 30, 29, 8193};

    public final String TAG = UsbConnectionManager.class.getSimpleName();
    public Context context;
    public UsbManager usbManager;
    public UsbDevice device;
    public UsbDeviceConnection connection;
    public UsbInterface hidInterface;
    public UsbEndpoint pollEndpoint;
    public UsbEndpoint poll2Endpoint;
    /**
     * Sensor types whose start waits for the USB permission result.
     */
    public HashMap<Integer, Boolean> pendingPermissions = new HashMap<Integer, Boolean>();
    public ArrayList<UsbEventListener> eventListeners = new ArrayList<UsbEventListener>();
    public ArrayList<UsbStateListener> stateListeners = new ArrayList<UsbStateListener>();
    public BroadcastReceiver receiver;
    private boolean buffering = false;

    public UsbConnectionManager(Context context) {
        this.context = context;
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        findDevice();
    }

    /**
     * Rescans: device becomes the first supported device, in table order, that has a HID
     * interface, or null.
     */
    public void findDevice() {
        this.device = UsbDeviceManager.findSupportedDevice(usbManager, UsbConstants.USB_CLASS_HID, -1);
    }

    public boolean isConnected() {
        findDevice();
        return null != this.device;
    }

    public String getProductName() {
        return isConnected() ? UsbDeviceManager.modelOf(this.device) : "Unknown";
    }

    /**
     * The sensor types of the attached product, or null when none is attached. BT-30C and BT-35E
     * have the first sensor group only.
     */
    public int[] getSupportedSensors() {
        switch (getProductName()) {
            case "BT-30C":
            case "BT-35E":
                return SENSORS_BASIC.clone();
            case "BT-40":
            case "BT-45C":
            case "Debug device":
                return SENSORS_ALL.clone();
            default:
                return null;
        }
    }

    public void register(Object obj) {
        permissionStates.put(obj, new Boolean[]{false, false});
        registerReceiver();
    }

    /**
     * Removes obj; the receiver is dropped when no user and no event listener is left.
     */
    public void unregister(Object obj) {
        permissionStates.remove(obj);
        if (permissionStates.isEmpty() && eventListeners.isEmpty() && null != receiver) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    private void registerReceiver() {
        if (null == receiver) {
            receiver = UsbDeviceManager.registerUsbReceiver(context, this::handleBroadcast);
        }
    }

    void handleBroadcast(Intent intent) {
        UsbDevice target = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        if (null == target || null == UsbDeviceManager.findInterface(target, UsbConstants.USB_CLASS_HID, -1)
                || "Unknown".equals(UsbDeviceManager.modelOf(target))) {
            return;
        }
        findDevice();
        switch (intent.getAction()) {
            case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                // A user that held the connection open gets it back on the re-attached device.
                if (null != device && usbManager.hasPermission(device) && UsbDeviceManager.anyUser(permissionStates, 0)) {
                    initialize(-1);
                }
                for (UsbEventListener listener : new ArrayList<UsbEventListener>(eventListeners)) {
                    listener.onAttached();
                }
                break;
            case UsbManager.ACTION_USB_DEVICE_DETACHED:
                closeConnection();
                for (UsbEventListener listener : new ArrayList<UsbEventListener>(eventListeners)) {
                    listener.onDetached();
                }
                break;
            default:
                onPermissionResult(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
                break;
        }
    }

    /**
     * On a grant that a user waits for, the connection opens, those users become open and the sensors that
     * waited start; every permission callback then hears 0, or -1 on a refusal.
     */
    private void onPermissionResult(boolean granted) {
        if (granted && UsbDeviceManager.anyUser(permissionStates, 1) && null != device
                && usbManager.hasPermission(device) && initialize(-1)) {
            UsbDeviceManager.openWaiting(permissionStates);
            String product = getProductName();
            if (!"BT-30C".equals(product) && !"BT-35E".equals(product)) {
                for (int type : pendingPermissions.keySet()) {
                    startSensor(type);
                }
            }
        }
        pendingPermissions.clear();
        UsbDeviceManager.notifyPermission(permissionCallbacks, UsbDeviceManager.ACTION_USB_PERMISSION, granted ? 0 : -1);
    }

    /**
     * The listener hears attach and detach, and its owner's permission results come, through the
     * receiver, which is registered here.
     */
    public void registerStateCallback(UsbEventListener listener) {
        if (!eventListeners.contains(listener)) {
            eventListeners.add(listener);
        }
        registerReceiver();
    }

    public void addListener(UsbStateListener listener) {
        if (!stateListeners.contains(listener)) {
            stateListeners.add(listener);
        }
    }

    public void setPermissionGrantResultCallback(Object obj, PermissionGrantResultCallback callback) {
        permissionCallbacks.put(obj, callback);
    }

    /**
     * Stores the callback and asks for permission for the attached device; every registered user
     * not open yet waits for the result.
     */
    public void requestPermission(Object obj, PermissionGrantResultCallback callback) {
        permissionCallbacks.put(obj, callback);
        findDevice();
        if (null == device) {
            Log.w(TAG, "Not found USB Device.");
            return;
        }
        UsbDeviceManager.markWaiting(permissionStates);
        askPermission();
    }

    private void askPermission() {
        registerReceiver();
        usbManager.requestPermission(device, UsbDeviceManager.permissionIntent(context, "usb_hid"));
    }

    public boolean isOpen(Object obj) {
        Boolean[] state = permissionStates.get(obj);
        return null != state && state[0];
    }

    /**
     * True for a registered user that is not open yet.
     */
    public boolean canOpen(Object obj) {
        Boolean[] state = permissionStates.get(obj);
        return null != state && !state[0];
    }

    public void open(Object obj) throws IOException {
        findDevice();
        if (null == device) {
            throw new IOException("Not found USB Device.");
        }
        if (usbManager.hasPermission(device)) {
            if (!initialize(-1)) {
                throw new IOException("Initialize failure.");
            }
            permissionStates.put(obj, new Boolean[]{true, false});
        } else {
            askPermission();
            permissionStates.put(obj, new Boolean[]{false, true});
        }
    }

    /**
     * Opens the device and claims its HID interface unless already open; type is the sensor type
     * the caller opens, or -1. Sends Opening when it opens the connection.
     */
    public boolean initialize(int type) {
        if (null != connection) {
            return true;
        }
        UsbInterface intf = UsbDeviceManager.findInterface(device, UsbConstants.USB_CLASS_HID, -1);
        UsbDeviceConnection conn = null == intf ? null : usbManager.openDevice(device);
        if (null == conn) {
            Log.e(TAG, "Cannot open USB HID device. (type " + type + ")");
            return false;
        }
        if (!conn.claimInterface(intf, true)) {
            conn.close();
            return false;
        }
        UsbEndpoint[] inEndpoints = new UsbEndpoint[2];
        for (int i = 0, n = 0; i < intf.getEndpointCount() && n < 2; i++) {
            if (intf.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_IN) {
                inEndpoints[n++] = intf.getEndpoint(i);
            }
        }
        hidInterface = intf;
        pollEndpoint = inEndpoints[0];
        poll2Endpoint = inEndpoints[1];
        connection = conn;
        buffering = false;
        UsbDeviceManager.notifyState(stateListeners, UsbStateEvent.State.Opening);
        return true;
    }

    private void closeConnection() {
        if (null == connection) {
            return;
        }
        UsbDeviceConnection conn = connection;
        connection = null;
        pollEndpoint = null;
        poll2Endpoint = null;
        conn.releaseInterface(hidInterface);
        conn.close();
        UsbDeviceManager.notifyState(stateListeners, UsbStateEvent.State.Closing);
    }

    /**
     * obj stops using the connection, which closes when no user holds it open.
     */
    public void close(Object obj) {
        if (permissionStates.containsKey(obj)) {
            permissionStates.put(obj, new Boolean[]{false, false});
        }
        if (!UsbDeviceManager.anyUser(permissionStates, 0)) {
            closeConnection();
        }
    }

    public void detach(Object obj) {
        permissionCallbacks.remove(obj);
    }

    public void release(Object obj) {
        close(obj);
        detach(obj);
        unregister(obj);
    }

    /**
     * The 15-byte feature report that turns one sensor on or off: report id, then the flag.
     */
    public byte[] createSensorReport(int typeId, boolean enable) {
        byte[] report = new byte[15];
        report[0] = (byte) reportIdOf(typeId);
        report[1] = (byte) (enable ? 1 : 0);
        return report;
    }

    /**
     * The report id that a sensor type's input reports carry, as SensorData parses them.
     */
    static int reportIdOf(int typeId) {
        switch (typeId) {
            case 1: return 0x02;
            case 4: return 0x04;
            case 2: return 0x06;
            case 11: return 0x08;
            case 5: return 0x0A;
            case 10: return 0x0C;
            case 9: return 0x0E;
            case 15: return 0x10;
            case 35: return 0x12;
            case 16: return 0x14;
            case 14: return 0x16;
            case 30:
            case 29: return 0x18;
            default: return 0x1A;
        }
    }

    /**
     * Sends the sensor's enable report (SET_REPORT); false without a connection.
     */
    public boolean startSensor(int typeId) {
        byte[] report = createSensorReport(typeId, true);
        return controlTransfer(0x21, HID_SET_REPORT, HID_REPORT_TYPE_FEATURE | report[0], 0, report) >= 0;
    }

    /**
     * Turns the headset's built-in audio on (1) or off (0); 0 on success, -1 on failure.
     */
    public int setBuiltInAudio(int enable) {
        byte[] report = new byte[]{(byte) REPORT_ID_BUILT_IN_AUDIO, (byte) enable};
        int result = controlTransfer(0x21, HID_SET_REPORT, HID_REPORT_TYPE_FEATURE | REPORT_ID_BUILT_IN_AUDIO, 0, report);
        return result >= 0 ? 0 : -1;
    }

    public int controlTransfer(int requestType, int request, int value, int index, byte[] buffer) {
        UsbDeviceConnection conn = connection;
        if (null == conn) {
            Log.e(TAG, "Not open USB HID device.");
            return -1;
        }
        return conn.controlTransfer(requestType, request, value, index, buffer, buffer.length, 1000);
    }

    /**
     * Reads one input report from the endpoint, or returns null after a short wait when none
     * comes or no connection is open. The first report after opening sends Buffering.
     */
    public byte[] readSensorData(UsbEndpoint endpoint) {
        UsbDeviceConnection conn = connection;
        if (null == conn || null == endpoint) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return null;
        }
        byte[] buffer = new byte[endpoint.getMaxPacketSize()];
        int length = conn.bulkTransfer(endpoint, buffer, buffer.length, 100);
        if (length <= 0) {
            return null;
        }
        if (!buffering) {
            buffering = true;
            UsbDeviceManager.notifyState(stateListeners, UsbStateEvent.State.Buffering);
        }
        return Arrays.copyOf(buffer, length);
    }
}
