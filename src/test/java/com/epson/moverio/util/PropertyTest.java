/*
 * Checks the two Property inner classes. BasicFunctionSdk reports a fixed SDK name, version and
 * supported product list. Product reads the attached headset and returns null where
 * DeviceInfoProvider answers "Unknown".
 */
package com.epson.moverio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.epson.moverio.LibraryReset;

import headset.standin.SimulatedHeadset;
import headset.standin.SimulatedHeadset.Product;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PropertyTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        LibraryReset.reset();
    }

    @Test
    public void basicFunctionSdkNamesTheSdkAndItsProducts() {
        Property.BasicFunctionSdk sdk = new Property.BasicFunctionSdk(context);

        // The name ends with the same version string that getSdkVersion returns, and the product
        // list keeps this exact order.
        assertEquals("BasicFunctionSDK_1.2.1", sdk.getSdkName());
        assertEquals("1.2.1", sdk.getSdkVersion());
        assertEquals(Arrays.asList("BT-35E", "BT-30C", "BT-40", "BT-45C"), sdk.getSupportedProductList());
    }

    @Test
    public void productAnswersFromTheHeadset() {
        SimulatedHeadset headset = SimulatedHeadset.attachWithPermission(Product.BT_45C);
        headset.firmware = "3.1.0";
        Property.Product product = new Property.Product(context);

        assertEquals("BT-45C", product.getHeadsetProductName());
        assertEquals("SN0012345", product.getHeadsetSerialNumber());
        assertEquals("3.1.0", product.getHeadsetSystemVersion());
        assertTrue(product.isHeadsetSerialNumberAcquisitionSupported());
        assertEquals("Interface", product.getModelType());
    }

    @Test
    public void productMapsUnknownAnswersToNull() {
        Property.Product product = new Property.Product(context);
        // With no headset, model, product name and version are null rather than "Unknown".
        assertNull(product.getModelType());
        assertNull(product.getHeadsetProductName());
        assertNull(product.getHeadsetSystemVersion());

        SimulatedHeadset.attachWithPermission(Product.BT_30C);
        // BT_30C has no serial support, so the serial is null and the support flag false, even
        // with permission.
        assertNull(product.getHeadsetSerialNumber());
        assertFalse(product.isHeadsetSerialNumberAcquisitionSupported());
    }
}
