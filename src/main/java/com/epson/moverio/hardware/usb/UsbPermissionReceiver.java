/*
 * Handles a permission-result broadcast and attach and detach broadcasts for a supported device.
 * On a permission result it initializes the device if permission is held, updates the users'
 * flags, and then reports the grant to every permission callback. On detach, or on a broadcast for
 * an unsupported device when no device remains, it unregisters every user and notifies the shared
 * state callbacks.
 */
package com.epson.moverio.hardware.usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.epson.moverio.util.PermissionGrantResultCallback;
import com.epson.moverio.util.PermissionHelper;

import java.util.Iterator;
import java.util.Map;

public class UsbPermissionReceiver extends BroadcastReceiver
{
    public final UsbDeviceManager manager;
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        String permissionType = intent.getStringExtra("request_permission_type");
        UsbDeviceManager.refreshDevice(this.manager);

        UsbDevice device = intent.getParcelableExtra("device");
        if(UsbDeviceManager.checkDevice(this.manager, device))
        {
            if("com.android.example.USB_PERMISSION".equals(action))
            {
                Log.d(UsbDeviceManager.getTag(this.manager), "Usb permission check.");
                // A mismatched or missing permission type extra is only logged, and handling
                // continues.
                if(!"usb_cdc".equals(permissionType))
                {
                    Log.w(UsbDeviceManager.getTag(this.manager), "This device is usb_cdc. But request permission type is " + permissionType  + ".");
                }

                if(UsbDeviceManager.getDevice(this.manager) != null)
                {
                    if(UsbDeviceManager.getUsbManager(this.manager).hasPermission(UsbDeviceManager.getDevice(this.manager)))
                    {
                        // Flags change only when permission is held and initialization succeeds:
                        // {false, true} becomes {true, false}, while {false, false} stays as it
                        // is.
                        boolean result = UsbDeviceManager.initUsbCdcDevice(this.manager);
                        if(!result)
                        {
                            Log.e(UsbDeviceManager.getTag(this.manager), "Failure initUsbCdcDevice.");
                        }
                        else
                        {
                            Iterator<Map.Entry<Object, Boolean []>> iterator = UsbDeviceManager.registrations.entrySet().iterator();

                            while(iterator.hasNext())
                            {
                                java.util.Map.Entry<Object, Boolean []> entry = iterator.next();
                                if(entry.getValue()[1])
                                {
                                    entry.getValue()[0] = true;
                                    entry.getValue()[1] = false;
                                }
                            }
                        }
                    }
                }

                // These callbacks run even when the device or permission checks above failed. The
                // code is 0 when the broadcast's permission extra is true, and -1 otherwise,
                // including when the extra is absent.
                Iterator<Map.Entry<Object, PermissionGrantResultCallback>> iterator = UsbDeviceManager.permissionCallbacks.entrySet().iterator();
                while(iterator.hasNext())
                {
                    boolean grantResult = intent.getBooleanExtra("permission", false);
                    Map.Entry<Object, PermissionGrantResultCallback> entry = iterator.next();
                    if(grantResult)
                    {
                        entry.getValue().onPermissionGrantResult("com.android.example.USB_PERMISSION", PermissionHelper.PERMISSION_GRANTED);
                    }
                    else
                    {
                        entry.getValue().onPermissionGrantResult("com.android.example.USB_PERMISSION", PermissionHelper.PERMISSION_DENIED);
                    }
                }
            }
            else if(UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action))
            {
                Log.d(UsbDeviceManager.getTag(this.manager), "Usb device attached.");
                for (int j = 0; j < UsbDeviceManager.stateCallbacks.size(); j++) {
                    UsbDeviceManager.stateCallbacks.get(j).onDeviceAttached();
                }
            }
            else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action))
            {
                Log.d(UsbDeviceManager.getTag(this.manager), "Usb device detached.");

                // Every registered user is unregistered before the state callbacks receive
                // onDeviceDetached.
                Iterator<Map.Entry<Object, Boolean []>> iterator = UsbDeviceManager.registrations.entrySet().iterator();
                while(iterator.hasNext())
                {
                    java.util.Map.Entry<Object, Boolean []> entry = iterator.next();
                    this.manager.unregister(entry.getKey());
                }

                for (int j = 0; j < UsbDeviceManager.stateCallbacks.size(); j++) {
                    UsbDeviceManager.stateCallbacks.get(j).onDeviceDetached();
                }
            }
        }
        else if(UsbDeviceManager.getDevice(this.manager) == null)
        {
            Iterator<Map.Entry<Object, Boolean []>> iterator = UsbDeviceManager.registrations.entrySet().iterator();
            while(iterator.hasNext())
            {
                java.util.Map.Entry<Object, Boolean []> entry = iterator.next();
                this.manager.unregister(entry.getKey());
            }

            for (int j = 0; j < UsbDeviceManager.stateCallbacks.size(); j++) {
                UsbDeviceManager.stateCallbacks.get(j).onDeviceDetached();
            }
        }
    }

    public UsbPermissionReceiver(UsbDeviceManager mng) {
        super();

        this.manager = mng;
    }
}
