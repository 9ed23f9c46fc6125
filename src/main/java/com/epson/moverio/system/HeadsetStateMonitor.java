/*
 * Watches a USB-connected headset and reports attach, detach, display and temperature-error events
 * to registered HeadsetStateCallback objects. Manager state changes reach three static
 * UsbStateListener objects, which call updateState. It derives a DeviceState from the shared
 * managers and, on a change to attached or detached, calls every callback of every monitor in the
 * static stateCallbacks map. Each monitor's own callback starts a one-second Timer on attach. Each
 * tick posts a HeadsetStateNotifier to the main looper, which reports display-state changes to
 * that monitor's callbacks only. currentState and the managers are shared by all monitors, while
 * lastHeadsetState, pollTimer and callbacks belong to one instance.
 */
package com.epson.moverio.system;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.epson.moverio.hardware.usb.UsbConnectionManager;
import com.epson.moverio.hardware.usb.UsbDeviceManager;
import com.epson.moverio.hardware.usb.UsbEventListener;
import com.epson.moverio.hardware.usb.UsbStateEvent;
import com.epson.moverio.hardware.usb.UsbStateListener;
import com.epson.moverio.hardware.usb.UvcCamera;
import com.epson.moverio.util.PermissionGrantResultCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HeadsetStateMonitor {
    /**
     * Attribute (global)
     */
    public static UsbDeviceManager deviceManager = null;
    /**
     * Every constructor overwrites these with the managers held by DeviceInfoProvider, which are
     * the same objects each time. Static methods such as getDeviceState can therefore use them
     * without an instance.
     */
    public static UsbConnectionManager connectionManager = null;
    public static UvcCamera statusManager = null;

    /**
     * Attribute (static)
     */
    public static ConcurrentHashMap<Object, ArrayList<HeadsetStateCallback>> stateCallbacks =
            new ConcurrentHashMap<Object, ArrayList<HeadsetStateCallback>>();

    /**
     * One listener object per manager is shared by all monitors, and each constructor adds that
     * same object to its manager again.
     */
    public static UsbStateListener deviceListener =
            new HeadsetStateMonitor.DeviceListener();

    public static UsbStateListener connectionListener =
            new HeadsetStateMonitor.ConnectionListener();

    public static UsbStateListener statusListener =
            new HeadsetStateMonitor.StatusListener();

    /**
     * Registered with connectionManager, so attaching or detaching the headset alone updates the
     * state.
     */
    public static UsbEventListener attachListener =
            new ConnectionMonitor();

    /**
     * This starts as UNKNOWN, which getDeviceState never returns. The first updateState call
     * therefore always counts as a change, and it fires callbacks unless the new state is
     * CHANGING.
     */
    public static DeviceState currentState = DeviceState.DEVICE_STATE_UNKNOWN;

    /**
     * Attribute (local)
     */
    public final String tag = HeadsetStateMonitor.class.getSimpleName();
    public Context context = null;
    public DeviceInfoProvider deviceInfoProvider = null;
    public boolean released = false;

    /**
     * This list object is the value stored under this monitor in stateCallbacks, so additions here
     * are seen by updateState and HeadsetStateNotifier.
     */
    public ArrayList<HeadsetStateCallback> callbacks = new ArrayList<>();
    /**
     * This is set to the monitor itself. HeadsetStateNotifier compares it with the stateCallbacks
     * keys to reach only this monitor's callbacks.
     */
    public Object owner = null;

    /**
     * Each poll and each detach writes this. The notifier fires only when a fresh reading differs
     * from it, and it starts at 0.
     */
    public int lastHeadsetState = 0;

    /**
     * Polls are posted through this handler, so state checks and their callbacks run on the main
     * thread, not on the Timer thread.
     */
    public Handler mainHandler = null;

    /**
     * This is non-null only between an attach and the next detach.
     */
    public Timer pollTimer = null;

    /**
     * Constructor
     */
    public HeadsetStateMonitor(Context context) {
        this.context = context;

        // Building DeviceInfoProvider first makes sure the static managers exist before they are
        // copied and used below.
        deviceInfoProvider = new DeviceInfoProvider(this.context);

        deviceManager = deviceInfoProvider.getDeviceManager();
        connectionManager = deviceInfoProvider.getConnectionManager();
        statusManager = deviceInfoProvider.getStatusManager();

        deviceManager.addListener(deviceListener);
        connectionManager.addListener(connectionListener);
        statusManager.addListener(statusListener);
        connectionManager.registerStateCallback(attachListener);

        // getHeadsetState and sendCommand later ask deviceManager.isOpen(this) before they send
        // anything.
        deviceManager.register(this);
        connectionManager.register(this);
        statusManager.register(this);

        mainHandler = new Handler(context.getMainLooper());

        owner = this;

        // The built-in callback is registered first, so it sits at index 0 and runs before any
        // callback added later in each notification.
        registerCallback(new HeadsetStateCallback() {
            @Override
            public void onHeadsetAttached() {
                // The first poll runs at once, then every 1000 ms on the Timer's own thread. The
                // timer of an attach with no detach since then stops first.
                if (null != pollTimer) {
                    pollTimer.cancel();
                }
                pollTimer = new Timer();
                PollTask pollTask = new PollTask();
                pollTimer.schedule(pollTask, 0, 1 * 1000);

                Log.d(tag, "Headset Attached." );
            }

            @Override
            public void onHeadsetDisplaying() {
                Log.v(tag, "Headset Displaying." );
            }

            @Override
            public void onHeadsetUnmounted() {
                Log.v(tag, "Headset Unmounted." );
            }

            @Override
            public void onHeadsetTemperatureError() {
                Log.v(tag, "Headset Temperature Error." );
            }

            @Override
            public void onHeadsetDetached() {
                if (null != pollTimer) {
                    pollTimer.cancel();
                }
                pollTimer = null;

                // The state read at detach becomes the baseline, so the first poll after the next
                // attach fires only if its reading differs from it.
                int state = getHeadsetState();
                setLastHeadsetState(HeadsetStateMonitor.this, state);

                Log.d(tag, "Headset Detached." );
            }
        });
    }

    /**
     * The setup matches the one-argument constructor, and it also gives all three managers the
     * permission result callback for this monitor.
     */
    public HeadsetStateMonitor(Context context, PermissionGrantResultCallback callback) {
        this.context = context;

        deviceInfoProvider = new DeviceInfoProvider(this.context);

        deviceManager = deviceInfoProvider.getDeviceManager();
        connectionManager = deviceInfoProvider.getConnectionManager();
        statusManager = deviceInfoProvider.getStatusManager();

        deviceManager.addListener(deviceListener);
        connectionManager.addListener(connectionListener);
        statusManager.addListener(statusListener);
        connectionManager.registerStateCallback(attachListener);

        deviceManager.register(this);
        connectionManager.register(this);
        statusManager.register(this);

        deviceManager.setPermissionGrantResultCallback(this, callback);
        connectionManager.setPermissionGrantResultCallback(this, callback);
        statusManager.setPermissionGrantResultCallback(this, callback);

        mainHandler = new Handler(context.getMainLooper());

        owner = this;

        registerCallback(new HeadsetStateCallback() {
            @Override
            public void onHeadsetAttached() {
                if (null != pollTimer) {
                    pollTimer.cancel();
                }
                pollTimer = new Timer();
                PollTask pollTask = new PollTask();
                pollTimer.schedule(pollTask, 0, 1 * 1000);

                Log.d(tag, "Headset Attached." );
            }

            @Override
            public void onHeadsetDisplaying() {
                Log.v(tag, "Headset Displaying." );
            }

            @Override
            public void onHeadsetUnmounted() {
                Log.v(tag, "Headset Unmounted." );
            }

            @Override
            public void onHeadsetTemperatureError() {
                Log.v(tag, "Headset Temperature Error." );
            }

            @Override
            public void onHeadsetDetached() {
                if (null != pollTimer) {
                    pollTimer.cancel();
                }
                pollTimer = null;

                int state = getHeadsetState();
                setLastHeadsetState(HeadsetStateMonitor.this, state);

                Log.d(tag, "Headset Detached." );
            }
        });
    }

    /**
     * getDeviceState returns one of the last three values, with CHANGING when the managers
     * disagree.
     */
    private enum DeviceState {
        DEVICE_STATE_UNKNOWN,
        DEVICE_STATE_DETACHED,
        DEVICE_STATE_CHANGING,
        DEVICE_STATE_ATTACHED,
    }

    /**
     * Inner class
     */
    private static class DeviceListener implements UsbStateListener {

        @SuppressWarnings("unused")
        public DeviceListener() {
        }

        @Override
        public void onStateChanged(UsbStateEvent event) {
            Log.v(HeadsetStateMonitor.class.getSimpleName(), "State:" + event.getState());

            // The event state is not passed on, because updateState reads the managers directly
            // and recomputes everything.
            switch (event.getState()) {
                case Opening:
                case Closing:
                case Buffering:
                    updateState();
                    break;
                default:
                    Log.w(HeadsetStateMonitor.class.getSimpleName(), "Unknown status.");
                    break;
            }
        }
    }

    private static class ConnectionListener implements UsbStateListener {

        @SuppressWarnings("unused")
        public ConnectionListener() {
        }

        @Override
        public void onStateChanged(UsbStateEvent event) {
            Log.v(HeadsetStateMonitor.class.getSimpleName(), "State:" + event.getState());

            // Unlike the other two listeners, this one does not handle Buffering and logs it as an
            // unknown status.
            switch (event.getState()) {
                case Opening:
                case Closing:
                    updateState();
                    break;
                default:
                    Log.w(HeadsetStateMonitor.class.getSimpleName(), "Unknown status.");
                    break;
            }
        }
    }

    private static class StatusListener implements UsbStateListener {

        @SuppressWarnings("unused")
        public StatusListener() {
        }

        @Override
        public void onStateChanged(UsbStateEvent event) {
            Log.v(HeadsetStateMonitor.class.getSimpleName(), "State:" + event.getState());

            switch (event.getState()) {
                case Opening:
                case Closing:
                case Buffering:
                    updateState();
                    break;
                default:
                    Log.w(HeadsetStateMonitor.class.getSimpleName(), "Unknown status.");
                    break;
            }
        }
    }

    public static void updateState() {
        // Update headset state.
        DeviceState preState = currentState;
        DeviceState newState = getDeviceState();

        // Only a change is reported, and only changes into ATTACHED or DETACHED notify callbacks.
        // For example, a move from ATTACHED to CHANGING is silent, but a later move from CHANGING
        // to ATTACHED fires onHeadsetAttached again.
        if ( preState != newState ) {
            // Update device state.
            currentState = newState;

            switch ( currentState ) {
                case DEVICE_STATE_ATTACHED:
                    // Every monitor's callbacks are called, not one owner's, so each monitor's
                    // built-in callback restarts its own poll timer.
                    for (Map.Entry<Object, ArrayList<HeadsetStateCallback>> entry : stateCallbacks.entrySet()) {
                        for (int i = 0; i < entry.getValue().size(); i++) {
                            entry.getValue().get(i).onHeadsetAttached();
                        }
                    }
                    break;

                case DEVICE_STATE_DETACHED:
                    for (Map.Entry<Object, ArrayList<HeadsetStateCallback>> entry : stateCallbacks.entrySet()) {
                        for (int i = 0; i < entry.getValue().size(); i++) {
                            entry.getValue().get(i).onHeadsetDetached();
                        }
                    }
                    break;

                default:
                    // NOP
                    break;
            }
        }
    }

    /**
     * Method
     */
    @SuppressWarnings({"StringEquality", "StringEqualsEmptyString"})
    public int getHeadsetState() {
        // Only BT-40, BT-45C and "Debug device" on a USB interface are queried, and every other
        // case returns HEADSET_STATE_UNKNOWN.
        int state = DeviceManager.HEADSET_STATE_UNKNOWN;

        switch (DeviceInfoProvider.getDeviceModel()) {
            case "Interface":
                String productName = DeviceInfoProvider.getProductName();
                switch (productName) {
                    case "BT-35E":
                    case "BT-30C":
                        // NOP
                        break;
                    case "BT-40":
                    case "BT-45C":
                    case "Debug device":
                        // Replies from 0 to 6 are accepted. Any other number, a non-numeric reply,
                        // an NG reply or a closed device leaves displayState at -1.
                        Integer[] displayStates = {0, 1, 2, 3, 4, 5, 6};

                        String tempState = null;
                        int displayState = -1;

                        // getDeviceModel is evaluated again here. If the model changes between the
                        // two calls, this switch falls to Standalone or the default branch, and
                        // displayState stays -1.
                        switch (DeviceInfoProvider.getDeviceModel()) {
                            case "Standalone":
                                // NOP
                                break;
                            case "Interface":
                                if (deviceManager.isOpen(this)) {
                                    String cmd = String.format("getsystemstat");

                                    tempState = deviceManager.sendCommand(cmd);

                                    if (null == tempState ||
                                            tempState.contains("NG 0") ||
                                            tempState.contains("NG 1") ||
                                            tempState.contains("NG 2") ||
                                            tempState.contains("NG 3") ||
                                            tempState.contains("NG 4")) {
                                        Log.w(tag, new StringBuilder().append("\"").append(cmd).append(
                                                "\"is failed. [").append(tempState).append("]").toString());
                                    } else {
                                        // Both ends are anchored, so a reply with leading text
                                        // such as "OK 3" is rejected before parseInt.
                                        String pattern = "^-?[0-9]+$";
                                        Pattern r = Pattern.compile(pattern);
                                        Matcher m = r.matcher(tempState);

                                        if (m.find()) {
                                            displayState = Integer.parseInt(tempState);

                                            if (!Arrays.asList(displayStates).contains(displayState)) {
                                                displayState = -1;
                                                Log.w(tag, "Unknown brightness value.");
                                            }
                                        } else {
                                            Log.w(tag, new StringBuilder().append("\"").append(cmd).append(
                                                    "\"is failed. [").append(tempState).append("]").toString());
                                        }
                                    }
                                } else {
                                    Log.e(tag, "Not execute DeviceManager#open yet.");
                                }
                                break;
                            default:
                                Log.e(tag, "Unknown model.");
                                break;
                        }

                        // These display states are all reported as displaying (3).
                        switch (displayState) {
                            case 0:
                            case 1:
                            case 2:
                            case 4:
                            case 5:
                                Log.w(tag, "Display state is #" + displayState + ". In the case of " + productName + ", to decide HEADSET_STATE_DISPLAYING.");
                                state = DeviceManager.HEADSET_STATE_DISPLAYING;
                                break;
                            default:
                                // Values 3 and 6 pass through as raw numbers, and a failed read
                                // returns -1, not HEADSET_STATE_UNKNOWN. For example, a reply of
                                // "2" gives HEADSET_STATE_DISPLAYING and "7" gives -1.
                                state = displayState;
                                break;
                        }
                        break;
                    default:
                        Log.w(tag, "Unknown product name.");
                        break;
                }

                break;
            case "Standalone":
                // NOP
                break;
            default:
                Log.e(tag, "Unknown model.");
                break;
        }

        return state;
    }

    /**
     * The state is computed fresh from the managers on each call.
     */
    public static DeviceState getDeviceState() {
        DeviceState deviceState = DeviceState.DEVICE_STATE_UNKNOWN;

        // BT-35E, BT-45C and any other name, including "Unknown", need all three managers
        // connected. BT-30C, BT-40 and "Debug device" ignore statusManager. Both rules give
        // ATTACHED when all required managers are connected, DETACHED when none are, and CHANGING
        // when they disagree.
        switch (DeviceInfoProvider.getProductName()) {
            case "BT-35E":
            case "BT-45C":
            default:
                if (deviceManager.isConnected() &&
                        connectionManager.isConnected() &&
                        statusManager.isConnected()) {
                    deviceState = DeviceState.DEVICE_STATE_ATTACHED;
                } else if (!deviceManager.isConnected() &&
                        !connectionManager.isConnected() &&
                        !statusManager.isConnected()) {
                    deviceState = DeviceState.DEVICE_STATE_DETACHED;
                } else {
                    deviceState = DeviceState.DEVICE_STATE_CHANGING;
                }
                break;
            case "BT-30C":
            case "BT-40":
            case "Debug device":
                if (deviceManager.isConnected() &&
                        connectionManager.isConnected()) {
                    deviceState = DeviceState.DEVICE_STATE_ATTACHED;
                } else if (!deviceManager.isConnected() &&
                        !connectionManager.isConnected()) {
                    deviceState = DeviceState.DEVICE_STATE_DETACHED;
                } else {
                    deviceState = DeviceState.DEVICE_STATE_CHANGING;
                }
                break;
        }

        return deviceState;
    }

    /**
     * These static accessors let HeadsetStateNotifier reach one monitor's owner, tag, handler and
     * last state.
     */
    public static Object getOwner(HeadsetStateMonitor monitor) {
        return  monitor.owner;
    }

    public static String getTag(HeadsetStateMonitor monitor) {
        return monitor.tag;
    }

    public static Handler getMainHandler(HeadsetStateMonitor monitor) {
        return monitor.mainHandler;
    }

    /**
     * It returns the value it stored.
     */
    public static int setLastHeadsetState(HeadsetStateMonitor monitor, int state) {
        monitor.lastHeadsetState = state;
        return state;
    }

    public static int getLastHeadsetState(HeadsetStateMonitor monitor) {
        return monitor.lastHeadsetState;
    }

    @SuppressWarnings({"StringEquality", "StringEqualsEmptyString"})
    public final String sendCommand(String cmd) {
        // A reply comes back only from an Interface device that deviceManager reports open for
        // this monitor and that answers without an NG 0 to NG 4 code. Standalone, an unknown
        // model, a closed device and a failed reply all give null.
        String ret = null;

        switch (DeviceInfoProvider.getDeviceModel()) {
            case "Standalone":
                break;
            case "Interface":
                if (deviceManager.isOpen(this)) {
                    cmd = String.format(cmd);
                    ret = deviceManager.sendCommand(cmd);

                    if (null == ret ||
                            ret.contains("NG 0") ||
                            ret.contains("NG 1") ||
                            ret.contains("NG 2") ||
                            ret.contains("NG 3") ||
                            ret.contains("NG 4")) {
                        Log.w(tag, new StringBuilder().append("\"").append(cmd).append(
                                "\"is failed. [").append(ret).append("]").toString());
                        ret = null;
                    } else {
                        return ret;
                    }
                } else {
                    Log.e(tag, "Not execute DeviceManager#open yet.");
                }

                break;
            default:
                Log.e(tag, "Unknown model.");
                break;
        }

        return ret;
    }

    public boolean isKnownProduct() {
        // This is true only for a USB-connected headset with one of the five listed names, so
        // standalone units give false.
        boolean isKnownProduct = false;

        switch (DeviceInfoProvider.getDeviceModel()) {
            case "Standalone":
                // NOP
                break;
            case "Interface":
                switch (DeviceInfoProvider.getProductName()) {
                    case "BT-35E":
                    case "BT-30C":
                    case "BT-40":
                    case "BT-45C":
                    case "Debug device":
                        isKnownProduct = true;
                        break;
                    default:
                        Log.w(tag, "Unknown product name.");
                        break;
                }

                break;
            default:
                Log.e(tag, "Unknown model.");
                break;
        }

        return isKnownProduct;
    }

    public boolean isHeadsetAttached() {
        boolean isHeadsetAttached = false;

        // It reads getDeviceState afresh instead of currentState, so it reflects the managers now,
        // even before any listener has run updateState.
        DeviceState deviceState = getDeviceState();

        switch (deviceState) {
            case DEVICE_STATE_UNKNOWN:
            case DEVICE_STATE_DETACHED:
            case DEVICE_STATE_CHANGING:
                break;
            case DEVICE_STATE_ATTACHED:
                isHeadsetAttached = true;
                break;
            default:
                break;
        }

        return isHeadsetAttached;
    }

    public void registerCallback(HeadsetStateCallback callback) {
        // A null callback, or one already in the list by equals, is rejected with a warning. The
        // put stores this same list under this monitor each time, and the first one makes the
        // monitor visible to updateState.
        if (null == callback) {
            Log.w(tag, "Cannot register HeadsetStateCallback. This is null.");
        } else {
            if (!this.callbacks.contains(callback)) {
                this.callbacks.add(callback);
                stateCallbacks.put(this, callbacks);
            } else {
                Log.w(tag, "Already register stateCallback.");
            }
        }
    }

    /**
     * The task runs on the Timer thread and only posts a notifier to the main handler, so the USB
     * query and the callbacks happen on the main thread. monitor gives the notifier the enclosing
     * instance.
     */
    class PollTask extends TimerTask {
        final HeadsetStateMonitor monitor = HeadsetStateMonitor.this;

        @Override
        public void run() {
            getMainHandler(HeadsetStateMonitor.this).post(new HeadsetStateNotifier(this));
        }
    }
}
