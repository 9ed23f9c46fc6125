/*
 * Test helpers for the library's static state: reset() puts the managers, registries, permission
 * maps, headset state, sensor counts and pending audio mode named below back to their starting
 * values. idle() runs the work queued on the Robolectric main looper, and await() repeats idle()
 * until a condition holds. Tests call reset() in their setup before building any controller or
 * manager, and call idle() or await() after an action whose effect arrives as a broadcast or a
 * posted task.
 */
package com.epson.moverio;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.epson.moverio.hardware.audio.AudioModeController;
import com.epson.moverio.hardware.sensor.SensorController;
import com.epson.moverio.hardware.usb.UsbConnectionManager;
import com.epson.moverio.hardware.usb.UsbDeviceManager;
import com.epson.moverio.hardware.usb.UvcCamera;
import com.epson.moverio.system.DeviceInfoProvider;
import com.epson.moverio.system.HeadsetStateMonitor;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * The library keeps its managers and users in static fields; Robolectric keeps static state
 * between tests, so each test starts from a library that no app has used yet.
 */
public final class LibraryReset {

    private LibraryReset() {
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void reset() throws Exception {
        DeviceInfoProvider.usbMonitor = null;
        DeviceInfoProvider.deviceManager = null;
        DeviceInfoProvider.connectionManager = null;
        DeviceInfoProvider.statusManager = null;
        DeviceInfoProvider.serialManager = null;
        DeviceInfoProvider.firmwareManager = null;
        UsbDeviceManager.registrations.clear();
        UsbDeviceManager.permissionCallbacks.clear();
        UsbDeviceManager.stateListeners.clear();
        UsbDeviceManager.connection = null;
        UsbDeviceManager.permissionReceiver = null;
        UsbConnectionManager.permissionStates.clear();
        UsbConnectionManager.permissionCallbacks.clear();
        UvcCamera.openStates.clear();
        UvcCamera.permissionCallbacks.clear();
        HeadsetStateMonitor.stateCallbacks.clear();
        // currentState is set by reflection from its own declared enum type, so this line needs no
        // import of that type but fails if no constant named DEVICE_STATE_UNKNOWN exists.
        Field state = HeadsetStateMonitor.class.getField("currentState");
        state.set(null, Enum.valueOf((Class) state.getType(), "DEVICE_STATE_UNKNOWN"));
        SensorController.listenersByOwner.clear();
        // Every enum nested in SensorController is expected to declare a public refCount field;
        // each constant's count goes back to 0, so a sensor type never begins a test as already in
        // use.
        for (Class<?> nested : SensorController.class.getDeclaredClasses()) {
            if (nested.isEnum()) {
                for (Object type : nested.getEnumConstants()) {
                    Field count = nested.getField("refCount");
                    count.setAccessible(true);
                    count.setInt(type, 0);
                }
            }
        }
        // Clears any mode that an earlier test's setDeviceMode left waiting for a USB grant.
        AudioModeController.modePending = false;
        AudioModeController.pendingMode = -1;
    }

    /** Delivers what is queued on the main looper (broadcasts, posted polls). */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, or fails after a few seconds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Five seconds in all; each pass sleeps 20 ms before idling, so background threads get
        // time to post their work before the looper is drained.
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Condition not met in time.");
            }
            Thread.sleep(20);
            idle();
        }
    }
}
