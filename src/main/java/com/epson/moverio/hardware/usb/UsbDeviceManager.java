/*
 * Tracks the supported USB device and the objects using it. register records a user in the static
 * registrations map and installs at most one attach/detach receiver. unregister removes a user,
 * and only when none remain does it unregister the receiver and clear the static callback list. A
 * device is supported when its vendor and product ids match the UsbCdcProperty table, and
 * findAttachedDevice rescans the system device list into attachedDevice.
 */
package com.epson.moverio.hardware.usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class UsbDeviceManager
{
    public final String logTag;
    public UsbDevice attachedDevice;
    /**
     * Static and keyed by user object. register gives each user a fresh {false, false} pair, so
     * registering the same object again resets its flags.
     */
    public static HashMap<Object, Boolean []> registrations = new HashMap<Object, Boolean []>();
    public Context context;
    public UsbManager usbManager;
    public BroadcastReceiver receiver;
    /**
     * Weak reference kept beside receiver; register checks both to decide whether a receiver
     * already exists.
     */
    public WeakReference receiverRef;
    /**
     * Shared by all instances and replaced by a new empty list in every constructor. Callbacks
     * added through an earlier manager are dropped, and the list is null until some manager has
     * been constructed.
     */
    public static ArrayList<UsbDeviceStateCallback> stateCallbacks;

    /**
     * Each entry is a vendor id and the product ids accepted for it; the index and model arguments
     * are not stored. Table order decides which device findAttachedDevice prefers.
     */
    protected enum UsbCdcProperty
    {
        USB_CDC_PROPERTY_BT35E(0, 0x1BCF, new int[]{0x2CAC} , "BT-35E"),
        USB_CDC_PROPERTY_BT30C(1, 0x04B8, new int[]{0x1201}, "BT-30C"),
        USB_CDC_PROPERTY_BT40(2, 0x04B8, new int[]{0x0C10, 0x0C11, 0x0335}, "BT-40"),
        USB_CDC_PROPERTY_BT45C(3, 0x04B8,new int[]{0x1202, 0x0C13, 0x0C12, 0x0336}, "BT-45C"),
        USB_CDC_PROPERTY_DEBUG(4, 0x0429, new int[]{0x0126, 0x0128, 0x012A}, "Debug device");

        public int vendorId;
        public int productIds[];
        UsbCdcProperty(int index, int vendor, int products[], String model)
        {
            this.vendorId = vendor;
            this.productIds = products;
        }
    }

    /**
     * Returns true when the device's vendor id matches an entry and its product id is in that
     * entry's list, and false for null. Scanning continues after a match, which does not change
     * the result.
     */
    public final boolean isSupportedDevice(UsbDevice device)
    {
        boolean isSupported = false;
        if(device == null) { return isSupported; }

        for(UsbCdcProperty supportedProperty : UsbCdcProperty.values())
        {
            if(supportedProperty.vendorId == device.getVendorId())
            {
                for(int pid : supportedProperty.productIds)
                {
                    if(pid == device.getProductId())
                    {
                        isSupported = true;
                    }
                }
            }
        }
        return  isSupported;
    }

    public static void refreshDevice(UsbDeviceManager manager) { manager.findAttachedDevice(); }

    public static String getTag(UsbDeviceManager obj) {
        return obj.logTag;
    }

    public static boolean checkDevice(UsbDeviceManager mng, UsbDevice device)
    {
        return mng.isSupportedDevice(device);
    }

    /**
     * A new receiver is registered only when none exists or its weak reference has been cleared.
     * Otherwise the existing receiver is kept and shared by all users.
     */
    public void register(Object obj)
    {
        Boolean initialState[] = {false, false};
        UsbDeviceManager.registrations.put(obj, initialState);

        if((null != this.receiver)&&(null != receiverRef.get()))
        {
            Log.w(this.logTag, "Already register usb receiver.");
        }
        else
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            this.receiver = new UsbAttachReceiver(this);
            this.context.registerReceiver(this.receiver, filter);
            this.receiverRef = new WeakReference(this.receiver);
        }
    }

    /**
     * Returns false for null or for a callback already present by equals, and true only when the
     * callback was appended.
     */
    public boolean addStateCallback(UsbDeviceStateCallback callback)
    {
        if(callback == null)
        {
            Log.w(this.logTag, "Cannot register UsbDeviceStateCallback. This is null.");
            return false;
        }

        if(!UsbDeviceManager.stateCallbacks.contains(callback))
        {
            UsbDeviceManager.stateCallbacks.add(callback);
        }
        else
        {
            Log.w(this.logTag, "Already register UsbDeviceStateCallback.");
            return false;
        }
        return true;
    }

    // Picks the first connected device that matches a supported property, in the enum's order.
    public final void findAttachedDevice()
    {
        HashMap<String, UsbDevice> deviceList = this.usbManager.getDeviceList();
        Iterator<UsbDevice> iterator = deviceList.values().iterator();

        // Cleared first, so attachedDevice stays null when no connected device matches any entry.
        this.attachedDevice = null;

        for(UsbCdcProperty supportedProperty : UsbCdcProperty.values())
        {
            boolean find = false;
            while(iterator.hasNext())
            {
                UsbDevice device = iterator.next();
                if(supportedProperty.vendorId == device.getVendorId())
                {
                    for(int pid : supportedProperty.productIds)
                    {
                        if(pid == device.getProductId())
                        {
                            find = true;
                            this.attachedDevice = device;
                            break;
                        }
                    }
                }

                if(find) { break; }
            }
            if(find) { break; }
            // The inner scan uses up the iterator, so the next table entry needs a fresh one. With
            // two matching devices, the one that matches the earlier table entry wins, whatever
            // the device list order.
            iterator = deviceList.values().iterator();
        }
    }

    /**
     * Rescans first, then returns the matched product id, or -1 when no supported device is
     * attached.
     */
    public int findProductId()
    {
        int productId = -1;
        findAttachedDevice();
        if(null == this.attachedDevice)
        {
            Log.e(this.logTag, "Not found USB Device.");
            return productId;
        }

        for(UsbCdcProperty supportedProperty : UsbCdcProperty.values())
        {
            if(supportedProperty.vendorId == this.attachedDevice.getVendorId())
            {
                for(int pid : supportedProperty.productIds)
                {
                    if(pid == this.attachedDevice.getProductId())
                    {
                        productId = pid;
                        break;
                    }
                }
            }
        }
        return productId;
    }

    /**
     * Returns early while other users remain. When the map becomes empty, even after removing an
     * object that was never registered, the receiver is unregistered and the callback list is
     * emptied.
     */
    public void unregister(Object obj)
    {
        UsbDeviceStateCallback copy;
        UsbDeviceManager.registrations.remove(obj);

        if(!UsbDeviceManager.registrations.isEmpty())
        {
            Log.d(this.logTag, "It ended normally. However UsbCdcControl is still in use.");
            return;
        }

        if(null != this.receiver)
        {
            this.context.unregisterReceiver(this.receiver);
            this.receiver = null;
        }

        for(int i = 0; i < UsbDeviceManager.stateCallbacks.size(); i++)
        {
            copy = UsbDeviceManager.stateCallbacks.get(i);
            for(int j = 0; j < UsbDeviceManager.stateCallbacks.size(); j++)
            {
                if(UsbDeviceManager.stateCallbacks.get(j).equals(copy))
                {
                    UsbDeviceManager.stateCallbacks.remove(j);
                    break;
                }
            }
        }
    }

    /**
     * Gets UsbManager from the context, replaces the static callback list with an empty one, and
     * scans once so attachedDevice reflects the current connection.
     */
    public UsbDeviceManager(Context context)
    {
        this.logTag = UsbDeviceManager.class.getSimpleName();
        this.context = null;
        this.usbManager = null;
        this.attachedDevice = null;
        this.receiver = null;
        this.receiverRef = null;

        this.context = context;
        this.usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
        UsbDeviceManager.stateCallbacks = new ArrayList<UsbDeviceStateCallback>();

        findAttachedDevice();
    }
}
