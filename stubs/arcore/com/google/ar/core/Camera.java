// Stand-in for ARCore, which is not available here: only what ARCoreCameraController calls,
// plus the controls a run uses to drive it.
package com.google.ar.core;

import android.util.Size;

/**
 * The camera as seen in one frame: it tracks unless the frame has a failure reason.
 */
public class Camera {

    private final Pose pose;
    private final TrackingFailureReason failureReason;
    private final Size imageSize;

    Camera(Pose pose, TrackingFailureReason failureReason, Size imageSize) {
        this.pose = pose;
        this.failureReason = failureReason;
        this.imageSize = imageSize;
    }

    public Pose getPose() {
        return pose;
    }

    public TrackingState getTrackingState() {
        return failureReason == TrackingFailureReason.NONE ? TrackingState.TRACKING : TrackingState.PAUSED;
    }

    public TrackingFailureReason getTrackingFailureReason() {
        return failureReason;
    }

    public CameraIntrinsics getImageIntrinsics() {
        return new CameraIntrinsics(imageSize);
    }
}
