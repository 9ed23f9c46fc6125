// Stand-in for ARCore, which is not available here: only what ARCoreCameraController calls,
// plus the controls a run uses to drive it.
package com.google.ar.core;

import android.media.Image;
import android.util.Size;

import com.google.ar.core.exceptions.NotYetAvailableException;

/**
 * One result of Session.update(): the camera state and image at one timestamp.
 */
public class Frame {

    private final Size imageSize;
    private final long timestamp;
    private final long frameNumber;
    private final boolean imageReady;
    private final Camera camera;

    Frame(Size imageSize, long timestamp, long frameNumber, boolean imageReady, Pose pose,
            TrackingFailureReason failureReason) {
        this.imageSize = imageSize;
        this.timestamp = timestamp;
        this.frameNumber = frameNumber;
        this.imageReady = imageReady;
        this.camera = new Camera(pose, failureReason, imageSize);
    }

    public long getTimestamp() {
        return timestamp;
    }

    public Camera getCamera() {
        return camera;
    }

    /**
     * The frame's image, or NotYetAvailableException for the first frame after a resume.
     */
    public Image acquireCameraImage() throws NotYetAvailableException {
        if (!imageReady) {
            throw new NotYetAvailableException();
        }
        return new CameraImage(imageSize.getWidth(), imageSize.getHeight(), timestamp, (int) frameNumber);
    }

    /**
     * While tracking: three points 1 m ahead of the camera, 0.2 m apart along its x axis, in world
     * coordinates, with ids 3n, 3n+1, 3n+2 for frame n. Empty while not tracking.
     */
    public PointCloud acquirePointCloud() {
        if (camera.getTrackingState() != TrackingState.TRACKING) {
            return new PointCloud(new float[0], new int[0]);
        }
        float[] points = new float[12];
        int[] ids = new int[3];
        for (int i = 0; i < 3; i++) {
            float[] point = camera.getPose().transformPoint(new float[] {0.2f * (i - 1), 0, -1});
            System.arraycopy(point, 0, points, 4 * i, 3);
            points[4 * i + 3] = 1f;
            ids[i] = (int) (3 * frameNumber + i);
        }
        return new PointCloud(points, ids);
    }
}
