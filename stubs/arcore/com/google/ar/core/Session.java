// Stand-in for ARCore, which is not available here: only what ARCoreCameraController calls,
// plus the controls a run uses to drive it.
package com.google.ar.core;

import android.content.Context;

import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.core.exceptions.UnavailableApkTooOldException;
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException;
import com.google.ar.core.exceptions.UnavailableSdkTooOldException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A session over a simulated device. The static controls move its one camera, make it lose or
 * regain tracking, stall it and add planes; all sessions see the same device. One resumed session
 * holds the camera at a time. update() advances the device clock by one frame of the selected
 * config's rate. The first frame after each resume has no image yet (NotYetAvailableException).
 */
public class Session {

    private static Pose cameraPose = Pose.IDENTITY;
    private static TrackingFailureReason trackingFailure = TrackingFailureReason.NONE;
    private static boolean cameraStalled = false;
    private static final List<Plane> planes = new ArrayList<>();
    private static Session cameraOwner = null;
    private static long clockNs = 0;

    private final List<CameraConfig> supportedConfigs = List.of(
            new CameraConfig(640, 480, 1920, 1080, 30),
            new CameraConfig(800, 600, 800, 600, 30),
            new CameraConfig(1280, 720, 1280, 720, 30),
            new CameraConfig(1440, 1080, 1440, 1080, 30),
            new CameraConfig(1920, 1080, 1920, 1080, 30),
            new CameraConfig(640, 480, 640, 480, 60),
            new CameraConfig(320, 240, 320, 240, 15),
            new CameraConfig(1920, 1080, 1920, 1440, 30));

    private Config config = new Config();
    private CameraConfig cameraConfig = supportedConfigs.get(0);
    private int[] textureNames = new int[0];
    private boolean paused = true;
    private boolean closed = false;
    private long frameNumber = 0;
    private int framesSinceResume = 0;

    /**
     * Opens only when ArCoreApk reports SUPPORTED_INSTALLED.
     */
    public Session(Context context) throws UnavailableApkTooOldException,
            UnavailableSdkTooOldException, UnavailableDeviceNotCompatibleException {
        switch (ArCoreApk.getInstance().checkAvailability(context)) {
            case SUPPORTED_APK_TOO_OLD:
                throw new UnavailableApkTooOldException();
            case UNSUPPORTED_DEVICE_NOT_CAPABLE:
                throw new UnavailableDeviceNotCompatibleException();
            default:
                break;
        }
    }

    public Config getConfig() {
        return config;
    }

    public void configure(Config config) {
        this.config = config;
    }

    /**
     * The simulated device has no depth sensor.
     */
    public boolean isDepthModeSupported(Config.DepthMode mode) {
        return mode == Config.DepthMode.DISABLED;
    }

    public List<CameraConfig> getSupportedCameraConfigs(CameraConfigFilter filter) {
        List<CameraConfig> result = new ArrayList<>();
        for (CameraConfig candidate : supportedConfigs) {
            if (filter.accepts(candidate)) {
                result.add(candidate);
            }
        }
        return result;
    }

    public void setCameraConfig(CameraConfig cameraConfig) {
        this.cameraConfig = cameraConfig;
    }

    public void setCameraTextureNames(int[] textureNames) {
        this.textureNames = textureNames.clone();
    }

    /**
     * Takes the camera; fails while another resumed session holds it. Throws
     * IllegalStateException once closed.
     */
    public void resume() throws CameraNotAvailableException {
        if (closed) {
            throw new IllegalStateException("Session is closed");
        }
        if (cameraOwner != null && cameraOwner != this) {
            throw new CameraNotAvailableException();
        }
        cameraOwner = this;
        paused = false;
        framesSinceResume = 0;
    }

    public void pause() {
        if (cameraOwner == this) {
            cameraOwner = null;
        }
        paused = true;
    }

    /**
     * Pauses the session for good: it can no longer be resumed.
     */
    public void close() {
        pause();
        closed = true;
    }

    /**
     * A new Frame with the next timestamp, or with the last one while the camera is stalled.
     * Throws IllegalStateException while paused.
     */
    public Frame update() {
        if (paused) {
            throw new IllegalStateException("Session is paused");
        }
        if (!cameraStalled) {
            clockNs += 1_000_000_000L / cameraConfig.getFpsRange().getUpper();
            frameNumber++;
            framesSinceResume++;
        }
        return new Frame(cameraConfig.getImageSize(), clockNs, frameNumber, framesSinceResume > 1,
                cameraPose, trackingFailure);
    }

    public <T> Collection<T> getAllTrackables(Class<T> type) {
        List<T> result = new ArrayList<>();
        for (Plane plane : planes) {
            if (type.isInstance(plane)) {
                result.add(type.cast(plane));
            }
        }
        return result;
    }

    /**
     * Control for a run: puts the camera at this pose (camera to world).
     */
    public static void setCameraPose(Pose pose) {
        cameraPose = pose;
    }

    /**
     * Control for a run: moves the camera by (dx, dy, dz) in world coordinates.
     */
    public static void moveCamera(float dx, float dy, float dz) {
        cameraPose = cameraPose.translated(dx, dy, dz);
    }

    /**
     * Control for a run: the camera stops tracking for this reason; NONE makes it track again.
     */
    public static void setTrackingFailure(TrackingFailureReason reason) {
        trackingFailure = reason;
    }

    /**
     * Control for a run: while stalled, the camera gives no new image, so update() repeats the
     * last timestamp.
     */
    public static void setCameraStalled(boolean stalled) {
        cameraStalled = stalled;
    }

    /**
     * Control for a run: adds a tracking plane centred at this pose.
     */
    public static Plane addPlane(Pose centerPose) {
        Plane plane = new Plane(centerPose);
        planes.add(plane);
        return plane;
    }

    /**
     * Control for a run: camera at the origin and tracking, not stalled, free; no planes; ARCore
     * SUPPORTED_INSTALLED. The clock keeps running.
     */
    public static void resetSimulation() {
        cameraPose = Pose.IDENTITY;
        trackingFailure = TrackingFailureReason.NONE;
        cameraStalled = false;
        planes.clear();
        cameraOwner = null;
        ArCoreApk.getInstance().setAvailability(ArCoreApk.Availability.SUPPORTED_INSTALLED);
    }
}
