package com.epson.moverio.system;

import android.content.Context;
import android.util.Log;

import com.epson.moverio.util.PermissionGrantResultCallback;

import java.io.IOException;
import java.util.Timer;

import app.support.text.util.MessageBuilder;

/**
 * Gives access to the state and the information of the Moverio headset.
 */

public class DeviceManager{

    public DeviceManager(Context context){
        delegate = new HeadsetStateMonitor(context);
    }

    public DeviceManager(Context context, PermissionGrantResultCallback listener){
        delegate = new HeadsetStateMonitor(context, listener);
    }

    /**
     * Get the state of the headset
     * @return Headset state value
     */
    public int getHeadsetState() {
        return delegate.getHeadsetState();
    }

    /**
     * Checks if the current device supports this class.
     * @return returns true if the device supports this class; otherwise false
     */
    public boolean isDeviceManagerSupported() {
        return delegate.isKnownProduct();
    }

    /**
     * Checks if the headset is attached.
     * @return returns true when the headset is attached; otherwise false.
     */
    public boolean isHeadsetAttached() {
        return delegate.isHeadsetAttached();
    }

    /**
     * Registers a new headset state callback.
     * @param callback
     * The headset state callback to listen for headset state.
     */
    public void registerHeadsetStateCallback(HeadsetStateCallback callback) {
        delegate.registerCallback(callback);
    }

    /**
     * Releases a headset state callback that was already registered.
     * @param callback
     * The headset state callback to release.
     */
    public void unregisterHeadsetStateCallback(HeadsetStateCallback callback) {
        // Only the first entry that equals the callback is removed, so a callback registered twice
        // stays registered once. The loop stops right after the removal, so the shifted indices
        // are never visited. The shrunk list is then stored back in the shared map under this
        // monitor.
        for (int i = 0; i < delegate.callbacks.size(); i++) {
            if (delegate.callbacks.get(i).equals(callback)) {
                delegate.callbacks.remove(i);
                HeadsetStateMonitor.stateCallbacks.put(delegate, delegate.callbacks);
                break;
            }
        }
    }

    /**
     * Retrieves the model name of the headset
     * @return the model name of the headset
     */
    public String getHeadsetProductName(){

        // If the model string is null, this switch throws NullPointerException. The same holds for
        // every switch on the model or product name below.
        switch (DeviceInfoProvider.getDeviceModel()){
            case "Standalone":
                return null;

            case "Interface":
                // The product name is returned only after open(). Otherwise the call logs and
                // falls through to null.
                if(HeadsetStateMonitor.deviceManager.isOpen(delegate)) {
                    return DeviceInfoProvider.getProductName();
                }else{
                    Log.e(delegate.tag, "Not execute DeviceManager#open yet.");
                }
                break;
            default:
                Log.e(delegate.tag, "Unknown model.");
                break;
        }
        return null;
    }

    /**
     * Gets the serial number of the headset.
     * @return the serial number of the headset, or null if it cannot be acquired
     */
    public String getHeadsetSerialNumber(){

        // Unlike the support checks, this does not require open(). It queries the headset whenever
        // the product is one that supports it.
        switch (DeviceInfoProvider.getDeviceModel()){
            case "Standalone":
                return null;

            case "Interface":
                switch (DeviceInfoProvider.getProductName()){
                    case "BT-30C":
                    case "BT-35E":
                        return null;

                    case "BT-40":
                    case "BT-45C":
                    case "Debug device":
                        return delegate.sendCommand("gethserial");
                    default:
                        Log.w(delegate.tag, "Unknown product name.");
                        break;
                }
                break;
            default:
                Log.e(delegate.tag, "Unknown model.");
                break;
        }
        return null;
    }

    /**
     * Checks if the headset supports acquiring the serial number.
     * @return true if the headset supports acquiring the serial number; otherwise false
     */
    public boolean isHeadsetSerialNumberAcquisitionSupported(){

        // True only for an opened headset whose product is in the BT-40 / BT-45C / debug group.
        // The other support checks and getDeviceTemperature use the same product list, so keep
        // them in step.
        switch (DeviceInfoProvider.getDeviceModel()){
            case "Standalone":
                return false;

            case "Interface":
                if(HeadsetStateMonitor.deviceManager.isOpen(delegate)){
                    switch (DeviceInfoProvider.getProductName()){
                        case "BT-30C":
                        case "BT-35E":
                            return false;

                        case "BT-40":
                        case "BT-45C":
                        case "Debug device":
                            return true;

                        default:
                            Log.w(delegate.tag, "Unknown product name.");
                            return false;
                    }
                }else{
                    Log.e(delegate.tag, "Not execute DeviceManager#open yet.");
                }
                break;

            default:
                Log.e(delegate.tag, "Unknown model.");
                break;
        }
        return false;
    }

