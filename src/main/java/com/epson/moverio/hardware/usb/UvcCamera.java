/*
 * The headset's UVC camera. Finds the attached supported device that has a video streaming
 * interface, opens it once USB permission is held and drives it through a CaptureEngine: camera
 * controls for the property, and capture, preview, recording and pictures from the frames it
 * streams. Users (CameraController and the other headset classes) are keyed in the static
 * openStates map as {opened, permissionRequested}; the connection closes when no user holds it.
 */
package com.epson.moverio.hardware.usb;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.epson.moverio.hardware.camera.CameraController;
import com.epson.moverio.hardware.camera.CaptureDataCallback;
import com.epson.moverio.hardware.camera.CaptureDataCallback2;
import com.epson.moverio.hardware.camera.CaptureStateCallback;
import com.epson.moverio.hardware.camera.CaptureStateCallback2;
import com.epson.moverio.library.CaptureEngine;
import com.epson.moverio.library.ControlException;
import com.epson.moverio.util.PermissionGrantResultCallback;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;

public class UvcCamera {
    public static HashMap<Object, Boolean[]> openStates = new HashMap<Object, Boolean[]>();
    public static HashMap<Object, PermissionGrantResultCallback> permissionCallbacks = new HashMap<Object, PermissionGrantResultCallback>();

    public static final int USB_CLASS_VIDEO = 0x0E;
    private static final int SUBCLASS_VIDEO_CONTROL = 1;
    private static final int SUBCLASS_VIDEO_STREAMING = 2;
    /**
     * Extension unit selector of the indicator: 0 off, 1 on, 2 auto.
     */
    public static final int INDICATOR_SELECTOR = 10;
    private static final int AE_MODE_MANUAL = 1;
    private static final int AE_MODE_APERTURE_PRIORITY = 8;
    private static final int PERMISSION_REQUEST_CAMERA = 0x4356;

    public final String TAG = UvcCamera.class.getSimpleName();
    public Context context;
    public UsbManager usbManager;
    /**
     * The supported device found by the last scan, and the device whose connection is open.
     */
    public UsbDevice usbDevice;
    public UsbDevice activeDevice;
    public UsbDeviceConnection cameraControl;
    public CaptureEngine captureEngine;
    public CameraController controller;
    public UsbEventListener eventListener;
    public ArrayList<UsbStateListener> stateListeners = new ArrayList<UsbStateListener>();
    public BroadcastReceiver receiver;

    /**
     * {width, height, fps} of the capture; captureDataFormat is its format.
     */
    public int[] captureParams = {640, 480, 30};
    public String captureDataFormat = "yuy2";
    public String whiteBalanceMode = "manual";
    public CaptureStateCallback stateCallback;
    public CaptureStateCallback2 stateCallback2;
    public CaptureDataCallback captureDataCallback;
    public CaptureDataCallback2 captureDataCallback2;
    public SurfaceHolder surfaceHolder;
    public Surface previewSurface;
    public boolean isPreviewStarted = false;
    private OutputStream recordStream;
    private byte[] lastFrame;
    private final Object frameLock = new Object();

    public UvcCamera(Context context) {
        this.context = context;
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        findMoverioDevice();
    }

    /**
     * Rescans: usbDevice becomes the first supported device, in table order, with a video
     * streaming interface, or null.
     */
    public void findMoverioDevice() {
        usbDevice = UsbDeviceManager.findSupportedDevice(usbManager, USB_CLASS_VIDEO, SUBCLASS_VIDEO_STREAMING);
    }

    public boolean isConnected() {
        findMoverioDevice();
        return null != usbDevice;
    }

    public void setController(CameraController controller) {
        this.controller = controller;
    }

    /**
     * The listener hears attach and detach, and its controller's permission results come, through
     * the receiver, which is registered here.
     */
    public void setEventListener(UsbEventListener listener) {
        this.eventListener = listener;
        registerReceiver();
    }

    public void addListener(UsbStateListener listener) {
        if (!stateListeners.contains(listener)) {
            stateListeners.add(listener);
        }
    }

    public void register(Object obj) {
        openStates.put(obj, new Boolean[]{false, false});
        registerReceiver();
    }

