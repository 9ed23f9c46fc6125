package com.epson.moverio.hardware.camera;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;

import com.epson.moverio.hardware.usb.UvcCamera;
import com.epson.moverio.util.PermissionGrantResultCallback;

import app.support.text.util.MessageBuilder;

import java.io.IOException;

/**
 * <strong>com.epson.moverio.hardware.camera.CameraManager</strong>
 * <p>This class accesses the camera.</p>
 */
public class CameraManager {

    /**
     * Plain value holder: the setters below store whatever they are given. They do not check
     * against the min/max fields and do not call the device. The getters return those stored
     * values.
     */
    @SuppressWarnings("unused")
    private final String LOG_TAG = CameraManager.class.getSimpleName();

    public Context context = null;

    public CameraController controller = null;

    /**
     * <strong>Constructor.</strong>
     * @param context A Context object.
     */
    public CameraManager(Context context) {
        this.context = context;
        // Each manager builds its own controller, and the static open-state map in UvcCamera is
        // keyed by that controller.
        this.controller = new CameraController(this.context);
    }

    /**
     * <strong>Constructor.</strong>
     * @param context A Context object.
     * @param cb Callback for the permission grant result.
     */
    public CameraManager(Context context, PermissionGrantResultCallback cb) {
        this.context = context;
        this.controller = new CameraController(this.context, cb);
    }

    /**
     * <strong>Opens the device.</strong>
     * @param stateCallback         The callbacks for the capture state.
     * @param dataCallback          The callbacks for the capture data.
     * @param surfaceHolder         The user extracts the capture image to this.
     * @return                      The CameraDevice object.
     * @throws IOException          This is thrown in any of the following situation.
     * <ul>
     * <li>The above are all null.</li>
     * <li>The model is unknown or unsupported.</li>
     * <li>The manager is already released.</li>
     * <li>The device is already opened.</li>
     * <li>The Moverio is not found.</li>
     * <li>The device is not initialized successfully.</li>
     * </ul>
     */
    @Deprecated
    public CameraDevice open(CaptureStateCallback stateCallback, CaptureDataCallback dataCallback, SurfaceHolder surfaceHolder) throws IOException {
        String model = controller.deviceSystem.getDeviceModel();
        // The deprecated overload rejects the call only when all three arguments are null. Any
        // single non-null argument is enough.
        if (stateCallback == null && dataCallback == null && surfaceHolder == null) {
            Log.e(controller.logTag, "Argument error.(" + stateCallback + "," + dataCallback + "," + surfaceHolder + ")");
            throw new IOException();
        }
        // Only "Standalone" and "Interface" can open. Any other model string, including "Unknown",
        // throws here, although close() and release() handle "Unknown".
        switch (model) {
        case "Standalone":
            // Nothing to open on the standalone model.
            break;
        case "Interface": {
            // Once release() has run, this manager cannot open again, and a new instance is
            // required.
            if (controller.released) {
                throw new IOException("Already released. Must create new instance.");
            }
            if (!controller.isSupportedDevice()) {
                throw new IOException("CameraManager unsupported model.");
            }
            UvcCamera uvcCamera = controller.uvcControl;
            Log.d(uvcCamera.TAG, "openUvcDevice2()");
            // The USB permission result comes back as a broadcast with this action and the "uvc"
            // type extra.
            Intent intent = new Intent("com.android.example.USB_PERMISSION");
            intent.putExtra("request_permission_type", "uvc");
            // Only this app hears it; Android 14 also refuses a mutable PendingIntent of an
            // implicit intent.
            intent.setPackage(uvcCamera.context.getPackageName());
            // Apps targeting API 31 or higher must state PendingIntent mutability. It is made
            // mutable so the USB service can add its grant result extras to the broadcast.
            int flags = uvcCamera.context.getApplicationInfo().targetSdkVersion >= 31 ? PendingIntent.FLAG_MUTABLE : 0;
            PendingIntent broadcast = PendingIntent.getBroadcast(uvcCamera.context, 0, intent, flags);
            if (stateCallback == null && dataCallback == null && surfaceHolder == null) {
                Log.e(uvcCamera.TAG, "Argument error.(" + stateCallback + "," + dataCallback + "," + surfaceHolder + ")");
                throw new IOException("Argument error.(" + stateCallback + "," + dataCallback + "," + surfaceHolder + ")");
            }
            // A second open while a device is active fails. Before failing, it records {true,
            // false} for this controller if no entry exists.
            if (uvcCamera.activeDevice != null) {
                if (UvcCamera.openStates.get(controller) == null) {
                    UvcCamera.openStates.put(controller, new Boolean[]{true, false});
                }
                Log.w(uvcCamera.TAG, "Already opened.");
                throw new IOException("Already opened.");
            }
            // These are assigned before the device lookup, so they stay set on the UVC camera even
            // when a later step throws.
            uvcCamera.stateCallback = stateCallback;
            uvcCamera.captureDataCallback = dataCallback;
            uvcCamera.surfaceHolder = surfaceHolder;
            uvcCamera.findMoverioDevice();
            if (uvcCamera.usbDevice == null) {
                Log.w(uvcCamera.TAG, "Moverio not found.");
                throw new IOException("Moverio not found.");
            }
            // Preparation happens only on API 28 or higher, and only when not already prepared.
            if (Build.VERSION.SDK_INT >= 28 && !uvcCamera.isPrepared()) {
                uvcCamera.prepare();
            }
            // Without permission, a request is sent and openStates holds {false, true} instead of
            // {true, false}. A CameraDevice is returned in both cases.
            if (uvcCamera.usbManager.hasPermission(uvcCamera.usbDevice)) {
                if (!uvcCamera.initialize()) {
                    throw new IOException("Initialize failure.");
                }
                UvcCamera.openStates.put(controller, new Boolean[]{true, false});
            } else {
                uvcCamera.usbManager.requestPermission(uvcCamera.usbDevice, broadcast);
                UvcCamera.openStates.put(controller, new Boolean[]{false, true});
            }
            break;
        }
        default:
            Log.w(controller.logTag, "Unknown model.");
            throw new IOException();
        }
        // Standalone reaches here without touching the UVC camera or checking the released flag.
        return new CameraDevice(controller.context, stateCallback, dataCallback, surfaceHolder, controller);
    }