    /**
     * Checks if the headset supports acquiring the headset state.
     * @return true if the headset supports acquiring the headset state; otherwise false
     */
    public boolean isHeadsetStateAcquisitionSupported(){

        switch (DeviceInfoProvider.getDeviceModel()){
            case "Standalone":
                return false;

            case "Interface":
                if(HeadsetStateMonitor.deviceManager.isOpen(delegate)){
                    switch (DeviceInfoProvider.getProductName()){
                        case "BT-30C":
                        case "BT-35E":
                            return false;

                        case "BT-40":
                        case "BT-45C":
                        case "Debug device":
                            return true;

                        default:
                            Log.w(delegate.tag, "Unknown product name.");
                            return false;
                    }
                }else{
                    Log.e(delegate.tag, "Not execute DeviceManager#open yet.");
                }
                break;

            default:
                Log.e(delegate.tag, "Unknown model.");
                break;
        }
        return false;
    }

    /**
     * Gets the system version of the headset.
     * @return the system version of the headset, or null if it cannot be acquired
     */
    public  String getHeadsetSystemVersion(){

        // For "Interface" the headset is queried with no product or open() check. "Standalone" and
        // unknown models give null.
        switch (DeviceInfoProvider.getDeviceModel()){
            case "Standalone":
                break;

            case "Interface":
                return delegate.sendCommand("getfirmver");

            default:
                Log.e(delegate.tag, "Unknown model.");
                break;
        }
        return null;
    }

    /**
     * Checks if the headset supports acquiring the device temperature.
     * @return true if the headset supports acquiring the temperature value; otherwise false
     */
    public boolean isDeviceTemperatureAcquisitionSupported() {

        switch (DeviceInfoProvider.getDeviceModel()){
            case "Standalone":
                return false;

            case "Interface":
                if(HeadsetStateMonitor.deviceManager.isOpen(delegate)) {
                    switch (DeviceInfoProvider.getProductName()){
                        case "BT-30C":
                        case "BT-35E":
                            return false;

                        case "BT-40":
                        case "BT-45C":
                        case "Debug device":
                            return true;

                        default:
                            Log.w(delegate.tag, "Unknown product name.");
                            return false;
                    }
                }else{
                    Log.e(delegate.tag, "Not execute DeviceManager#open yet.");
                }
                break;

            default:
                Log.e(delegate.tag, "Unknown model.");
                break;
        }
        return false;
    }

    /**
     * Gets the device temperature of the headset.
     * @param sensor Display (0/1)/Processor (2)
     * @return Return value is -1 if the device temperature is unable to be acquired.
     */
    public float getDeviceTemperature(int sensor) {

        // Only sensor ids 0, 1 and 2 are accepted. Any other value is logged and returns -1.
        if(DEVICE_ID_HEADSET_DISPLAY_L != sensor
                && DEVICE_ID_HEADSET_DISPLAY_R != sensor
                && DEVICE_ID_HEADSET_PROCESSOR != sensor){
            MessageBuilder.logMessage("Argument error.(", sensor, ")", delegate.tag);
            return -1.0F;
        }

        switch (DeviceInfoProvider.getDeviceModel()){
            case "Standalone":
                return -1.0F;

            case "Interface":
                switch (DeviceInfoProvider.getProductName()){
                    case "BT-30C":
                    case "BT-35E":
                        return -1.0F;

                    case "BT-40":
                    case "BT-45C":
                    case "Debug device": {
                        float ret = -1.0F;
                        String command = null;

                        if( DEVICE_ID_HEADSET_DISPLAY_L == sensor || DEVICE_ID_HEADSET_DISPLAY_R == sensor) {
                            command = "getdisptemp";
                        }else if( DEVICE_ID_HEADSET_PROCESSOR == sensor){
                            command = "getsystemp";
                        }else{
                            Log.w(delegate.tag, "Unknown device id.");
                        }
                        // A null reply skips parsing and ends at the final -1.
                        String value = delegate.sendCommand(command);
                        if (value != null) {
                            String[] values;
                            try {
                                switch (sensor){
                                    case DEVICE_ID_HEADSET_DISPLAY_L:
                                        // A display reply must hold exactly two comma-separated
                                        // fields: left, then right. Limit -1 keeps trailing empty
                                        // fields, so "31.5," still has two fields. For example,
                                        // "31.5,32.0" gives 31.5 for L and 32.0 for R.
                                        values = value.split(",", -1);

                                        if (null == values || 2 != values.length) {
                                            return -1.0F;
                                        }
                                        ret = Float.valueOf(values[0]);
                                        break;
                                    case DEVICE_ID_HEADSET_DISPLAY_R:
                                        values = value.split(",", -1);

                                        if (null == values || 2 != values.length) {
                                            return -1.0F;
                                        }
                                        ret = Float.valueOf(values[1]);
                                        break;
                                    case DEVICE_ID_HEADSET_PROCESSOR:
                                        ret = Float.valueOf(value);
                                        break;
                                    default: Log.w(delegate.tag, "Unknown device id.");
                                        return -1.0F;
                                }
                            } catch (NumberFormatException e) {
                                // An empty or non-numeric field is no reading.
                                return -1.0F;
                            }

                            // Negative readings are clamped to 0, so -1 keeps meaning "not
                            // acquired". For example, -2.5 is returned as 0.0.
                            if (0 > ret) {
                                return 0.0F;
                            }
                            return ret;
                        }
                    }
                    // Reached when the command returned null.
                    break;

                    default:
                        Log.w(delegate.tag, "Unknown product name.");
                        break;
                }
                break;

            default:
                Log.e(delegate.tag, "Unknown model.");
                break;
        }
        return -1.0F;
    }

