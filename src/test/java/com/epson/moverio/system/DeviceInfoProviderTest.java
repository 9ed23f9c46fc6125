/*
 * Checks DeviceInfoProvider and UsbCdcControlDummy against an attached SimulatedHeadset. Model and
 * product name come from static getters, while serial number and firmware come from an instance.
 * The string "Unknown" is returned when there is no headset or no answer. Tests set headset fields
 * directly and read them back through these classes.
 */
package com.epson.moverio.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.epson.moverio.LibraryReset;
import com.epson.moverio.test.utility.UsbCdcControlDummy;

import headset.standin.SimulatedHeadset;
import headset.standin.SimulatedHeadset.Product;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoProviderTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        LibraryReset.reset();
    }

    @Test
    public void modelAndProductFollowTheAttachedHeadset() {
        DeviceInfoProvider provider = new DeviceInfoProvider(context);
        // With no headset, all four answers are the literal string "Unknown", not null.
        assertEquals("Unknown", DeviceInfoProvider.getDeviceModel());
        assertEquals("Unknown", DeviceInfoProvider.getProductName());
        assertEquals("Unknown", provider.getSerialNumber());
        assertEquals("Unknown", provider.getFirmwareVersion());

        SimulatedHeadset.attach(Product.BT_40);
        // The static getters change as soon as a headset is attached, without making a new
        // provider.
        assertEquals("Interface", DeviceInfoProvider.getDeviceModel());
        assertEquals("BT-40", DeviceInfoProvider.getProductName());
    }

    @Test
    public void serialNumberAndFirmwareComeFromTheHeadset() {
        SimulatedHeadset headset = SimulatedHeadset.attachWithPermission(Product.BT_45C);
        headset.serial = "SN-77";
        headset.firmware = "2.4.0";
        DeviceInfoProvider provider = new DeviceInfoProvider(context);

        assertEquals("SN-77", provider.getSerialNumber());
        assertEquals("2.4.0", provider.getFirmwareVersion());
        // A null serial from the headset passes through as null, unlike the "Unknown" given when
        // no headset is attached or the product has no serial.
        headset.serial = null;
        assertNull(provider.getSerialNumber());
    }

    @Test
    public void serialNumberIsUnknownForProductsWithoutOne() {
        // BT_35E gives "Unknown" for the serial even with permission; DeviceManager returns null
        // for the same product.
        SimulatedHeadset.attachWithPermission(Product.BT_35E);
        assertEquals("Unknown", new DeviceInfoProvider(context).getSerialNumber());
    }

    @Test
    public void cameraOnlyDeviceIsAnInterfaceOfUnknownProduct() {
        // CAMERA_ONLY is attached without permission. The model still reads "Interface" while the
        // product name stays "Unknown".
        SimulatedHeadset.attach(Product.CAMERA_ONLY);
        new DeviceInfoProvider(context);
        assertEquals("Interface", DeviceInfoProvider.getDeviceModel());
        assertEquals("Unknown", DeviceInfoProvider.getProductName());
    }

    @Test
    public void cdcDummyReturnsTheHeadsetReply() {
        SimulatedHeadset headset = SimulatedHeadset.attachWithPermission(Product.DEBUG_DEVICE);
        headset.systemTemperature = 44.5f;
        UsbCdcControlDummy dummy = new UsbCdcControlDummy(context);

        // A known command returns the headset value as text, so 44.5f becomes "44.5". An unknown
        // command returns "NG 0" rather than throwing.
        assertEquals("44.5", dummy.sendUsbCdcCommand("getsystemp"));
        assertEquals("NG 0", dummy.sendUsbCdcCommand("nosuchcommand"));
    }
}