   /**
    * <strong>Opens the device.</strong>
    * @param stateCallback         The callbacks for the capture state.
    * @param dataCallback          The callbacks for the capture data.
    * @param surfaceHolder         The user extracts the capture image to this.
    * @return                      The CameraDevice object.
    * @throws IOException          This is thrown in any of the following situation.
    * <ul>
    * <li>The state callback is null.</li>
    * <li>The model is unknown or unsupported.</li>
    * <li>The manager is already released.</li>
    * <li>The device is already opened.</li>
    * <li>The Moverio is not found.</li>
    * <li>The device is not initialized successfully.</li>
    * </ul>
    */
   public CameraDevice open(CaptureStateCallback2 stateCallback, CaptureDataCallback dataCallback, SurfaceHolder surfaceHolder) throws IOException {
       String model = controller.deviceSystem.getDeviceModel();
       // This overload requires only the state callback. The data callback and surface holder may
       // be null.
       if (stateCallback == null) {
           Log.e(controller.logTag, "Argument error. CaptureStateCallback2 is null.");
           throw new IOException();
       }
       switch (model) {
       case "Standalone":
           // Nothing to open on the standalone model.
           break;
       case "Interface": {
           if (controller.released) {
               throw new IOException("Already released. Must create new instance.");
           }
           if (!controller.isSupportedDevice()) {
               throw new IOException("CameraManager unsupported model.");
           }
           UvcCamera uvcCamera = controller.uvcControl;
           Log.d(uvcCamera.TAG, "openUvcDevice2()");
           Intent intent = new Intent("com.android.example.USB_PERMISSION");
           intent.putExtra("request_permission_type", "uvc");
           intent.setPackage(uvcCamera.context.getPackageName());
           int flags = uvcCamera.context.getApplicationInfo().targetSdkVersion >= 31 ? PendingIntent.FLAG_MUTABLE : 0;
           PendingIntent broadcast = PendingIntent.getBroadcast(uvcCamera.context, 0, intent, flags);
           if (uvcCamera.activeDevice != null) {
               if (UvcCamera.openStates.get(controller) == null) {
                   UvcCamera.openStates.put(controller, new Boolean[]{true, false});
               }
               Log.w(uvcCamera.TAG, "Already opened.");
               throw new IOException("Already opened.");
           }
           uvcCamera.stateCallback2 = stateCallback;
           uvcCamera.captureDataCallback = dataCallback;
           uvcCamera.surfaceHolder = surfaceHolder;
           uvcCamera.findMoverioDevice();
           if (uvcCamera.usbDevice == null) {
               Log.w(uvcCamera.TAG, "Moverio not found.");
               throw new IOException("Moverio not found.");
           }
           if (Build.VERSION.SDK_INT >= 28 && !uvcCamera.isPrepared()) {
               uvcCamera.prepare();
           }
           if (uvcCamera.usbManager.hasPermission(uvcCamera.usbDevice)) {
               if (!uvcCamera.initialize()) {
                   throw new IOException("Initialize failure.");
               }
               UvcCamera.openStates.put(controller, new Boolean[]{true, false});
           } else {
               uvcCamera.usbManager.requestPermission(uvcCamera.usbDevice, broadcast);
               UvcCamera.openStates.put(controller, new Boolean[]{false, true});
           }
           break;
       }
       default:
           Log.w(controller.logTag, "Unknown model.");
           throw new IOException();
       }
       return new CameraDevice(controller.context, stateCallback, dataCallback, surfaceHolder, controller);
   }

    /**
     * <strong>Closes the camera device.</strong>
     * @param cameraDevice The camera instance no longer used.
     */
    public void close(CameraDevice cameraDevice) {
        String model = controller.deviceSystem.getDeviceModel();
        // A null device is logged and ignored rather than thrown.
        if (cameraDevice == null) {
            MessageBuilder.logMessage("Argument error.(", cameraDevice, ")", controller.logTag);
            return;
        }
        switch (model) {
        case "Standalone":
            break;
        case "Interface":
        case "Unknown":
            try {
                // The UVC device is closed before the CameraDevice is finalized. Any Throwable
                // from either step is printed and swallowed, so close() never throws.
                controller.uvcControl.closeDevice(controller, false);
                cameraDevice.finalize();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            break;
        default:
            Log.w(controller.logTag, "Unknown model.");
            break;
        }
    }

    /**
     * <strong>Releases the camera.</strong>
     * <p>A new instance must be created to open the camera again.</p>
     */
    public void release() {
        switch (controller.deviceSystem.getDeviceModel()) {
        case "Standalone":
            break;
        case "Interface":
        case "Unknown":
            // Capture stops before detaching, and released is set last, so any later Interface
            // open() throws. Standalone leaves released untouched.
            controller.uvcControl.stopCapture(controller);
            controller.uvcControl.detach(controller);
            controller.released = true;
            break;
        default:
            Log.w(controller.logTag, "Unknown model.");
            break;
        }
    }

    /**
     * <strong>True if this class is supported on your device.</strong>
     * @return   True if this class is supported on your device.
     */
    public boolean isCameraManagerSupported() {
        return controller.isSupportedDevice();
    }

}
