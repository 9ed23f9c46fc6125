/*
 * Robolectric tests for CameraManager and CameraDevice with a SimulatedHeadset and its
 * SimulatedCamera. A manager opens at most one device until close(); the device's CameraProperty
 * maps raw camera controls to modes and steps, and setProperty checks values against the camera's
 * ranges and capture sizes before writing. Capture delivers frames on another thread to a data
 * callback, while preview, picture and recording run only during capture. Every state change is
 * logged into events through the shared callback so tests can check the order of starts and stops.
 */
package com.epson.moverio.hardware.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.epson.moverio.LibraryReset;

import headset.standin.SimulatedCamera;
import headset.standin.SimulatedHeadset;
import headset.standin.SimulatedHeadset.Product;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CameraManagerTest {
    /**
     * One 640x480 YUY2 frame at 2 bytes per pixel: 640 * 480 * 2 = 614400 bytes.
     */
    private static final int FRAME_BYTES = 640 * 480 * 2;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Written by callbacks from capture threads while the test thread reads it through await,
     * hence a thread-safe list.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Records each callback by name, so a test checks which events came and in which order.
     */
    private final CaptureStateCallback2 state = new CaptureStateCallback2() {
        public void onCaptureStarted() { events.add("capture"); }
        public void onCaptureStopped() { events.add("captureStopped"); }
        public void onPreviewStarted() { events.add("preview"); }
        public void onPreviewStopped() { events.add("previewStopped"); }
        public void onRecordStarted() { events.add("record"); }
        public void onRecordStopped() { events.add("recordStopped"); }
        public void onPictureCompleted() { events.add("picture"); }
    };

    @Before
    public void setUp() throws Exception {
        LibraryReset.reset();
        // Grants the Android CAMERA permission up front, so only the USB grant decides whether a
        // device opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    private CameraDevice open(Product product) throws IOException {
        SimulatedHeadset.attachWithPermission(product);
        return new CameraManager(context).open(state, null, null);
    }

    /**
     * A null message accepts any IOException; an exception without a message is accepted too.
     * fail() throws an AssertionError, which the catch below does not take, so a call that returns
     * normally fails the test.
     */
    private static void assertThrows(String message, ThrowingRunnable call) {
        try {
            call.run();
            fail(message);
        } catch (IOException expected) {
            if (message != null && expected.getMessage() != null) {
                assertEquals(message, expected.getMessage());
            }
        }
    }

    /**
     * Lets the lambdas throw IOException, which Runnable cannot.
     */
    private interface ThrowingRunnable {
        void run() throws IOException;
    }

    @Test
    public void openGivesOneWorkingDeviceUntilRelease() throws Exception {
        SimulatedHeadset.attachWithPermission(Product.BT_45C);
        CameraManager manager = new CameraManager(context);
        assertTrue(manager.isCameraManagerSupported());
        CameraDevice device = manager.open(state, null, null);
        assertNotNull(device.getProperty());
        // A second open on the same manager is refused while the first device is open.
        assertThrows("Already opened.", () -> manager.open(state, null, null));

        manager.close(device);
        // A closed device answers getProperty with null.
        assertNull(device.getProperty());
        // The older CaptureStateCallback type opens a device as well.
        CameraDevice again = manager.open(new CaptureStateCallback() {
            public void onCaptureStarted() { }
            public void onCaptureStopped() { }
            public void onPreviewStarted() { }
            public void onPreviewStopped() { }
            public void onRecordStarted() { }
            public void onRecordStopped() { }
            public void onPictureCompleted() { }
        }, null, null);
        assertNotNull(again.getProperty());
        manager.release();
        // After release() the manager refuses every open and must be replaced.
        assertThrows("Already released. Must create new instance.", () -> manager.open(state, null, null));
    }

    @Test
    public void openWithoutUsbPermissionOpensOnTheGrant() throws Exception {
        // Sets the app's target SDK level to 34 for the permission path under test.
        context.getApplicationInfo().targetSdkVersion = 34; // an app for Android 14
        SimulatedHeadset.attach(Product.BT_35E);
        // The headset has no USB grant yet, yet open returns a device that starts capturing once
        // the grant is delivered by idling.
        CameraDevice first = new CameraManager(context).open(state, null, null);
        LibraryReset.idle();
        BlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
        first.setCaptureDataCallback((CaptureDataCallback) (timestamp, data) -> frames.add(data));
        assertEquals(0, first.startCapture());
        assertNotNull("no frame", frames.poll(3, TimeUnit.SECONDS));

        // A second attach followed by a manager with a permission callback: a result of 0 means
        // the grant came, and the device then reads the 640-pixel capture width.
        SimulatedHeadset.attach(Product.BT_35E);
        LibraryReset.idle();
        List<Integer> results = new CopyOnWriteArrayList<>();
        CameraManager manager = new CameraManager(context, (permission, result) -> results.add(result));
        CameraDevice device = manager.open(state, null, null);
        LibraryReset.idle();

        assertTrue(results.contains(0));
        assertEquals(640, device.getProperty().getCaptureSize()[0]);
    }

    @Test
    public void openRefusesBadArgumentsAndModels() {
        SimulatedHeadset.attachWithPermission(Product.BT_40);
        CameraManager manager = new CameraManager(context);
        // BT_40 is not supported, so open refuses it after first refusing null callbacks of both
        // types.
        assertFalse(manager.isCameraManagerSupported());
        assertThrows(null, () -> manager.open((CaptureStateCallback2) null, null, null));
        assertThrows(null, () -> manager.open((CaptureStateCallback) null, null, null));
        assertThrows("CameraManager unsupported model.", () -> manager.open(state, null, null));

        // The same manager answers for whichever headset is attached now, so CAMERA_ONLY turns the
        // answer to true.
        SimulatedHeadset.attachWithPermission(Product.CAMERA_ONLY);
        assertTrue(manager.isCameraManagerSupported());
    }

    @Test
    public void propertyReadsTheCameraControls() throws Exception {
        CameraDevice device = open(Product.BT_45C);
        SimulatedCamera camera = SimulatedHeadset.current().camera;
        // Raw control values; the property reads them back as modes, e.g. AE_MODE 1 as "manual",
        // POWER_LINE 2 as "60Hz", WB_AUTO 0 and FOCUS_AUTO 0 as "manual", INDICATOR 1 as "on", and
        // EXPOSURE 100 as step -2.
        camera.set(SimulatedCamera.AE_MODE, 1);
        camera.set(SimulatedCamera.EXPOSURE, 100);
        camera.set(SimulatedCamera.BRIGHTNESS, -12);
        camera.set(SimulatedCamera.WB_AUTO, 0);
        camera.set(SimulatedCamera.WB_TEMPERATURE, 5100);
        camera.set(SimulatedCamera.POWER_LINE, 2);
        camera.set(SimulatedCamera.FOCUS_AUTO, 0);
        camera.set(SimulatedCamera.FOCUS, 300);
        camera.set(SimulatedCamera.INDICATOR, 1);
        camera.set(SimulatedCamera.GAIN, 40);

        CameraProperty property = device.getProperty();
        assertArrayEquals(new int[]{640, 480}, property.getCaptureSize());
        assertEquals(30, property.getCaptureFps());
        assertEquals("yuy2", property.getCaptureDataFormat());
        assertEquals("manual", property.getExposureMode());
        assertEquals(-2, property.getExposureStep());
        assertEquals(-7, property.getExposureStepMin());
        assertEquals(5, property.getExposureStepMax());
        assertEquals(-12, property.getBrightness());
        assertEquals(-64, property.getBrightnessMin());
        assertEquals(64, property.getBrightnessMax());
        assertEquals(3, property.getSharpness());
        assertEquals("manual", property.getWhiteBalanceMode());
        assertEquals(5100, property.getWhiteBalanceTemperature());
        assertEquals("60Hz", property.getPowerLineFrequencyControlMode());
        assertEquals("manual", property.getFocusMode());
        assertEquals(300, property.getFocusDistance());
        assertEquals(1023, property.getFocusDistanceMax());
        assertEquals("on", property.getIndicatorMode());
        assertEquals(40, property.getGain());
        assertEquals(100, property.getGainMax());
        assertTrue(property.isGainControlSupported());
        assertTrue(property.isSharpnessControlSupported());
        assertEquals(Arrays.asList("disable", "50Hz", "60Hz"), property.getSupportedPowerLineFrequencyControlMode());
        assertEquals(Arrays.asList("auto", "manual"), property.getSupportedFocusMode());
        assertEquals(Arrays.asList("yuy2"), property.getSupportedCaptureDataFormat());
        assertEquals(4, property.getSupportedCaptureInfo().size());
        // The second yuy2 range is 640x480 at 60 fps, beside the 30 fps reported as the current
        // rate.
        assertArrayEquals(new int[]{640, 480, 60}, device.session.getSupportedRanges("yuy2").get(1));
    }

    @Test
    public void propertyOfAFixedFocusCameraWithoutGain() throws Exception {
        // BT_35E has fixed focus ("off", minimum -1) and no gain control, so gain reads -1; it
        // also lists two capture modes instead of four.
        CameraProperty property = open(Product.BT_35E).getProperty();
        assertEquals("auto", property.getExposureMode());
        assertEquals(0, property.getExposureStep());
        assertEquals(-5, property.getExposureStepMin());
        assertEquals("auto", property.getWhiteBalanceMode());
        assertEquals(4600, property.getWhiteBalanceTemperature());
        assertEquals("off", property.getFocusMode());
        assertEquals(-1, property.getFocusDistanceMin());
        assertEquals("auto", property.getIndicatorMode());
        assertEquals(-1, property.getGain());
        assertFalse(property.isGainControlSupported());
        assertEquals(2, property.getSupportedCaptureInfo().size());
    }

    @Test
    public void setPropertyWritesValidValuesAndRejectsInvalidOnes() throws Exception {
        CameraDevice device = open(Product.BT_45C);
        SimulatedCamera camera = SimulatedHeadset.current().camera;
        CameraProperty property = device.getProperty();
        property.setBrightness(20);
        property.setExposureMode(CameraProperty.EXPOSURE_MODE_MANUAL);
        property.setExposureStep(1);
        property.setWhiteBalanceMode(CameraProperty.WHITE_BALANCE_MODE_DAYLIGHT);
        property.setCaptureSize(1280, 720);
        assertEquals(0, device.setProperty(property));
        // Exposure step 1 is written as the raw value 200, and daylight white balance reads back
        // as 5500 K.
        assertEquals(200, camera.get(SimulatedCamera.EXPOSURE));
        CameraProperty read = device.getProperty();
        assertEquals(20, read.getBrightness());
        assertEquals(1, read.getExposureStep());
        assertEquals("daylight", read.getWhiteBalanceMode());
        assertEquals(5500, read.getWhiteBalanceTemperature());
        assertArrayEquals(new int[]{1280, 720}, read.getCaptureSize());

        // Brightness 65 lies past the camera's maximum of 64; raising the maximum in the property
        // object changes nothing, so the check uses the camera's own range.
        read.setBrightness(65);
        assertEquals(-1, device.setProperty(read));
        read.setBrightnessMax(65);
        assertEquals(-1, device.setProperty(read));
        read.setBrightness(10);
        // 800x600 is not a supported size; after the rejected calls the camera still holds
        // brightness 20, so none of them wrote it.
        read.setCaptureSize(800, 600);
        assertEquals(-1, device.setProperty(read));
        assertEquals(20, camera.get(SimulatedCamera.BRIGHTNESS));

        // Defaults restore brightness 0 and automatic exposure.
        device.setDefaultCameraProperty();
        assertEquals(0, camera.get(SimulatedCamera.BRIGHTNESS));
        assertEquals("auto", device.getProperty().getExposureMode());
    }

    @Test
    public void captureDeliversFramesUntilStopped() throws Exception {
        CameraDevice device = open(Product.BT_45C);
        BlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
        assertEquals(0, device.setCaptureDataCallback((CaptureDataCallback) (timestamp, data) -> frames.add(data)));
        // Once a CaptureDataCallback is set, a CaptureDataCallback2 is refused.
        assertEquals(-1, device.setCaptureDataCallback((CaptureDataCallback2) (timestamp, data) -> { }));
        // Preview needs a surface first, so it fails until setPreviewSurface.
        assertEquals(-1, device.startPreview());
        assertEquals(0, device.setPreviewSurface(new Surface(new SurfaceTexture(0))));
        assertEquals(0, device.startCapture());
        assertEquals(FRAME_BYTES, frames.poll(3, TimeUnit.SECONDS).length);
        CameraProperty property = device.getProperty();
        property.setSharpness(6);
        // While capturing, sharpness can change but the capture size cannot.
        assertEquals(0, device.setProperty(property));
        assertEquals(6, SimulatedHeadset.current().camera.get(SimulatedCamera.SHARPNESS));
        property.setCaptureSize(1280, 720);
        assertEquals(-1, device.setProperty(property));
        assertEquals(0, device.startPreview());
        device.stopPreview();

        device.stopCapture();
        // Waiting for captureStopped, then clearing and sleeping 150 ms, checks that no frame
        // arrives after the stop.
        LibraryReset.await(() -> events.contains("captureStopped"));
        frames.clear();
        Thread.sleep(150);
        assertTrue(frames.isEmpty());
        // Start and stop events come in nested order: capture, then preview inside it.
        assertEquals(Arrays.asList("capture", "preview", "previewStopped", "captureStopped"), events);
    }

    @Test
    public void pictureAndRecordingWriteTheFrames() throws Exception {
        CameraDevice device = open(Product.BT_45C);
        File picture = File.createTempFile("picture", ".bmp");
        File record = File.createTempFile("record", ".yuy2");
        BlockingQueue<ByteBuffer> frames = new LinkedBlockingQueue<>();
        assertEquals(0, device.setCaptureDataCallback((CaptureDataCallback2) (timestamp, data) -> frames.add(data)));
        // takePicture fails until capture has started.
        assertEquals(-1, device.takePicture(picture));
        assertEquals(0, device.startCapture());
        assertEquals(FRAME_BYTES, frames.poll(3, TimeUnit.SECONDS).remaining());

        assertEquals(0, device.takePicture(picture));
        byte[] bmp = Files.readAllBytes(picture.toPath());
        assertEquals("BM", new String(bmp, 0, 2, "US-ASCII"));
        // A 24-bit BMP: a 54-byte header plus 640 * 480 * 3 = 921600 pixel bytes, 921654 in all.
        assertEquals(54 + 640 * 480 * 3, bmp.length);
        assertEquals(0, device.startRecord(record));
        // Waits for at least two whole frames in the file before stopping.
        LibraryReset.await(() -> record.length() >= 2 * FRAME_BYTES);
        device.stopRecord();
        long recorded = record.length();
        // The file holds only whole frames, and after 100 ms it has not grown, so nothing is
        // written after stopRecord.
        assertTrue(recorded > 0 && recorded % FRAME_BYTES == 0);
        Thread.sleep(100);
        assertEquals(recorded, record.length());
        // No preview events appear, since this test never starts a preview.
        assertEquals(Arrays.asList("capture", "picture", "record", "recordStopped"), events);
    }
}
