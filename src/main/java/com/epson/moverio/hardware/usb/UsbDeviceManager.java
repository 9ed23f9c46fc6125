/*
 * Tracks the supported USB device and the objects using it. register records a user in the static
 * registrations map and installs at most one attach/detach receiver. unregister removes a user,
 * and only when none remain does it unregister the receiver and clear the static callback list. A
 * device is supported when its vendor and product ids match the UsbCdcProperty table, and
 * findAttachedDevice rescans the system device list into attachedDevice.
 */
package com.epson.moverio.hardware.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.epson.moverio.util.PermissionGrantResultCallback;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.function.Consumer;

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
    /**
     * One attach/detach receiver for the class, like the users it serves: whichever manager the
     * last user leaves through unregisters it.
     */
    public static BroadcastReceiver receiver;
    /**
     * Weak reference kept beside receiver; register checks both to decide whether a receiver
     * already exists.
     */
    public static WeakReference receiverRef;
    /**
     * Shared by all instances and replaced by a new empty list in every constructor. Callbacks
     * added through an earlier manager are dropped, and the list is null until some manager has
     * been constructed.
     */
    public static ArrayList<UsbDeviceStateCallback> stateCallbacks;
    /**
     * Keyed by user object; UsbPermissionReceiver reports every USB permission result to each.
     */
    public static HashMap<Object, PermissionGrantResultCallback> permissionCallbacks = new HashMap<Object, PermissionGrantResultCallback>();
    public static ArrayList<UsbStateListener> stateListeners = new ArrayList<UsbStateListener>();
    /**
     * The CDC connection is one per headset, so it is shared by every instance: the users of all
     * instances share the static registrations too.
     */
    public static UsbDeviceConnection connection;
    public static UsbInterface dataInterface;
    public static UsbEndpoint endpointOut;
    public static UsbEndpoint endpointIn;
    /**
     * One UsbPermissionReceiver for the class, registered with the first user, so the CDC side
     * hears a permission result before the managers registered after it.
     */
    public static BroadcastReceiver permissionReceiver;

    public static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    private static final int TRANSFER_TIMEOUT_MS = 1000;

    /**
     * Each entry is a vendor id, the product ids accepted for it and the model name that
     * getProductName reports; the index argument is not stored. Table order decides which device
     * findAttachedDevice prefers.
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
        public String model;
        UsbCdcProperty(int index, int vendor, int products[], String model)
        {
            this.vendorId = vendor;
            this.productIds = products;
            this.model = model;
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
        registerPermissionReceiver();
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
        if(null != UsbDeviceManager.permissionReceiver)
        {
            this.context.unregisterReceiver(UsbDeviceManager.permissionReceiver);
            UsbDeviceManager.permissionReceiver = null;
        }

        for(int i = UsbDeviceManager.stateCallbacks.size() - 1; i >= 0; i--)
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

    public static UsbDevice getDevice(UsbDeviceManager manager) { return manager.attachedDevice; }

    public static UsbManager getUsbManager(UsbDeviceManager manager) { return manager.usbManager; }

    /**
     * Opens the attached device and claims its CDC data interface, unless a connection is already
     * open. Sends Opening to the state listeners when it opens one.
     */
    public static boolean initUsbCdcDevice(UsbDeviceManager manager)
    {
        if(null != connection) { return true; }
        UsbInterface intf = findInterface(manager.attachedDevice, UsbConstants.USB_CLASS_CDC_DATA, -1);
        if(null == intf) { return false; }
        UsbDeviceConnection conn = manager.usbManager.openDevice(manager.attachedDevice);
        if(null == conn) { return false; }
        if(!conn.claimInterface(intf, true))
        {
            conn.close();
            return false;
        }
        for(int i = 0; i < intf.getEndpointCount(); i++)
        {
            UsbEndpoint ep = intf.getEndpoint(i);
            if(ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) { continue; }
            if(ep.getDirection() == UsbConstants.USB_DIR_IN) { endpointIn = ep; } else { endpointOut = ep; }
        }
        connection = conn;
        dataInterface = intf;
        notifyState(stateListeners, UsbStateEvent.State.Opening);
        return true;
    }

    /**
     * Returns the first interface of the device with the given class, and with the given subclass
     * unless it is -1; null when there is none or no device.
     */
    static UsbInterface findInterface(UsbDevice device, int interfaceClass, int interfaceSubclass)
    {
        if(null == device) { return null; }
        for(int i = 0; i < device.getInterfaceCount(); i++)
        {
            UsbInterface intf = device.getInterface(i);
            if(intf.getInterfaceClass() == interfaceClass
                    && (interfaceSubclass == -1 || intf.getInterfaceSubclass() == interfaceSubclass))
            {
                return intf;
            }
        }
        return null;
    }

    /**
     * The first attached device, in table order, that is supported and has the interface.
     */
    static UsbDevice findSupportedDevice(UsbManager usbManager, int interfaceClass, int interfaceSubclass)
    {
        for(UsbCdcProperty supportedProperty : UsbCdcProperty.values())
        {
            for(UsbDevice device : usbManager.getDeviceList().values())
            {
                if(supportedProperty.model.equals(modelOf(device))
                        && null != findInterface(device, interfaceClass, interfaceSubclass))
                {
                    return device;
                }
            }
        }
        return null;
    }

    /**
     * The model name of the table row that the device matches, or "Unknown".
     */
    static String modelOf(UsbDevice device)
    {
        for(UsbCdcProperty supportedProperty : (null == device) ? new UsbCdcProperty[0] : UsbCdcProperty.values())
        {
            for(int pid : supportedProperty.productIds)
            {
                if(supportedProperty.vendorId == device.getVendorId() && pid == device.getProductId())
                {
                    return supportedProperty.model;
                }
            }
        }
        return "Unknown";
    }

    /**
     * The broadcast that the USB permission result comes back as, marked with the permission type
     * and sent to this app alone.
     */
    static PendingIntent permissionIntent(Context context, String type)
    {
        Intent intent = new Intent(ACTION_USB_PERMISSION);
        intent.putExtra("request_permission_type", type);
        intent.setPackage(context.getPackageName());
        int flags = context.getApplicationInfo().targetSdkVersion >= 31 ? PendingIntent.FLAG_MUTABLE : 0;
        return PendingIntent.getBroadcast(context, 0, intent, flags);
    }

    /**
     * True when some user's flag is set: flag 0 is opened, flag 1 waiting for the permission.
     */
    static boolean anyUser(HashMap<Object, Boolean []> users, int flag)
    {
        for(Boolean[] state : users.values())
        {
            if(state[flag]) { return true; }
        }
        return false;
    }

    /**
     * Every user not open yet waits for the permission result.
     */
    static void markWaiting(HashMap<Object, Boolean []> users)
    {
        for(Boolean[] state : users.values())
        {
            if(!state[0]) { state[1] = true; }
        }
    }

    /**
     * The users that waited for the permission become open.
     */
    static void openWaiting(HashMap<Object, Boolean []> users)
    {
        for(Boolean[] state : users.values())
        {
            if(state[1])
            {
                state[0] = true;
                state[1] = false;
            }
        }
    }

    static void notifyPermission(HashMap<Object, PermissionGrantResultCallback> callbacks, String permission, int result)
    {
        for(PermissionGrantResultCallback callback : new ArrayList<PermissionGrantResultCallback>(callbacks.values()))
        {
            callback.onPermissionGrantResult(permission, result);
        }
    }

    /**
     * Registers a receiver of the USB permission result and of the attach and detach broadcasts.
     */
    static BroadcastReceiver registerUsbReceiver(Context context, final Consumer<Intent> handler)
    {
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        BroadcastReceiver receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                handler.accept(intent);
            }
        };
        context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        return receiver;
    }

    static void notifyState(ArrayList<UsbStateListener> listeners, UsbStateEvent.State state)
    {
        UsbStateEvent event = new UsbStateEvent(state);
        for(UsbStateListener listener : new ArrayList<UsbStateListener>(listeners))
        {
            listener.onStateChanged(event);
        }
    }

    /**
     * True when a supported device with a CDC data interface is attached.
     */
    public boolean isConnected()
    {
        findAttachedDevice();
        return null != findInterface(this.attachedDevice, UsbConstants.USB_CLASS_CDC_DATA, -1);
    }

    /**
     * The model of the attached CDC device ("BT-40", ...), or "Unknown" when none is attached.
     */
    public String getProductName()
    {
        return isConnected() ? modelOf(this.attachedDevice) : "Unknown";
    }

    public boolean isOpen(Object obj)
    {
        Boolean[] state = UsbDeviceManager.registrations.get(obj);
        return null != state && state[0];
    }

    public void addListener(UsbStateListener listener)
    {
        if(!UsbDeviceManager.stateListeners.contains(listener))
        {
            UsbDeviceManager.stateListeners.add(listener);
        }
    }

    public void setPermissionGrantResultCallback(Object obj, PermissionGrantResultCallback callback)
    {
        UsbDeviceManager.permissionCallbacks.put(obj, callback);
    }

    /**
     * With permission the connection opens at once and obj is marked opened; without it, the
     * permission is requested and obj is marked as waiting for it.
     */
    public void open(Object obj) throws IOException
    {
        findAttachedDevice();
        if(null == this.attachedDevice)
        {
            throw new IOException("Not found USB Device.");
        }
        if(this.usbManager.hasPermission(this.attachedDevice))
        {
            if(!initUsbCdcDevice(this))
            {
                throw new IOException("Initialize failure.");
            }
            UsbDeviceManager.registrations.put(obj, new Boolean[]{true, false});
        }
        else
        {
            askPermission();
            UsbDeviceManager.registrations.put(obj, new Boolean[]{false, true});
        }
    }

    /**
     * Stores the callback and asks for permission for the attached device; every registered user
     * not open yet waits for the result, so the grant opens them all.
     */
    public void requestPermission(Object obj, PermissionGrantResultCallback callback)
    {
        UsbDeviceManager.permissionCallbacks.put(obj, callback);
        findAttachedDevice();
        if(null == this.attachedDevice)
        {
            Log.w(this.logTag, "Not found USB Device.");
            return;
        }
        markWaiting(UsbDeviceManager.registrations);
        askPermission();
    }

    private void registerPermissionReceiver()
    {
        if(null == UsbDeviceManager.permissionReceiver)
        {
            UsbDeviceManager.permissionReceiver = new UsbPermissionReceiver(this);
            this.context.registerReceiver(UsbDeviceManager.permissionReceiver, new IntentFilter(ACTION_USB_PERMISSION), Context.RECEIVER_EXPORTED);
        }
    }

    private void askPermission()
    {
        registerPermissionReceiver();
        this.usbManager.requestPermission(this.attachedDevice, permissionIntent(this.context, "usb_cdc"));
    }

    /**
     * obj stops using the connection, which closes when no user holds it open.
     */
    public void close(Object obj)
    {
        if(UsbDeviceManager.registrations.containsKey(obj))
        {
            UsbDeviceManager.registrations.put(obj, new Boolean[]{false, false});
        }
        if(!anyUser(UsbDeviceManager.registrations, 0))
        {
            closeConnection();
        }
    }

    private static void closeConnection()
    {
        if(null == connection) { return; }
        connection.releaseInterface(dataInterface);
        connection.close();
        connection = null;
        dataInterface = null;
        endpointIn = null;
        endpointOut = null;
        notifyState(stateListeners, UsbStateEvent.State.Closing);
    }

    /**
     * Drops obj's permission callback.
     */
    public void detach(Object obj)
    {
        UsbDeviceManager.permissionCallbacks.remove(obj);
    }

    public void release(Object obj)
    {
        close(obj);
        detach(obj);
        unregister(obj);
    }

    /**
     * Sends an ASCII command line and returns the reply line, or null when it cannot be sent. With
     * no connection, or one whose transfer fails (its device was re-plugged), a fresh connection
     * is opened when permission is held, which finds the device again.
     */
    public String sendCommand(String command)
    {
        String reply = null == connection ? null : transfer(command);
        if(null == reply)
        {
            closeConnection();
            findAttachedDevice();
            if(null != this.attachedDevice && this.usbManager.hasPermission(this.attachedDevice) && initUsbCdcDevice(this))
            {
                reply = transfer(command);
            }
            else
            {
                Log.e(this.logTag, "Cannot open USB CDC device.");
            }
        }
        return reply;
    }

    private static synchronized String transfer(String command)
    {
        byte[] out = (command + "\r\n").getBytes(StandardCharsets.US_ASCII);
        if(connection.bulkTransfer(endpointOut, out, out.length, TRANSFER_TIMEOUT_MS) < 0)
        {
            return null;
        }
        StringBuilder reply = new StringBuilder();
        byte[] in = new byte[endpointIn.getMaxPacketSize()];
        while(reply.indexOf("\r\n") < 0)
        {
            int length = connection.bulkTransfer(endpointIn, in, in.length, TRANSFER_TIMEOUT_MS);
            if(length < 0) { return null; }
            reply.append(new String(in, 0, length, StandardCharsets.US_ASCII));
        }
        return reply.substring(0, reply.indexOf("\r\n"));
    }

    /**
     * Gets UsbManager from the context, replaces the static callback list with an empty one and
     * forgets the static receiver (DeviceInfoProvider builds its managers before any user
     * registers), and scans once so attachedDevice reflects the current connection.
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
