// Stand-in for ARCore, which is not available here: only what ARCoreCameraController calls,
// plus the controls a run uses to drive it.
package com.google.ar.core;

/**
 * A detected plane. Session.addPlane makes one that is tracking; a run can change its state.
 */
public class Plane {

    private final Pose centerPose;
    private TrackingState trackingState = TrackingState.TRACKING;
    private Plane subsumedBy;

    Plane(Pose centerPose) {
        this.centerPose = centerPose;
    }

    public Pose getCenterPose() {
        return centerPose;
    }

    public TrackingState getTrackingState() {
        return trackingState;
    }

    /**
     * The plane this one was merged into, or null.
     */
    public Plane getSubsumedBy() {
        return subsumedBy;
    }

    /**
     * Control for a run: e.g. PAUSED or STOPPED when the plane is lost.
     */
    public void setTrackingState(TrackingState trackingState) {
        this.trackingState = trackingState;
    }

    /**
     * Control for a run: merges this plane into another, so it stops and names that one.
     */
    public void mergeInto(Plane other) {
        subsumedBy = other;
        trackingState = TrackingState.STOPPED;
    }
}
