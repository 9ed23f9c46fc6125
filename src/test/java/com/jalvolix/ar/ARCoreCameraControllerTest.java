/*
 * Drives ARCoreCameraController through ARCore's Session, whose camera, planes and failures the
 * tests set through static Session methods. It covers start with a requested resolution, camera
 * config choice, turning each update into a gray tracking frame and a YUV fusion frame, point
 * clouds and planes, stop and restart, and the path and trigger math. setUp clears Session and
 * calibration state and creates the controller for each test. Frames are read back through
 * CameraController's static getters, and calibration through the CameraDevice singleton. Private
 * fields such as session, pointClouds and savedPositions are read with ReflectionHelpers.
 */
package com.jalvolix.ar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import com.google.ar.core.ArCoreApk;
import com.google.ar.core.CameraConfig;
import com.google.ar.core.CameraConfigFilter;
import com.google.ar.core.Frame;
import com.google.ar.core.Plane;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;
import com.google.ar.core.TrackingFailureReason;
import com.google.ar.core.TrackingState;
import com.jalvolix.ar.CameraController.FrameData;
import com.jalvolix.ar.util.Vector3f;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class ARCoreCameraControllerTest {

    /**
     * Success code that every start call is compared with.
     */
    private static final int OK = ResultCode.Success.getValue();
    private final Context app = RuntimeEnvironment.getApplication();
    private final CameraDevice calibration = CameraDevice.getInstance();
    private ARCoreCameraController c;

    @Before
    public void setUp() {
        Session.resetSimulation();
        // Calibration is zeroed so that any value read later was written by this test's updates.
        calibration.setCalibrationData(0, 0, 0, 0, 0, 0);
        MaxstAR.setApplicationContext(app);
        c = ARCoreCameraController.create();
    }

    /** Starts, then runs past the first frame, whose image is not yet available. */
    private void open(int width, int height) {
        assertEquals(OK, c.start(0, width, height));
        // Two updates are needed: the first after start only writes calibration and sends no frame
        // (see updateHandsFramesToEngine), so the second is the first that yields one.
        c.update(true);
        c.update(true);
    }

    private static long trackingTime() {
        FrameData frame = CameraController.getTrackingFrame();
        // Returns 0 when no tracking frame exists yet, so tests can compare timestamps before and
        // after an update.
        return frame == null ? 0 : frame.timestamp;
    }

    private static Pose at(float x, float y, float z) {
        // Pose with position only and identity rotation (quaternion 0, 0, 0, 1).
        return new Pose(new float[] {x, y, z}, new float[] {0, 0, 0, 1});
    }

    @Test
    public void startOpensSessionWithPickedConfig() {
        assertSame(c, c.getInstance());
        assertEquals(OK, c.start(0, 1280, 720));
        assertEquals(1280, c.getCameraWidth());
        assertEquals(720, c.getCameraHeight());
        // A second start while open returns CameraAlreadyOpened and keeps the first resolution.
        assertEquals(ResultCode.CameraAlreadyOpened.getValue(), c.start(0, 640, 480));
        assertEquals(1280, c.getCameraWidth());
    }

    @Test
    public void configPickRules() throws Exception {
        List<CameraConfig> all = new Session(app).getSupportedCameraConfigs(new CameraConfigFilter(null));
        CameraConfig wide640 = all.get(0); // 640x480 image, 1920x1080 texture
        CameraConfig w1280 = all.get(2);
        CameraConfig w1920 = all.get(4);
        CameraConfig exact640 = all.get(5);
        CameraConfig tall1920 = all.get(6); // 1920x1080 image, 1920x1440 texture
        // Outcomes of the config choice: an exact 640x480 image beats one with a wider texture;
        // for 1920x1080 the config with the 1920x1080 texture beats the 1920x1440 one; 640x360
        // picks exact640 over the larger configs; 320x240 picks wide640 over w1280; 800x600 picks
        // w1280. An empty array gives null.
        assertSame(exact640, c.getCameraConfigResolutions(640, 480, new CameraConfig[] {exact640, wide640}));
        assertSame(w1920, c.getCameraConfigResolutions(1920, 1080, new CameraConfig[] {tall1920, w1920}));
        assertSame(exact640, c.getCameraConfigResolutions(640, 360, new CameraConfig[] {w1920, wide640, exact640}));
        assertSame(wide640, c.getCameraConfigResolutions(320, 240, new CameraConfig[] {w1280, wide640}));
        assertSame(w1280, c.getCameraConfigResolutions(800, 600, new CameraConfig[] {w1280, wide640}));
        assertNull(c.getCameraConfigResolutions(640, 480, new CameraConfig[0]));
        // start() picks among 30/60 fps configs only: the 15 fps 320x240 one is not offered.
        assertEquals(OK, c.start(0, 320, 240));
        assertEquals(640, c.getCameraWidth());
    }

    @Test
    public void createAndStartEdgeCases() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to M and restored in finally so later tests see the real level. Under
        // M, create still returns the same controller.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
        try {
            assertSame(c, ARCoreCameraController.create());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // No session can be made: start fails instead of crashing.
        ArCoreApk.getInstance().setAvailability(ArCoreApk.Availability.SUPPORTED_APK_TOO_OLD);
        // SUPPORTED_APK_TOO_OLD makes session creation fail, and start reports UnknownError.
        assertEquals(ResultCode.UnknownError.getValue(), c.start(0, 640, 480));
        ArCoreApk.getInstance().setAvailability(ArCoreApk.Availability.SUPPORTED_INSTALLED);
        // Another session holds the camera: start fails, and no frame arrives.
        new Session(app).resume();
        // The timestamp taken before the failed start must be unchanged after two updates.
        long before = trackingTime();
        assertEquals(ResultCode.UnknownError.getValue(), c.start(0, 640, 480));
        c.update(true);
        c.update(true);
        assertEquals(before, trackingTime());
    }

    @Test
    public void updateHandsFramesToEngine() {
        assertEquals(OK, c.start(0, 1280, 720));
        long before = trackingTime();
        // The first update fills calibration only. 1280x720 is halved to 640x360, with intrinsics
        // fx = fy = 480, cx = 320 and cy = 180, which is half of the 960, 960, 640, 360 the frame
        // itself carries.
        c.update(true);
        assertEquals(640, calibration.getCalibrationWidth());
        assertEquals(360, calibration.getCalibrationHeight());
        assertArrayEquals(new float[] {480, 480, 320, 180}, calibration.getCalibrationIntrinsic(), 0);
        assertEquals(before, trackingTime());

        // Moving the camera makes the next frame's pose translation, elements 12 to 14 of the
        // column-major matrix, equal to 1, 2, 3.
        Session.moveCamera(1, 2, 3);
        c.update(true);
        FrameData gray = CameraController.getTrackingFrame();
        FrameData fusion = CameraController.getFusionFrame();
        assertTrue(gray.timestamp > before);
        assertEquals(ColorFormat.GRAY8.getValue(), gray.colorFormat);
        assertEquals(1280 * 720, gray.data.length);
        assertEquals(1280, gray.width);
        assertEquals(720, gray.height);
        assertArrayEquals(new float[] {1, 2, 3}, Arrays.copyOfRange(gray.pose, 12, 15), 0);
        assertArrayEquals(new float[] {960, 960, 640, 360}, gray.intrinsic, 0);
        assertNull(gray.pointCloud);
        assertEquals(0, gray.planeCount);
        assertEquals(ColorFormat.YUV420_888.getValue(), fusion.colorFormat);
        assertEquals(gray.timestamp, fusion.timestamp);
        // Fusion data is a full YUV420 image (1280 * 720 * 3 / 2 = 1382400 bytes) plus 100 more
        // bytes, 1382500 in all. Its first 921600 bytes equal the gray frame.
        assertEquals(1280 * 720 * 3 / 2 + 100, fusion.data.length);
        assertArrayEquals(gray.data, Arrays.copyOf(fusion.data, 1280 * 720));
        assertArrayEquals(gray.pose, fusion.pose, 0);
    }

    @Test
    public void calibrationDownsampleRule() {
        // The calibration size is divided by 2 for 1440x1080 and by 1 for 800x600, and the
        // intrinsics scale with it. For 1440: fx = 0.75 * 1440 / 2 = 540, cx = 360, cy = 270. For
        // 800: fx = 600, cx = 400, cy = 300.
        int[][] cases = {{1440, 1080, 2}, {800, 600, 1}}; // width % 720 == 0; neither 640 nor 720
        for (int[] size : cases) {
            // A stop and an update come before each start, since start on an open controller
            // returns CameraAlreadyOpened.
            c.stop();
            c.update(true);
            assertEquals(OK, c.start(0, size[0], size[1]));
            c.update(true);
            float rate = size[2];
            assertEquals(size[0] / size[2], calibration.getCalibrationWidth());
            assertEquals(size[1] / size[2], calibration.getCalibrationHeight());
            assertArrayEquals(new float[] {0.75f * size[0] / rate, 0.75f * size[0] / rate, size[0] / 2f / rate,
                    size[1] / 2f / rate}, calibration.getCalibrationIntrinsic(), 1e-4f);
        }
    }

    @Test
    public void staleAndUntrackedFrames() {
        open(640, 480);
        long last = trackingTime();
        FrameData gray = CameraController.getTrackingFrame();
        FrameData fusion = CameraController.getFusionFrame();
        // A stalled camera yields no new image, so both getters return the very same frame objects
        // as before.
        Session.setCameraStalled(true);
        c.update(true);
        assertSame(gray, CameraController.getTrackingFrame());
        assertSame(fusion, CameraController.getFusionFrame());

        Session.setCameraStalled(false);
        Session.moveCamera(0.5f, 0, 0);
        // With tracking failing, the fusion frame still advances but carries an all-zero pose,
        // while no tracking frame is sent and its timestamp stays at last.
        Session.setTrackingFailure(TrackingFailureReason.EXCESSIVE_MOTION);
        c.update(true);
        fusion = CameraController.getFusionFrame();
        assertTrue(fusion.timestamp > last);
        assertArrayEquals(new float[16], fusion.pose, 0);
        assertEquals(last, trackingTime());
    }

    @Test
    public void pointCloudAndPlaneRules() {
        open(640, 480);
        c.setEnablePointCloud(true);
        Session.setCameraPose(at(1, 0, 0));
        c.update(true);
        FrameData gray = CameraController.getTrackingFrame();
        assertEquals(3, gray.pointCloudCount);
        // With the camera at x = 1, the three points come back with x 0.8, 1 and 1.2 at z -1, four
        // floats per point ending in 1.
        assertArrayEquals(new float[] {0.8f, 0, -1, 1, 1, 0, -1, 1, 1.2f, 0, -1, 1}, gray.pointCloud, 1e-6f);
        assertEquals(0, gray.planeCount);

        // A plane that is neither tracking nor merged is not sent.
        Plane first = Session.addPlane(at(0, 0, -2));
        // Of the three planes, the paused one is dropped and the one merged into first is kept,
        // giving two. planes[14] and planes[30] are the z translations of the first and second
        // 16-float plane matrices.
        Session.addPlane(at(0, 0, -9)).setTrackingState(TrackingState.PAUSED);
        Session.addPlane(at(0, 0, -3)).mergeInto(first);
        c.setEnablePointCloud(false);
        c.update(true); // planes disabled, but none seen before: still sent
        gray = CameraController.getTrackingFrame();
        assertNull(gray.pointCloud);
        assertEquals(2, gray.planeCount);
        assertEquals(-2, gray.planes[14], 0);
        assertEquals(-3, gray.planes[30], 0);
        // A further update with planes still disabled sends none; enabling planes brings both
        // back.
        c.update(true);
        assertEquals(0, CameraController.getTrackingFrame().planeCount);
        c.setEnablePlane(true);
        c.update(true);
        assertEquals(2, CameraController.getTrackingFrame().planeCount);
    }

    @Test
    public void stopDropsSessionAndAllowsRestart() {
        open(640, 480);
        // Open creates a texture id above 0, and stop resets it to -1.
        assertTrue(c.getCameraTexture() > 0);
        c.setEnablePointCloud(true);
        // Calling stopRecord before the update leaves the 3-point cloud intact.
        c.stopRecord();
        c.update(true);
        long last = trackingTime();
        assertEquals(3, CameraController.getTrackingFrame().pointCloudCount);

        c.stop();
        assertEquals(-1, c.getCameraTexture());
        c.update(true);
        assertEquals(last, trackingTime());
        assertEquals(OK, c.start(0, 640, 480));
        // A texture id set after start is kept through the following updates.
        c.setCameraTexture(42);
        c.update(true);
        c.update(true);
        assertEquals(42, c.getCameraTexture());
        assertTrue(trackingTime() > last);
        // The point cloud is off after restart, so the earlier setEnablePointCloud(true) does not
        // survive stop.
        assertNull(CameraController.getTrackingFrame().pointCloud);

        // Restarted before any update: the new session keeps running. The dropped one is closed.
        last = trackingTime();
        // session is read before stop so the test can check afterwards that it was closed: resume
        // on it throws IllegalStateException.
        Session dropped = ReflectionHelpers.getField(c, "session");
        c.stop();
        open(640, 480);
        assertTrue(trackingTime() > last);
        assertThrows(IllegalStateException.class, dropped::resume);
    }

    @Test
    public void planeMatrixPicksFirstTrackingOrMergedPlane() {
        // Before start, the plane matrix is all zeros.
        assertArrayEquals(new float[16], c.getPlaneMatrix(), 0);
        assertEquals(OK, c.start(0, 640, 480));
        Plane lost = Session.addPlane(at(0, 0, -1));
        lost.setTrackingState(TrackingState.STOPPED);
        Plane tracked = Session.addPlane(at(0, 0, -2));
        // The STOPPED plane is skipped, so the tracking plane at z -2 is used. Once the lost plane
        // is merged into it, the lost plane counts and, being first, its z of -1 is returned.
        assertEquals(-2, c.getPlaneMatrix()[14], 0);
        lost.mergeInto(tracked);
        assertEquals(-1, c.getPlaneMatrix()[14], 0);
    }

    @Test
    public void interPointCloudKeepsLastNonEmptyCloud() {
        assertEquals(OK, c.start(0, 640, 480));
        Session session = ReflectionHelpers.getField(c, "session");
        // Two frames are taken straight from the session: one tracking, one after an
        // INSUFFICIENT_LIGHT failure.
        Frame tracked = session.update();
        Session.setTrackingFailure(TrackingFailureReason.INSUFFICIENT_LIGHT);
        Frame lost = session.update();
        c.getInterPointCloud(tracked);
        float[] points = ReflectionHelpers.getField(c, "pointClouds");
        // Three points give 12 floats and 3 ids.
        assertEquals(12, points.length);
        assertEquals(3, ((int[]) ReflectionHelpers.getField(c, "pointCloudIds")).length);
        // Neither a lost frame nor a call after stop replaces the pointClouds array, so the last
        // non-empty cloud is kept.
        c.getInterPointCloud(lost);
        c.stop();
        c.getInterPointCloud(tracked);
        assertSame(points, ReflectionHelpers.getField(c, "pointClouds"));
    }

    @Test
    public void fusionQueries() {
        assertTrue(c.isFusionSupported());
        // Fusion support follows ARCore availability.
        ArCoreApk.getInstance().setAvailability(ArCoreApk.Availability.SUPPORTED_APK_TOO_OLD);
        assertFalse(c.isFusionSupported());
        ArCoreApk.getInstance().setAvailability(ArCoreApk.Availability.SUPPORTED_INSTALLED);

        open(1280, 720);
        float[] intrinsic = c.getFusionCameraIntrinsic();
        assertArrayEquals(new float[] {960, 960, 640, 360}, intrinsic, 0);
        // Tracking state is -1 until a plane is seen, 1 once one is, and -1 again after a tracking
        // failure.
        assertEquals(-1, c.getFusionTrackingState());
        Session.addPlane(at(0, -1, 0));
        c.update(true);
        assertEquals(1, c.getFusionTrackingState());
        Session.setTrackingFailure(TrackingFailureReason.BAD_STATE);
        c.update(true);
        assertEquals(-1, c.getFusionTrackingState());

        c.stop();
        c.update(true);
        open(800, 600);
        // The array returned earlier is updated in place: after reopening at 800x600 it holds 600,
        // 600, 400, 300 (0.75 * 800 = 600), so callers may keep the reference.
        assertArrayEquals(new float[] {600, 600, 400, 300}, intrinsic, 0);
    }

    @Test
    public void checkMemoryUsageBelow85Percent() {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.totalMem = 100;
        info.availMem = 84;
        shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(info);
        // With totalMem 100, availMem 84 gives true and 85 gives false, so the boundary lies
        // between these two values.
        assertTrue(c.checkMemoryUsage());
        info.availMem = 85;
        shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(info);
        assertFalse(c.checkMemoryUsage());
    }

    /** Feeds a pose at (x, 0, 0) whose z axis has y component zUp; returns the saved path size. */
    private int trigger(float x, float zUp, TrackingState state) {
        // Only the x position (pose[12]) and the z axis's y and z parts (pose[9], pose[10]) are
        // set. pose[10] keeps that axis at unit length.
        float[] pose = new float[16];
        pose[12] = x;
        pose[9] = zUp;
        pose[10] = (float) Math.sqrt(1 - zUp * zUp);
        // updateTrigger returns false for every pose fed here.
        assertFalse(c.updateTrigger(pose, state));
        return ((Vector<?>) ReflectionHelpers.getField(c, "savedPositions")).size();
    }

    @Test
    public void updateTriggerPathAndAngleRule() {
        // Positions accumulate across calls, so each expected size depends on every call above it
        // in this order. PAUSED saves nothing, while the first TRACKING pose is saved.
        assertEquals(0, trigger(0, 1, TrackingState.PAUSED));
        assertEquals(1, trigger(0, 1, TrackingState.TRACKING));
        assertEquals(1, trigger(0.05f, 1, TrackingState.TRACKING)); // moved no more than 0.1
        assertEquals(2, trigger(1.5f, 0, TrackingState.TRACKING)); // path 1.5: no angle check
        assertEquals(3, trigger(3, -1, TrackingState.TRACKING)); // path 3, z axis at 180 degrees
        assertEquals(3, trigger(3, 1, TrackingState.TRACKING)); // z axis at 0 degrees
        assertEquals(0, trigger(3, 0, TrackingState.TRACKING)); // z axis at 90 degrees: cleared
    }

    @Test
    public void distances() {
        Vector3f origin = new Vector3f(0, 0, 0);
        Vector3f a = new Vector3f(3, 4, 0);
        Vector3f b = new Vector3f(3, 4, 12);
        // A 3-4-5 triangle gives 5. The path origin, a, b adds 5 and then 12 (b lies 12 beyond a
        // in z), for 17. A single point has length 0.
        assertEquals(5, c.getDistance(origin, a), 1e-6);
        assertEquals(17, c.getAllDistacne(new Vector<>(List.of(origin, a, b))), 1e-6);
        assertEquals(0, c.getAllDistacne(new Vector<>(List.of(a))), 0);
    }
}
