/*
 * Drives SensorManager against a SimulatedHeadset: support queries, opening sensors with
 * listeners, reading values, closing per listener or per type, permission grants, refusal errors
 * and forced close on detach. setUp resets shared library state, and each test then attaches a
 * headset of a given Product, optionally with permission already granted. It opens sensors and
 * waits for readings through listeners that feed queues or maps. Some assertions look inside
 * manager.backend at its poll tasks and listener map to confirm that polling stops once no
 * listener needs it.
 */
package com.epson.moverio.hardware.sensor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SensorManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Each test starts with no headset attached; supportAndSensorListFollowTheProduct relies
        // on this for its first two asserts.
        LibraryReset.reset();
    }

    /**
     * Waits up to three seconds for a reading. Because poll returns null on timeout, the test
     * fails with "no sensor data" instead of hanging.
     */
    private static SensorData next(BlockingQueue<SensorData> queue) throws InterruptedException {
        SensorData data = queue.poll(3, TimeUnit.SECONDS);
        assertNotNull("no sensor data", data);
        return data;
    }

    @Test
    public void supportAndSensorListFollowTheProduct() {
        SensorManager manager = new SensorManager(context);
        // With no headset the manager reports no support and a null list, not an empty one.
        assertFalse(manager.isSensorManagerSupported());
        assertNull(manager.getSupportedSensorList());

        // The same manager answers for whichever product is attached now, so support is looked up
        // on each call rather than fixed when the manager is built.
        SimulatedHeadset.attach(Product.BT_30C);
        assertTrue(manager.isSensorManagerSupported());
        assertEquals(Arrays.asList(1, 2, 4, 5, 9, 10, 11), manager.getSupportedSensorList());
        SimulatedHeadset.attach(Product.BT_45C);
        assertEquals(14, manager.getSupportedSensorList().size());
    }

    @Test
    public void openedSensorsDeliverTheHeadsetReadings() throws Exception {
        SimulatedHeadset headset = SimulatedHeadset.attachWithPermission(Product.BT_45C);
        headset.setSensor(SensorManager.TYPE_ACCELEROMETER, 1f, -2f, 9.5f);
        headset.setSensor(SensorManager.TYPE_GYROSCOPE, 0.5f, 0f, -0.25f);
        headset.setSensor(SensorManager.TYPE_MAGNETIC_FIELD, 30f, -12.5f, 44f);
        // Magnetic accuracy is set separately from the values; the assert on
        // latest.get(2).accuracy checks that it reaches SensorData.
        headset.magneticAccuracy = SensorManager.SENSOR_DATA_ACCURACY_MEDIUM;
        headset.setSensor(SensorManager.TYPE_LIGHT, 250f);
        headset.setSensor(SensorManager.TYPE_ROTATION_VECTOR, 0.1f, 0.2f, 0.3f, 0.9f);
        headset.setSensor(SensorManager.TYPE_GAME_ROTATION_VECTOR, 0f, 0.6f, 0f, 0.8f);
        Map<Integer, SensorData> latest = new ConcurrentHashMap<>();
        // Only the latest reading per type is kept, so the asserts see the values set above rather
        // than any earlier reading.
        SensorDataListener listener = data -> latest.put(data.type, data);
        SensorManager manager = new SensorManager(context);
        // The set includes types 11 and 15. After they open, backend.poll2Task is non-null, so
        // this test covers the second poll task as well as the first.
        int[] types = {1, 4, 2, 5, 11, 15};
        for (int type : types) {
            manager.open(type, listener);
        }
        LibraryReset.await(() -> latest.keySet().containsAll(Arrays.asList(1, 4, 2, 5, 11, 15)));

        assertArrayEquals(new float[]{1f, -2f, 9.5f}, latest.get(1).values, 1e-5f);
        assertArrayEquals(new float[]{0.5f, 0f, -0.25f}, latest.get(4).values, 1e-5f);
        assertArrayEquals(new float[]{30f, -12.5f, 44f}, latest.get(2).values, 1e-4f);
        assertEquals(SensorManager.SENSOR_DATA_ACCURACY_MEDIUM, latest.get(2).accuracy);
        assertArrayEquals(new float[]{250f}, latest.get(5).values, 0f);
        assertArrayEquals(new float[]{0.1f, 0.2f, 0.3f, 0.9f}, latest.get(11).values, 1e-6f);
        assertArrayEquals(new float[]{0f, 0.6f, 0f, 0.8f}, latest.get(15).values, 1e-6f);
        assertNotNull(manager.backend.poll2Task);
    }

    @Test
    public void listenersAreCountedOnceAndStopTheSensorWhenAllClose() throws Exception {
        SimulatedHeadset headset = SimulatedHeadset.attachWithPermission(Product.BT_40);
        BlockingQueue<SensorData> first = new LinkedBlockingQueue<>();
        BlockingQueue<SensorData> second = new LinkedBlockingQueue<>();
        SensorDataListener one = first::add;
        SensorDataListener two = second::add;
        SensorManager manager = new SensorManager(context);
        manager.open(SensorManager.TYPE_ACCELEROMETER, one);
        // Opening the same listener twice for one type registers it once. That is why a single
        // close(one) below, followed by close(two), is enough to turn the sensor off.
        manager.open(SensorManager.TYPE_ACCELEROMETER, one);
        manager.open(SensorManager.TYPE_ACCELEROMETER, two);
        assertEquals(SensorManager.TYPE_ACCELEROMETER, next(first).type);
        assertEquals(SensorManager.TYPE_ACCELEROMETER, next(second).type);

        manager.close(SensorManager.TYPE_ACCELEROMETER, one);
        // One listener remains, so the headset sensor stays enabled.
        assertTrue(headset.isSensorEnabled(SensorManager.TYPE_ACCELEROMETER));
        manager.close(SensorManager.TYPE_ACCELEROMETER, two);
        assertFalse(headset.isSensorEnabled(SensorManager.TYPE_ACCELEROMETER));
        // Once the last listener closes, the sensor is disabled and pollTask is dropped to null.
        assertNull(manager.backend.pollTask);
        // The first sleep lets any delivery already under way land before the queues are cleared.
        // The second sleep then shows that nothing more arrives after close.
        Thread.sleep(100);
        first.clear();
        second.clear();
        Thread.sleep(100);
        assertTrue(first.isEmpty() && second.isEmpty());
    }

    @Test
    public void closeOfAListenerClosesAllItsTypes() throws Exception {
        SimulatedHeadset headset = SimulatedHeadset.attachWithPermission(Product.DEBUG_DEVICE);
        BlockingQueue<SensorData> queue = new LinkedBlockingQueue<>();
        SensorDataListener listener = queue::add;
        SensorManager manager = new SensorManager(context);
        manager.open(SensorManager.TYPE_GYROSCOPE, listener);
        manager.open(SensorManager.TYPE_HEADSET_TAP_DETECT, listener);
        // One reading shows the listener is live before it is closed.
        next(queue);

        // close(listener) without a type removes that listener from every type it opened. Since no
        // other listener remains, both poll tasks end up null.
        manager.close(listener);
        assertFalse(headset.isSensorEnabled(SensorManager.TYPE_GYROSCOPE));
        assertFalse(headset.isSensorEnabled(SensorManager.TYPE_HEADSET_TAP_DETECT));
        assertNull(manager.backend.pollTask);
        assertNull(manager.backend.poll2Task);
    }

    @Test
    public void openWithoutPermissionStartsTheSensorOnTheGrant() throws Exception {
        context.getApplicationInfo().targetSdkVersion = 34; // an app for Android 14
        SimulatedHeadset headset = SimulatedHeadset.attach(Product.BT_40);
        List<Integer> results = new CopyOnWriteArrayList<>();
        BlockingQueue<SensorData> queue = new LinkedBlockingQueue<>();
        SensorManager manager = new SensorManager(context, (permission, result) -> results.add(result));
        // Without permission, open does not throw. It leaves the sensor off until a permission
        // result arrives.
        manager.open(SensorManager.TYPE_LIGHT, queue::add);
        assertFalse(headset.isSensorEnabled(SensorManager.TYPE_LIGHT));

        // After idle, the callback has received 0 (granted) and the sensor is on. The manager
        // therefore starts the sensor itself on the grant, with no second open.
        LibraryReset.idle();
        assertTrue(results.contains(0));
        assertTrue(headset.isSensorEnabled(SensorManager.TYPE_LIGHT));
        assertEquals(SensorManager.TYPE_LIGHT, next(queue).type);
    }

    @Test
    public void openRefusesWhatItCannotServe() throws Exception {
        SensorManager manager = new SensorManager(context);
        SensorDataListener listener = data -> { };
        try {
            // With no headset attached, open throws IOException.
            manager.open(SensorManager.TYPE_ACCELEROMETER, listener);
            fail("no headset");
        } catch (IOException expected) {
        }
        SimulatedHeadset.attachWithPermission(Product.BT_30C);
        try {
            // BT_30C's list has no 15 (see supportAndSensorListFollowTheProduct), and the message
            // names the refused type number.
            manager.open(SensorManager.TYPE_GAME_ROTATION_VECTOR, listener);
            fail("unsupported type");
        } catch (IOException expected) {
            assertEquals("This type (15) is not supported.", expected.getMessage());
        }
        // After release every open fails, even for a type the headset supports.
        manager.release();
        try {
            manager.open(SensorManager.TYPE_ACCELEROMETER, listener);
            fail("released");
        } catch (IOException expected) {
            assertEquals("Already released. Must create new instance.", expected.getMessage());
        }
    }

    @Test
    public void detachForceClosesEveryListener() throws Exception {
        SimulatedHeadset headset = SimulatedHeadset.attachWithPermission(Product.BT_40);
        BlockingQueue<SensorData> queue = new LinkedBlockingQueue<>();
        SensorManager manager = new SensorManager(context);
        manager.open(SensorManager.TYPE_ACCELEROMETER, queue::add);
        // Two listeners share one type, so detach must clear both, not only the one that received
        // data.
        manager.open(SensorManager.TYPE_ACCELEROMETER, data -> { });
        next(queue);

        // Detach alone, with no close call, empties the accelerometer's listener set and drops
        // pollTask.
        headset.detach();
        LibraryReset.idle();
        assertNull(manager.backend.pollTask);
        assertTrue(manager.backend.listenersByType.get(SensorController.SensorType.SENSOR_TYPE_ACCELEROMETER).isEmpty());

        // After a new attach, open on the same manager works again, so the forced close left it
        // usable rather than released.
        SimulatedHeadset.attach(Product.BT_40);
        queue.clear();
        manager.open(SensorManager.TYPE_ACCELEROMETER, queue::add);
        LibraryReset.idle();
        assertEquals(SensorManager.TYPE_ACCELEROMETER, next(queue).type);
    }
}
