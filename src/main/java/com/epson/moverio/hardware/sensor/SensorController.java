/*
 * Keeps listener lists and reference counts for each sensor type, and runs two background polling
 * loops that read sensor reports from a USB connection and pass each report to the listeners
 * registered for its type. Construction builds an empty list for every SensorType, gets the
 * connection object from DeviceInfoProvider, installs a state callback and registers the
 * controller as a user; the two-argument form also requests permission. The tasks and release all
 * walk the static listenersByOwner map. release empties it, cancels each poll task whose sensor
 * group has no references left, and unregisters from USB once both tasks are gone.
 */
package com.epson.moverio.hardware.sensor;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.epson.moverio.hardware.usb.UsbConnectionManager;
import com.epson.moverio.system.DeviceInfoProvider;
import com.epson.moverio.util.PermissionGrantResultCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SensorController {
    /**
     * Shared by every controller in the process: maps an owner object to its own per-type listener
     * lists. release and both poll tasks read this map, not the per-instance listenersByType.
     */
    public static HashMap<Object, HashMap<SensorType, ArrayList<SensorDataListener>>> listenersByOwner = new HashMap<>();
    public final String logTag;
    public Context context;
    public DeviceInfoProvider deviceInfo;
    public SensorPollTask pollTask;
    public SensorPoll2Task poll2Task;
    /**
     * Filled in the constructor with one empty list for every SensorType, so a lookup by any type
     * returns a list and never null.
     */
    public HashMap<SensorType, ArrayList<SensorDataListener>> listenersByType;
    public boolean released;
    public UsbConnectionManager usbControl;

    /**
     * Every model goes through the listener cleanup, but only the Interface and Unknown models go
     * on to stop poll tasks. Switching on a null model string would throw NullPointerException.
     */
    public static void release(SensorController sensor)
    {
        final String MODEL_STANDALONE = "Standalone";
        final String MODEL_INTERFACE = "Interface";
        final String MODEL_UNKNOWN = "Unknown";

        String model = DeviceInfoProvider.getDeviceModel();
        synchronized(listenersByOwner)
        {
            for(SensorType sensorType : SensorType.values())
            {
                for (Map.Entry<Object, HashMap<SensorType, ArrayList<SensorDataListener>>> entry : listenersByOwner.entrySet())
                {
                    // Each owner map must hold a list for every SensorType, because this list is used
                    // without a null check.
                    ArrayList<SensorDataListener> list = entry.getValue().get(sensorType);
                    for(int i = list.size() - 1; i >= 0; i--)
                    {
                        // Each removal lowers the type's shared reference count by one, clamped at
                        // zero by decrementRefCount.
                        sensorType.decrementRefCount();
                        list.remove(i);
                    }
                    // Ensures every owner's list for this type is empty once release returns.
                    list.clear();
                }
            }
        }

        switch(model)
        {
            case MODEL_STANDALONE:
                break;
            case MODEL_INTERFACE:
            case MODEL_UNKNOWN:
            {
                // Kind 0 sums the counts of the first seven sensor types, and here those counts
                // are tied to pollTask. cancel(false) does not interrupt the task; its loop sees
                // isCancelled and exits after its current read.
                if(0 == sensor.countSensorsOfKind(0))
                {
                    if(null != sensor.pollTask)
                    {
                        sensor.pollTask.cancel(false);
                    }
                    sensor.pollTask = null;
                }
                if(0 == sensor.countSensorsOfKind(1))
                {
                    if(null != sensor.poll2Task)
                    {
                        sensor.poll2Task.cancel(false);
                    }
                    sensor.poll2Task = null;
                }

                // Unregistering only when both tasks are null keeps the USB registration while
                // either sensor group is still being polled.
                if((null == sensor.pollTask)&&(null == sensor.poll2Task))
                {
                    sensor.usbControl.unregister(sensor);
                }
                break;
            }
            default:
            {
                Log.w(sensor.logTag, "Unknown model.");
                break;
            }
        }
    }

    /**
     * Starts every field from an empty default and then connects. The provider supplies the
     * connection object, a UsbDetachHandler bound to this controller becomes its state
     * callback, and register records the controller as a user. The connection object must not be
     * null.
     */
    public SensorController(Context context)
    {
        this.logTag = SensorController.class.getSimpleName();
        this.context = null;
        this.listenersByType = new HashMap();
        for(SensorType sensorType : SensorType.values())
        {
            this.listenersByType.put(sensorType, new ArrayList());
        }
        this.deviceInfo = null;
        this.usbControl = null;
        this.pollTask = null;
        this.poll2Task = null;
        this.released = false;

        this.context = context;
        this.deviceInfo = new DeviceInfoProvider(this.context);
        this.usbControl = this.deviceInfo.getConnectionManager();
        this.usbControl.registerStateCallback(new UsbDetachHandler(this));
        this.usbControl.register(this);
    }

    /**
     * Same setup as the one-argument constructor, then passes callback along with a permission
     * request. register runs first, so
     * the controller is already recorded as a user when the request is made.
     */
    public SensorController(Context context, PermissionGrantResultCallback callback)
    {
        this.logTag = SensorController.class.getSimpleName();
        this.context = null;
        this.listenersByType = new HashMap();
        for(SensorType sensorType : SensorType.values())
        {
            this.listenersByType.put(sensorType, new ArrayList());
        }
        this.deviceInfo = null;
        this.usbControl = null;
        this.pollTask = null;
        this.poll2Task = null;
        this.released = false;

        this.context = context;
        this.deviceInfo = new DeviceInfoProvider(this.context);
        this.usbControl = this.deviceInfo.getConnectionManager();
        this.usbControl.registerStateCallback(new UsbDetachHandler(this));
        this.usbControl.register(this);
        this.usbControl.requestPermission(this, callback);
    }

    /**
     * Returns true only for the Interface model combined with one of the five listed product
     * names. Standalone returns false without logging, other product names log a warning, and
     * Unknown or any other model logs an error.
     */
    public boolean isSupportedDevice()
    {
        final String MODEL_STANDALONE = "Standalone";
        final String MODEL_INTERFACE = "Interface";
        final String MODEL_UNKNOWN = "Unknown";
        boolean enableSensor = false;
        String model = DeviceInfoProvider.getDeviceModel();

        switch(model)
        {
            case MODEL_STANDALONE:
                break;
            case MODEL_INTERFACE:
            {
                switch(DeviceInfoProvider.getProductName())
                {
                    case "BT-35E":
                    case "BT-30C":
                    case "BT-40":
                    case "BT-45C":
                    case "Debug device":
                        enableSensor = true;
                        break;
                    default:
                    {
                        Log.w(this.logTag, "Unknown product name.");
                        break;
                    }
                }
                break;
            }
            case MODEL_UNKNOWN:
            default:
            {
                Log.e(this.logTag, "Unknown model.");
                break;
            }
        }

        return enableSensor;
    }

    /**
     * Sums the reference counts of one sensor group. Kind 0 adds ACCELEROMETER through
     * ROTATION_VECTOR, kind 1 adds the other seven types, and any other value gives 0. For
     * example, with ACCELEROMETER at 2 and GYROSCOPE_UNCALIBRATED at 1, kind 0 returns 2 and kind
     * 1 returns 1.
     */
    public final int countSensorsOfKind(int kind)
    {
        final int FIRST_GROUP = 0;
        final int SECOND_GROUP = 1;
        int count = 0;
        SensorType[] sensorTypes = SensorType.values();

        for(SensorType sensor : sensorTypes)
        {
            switch(sensor)
            {
                case SENSOR_TYPE_ACCELEROMETER:
                case SENSOR_TYPE_MAGNETIC_FIELD:
                case SENSOR_TYPE_GYROSCOPE:
                case SENSOR_TYPE_LIGHT:
                case SENSOR_TYPE_GRAVITY:
                case SENSOR_TYPE_LINEAR_ACCELERATION:
                case SENSOR_TYPE_ROTATION_VECTOR:
                    if(FIRST_GROUP == kind) { count += SensorType.getRefCount(sensor); }
                    break;
                case SENSOR_TYPE_GAME_ROTATION_VECTOR:
                case SENSOR_TYPE_ACCELEROMETER_UNCALIBRATED:
                case SENSOR_TYPE_MAGNETIC_FIELD_UNCALIBRATED:
                case SENSOR_TYPE_GYROSCOPE_UNCALIBRATED:
                case SENSOR_TYPE_MOTION_DETECT:
                case SENSOR_TYPE_STATIONARY_DETECT:
                case SENSOR_TYPE_HEADSET_TAP_DETECT:
                    if(SECOND_GROUP == kind) { count += SensorType.getRefCount(sensor); }
                    break;
                // Reached only by a SensorType constant that has no case above; it logs and adds
                // nothing.
                default:
                {
                    Log.e(this.logTag, "Unknown sensor type.");
                    break;
                }
            }
        }
        return count;
    }

    /**
     * Sends a settings report for one sensor type over the control pipe, but only when both the
     * provider and the connection object report one of the last three listed products. The first
     * two listed products do nothing. The result is always false, whatever the transfers return.
     */
    public final boolean applySensorSettings(SensorType type)
    {
        switch(DeviceInfoProvider.getProductName())
        {
            case "BT-30C":
            case "BT-35E":
            {
                Log.d(this.logTag, "Do nothing...");
                break;
            }
            case "BT-40":
            case "BT-45C":
            case "Debug device":
            {
                UsbConnectionManager usb = this.usbControl;
                int typeId = type.typeId;
                switch(usb.getProductName())
                {
                    case "BT-30C":
                    case "BT-35E":
                        break;
                    case "BT-40":
                    case "BT-45C":
                    case "Debug device":
                    {
                        // Receives the report read both before and after the command; the same
                        // 15-byte buffer is reused for both reads.
                        byte[] response = new byte[15];
                        // The request is built from the type's typeId with the flag false. Its
                        // first byte, ORed with 0x300, becomes the request value of every transfer
                        // here: a first byte of 0x05 gives 0x305.
                        byte[] request = usb.createSensorReport(typeId, false);
                        // Read the report, send the command report, then read the report again.
                        if(usb.controlTransfer(161, 1, request[0] | 0x300, 0, response) >= 0
                                && usb.controlTransfer(33, 9, request[0] | 0x300, 0, request) >= 0)
                        {
                            // The final read runs only if the first read and the send both
                            // returned a non-negative value, and its own result is ignored.
                            usb.controlTransfer(161, 1, request[0] | 0x300, 0, response);
                        }
                        break;
                    }
                    default:
                    {
                        Log.w(usb.TAG, "Unknown product name.");
                        break;
                    }
                }
                break;
            }
            default:
            {
                Log.w(this.logTag, "Unknown product name.");
                break;
            }
        }

        return false;
    }

    /**
     * Returns the map as a raw HashMap, so callers such as the poll tasks must cast its entry set
     * back to the typed form.
     */
    public static HashMap getListenerMap()
    {
        return listenersByOwner;
    }

    public static SensorPollTask getPollTask(SensorController obj)
    {
        return obj.pollTask;
    }

    public static SensorPoll2Task getPoll2Task(SensorController obj)
    {
        return obj.poll2Task;
    }

    public static UsbConnectionManager getUsbControl(SensorController obj)
    {
        return obj.usbControl;
    }

    public static String getTag(SensorController obj)
    {
        return obj.logTag;
    }

    /**
     * Each constant has a typeId that incoming SensorData.type is compared with, and a mutable
     * refCount that starts at 0. Enum constants are singletons, so refCount is shared by every
     * controller. The name argument is not stored.
     */
    protected enum SensorType
    {
        SENSOR_TYPE_ACCELEROMETER(1, 0, "accelerometer"),
        SENSOR_TYPE_MAGNETIC_FIELD(2, 0, "magnetic_field"),
        SENSOR_TYPE_GYROSCOPE(4, 0, "gyroscope"),
        SENSOR_TYPE_LIGHT(5, 0, "light"),
        SENSOR_TYPE_GRAVITY(9, 0, "gravity"),
        SENSOR_TYPE_LINEAR_ACCELERATION(10, 0, "linear_acceleration"),
        SENSOR_TYPE_ROTATION_VECTOR(11, 0, "rotaion_vector"),
        SENSOR_TYPE_GAME_ROTATION_VECTOR(15, 0, "game_rotaion_vector"),
        SENSOR_TYPE_ACCELEROMETER_UNCALIBRATED(35, 0, "accelerometer_uncalibrated"),
        SENSOR_TYPE_MAGNETIC_FIELD_UNCALIBRATED(14, 0, "magnetic_field_uncalibrated"),
        SENSOR_TYPE_GYROSCOPE_UNCALIBRATED(16, 0, "gyroscope_uncalibrated"),
        SENSOR_TYPE_MOTION_DETECT(30, 0, "motion_detect"),
        SENSOR_TYPE_STATIONARY_DETECT(29, 0, "stationary_detect"),
        SENSOR_TYPE_HEADSET_TAP_DETECT(8193, 0, "headset_tap_detect");

        public static int getRefCount (SensorType type)
        {
            return type.refCount;
        }
        /**
         * Lowers refCount by one but never below zero: 3 becomes 2, 0 stays 0, and a negative
         * value is reset to 0.
         */
        public void decrementRefCount()
        {
            if(0 < this.refCount)
            {
                this.refCount -= 1;
            }
            else
            {
                this.refCount = 0;
            }
        }
        public int typeId;
        public int refCount;
        SensorType (int type, int count, String name)
        {
            this.typeId = type;
            this.refCount = count;
        }
    }

    /**
     * Reads from pollEndpoint in a loop until cancelled. Each non-null buffer is parsed into
     * SensorData and delivered on this background thread to every owner's listeners for the
     * matching type. A null read is skipped and the loop simply reads again.
     */
    class SensorPollTask extends AsyncTask<Void, Void, Void>
    {
        protected Void doInBackground(Void... param)
        {
            byte[] dataBuf;
            SensorData sensorData;
            final String logTag = SensorController.this.getTag(SensorController.this);
            final UsbConnectionManager USB_CONTROL = SensorController.this.getUsbControl(SensorController.this);

            while (false == this.isCancelled())
            {
                dataBuf = USB_CONTROL.readSensorData(USB_CONTROL.pollEndpoint);
                if(null != dataBuf)
                {
                    sensorData = new SensorData(dataBuf);
                    // Read under the map's lock, which release and SensorManager hold while they
                    // change the lists, so none shrinks between a size check and a get.
                    synchronized(listenersByOwner)
                    {
                        for(SensorType type: SensorType.values())
                        {
                            for(Map.Entry<Object, HashMap<SensorType, ArrayList<SensorDataListener>>>
                                    entry : (Set<Map.Entry<Object, HashMap<SensorType, ArrayList<SensorDataListener>>>>) SensorController.this.getListenerMap().entrySet())
                            {
                                ArrayList<SensorDataListener> listeners = entry.getValue().get(type);
                                // The typeId test sits in the loop condition, so the body runs only
                                // for the matching type. For example, data of type 4 reaches only
                                // GYROSCOPE listeners.
                                for(int i = 0; (type.typeId == sensorData.type) && (i < listeners.size()); i++)
                                {
                                    listeners.get(i).onSensorDataChanged(sensorData);
                                }
                            }
                        }
                    }
                }
            }

            Log.d(logTag, "SensorPoll finished.");
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            Log.d(SensorController.this.getTag(SensorController.this), "onPostExecute()");
        }

        /**
         * After a cancel, AsyncTask calls this in place of onPostExecute; it only logs.
         */
        @Override
        protected void onCancelled()
        {
            Log.d(SensorController.this.getTag(SensorController.this), "onCancelled()");
        }
    }

    /**
     * Runs the same read, parse and dispatch loop as SensorPollTask, but reads poll2Endpoint.
     * Reports from either endpoint therefore reach the same shared listener map.
     */
    class SensorPoll2Task extends AsyncTask<Void, Void, Void>
    {
        protected Void doInBackground(Void... param)
        {
            byte[] dataBuf;
            SensorData sensorData;
            final String logTag = SensorController.this.getTag(SensorController.this);
            final UsbConnectionManager USB_CONTROL = SensorController.this.getUsbControl(SensorController.this);

            while (false == this.isCancelled())
            {
                dataBuf = USB_CONTROL.readSensorData(USB_CONTROL.poll2Endpoint);
                if(null != dataBuf)
                {
                    sensorData = new SensorData(dataBuf);
                    synchronized(listenersByOwner)
                    {
                        for(SensorType type : SensorType.values())
                        {
                            for(Map.Entry<Object, HashMap<SensorType, ArrayList<SensorDataListener>>>
                                    entry : (Set<Map.Entry<Object, HashMap<SensorType, ArrayList<SensorDataListener>>>>) SensorController.this.getListenerMap().entrySet())
                            {
                                ArrayList<SensorDataListener> listeners = entry.getValue().get(type);
                                for(int i = 0; (type.typeId == sensorData.type) && (i < listeners.size()); i++)
                                {
                                    listeners.get(i).onSensorDataChanged(sensorData);
                                }
                            }
                        }
                    }
                }
            }

            Log.d(logTag, "SensorPoll2 finished.");
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            Log.d(SensorController.this.getTag(SensorController.this), "onPostExecute()");
        }

        @Override
        protected void onCancelled()
        {
            Log.d(SensorController.this.getTag(SensorController.this), "onCancelled()");
        }
    }

}
