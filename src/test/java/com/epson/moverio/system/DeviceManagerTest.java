/*
 * Exercises DeviceManager against SimulatedHeadset: reading product, serial, version and
 * temperatures after open, mapping display-state numbers to HEADSET_STATE constants, permission
 * prompts, HeadsetStateCallback delivery, re-attach and release. Value reads on an unopened or
 * closed manager return null or HEADSET_STATE_UNKNOWN, so tests call open before querying. Two
 * tests reach into manager.delegate.pollTimer and, by reflection, HeadsetStateMonitor.currentState
 * to drive the attach handling directly.
 */
package com.epson.moverio.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.epson.moverio.LibraryReset;

import headset.standin.SimulatedHeadset;
import headset.standin.SimulatedHeadset.Product;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class DeviceManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        LibraryReset.reset();
    }

    @Test
    public void openedManagerReadsTheHeadset() throws IOException {
        SimulatedHeadset headset = SimulatedHeadset.attachWithPermission(Product.BT_45C);
        headset.displayTemperatureLeft = 35.5f;
        headset.displayTemperatureRight = 36.5f;
        headset.systemTemperature = -2.5f;
        DeviceManager manager = new DeviceManager(context);
        // Before open the manager answers null and UNKNOWN, even though a headset is attached with
        // permission.
        assertNull(manager.getHeadsetProductName());
        assertEquals(DeviceManager.HEADSET_STATE_UNKNOWN, manager.getHeadsetState());

        manager.open();

        assertTrue(manager.isDeviceManagerSupported());
        assertTrue(manager.isHeadsetAttached());
        assertEquals("BT-45C", manager.getHeadsetProductName());
        assertEquals("SN0012345", manager.getHeadsetSerialNumber());
        assertEquals("1.0.3", manager.getHeadsetSystemVersion());
        assertTrue(manager.isHeadsetSerialNumberAcquisitionSupported());
        assertTrue(manager.isHeadsetStateAcquisitionSupported());
        assertTrue(manager.isDeviceTemperatureAcquisitionSupported());
        // Display temperatures come back exactly as set (delta 0). The processor id gives 0 here
        // although systemTemperature is -2.5, and id 3 is not one of the device ids, so it gives
        // -1.
        assertEquals(35.5f, manager.getDeviceTemperature(DeviceManager.DEVICE_ID_HEADSET_DISPLAY_L), 0f);
        assertEquals(36.5f, manager.getDeviceTemperature(DeviceManager.DEVICE_ID_HEADSET_DISPLAY_R), 0f);
        assertEquals(0f, manager.getDeviceTemperature(DeviceManager.DEVICE_ID_HEADSET_PROCESSOR), 0f);
        assertEquals(-1f, manager.getDeviceTemperature(3), 0f);
        // A NaN reading for one display maps to -1 for that display only; the other display still
        // reads 36.5.
        headset.displayTemperatureLeft = Float.NaN;
        assertEquals(-1f, manager.getDeviceTemperature(DeviceManager.DEVICE_ID_HEADSET_DISPLAY_L), 0f);
        assertEquals(36.5f, manager.getDeviceTemperature(DeviceManager.DEVICE_ID_HEADSET_DISPLAY_R), 0f);

        // After close, the product name is null again.
        manager.close();
        assertNull(manager.getHeadsetProductName());
    }

    @Test
    public void headsetStateMapsTheDisplayState() throws IOException {
        SimulatedHeadset headset = SimulatedHeadset.attachWithPermission(Product.BT_40);
        DeviceManager manager = new DeviceManager(context);
        manager.open();

        // Display state 5 maps to DISPLAYING and 6 to TEMPERATURE_ERROR. Any other number, such as
        // 7, maps to UNKNOWN.
        headset.displayState = 5;
        assertEquals(DeviceManager.HEADSET_STATE_DISPLAYING, manager.getHeadsetState());
        headset.displayState = 6;
        assertEquals(DeviceManager.HEADSET_STATE_TEMPERATURE_ERROR, manager.getHeadsetState());
        headset.displayState = 7;
        assertEquals(DeviceManager.HEADSET_STATE_UNKNOWN, manager.getHeadsetState());
    }

    @Test
    public void productsWithoutStateAnswerNothing() throws IOException {
        // BT_35E is supported but has no serial, state or temperature. Reads return null, -1 and
        // UNKNOWN rather than throwing.
        SimulatedHeadset.attachWithPermission(Product.BT_35E);
        DeviceManager manager = new DeviceManager(context);
        manager.open();

        assertTrue(manager.isDeviceManagerSupported());
        assertNull(manager.getHeadsetSerialNumber());
        assertFalse(manager.isHeadsetStateAcquisitionSupported());
        assertFalse(manager.isDeviceTemperatureAcquisitionSupported());
        assertEquals(-1f, manager.getDeviceTemperature(DeviceManager.DEVICE_ID_HEADSET_DISPLAY_L), 0f);
        assertEquals(DeviceManager.HEADSET_STATE_UNKNOWN, manager.getHeadsetState());
    }

    @Test
    public void openWithoutPermissionAsksTheUser() throws Exception {
        context.getApplicationInfo().targetSdkVersion = 34; // an app for Android 14
        SimulatedHeadset headset = SimulatedHeadset.attach(Product.BT_40);
        // With userGrants false the prompt is refused: the callback gets -1 and never 0, and the
        // manager stays without a product name.
        headset.userGrants = false;
        List<Integer> results = new CopyOnWriteArrayList<>();
        DeviceManager refused = new DeviceManager(context, (permission, result) -> results.add(result));
        refused.open();
        LibraryReset.idle();
        assertTrue(results.contains(-1) && !results.contains(0));
        assertNull(refused.getHeadsetProductName());

        headset.userGrants = true;
        results.clear();
        // A fresh manager is used for the granted case. Result 0 completes the open, and the
        // product name becomes readable.
        DeviceManager granted = new DeviceManager(context, (permission, result) -> results.add(result));
        granted.open();
        LibraryReset.idle();
        assertTrue(results.contains(0) && !results.contains(-1));
        assertEquals("BT-40", granted.getHeadsetProductName());
    }

    @Test
    public void callbacksFollowAttachDisplayStateAndDetach() throws Exception {
        List<String> heard = new CopyOnWriteArrayList<>();
        HeadsetStateCallback callback = new HeadsetStateCallback() {
            public void onHeadsetAttached() { heard.add("attached"); }
            public void onHeadsetDisplaying() { heard.add("displaying"); }
            public void onHeadsetUnmounted() { heard.add("unmounted"); }
            public void onHeadsetTemperatureError() { heard.add("temperature"); }
            public void onHeadsetDetached() { heard.add("detached"); }
        };
        DeviceManager manager = new DeviceManager(context);
        // The callback is registered before any headset is attached, so the first event heard must
        // be the attach.
        manager.registerHeadsetStateCallback(callback);

        SimulatedHeadset headset = SimulatedHeadset.attachWithPermission(Product.BT_40);
        LibraryReset.await(() -> heard.contains("attached"));
        // "displaying" is awaited only after open.
        manager.open();
        LibraryReset.await(() -> heard.contains("displaying"));
        headset.displayState = 6;
        LibraryReset.await(() -> heard.contains("temperature"));
        // close comes before detach, yet "detached" is still heard, so state callbacks do not
        // depend on the manager being open.
        manager.close();
        headset.detach();
        LibraryReset.await(() -> heard.contains("detached"));
        // The exact list shows each event once, in order, with no "unmounted".
        assertEquals("[attached, displaying, temperature, detached]", heard.toString());

        // After unregistering, a new attach adds nothing, and the size stays at 4.
        manager.unregisterHeadsetStateCallback(callback);
        SimulatedHeadset.attachWithPermission(Product.BT_40);
        LibraryReset.idle();
        assertEquals(4, heard.size());

        // A manager made while the headset is plugged in, never opened, hears the unplug.
        new DeviceManager(context).registerHeadsetStateCallback(callback);
        SimulatedHeadset.current().detach();
        LibraryReset.await(() -> heard.size() == 5);
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void attachedAgainWithoutDetachStopsTheFirstPoll() throws Exception {
        DeviceManager manager = new DeviceManager(context);
        SimulatedHeadset.attachWithPermission(Product.BT_45C);
        // The manager starts its poll timer once a headset attaches, without any open call.
        LibraryReset.await(() -> manager.delegate.pollTimer != null);
        Timer first = manager.delegate.pollTimer;

        // Some interfaces gone for a moment (changing), then all back: attached again.
        Field state = HeadsetStateMonitor.class.getField("currentState");
        // A raw Class is used because the enum type of currentState is only reachable through the
        // reflected field.
        state.set(null, Enum.valueOf((Class) state.getType(), "DEVICE_STATE_CHANGING"));
        HeadsetStateMonitor.updateState();
        try {
            // Timer.schedule throws IllegalStateException once a Timer is cancelled. Reaching the
            // catch proves the first poll timer was cancelled when the second attach arrived.
            first.schedule(new TimerTask() { public void run() { } }, 0);
            fail("the first poll timer still runs");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void repluggedHeadsetIsFoundAgain() throws IOException {
        SimulatedHeadset.attachWithPermission(Product.BT_40);
        DeviceManager manager = new DeviceManager(context);
        manager.open();
        assertEquals("SN0012345", manager.getHeadsetSerialNumber());

        SimulatedHeadset.current().detach();
        // While detached, the version is null. After the reattach, the same opened manager reads
        // the new firmware without being opened again.
        assertNull(manager.getHeadsetSystemVersion());
        SimulatedHeadset.attachWithPermission(Product.BT_40).firmware = "1.1.0";
        assertEquals("1.1.0", manager.getHeadsetSystemVersion());
    }

    @Test
    public void releasedManagerCannotOpen() {
        SimulatedHeadset.attachWithPermission(Product.BT_40);
        DeviceManager manager = new DeviceManager(context);
        // release is final: open afterwards throws IOException with this message, the same as
        // SensorManager does.
        manager.release();
        try {
            manager.open();
            fail();
        } catch (IOException expected) {
            assertEquals("Already released. Must create new instance.", expected.getMessage());
        }
    }
}
