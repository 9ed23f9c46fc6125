/*
 * Checks how SensorData turns a raw report byte array into a sensor type, a float values array and
 * an accuracy, with no headset or manager involved. Each test builds SensorData straight from
 * bytes and compares its public fields with the expected SensorManager constants, and compares
 * values within a tolerance.
 */
package com.epson.moverio.hardware.sensor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SensorDataTest {

    @Test
    public void twoByteReportsUseTheirOwnScale() {
        // The expected accuracy differs between the two reports (HIGH here, LOW for the magnetic
        // one), so accuracy comes from each report's own bytes rather than from a fixed default.
        SensorData accelerometer = new SensorData(new byte[]{0x02, 0, 0, 100, 0, (byte) 0x9C, (byte) 0xFF, 0, 0});
        assertEquals(SensorManager.TYPE_ACCELEROMETER, accelerometer.type);
        assertArrayEquals(new float[]{-9.80665f, 9.80665f, 0f}, accelerometer.values, 1e-5f);
        assertEquals(SensorManager.SENSOR_DATA_ACCURACY_HIGH, accelerometer.accuracy);

        SensorData magnetic = new SensorData(new byte[]{0x06, 0, 0, (byte) 0xF4, 0x01, 0, 0, 10, 0, 1});
        assertArrayEquals(new float[]{50f, 0f, 1f}, magnetic.values, 1e-5f);
        assertEquals(SensorManager.SENSOR_DATA_ACCURACY_LOW, magnetic.accuracy);
    }

    @Test
    public void detectReportsNameTheirKindByValue() {
        // Reports with the same leading byte resolve to different types through their last byte.
        // For the tap report, that byte also comes back as its single value.
        assertEquals(SensorManager.TYPE_MOTION_DETECT, new SensorData(new byte[]{0x18, 0, 0, 0, 0}).type);
        assertEquals(SensorManager.TYPE_STATIONARY_DETECT, new SensorData(new byte[]{0x18, 0, 0, 0, 1}).type);
        SensorData tap = new SensorData(new byte[]{0x1A, 0, 0, 0, 2});
        assertEquals(SensorManager.TYPE_HEADSET_TAP_DETECT, tap.type);
        assertArrayEquals(new float[]{2f}, tap.values, 0f);
    }

    @Test
    public void emptyOrUnknownReportsCarryNoValues() {
        // Null, empty and unrecognised input all leave values null. An unrecognised leading byte
        // leaves type at 0 rather than throwing.
        assertNull(new SensorData(null).values);
        assertNull(new SensorData(new byte[0]).values);
        SensorData unknown = new SensorData(new byte[]{0x7E, 0, 0, 1, 2, 3});
        assertNull(unknown.values);
        assertEquals(0, unknown.type);
    }
}
