/*
 * Runs one headset session through the library in a fixed order: device manager, accelerometer,
 * UVC camera, audio mode, the AR camera controller, then a display state change and detach.
 * SimulatedHeadset must be attached, and its fields set, before deviceManager.open so that the
 * open finds the device and reads those values. Broadcasts and headset state callbacks arrive only
 * while runMainLooper idles the main looper, so a wait follows each step that expects them.
 * Headset callbacks collect in headsetStates, which is printed last as the order in which they
 * fired.
 */
package com.jalvolix.ar;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.os.Looper;

import com.epson.moverio.hardware.audio.AudioModeController;
import com.epson.moverio.hardware.camera.CameraDevice;
import com.epson.moverio.hardware.camera.CameraManager;
import com.epson.moverio.hardware.camera.CameraProperty;
import com.epson.moverio.hardware.camera.CaptureDataCallback;
import com.epson.moverio.hardware.camera.CaptureStateCallback2;
import com.epson.moverio.hardware.sensor.SensorData;
import com.epson.moverio.hardware.sensor.SensorManager;
import com.epson.moverio.system.DeviceInfoProvider;
import com.epson.moverio.system.DeviceManager;
import com.epson.moverio.system.HeadsetStateCallback;
import com.google.ar.core.Session;

import headset.standin.SimulatedHeadset;
import headset.standin.SimulatedHeadset.Product;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The library used as an app would, on Robolectric (the host) with the stand-in headset plugged
 * in; each result is printed with a leading "> ". Change PRODUCT or LEFT_DISPLAY_TEMPERATURE to
 * see other results. It sits in the AR package because ARCoreCameraController is package-private.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {
    /**
     * Selects which product SimulatedHeadset attaches as; the camera and audio branches below
     * depend on what that product supports.
     */
    static final Product PRODUCT = Product.BT_45C;
    /**
     * Read back through getDeviceTemperature for the left display, so the printed value should
     * match this one.
     */
    static final float LEFT_DISPLAY_TEMPERATURE = 36.5f;

    /**
     * A copy-on-write list, so callbacks can add entries without any locking while the final print
     * iterates it.
     */
    private final List<String> headsetStates = new CopyOnWriteArrayList<>();

    private static void print(String label, Object value) {
        System.out.println("> " + label + ": " + value);
    }

    /** Lets the main looper deliver broadcasts and the headset state polls for a while. */
    private static void runMainLooper(long millis) throws InterruptedException {
        // Idles the looper, then sleeps 20 ms, until the time is up; 1500 ms gives about 75 idles.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void run() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // UvcCamera.isPrepared checks this runtime permission, and on the host no dialog can grant
        // it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        List<Integer> permissionResults = new CopyOnWriteArrayList<>();
        // Collects USB permission results, which are 0 for granted and -1 for refused; get(0)
        // below throws if none arrived during the 1500 ms wait.
        DeviceManager deviceManager = new DeviceManager(app, (permission, result) -> permissionResults.add(result));
        deviceManager.registerHeadsetStateCallback(new HeadsetStateCallback() {
            public void onHeadsetAttached() { headsetStates.add("attached"); }
            public void onHeadsetDisplaying() { headsetStates.add("displaying"); }
            public void onHeadsetUnmounted() { headsetStates.add("unmounted"); }
            public void onHeadsetTemperatureError() { headsetStates.add("temperature error"); }
            public void onHeadsetDetached() { headsetStates.add("detached"); }
        });
        SimulatedHeadset headset = SimulatedHeadset.attach(PRODUCT);
        headset.displayTemperatureLeft = LEFT_DISPLAY_TEMPERATURE;
        deviceManager.open();
        // The USB permission result comes as a broadcast, so it lands only while the looper runs.
        runMainLooper(1500);
        print("USB permission result", permissionResults.get(0));
        print("model", DeviceInfoProvider.getDeviceModel());
        print("product name", deviceManager.getHeadsetProductName());
        print("serial", deviceManager.getHeadsetSerialNumber());
        print("firmware", deviceManager.getHeadsetSystemVersion());
        print("left display temperature", deviceManager.getDeviceTemperature(DeviceManager.DEVICE_ID_HEADSET_DISPLAY_L));

        SensorManager sensors = new SensorManager(app);
        BlockingQueue<SensorData> readings = new LinkedBlockingQueue<>();
        // Each report is queued, and poll below waits up to 2 s for the next one.
        sensors.open(SensorManager.TYPE_ACCELEROMETER, readings::add);
        for (int i = 0; i < 3; i++) {
            print("accelerometer", Arrays.toString(readings.poll(2, TimeUnit.SECONDS).values));
        }
        sensors.release();

        CameraManager cameras = new CameraManager(app);
        if (cameras.isCameraManagerSupported()) {
            CameraDevice camera = cameras.open(new CaptureStateCallback2() {
                public void onCaptureStarted() { print("camera", "capture started"); }
                public void onCaptureStopped() { print("camera", "capture stopped"); }
                public void onPreviewStarted() { }
                public void onPreviewStopped() { }
                public void onRecordStarted() { }
                public void onRecordStopped() { }
                public void onPictureCompleted() { print("camera", "picture completed"); }
            }, null, null);
            CameraProperty property = camera.getProperty();
            print("camera property", property.getCaptureSize()[0] + "x" + property.getCaptureSize()[1] + " "
                    + property.getCaptureFps() + " fps " + property.getCaptureDataFormat() + ", brightness "
                    + property.getBrightness() + ", white balance " + property.getWhiteBalanceMode());
            BlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
            // The cast fixes which callback interface the lambda implements, here the byte[] form
            // rather than the ByteBuffer one.
            camera.setCaptureDataCallback((CaptureDataCallback) (timestamp, data) -> frames.offer(data));
            camera.startCapture();
            // A YUY2 frame has 2 bytes per pixel, so at 640x480 it is 640*480*2 = 614400 bytes.
            print("captured frame", frames.poll(2, TimeUnit.SECONDS).length + " bytes");
            File picture = new File("target", "example-picture.bmp");
            camera.takePicture(picture);
            // A 24-bit BMP as UvcCamera.toBmp writes it is 54 header bytes plus padded rows; at
            // 640x480 that is 54 + 1920*480 = 921654 bytes.
            print("picture file", picture + " (" + picture.length() + " bytes)");
            camera.stopCapture();
            // stopCapture posts StopCaptureTask to the capture thread, so the wait gives it time
            // to run before close.
            Thread.sleep(300);
            cameras.close(camera);
            cameras.release();
        } else {
            print("camera", "not on " + DeviceInfoProvider.getProductName());
        }

        AudioModeController audio = new AudioModeController(app);
        runMainLooper(200);
        print("supported audio modes", audio.getSupportedModes());
        print("audio mode", audio.getDeviceMode());
        // Switches only on a product with exactly two modes; 1 - mode flips 0 to 1 and 1 to 0.
        if (audio.getSupportedModes() != null && audio.getSupportedModes().size() == 2) {
            int other = 1 - audio.getDeviceMode();
            print("switch to audio mode " + other, audio.setDeviceMode(other));
            runMainLooper(200);
            // A fresh controller reads the mode after the looper has delivered the switch's detach
            // and attach.
            AudioModeController reopened = new AudioModeController(app);
            runMainLooper(200);
            print("audio mode read back", reopened.getDeviceMode());
            reopened.close();
        }

        // Must come before create so the controller has a context to use.
        MaxstAR.setApplicationContext(app);
        ARCoreCameraController ar = ARCoreCameraController.create();
        print("AR camera start", ar.start(0, 1280, 720) + " (" + ar.getCameraWidth() + "x" + ar.getCameraHeight() + ")");
        for (int i = 0; i < 3; i++) {
            // Each pass moves the camera 0.1 along x and then updates, so tracking sees three
            // frames with changing poses.
            Session.moveCamera(0.1f, 0f, 0f);
            ar.update(true);
        }
        CameraController.FrameData frame = CameraController.getTrackingFrame();
        com.jalvolix.ar.CameraDevice calibration = com.jalvolix.ar.CameraDevice.getInstance();
        print("AR calibration", calibration.getCalibrationWidth() + "x" + calibration.getCalibrationHeight()
                + " " + Arrays.toString(calibration.getCalibrationIntrinsic()));
        print("AR tracking frame", frame.width + "x" + frame.height + " gray, camera at "
                + Arrays.toString(Arrays.copyOfRange(frame.pose, 12, 15)) + ", timestamp " + frame.timestamp);
        print("AR fusion frame", CameraController.getFusionFrame().data.length + " bytes, format "
                + CameraController.getFusionFrame().colorFormat);
        ar.stop();
        print("AR camera", "stopped");

        headset.displayState = 6;
        // Gives the headset state polling time to see the new display state before the detach.
        runMainLooper(1500);
        headset.detach();
        runMainLooper(200);
        // Released only after the detach broadcast is delivered, so onHeadsetDetached can still
        // reach headsetStates.
        deviceManager.release();
        print("headset state callbacks", headsetStates);
    }
}
