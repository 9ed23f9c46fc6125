/*
 * Headset stand-in: the UsbManager of the Robolectric host, as Robolectric's ShadowUsbManager
 * keeps it, plus what it lacks: requestPermission, answered by the simulated headset's user with
 * the USB_PERMISSION broadcast and its extras, and openDevice, whose connection talks to the
 * simulated headset.
 */
package headset.standin;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;

@Implements(UsbManager.class)
public class ShadowHeadsetUsbManager extends ShadowUsbManager {

    /**
     * Asks the headset's user, whose answer comes on the main looper like the dialog's; a device
     * already permitted is answered at once, as Android does.
     */
    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pi) {
        // Android 14 refuses a mutable PendingIntent of an implicit intent to an app that targets it.
        ShadowPendingIntent pending = Shadow.extract(pi);
        Intent intent = pending.getSavedIntent();
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= 34 && !pending.isImmutable()
                && intent.getComponent() == null && intent.getPackage() == null) {
            throw new IllegalArgumentException("A mutable PendingIntent needs an explicit intent.");
        }
        if (hasPermission(device)) {
            answer(device, pi, true);
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            SimulatedHeadset headset = SimulatedHeadset.current();
            boolean granted = headset != null && headset.owns(device) && headset.answerPermission();
            if (granted) {
                addOrUpdateUsbDevice(device, true);
            }
            answer(device, pi, granted);
        });
    }

    private static void answer(UsbDevice device, PendingIntent pi, boolean granted) {
        Intent result = new Intent();
        result.putExtra(UsbManager.EXTRA_DEVICE, device);
        result.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted);
        try {
            pi.send(RuntimeEnvironment.getApplication(), 0, result);
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A connection to the simulated headset; null without permission or for another device.
     */
    @Implementation
    protected UsbDeviceConnection openDevice(UsbDevice device) {
        SimulatedHeadset headset = SimulatedHeadset.current();
        if (headset == null || !headset.owns(device) || !hasPermission(device)) {
            return null;
        }
        UsbDeviceConnection connection = ReflectionHelpers.callConstructor(UsbDeviceConnection.class,
                ReflectionHelpers.ClassParameter.from(UsbDevice.class, device));
        ShadowHeadsetConnection shadow = Shadow.extract(connection);
        shadow.headset = headset;
        return connection;
    }

    /** The attached devices; a re-enumerating headset comes back after the host has looked. */
    @Implementation
    @Override
    protected HashMap<String, UsbDevice> getDeviceList() {
        HashMap<String, UsbDevice> devices = super.getDeviceList();
        SimulatedHeadset headset = SimulatedHeadset.current();
        if (headset != null) {
            headset.hostLooked();
        }
        return devices;
    }

    @Resetter
    public static void reset() {
        ShadowUsbManager.reset();
        SimulatedHeadset.reset();
    }
}