    /**
     * Removes obj; the receiver is dropped when no user and no event listener is left.
     */
    public void unregister(Object obj) {
        openStates.remove(obj);
        if (openStates.isEmpty() && null == eventListener && null != receiver) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    private void registerReceiver() {
        if (null == receiver) {
            receiver = UsbDeviceManager.registerUsbReceiver(context, this::handleBroadcast);
        }
    }

    void handleBroadcast(Intent intent) {
        UsbDevice target = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        if (null == target || "Unknown".equals(UsbDeviceManager.modelOf(target))
                || null == UsbDeviceManager.findInterface(target, USB_CLASS_VIDEO, SUBCLASS_VIDEO_STREAMING)) {
            return;
        }
        findMoverioDevice();
        switch (intent.getAction()) {
            case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                if (null != eventListener) {
                    eventListener.onAttached();
                }
                break;
            case UsbManager.ACTION_USB_DEVICE_DETACHED:
                if (null != activeDevice && activeDevice.getDeviceName().equals(target.getDeviceName())) {
                    closeConnection(true);
                }
                if (null != eventListener) {
                    eventListener.onDetached();
                }
                break;
            default:
                onPermissionResult(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
                break;
        }
    }

    /**
     * On a grant that a user waits for, the camera opens and those users become open; every permission
     * callback then hears 0, or -1 on a refusal.
     */
    private void onPermissionResult(boolean granted) {
        if (granted && UsbDeviceManager.anyUser(openStates, 1) && null != usbDevice
                && usbManager.hasPermission(usbDevice) && initialize()) {
            UsbDeviceManager.openWaiting(openStates);
        }
        UsbDeviceManager.notifyPermission(permissionCallbacks, UsbDeviceManager.ACTION_USB_PERMISSION, granted ? 0 : -1);
    }

    public void setPermissionGrantResultCallback(Object obj, PermissionGrantResultCallback callback) {
        permissionCallbacks.put(obj, callback);
    }

    /**
     * Stores the callback and asks for permission for the attached camera; every registered user
     * not open yet waits for the result.
     */
    public void requestPermission(Object obj, PermissionGrantResultCallback callback) {
        permissionCallbacks.put(obj, callback);
        findMoverioDevice();
        if (null == usbDevice) {
            Log.w(TAG, "Not found USB Device.");
            return;
        }
        UsbDeviceManager.markWaiting(openStates);
        registerReceiver();
        usbManager.requestPermission(usbDevice, UsbDeviceManager.permissionIntent(context, "uvc"));
    }

    /**
     * Passes on the camera's runtime permission result; the others go to SerialManager.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        for (int i = 0; i < permissions.length && i < results.length; i++) {
            if (Manifest.permission.CAMERA.equals(permissions[i])) {
                UsbDeviceManager.notifyPermission(permissionCallbacks, permissions[i], results[i]);
            }
        }
    }

    /**
     * A USB camera needs the CAMERA runtime permission from Android 9 on.
     */
    public boolean isPrepared() {
        return context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks for the CAMERA runtime permission when the context is an Activity; its result comes back
     * through onRequestPermissionsResult.
     */
    public void prepare() {
        if (context instanceof Activity) {
            ((Activity) context).requestPermissions(new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CAMERA);
        } else {
            Log.w(TAG, "CAMERA permission is not granted.");
        }
    }

    /**
     * Opens the camera, claims its video interfaces and creates the capture engine, unless already
     * open. Sends Opening when it opens the connection.
     */
    public boolean initialize() {
        if (null != cameraControl) {
            return true;
        }
        UsbInterface control = UsbDeviceManager.findInterface(usbDevice, USB_CLASS_VIDEO, SUBCLASS_VIDEO_CONTROL);
        UsbInterface streaming = UsbDeviceManager.findInterface(usbDevice, USB_CLASS_VIDEO, SUBCLASS_VIDEO_STREAMING);
        UsbDeviceConnection conn = (null == control || null == streaming) ? null : usbManager.openDevice(usbDevice);
        if (null == conn) {
            Log.e(TAG, "Cannot open UVC device.");
            return false;
        }
        if (!conn.claimInterface(control, true) || !conn.claimInterface(streaming, true)) {
            conn.close();
            return false;
        }
        UsbEndpoint video = null;
        for (int i = 0; i < streaming.getEndpointCount(); i++) {
            if (streaming.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_IN) {
                video = streaming.getEndpoint(i);
            }
        }
        cameraControl = conn;
        activeDevice = usbDevice;
        captureEngine = new CaptureEngine(conn, control, streaming, video);
        UsbDeviceManager.notifyState(stateListeners, UsbStateEvent.State.Opening);
        return true;
    }

    /**
     * Stops capture and closes the connection; detached means the device is already gone.
     */
    private void closeConnection(boolean detached) {
        if (null == cameraControl) {
            return;
        }
        stopCapture(controller);
        UsbDeviceConnection conn = cameraControl;
        cameraControl = null;
        captureEngine = null;
        activeDevice = null;
        if (!detached) {
            for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
                conn.releaseInterface(usbDevice.getInterface(i));
            }
        }
        conn.close();
        UsbDeviceManager.notifyState(stateListeners, UsbStateEvent.State.Closing);
    }

    /**
     * The controller stops using the camera: it is no longer open for it, its callbacks and
     * preview destinations are dropped, and the connection closes when no user holds it.
     */
    public void closeDevice(Object obj, boolean detached) {
        if (openStates.containsKey(obj)) {
            openStates.put(obj, new Boolean[]{false, false});
        }
        if (UsbDeviceManager.anyUser(openStates, 0)) {
            return;
        }
        closeConnection(detached);
        stateCallback = null;
        stateCallback2 = null;
        captureDataCallback = null;
        captureDataCallback2 = null;
        surfaceHolder = null;
        previewSurface = null;
    }

    public void detach(Object obj) {
        permissionCallbacks.remove(obj);
    }

    public void release(Object obj) {
        closeDevice(obj, false);
        detach(obj);
        unregister(obj);
    }

    private CaptureEngine engine() throws IOException {
        if (null == captureEngine) {
            throw new IOException("Camera is not open.");
        }
        return captureEngine;
    }

    private void set(int control, long value) throws IOException {
        try {
            engine().setCurrent(control, value);
        } catch (ControlException e) {
            throw new IOException(e.getMessage());
        }
    }

    private long current(int control) {
        try {
            return engine().getCurrent(control);
        } catch (IOException | ControlException e) {
            return -1;
        }
    }

    /**
     * The frame modes of the open camera, {formatIndex, frameIndex, width, height, interval}.
     */
    private List<int[]> modes() {
        return null == captureEngine ? new ArrayList<int[]>() : captureEngine.getFrameModes();
    }

    public List<String> getSupportedFormats() {
        List<String> formats = new ArrayList<String>();
        if (!modes().isEmpty()) {
            formats.add("yuy2");
        }
        return formats;
    }

    /**
     * The {width, height, fps} rows the camera streams in the format.
     */
    public List<int[]> getSupportedRanges(String format) {
        List<int[]> ranges = new ArrayList<int[]>();
        if ("yuy2".equals(format)) {
            for (int[] mode : modes()) {
                ranges.add(new int[]{mode[2], mode[3], 10000000 / mode[4]});
            }
        }
        return ranges;
    }

    public int[] getCaptureSize() {
        return new int[]{captureParams[0], captureParams[1]};
    }

    public int getCaptureFps() {
        return captureParams[2];
    }

    public String getCaptureDataFormat() {
        return captureDataFormat;
    }

    /**
     * Applied by the next startCapture; a running capture keeps its size.
     */
    public void setCaptureSize(int width, int height) throws IOException {
        if (isCapturing() && (width != captureParams[0] || height != captureParams[1])) {
            throw new IOException("Cannot change the capture size while capturing.");
        }
        captureParams[0] = width;
        captureParams[1] = height;
    }

    public void setCaptureFps(int fps) throws IOException {
        if (isCapturing() && fps != captureParams[2]) {
            throw new IOException("Cannot change the frame rate while capturing.");
        }
        captureParams[2] = fps;
    }

    public String getExposureMode() {
        long mode = current(CaptureEngine.CameraControl.AE_MODE);
        return mode == AE_MODE_MANUAL ? "manual" : mode > 0 ? "auto" : "Unknown";
    }

    public void setExposureMode(String mode) throws IOException {
        set(CaptureEngine.CameraControl.AE_MODE, "manual".equals(mode) ? AE_MODE_MANUAL : AE_MODE_APERTURE_PRIORITY);
    }

    /**
     * Writes an exposure time (100 us units) from the product's exposure table.
     */
    public void setExposureStep(int exposureTime) throws IOException {
        set(CaptureEngine.CameraControl.EXPOSURE_TIME_ABSOLUTE, exposureTime);
    }

    public void setBrightness(int brightness) throws IOException {
        set(CaptureEngine.ProcessingControl.BRIGHTNESS, brightness);
    }

    public void setSharpness(int sharpness) throws IOException {
        set(CaptureEngine.ProcessingControl.SHARPNESS, sharpness);
    }

    /**
     * "auto" turns the camera's automatic white balance on; any other mode turns it off and is
     * kept as the mode name, since the preset modes are fixed temperatures.
     */
    public String getWhiteBalanceMode() {
        long auto = current(CaptureEngine.ProcessingControl.WHITE_BALANCE_TEMPERATURE_AUTO);
        return auto == 1 ? "auto" : auto == 0 ? whiteBalanceMode : "Unknown";
    }

    public void setWhiteBalanceMode(String mode) throws IOException {
        set(CaptureEngine.ProcessingControl.WHITE_BALANCE_TEMPERATURE_AUTO, "auto".equals(mode) ? 1 : 0);
        if (!"auto".equals(mode)) {
            whiteBalanceMode = mode;
        }
    }

    public void setWhiteBalanceTemperature(int temperature) throws IOException {
        set(CaptureEngine.ProcessingControl.WHITE_BALANCE_TEMPERATURE, temperature);
    }

    private static final String[] POWER_LINE_MODES = {"disable", "50Hz", "60Hz"};

    public String getPowerLineFrequencyControlMode() {
        long value = current(CaptureEngine.ProcessingControl.POWER_LINE_FREQUENCY);
        return value >= 0 && value < POWER_LINE_MODES.length ? POWER_LINE_MODES[(int) value] : "Unknown";
    }

    public void setPowerLineFrequencyControlMode(String mode) throws IOException {
        int value = Arrays.asList(POWER_LINE_MODES).indexOf(mode);
        if (value < 0) {
            throw new IOException("Unknown power line frequency mode " + mode);
        }
        set(CaptureEngine.ProcessingControl.POWER_LINE_FREQUENCY, value);
    }

    /**
     * The modes between the control's minimum and maximum.
     */
    public List<String> getSupportedPowerLineFrequencyControlMode() {
        List<String> modes = new ArrayList<String>();
        if (null != captureEngine) {
            long min = captureEngine.getMin(CaptureEngine.ProcessingControl.POWER_LINE_FREQUENCY);
            long max = captureEngine.getMax(CaptureEngine.ProcessingControl.POWER_LINE_FREQUENCY);
            for (long v = Math.max(0, min); v <= max && v < POWER_LINE_MODES.length; v++) {
                modes.add(POWER_LINE_MODES[(int) v]);
            }
        }
        return modes;
    }

    private boolean hasFocus() {
        return null != captureEngine && captureEngine.isSupported(CaptureEngine.CameraControl.FOCUS_AUTO);
    }

    /**
     * "off" for a fixed-focus camera, else "auto" or "manual" from its auto focus control.
     */
    public String getFocusMode() {
        if (!hasFocus()) {
            return "off";
        }
        long auto = current(CaptureEngine.CameraControl.FOCUS_AUTO);
        return auto == 1 ? "auto" : auto == 0 ? "manual" : "unknown";
    }

    public List<String> getSupportedFocusMode() {
        return hasFocus() ? Arrays.asList("auto", "manual") : Arrays.asList("off");
    }

    public void setFocusMode(String mode) throws IOException {
        if (hasFocus() && ("auto".equals(mode) || "manual".equals(mode))) {
            set(CaptureEngine.CameraControl.FOCUS_AUTO, "auto".equals(mode) ? 1 : 0);
        }
    }

    public void setFocusDistance(int distance) throws IOException {
        set(CaptureEngine.CameraControl.FOCUS_ABSOLUTE, distance);
    }

    public int getFocusDistanceMin() {
        return hasFocus() ? (int) captureEngine.getMin(CaptureEngine.CameraControl.FOCUS_ABSOLUTE) : -1;
    }

    public int getFocusDistanceMax() {
        return hasFocus() ? (int) captureEngine.getMax(CaptureEngine.CameraControl.FOCUS_ABSOLUTE) : -1;
    }

    private boolean hasIndicator() {
        try {
            return null != captureEngine && captureEngine.isGettable(INDICATOR_SELECTOR);
        } catch (ControlException e) {
            return false;
        }
    }

    public List<String> getSupportedIndicatorMode() {
        return hasIndicator() ? Arrays.asList("off", "on", "auto") : Arrays.asList("auto");
    }

    public void setIndicatorMode(String mode) throws IOException {
        int value = Arrays.asList("off", "on", "auto").indexOf(mode);
        if (hasIndicator() && value >= 0) {
            try {
                captureEngine.setValue(INDICATOR_SELECTOR, value);
            } catch (ControlException e) {
                throw new IOException(e.getMessage());
            }
        }
    }

    public void setGain(int gain) throws IOException {
        if (engine().isGainSupported()) {
            set(CaptureEngine.ProcessingControl.GAIN, gain);
        }
    }

    /**
     * Every control back to the camera's default, automatic modes on, and the first capture mode.
     */
    public void setDefaultProperty() throws IOException {
        CaptureEngine engine = engine();
        setExposureMode("auto");
        set(CaptureEngine.ProcessingControl.BRIGHTNESS, engine.getDefault(CaptureEngine.ProcessingControl.BRIGHTNESS));
        set(CaptureEngine.ProcessingControl.SHARPNESS, engine.getDefault(CaptureEngine.ProcessingControl.SHARPNESS));
        setWhiteBalanceMode("auto");
        set(CaptureEngine.ProcessingControl.POWER_LINE_FREQUENCY, engine.getDefault(CaptureEngine.ProcessingControl.POWER_LINE_FREQUENCY));
        setFocusMode("auto");
        setIndicatorMode("auto");
        if (engine.isGainSupported()) {
            set(CaptureEngine.ProcessingControl.GAIN, engine.getDefault(CaptureEngine.ProcessingControl.GAIN));
        }
        List<int[]> modes = modes();
        if (!isCapturing() && !modes.isEmpty()) {
            captureDataFormat = "yuy2";
            captureParams = new int[]{modes.get(0)[2], modes.get(0)[3], 10000000 / modes.get(0)[4]};
        }
    }

    /**
     * Each state callback that is set hears the event.
     */
    private void notifyCaptureState(Consumer<CaptureStateCallback2> event) {
        for (CaptureStateCallback2 callback : new CaptureStateCallback2[]{stateCallback, stateCallback2}) {
            if (null != callback) {
                event.accept(callback);
            }
        }
    }

    public boolean isCapturing() {
        return null != captureEngine && captureEngine.isRunning();
    }

    /**
     * Streams the mode of the capture format, size and fps; each frame goes to the data callback,
     * the recording and the preview. 0 on success, -1 when the camera is not open, already
     * captures, or has no such mode.
     */
    public int startCapture() {
        if (null == captureEngine || isCapturing()) {
            Log.e(TAG, "Can not start capture.");
            return -1;
        }
        for (int[] mode : modes()) {
            if ("yuy2".equals(captureDataFormat) && mode[2] == captureParams[0] && mode[3] == captureParams[1]
                    && 10000000 / mode[4] == captureParams[2]) {
                try {
                    captureEngine.start(mode[0], mode[1], mode[4], mode[2] * mode[3] * 2, new CaptureEngine.FrameCallback() {
                        @Override
                        public void onFrame(byte[] frame) {
                            onCaptureFrame(frame);
                        }
                    });
                } catch (ControlException e) {
                    Log.e(TAG, e.getMessage());
                    return -1;
                }
                UsbDeviceManager.notifyState(stateListeners, UsbStateEvent.State.Buffering);
                notifyCaptureState(CaptureStateCallback2::onCaptureStarted);
                return 0;
            }
        }
        Log.e(TAG, "Not supported capture mode.");
        return -1;
    }

    private void onCaptureFrame(byte[] frame) {
        long timestamp = System.nanoTime();
        synchronized (frameLock) {
            lastFrame = frame;
            frameLock.notifyAll();
            if (null != recordStream) {
                try {
                    recordStream.write(frame);
                } catch (IOException e) {
                    Log.e(TAG, "Recording failed.", e);
                    setRecording(false);
                }
            }
        }
        if (null != captureDataCallback) {
            captureDataCallback.onCaptureData(timestamp, frame);
        }
        if (null != captureDataCallback2) {
            captureDataCallback2.onCaptureData(timestamp, ByteBuffer.wrap(frame).asReadOnlyBuffer());
        }
        if (isPreviewStarted) {
            drawPreview(frame);
        }
    }

    private void drawPreview(byte[] frame) {
        Surface surface = null != previewSurface ? previewSurface : null != surfaceHolder ? surfaceHolder.getSurface() : null;
        if (null == surface || !surface.isValid()) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(toArgb(frame, captureParams[0], captureParams[1]),
                captureParams[0], captureParams[1], Bitmap.Config.ARGB_8888);
        Canvas canvas = surface.lockCanvas(null);
        canvas.drawBitmap(bitmap, 0, 0, null);
        surface.unlockCanvasAndPost(canvas);
    }

    /**
     * YUY2 (Y0 U Y1 V per two pixels) to ARGB, BT.601.
     */
    static int[] toArgb(byte[] yuy2, int width, int height) {
        int[] argb = new int[width * height];
        for (int i = 0; i + 1 < argb.length; i += 2) {
            int u = (yuy2[2 * i + 1] & 0xFF) - 128;
            int v = (yuy2[2 * i + 3] & 0xFF) - 128;
            for (int k = 0; k < 2; k++) {
                int y = yuy2[2 * i + 2 * k] & 0xFF;
                int r = clamp(y + (int) (1.402f * v));
                int g = clamp(y - (int) (0.344f * u + 0.714f * v));
                int b = clamp(y + (int) (1.772f * u));
                argb[i + k] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }
        }
        return argb;
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : value > 255 ? 255 : value;
    }

    /**
     * Ends capture (and with it preview and recording); used by CameraManager.release and
     * StopCaptureTask.
     */
    public void stopCapture(Object obj) {
        if (!isCapturing()) {
            return;
        }
        setRecording(false);
        if (isPreviewStarted) {
            stopPreview();
        }
        captureEngine.stop();
        notifyCaptureState(CaptureStateCallback2::onCaptureStopped);
    }

    public void stopPreview() {
        if (!isPreviewStarted) {
            return;
        }
        isPreviewStarted = false;
        notifyCaptureState(CaptureStateCallback2::onPreviewStopped);
    }

    /**
     * Appends every captured frame to the file until recording stops. 0 on success, -1 when not
     * capturing, already recording or the file cannot be written.
     */
    public int startRecord(java.io.File file) {
        synchronized (frameLock) {
            if (!isCapturing() || null != recordStream) {
                Log.e(TAG, "Can not start record.");
                return -1;
            }
            try {
                recordStream = new FileOutputStream(file);
            } catch (IOException e) {
                Log.e(TAG, "Can not open " + file, e);
                return -1;
            }
        }
        notifyCaptureState(CaptureStateCallback2::onRecordStarted);
        return 0;
    }

    /**
     * Only false has an effect: it ends a running recording and closes its file.
     */
    public void setRecording(boolean recording) {
        synchronized (frameLock) {
            if (recording || null == recordStream) {
                return;
            }
            try {
                recordStream.close();
            } catch (IOException e) {
                Log.e(TAG, "Closing record failed.", e);
            }
            recordStream = null;
        }
        notifyCaptureState(CaptureStateCallback2::onRecordStopped);
    }

    /**
     * Writes the next captured frame as a 24-bit BMP picture. 0 on success, -1 when not capturing,
     * no frame comes within a second, or the file cannot be written.
     */
    public int takePicture(java.io.File file) {
        byte[] frame;
        synchronized (frameLock) {
            lastFrame = null;
            long deadline = System.currentTimeMillis() + 1000;
            while (isCapturing() && null == lastFrame && System.currentTimeMillis() < deadline) {
                try {
                    frameLock.wait(50);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            frame = lastFrame;
        }
        if (null == frame) {
            Log.e(TAG, "No frame to take.");
            return -1;
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(toBmp(toArgb(frame, captureParams[0], captureParams[1]), captureParams[0], captureParams[1]));
        } catch (IOException e) {
            Log.e(TAG, "Can not write " + file, e);
            return -1;
        }
        notifyCaptureState(CaptureStateCallback2::onPictureCompleted);
        return 0;
    }

    static byte[] toBmp(int[] argb, int width, int height) {
        int rowSize = (width * 3 + 3) & ~3;
        ByteBuffer bmp = ByteBuffer.allocate(54 + rowSize * height).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        bmp.put((byte) 'B').put((byte) 'M').putInt(54 + rowSize * height).putInt(0).putInt(54)
                .putInt(40).putInt(width).putInt(height).putShort((short) 1).putShort((short) 24)
                .putInt(0).putInt(rowSize * height).putInt(2835).putInt(2835).putInt(0).putInt(0);
        for (int y = height - 1; y >= 0; y--) {
            for (int x = 0; x < width; x++) {
                int pixel = argb[y * width + x];
                bmp.put((byte) pixel).put((byte) (pixel >> 8)).put((byte) (pixel >> 16));
            }
            bmp.position(bmp.position() + rowSize - width * 3);
        }
        return bmp.array();
    }
}