    /**
     * Opens the device.
     * @exception java.io.IOException The model is unknown or unsupported, or this instance was already released.
     */
    public void open() throws IOException {

        switch (DeviceInfoProvider.getDeviceModel()){
            case "Standalone":
                break;

            case "Interface":{
                // release() sets released, so a released instance can never be opened again.
                if(delegate.released){
                    throw new IOException("Already released. Must create new instance.");
                }
                if(!delegate.isKnownProduct()){
                    throw new IOException("DeviceManager unsupported model.");
                }
                // "Standalone" skips this device open but still starts polling below. An unknown
                // model throws before any timer is created.
                HeadsetStateMonitor.deviceManager.open(delegate);
            }
                break;

            default:
                Log.e(delegate.tag, "Unknown model.");
                throw new IOException();
        }
        // At most one timer per monitor, so calling open() again does not stack polling tasks.
        if(null == delegate.pollTimer){
            // A daemon timer does not keep the process alive on its own.
            final boolean ISDAEMON = true;
            delegate.pollTimer = new Timer(ISDAEMON);
            // The first poll runs 15 s after open(), then every 15 s (15 * 1000 ms).
            final long DELAY = 15 * 1000;
            final long PERIOD = 15 * 1000;

            delegate.pollTimer.schedule(delegate.new PollTask(), DELAY, PERIOD);

        }
    }

    /**
     * Closes the device.
     */
    public void close() {

        switch (DeviceInfoProvider.getDeviceModel()){
            case "Standalone":
                break;

            case "Interface":
                HeadsetStateMonitor.deviceManager.close(delegate);
                break;

            default:
                Log.e(delegate.tag, "Unknown model.");
                break;
        }

        // A cancelled java.util.Timer cannot be scheduled again. Clearing the field lets the next
        // open() create a fresh one.
        if(null != delegate.pollTimer){
            delegate.pollTimer.cancel();
            delegate.pollTimer = null;
        }
    }

    /**
     * Releases the device. A released instance cannot be opened again.
     */
    public void release() {

        switch (DeviceInfoProvider.getDeviceModel()){
            case "Standalone":
                break;

            case "Interface":
            // Unlike the other methods, release also acts on the "Unknown" model.
            case "Unknown":
                // The monitor is detached from all three controllers before any of them releases
                // it. Then its callbacks are dropped from the shared map.
                HeadsetStateMonitor.deviceManager.detach(delegate);
                HeadsetStateMonitor.statusManager.detach(delegate);
                HeadsetStateMonitor.connectionManager.detach(delegate);
                HeadsetStateMonitor.deviceManager.release(delegate);
                HeadsetStateMonitor.statusManager.release(delegate);
                HeadsetStateMonitor.connectionManager.release(delegate);
                HeadsetStateMonitor.stateCallbacks.remove(delegate);
                // This flag makes later open() calls throw.
                delegate.released = true;
                break;

            default:
                // Other models only log. The instance is not marked released and can still be
                // opened.
                Log.w(delegate.tag, "Unknown model.");
                break;
        }

        // A released instance polls no more, whether or not close() came first.
        if(null != delegate.pollTimer){
            delegate.pollTimer.cancel();
            delegate.pollTimer = null;
        }
    }

    /**
     * The headset state that is displayed.
     */
    public static final int HEADSET_STATE_DISPLAYING = 3;

    /**
     * The temperature abnormality of the headset is detected.
     */
    public static final int HEADSET_STATE_TEMPERATURE_ERROR = 6;

    /**
     * Unknown headset state
     */
    public static final int HEADSET_STATE_UNKNOWN = -1;

    /**
     * The temperature of the processor mounted on the headset.
     */
    public static final int DEVICE_ID_HEADSET_PROCESSOR = 2;

    /**
     * The temperature of the right-eye display mounted on the headset.
     */
    public static final int DEVICE_ID_HEADSET_DISPLAY_R = 1;

    /**
     * The temperature of the left-eye display mounted on the headset.
     */
    public static final int DEVICE_ID_HEADSET_DISPLAY_L = 0;


    /**
     * Every public method goes through this monitor. release() sets its released flag, and open()
     * treats that flag as "already released".
     */
    public HeadsetStateMonitor delegate = null;
}
