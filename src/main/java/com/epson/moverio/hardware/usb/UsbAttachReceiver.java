/*
 * Turns USB attach and detach broadcasts into calls on the manager's shared state callbacks. Each
 * broadcast first rescans for an attached device, then ignores any device whose vendor and product
 * ids are not in the supported table.
 */
package com.epson.moverio.hardware.usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

public class UsbAttachReceiver extends BroadcastReceiver {
    public final UsbDeviceManager manager;
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        // Rescanning before the check keeps the manager's attachedDevice current for the
        // callbacks.
        UsbDeviceManager.refreshDevice(this.manager);
        UsbDevice device = intent.getParcelableExtra("device");

        if(UsbDeviceManager.checkDevice(this.manager, device))
        {
            if(UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action))
            {
                Log.d(UsbDeviceManager.getTag(this.manager), "Usb device attached.");
                // stateCallbacks is static, so every registered callback hears the event,
                // whichever manager owns this receiver.
                for (int i = 0; i < UsbDeviceManager.stateCallbacks.size(); i++) {
                    UsbDeviceManager.stateCallbacks.get(i).onDeviceAttached();
                }
            }
            else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action))
            {
                Log.d(UsbDeviceManager.getTag(this.manager), "Usb device detached.");
                for (int i = 0; i < UsbDeviceManager.stateCallbacks.size(); i++) {
                    UsbDeviceManager.stateCallbacks.get(i).onDeviceDetached();
                }
            }
        }
    }

    public UsbAttachReceiver(UsbDeviceManager mng)
    {
        super();
        this.manager = mng;
    }
}
