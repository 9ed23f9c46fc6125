package com.jalvolix.ar;

import java.util.Arrays;

/**
 * Hand-off to the tracking engine: keeps the last tracking frame and the last fusion frame, where
 * the engine reads them.
 */
public class CameraController {

    /**
     * One frame as handed over. Arrays are copies; parts that a frame lacks are null or 0.
     */
    public static final class FrameData {
        /** The first length bytes of the image. */
        public final byte[] data;
        public final int width;
        public final int height;
        /** A ColorFormat value. */
        public final int colorFormat;
        /** Column-major 4x4 camera pose. */
        public final float[] pose;
        /** {fx, fy, cx, cy}. */
        public final float[] intrinsic;
        public final float[] pointCloud;
        public final int[] pointCloudIds;
        public final int pointCloudCount;
        /** planeCount column-major 4x4 plane poses. */
        public final float[] planes;
        public final int planeCount;
        public final long timestamp;

        FrameData(byte[] data, int length, int width, int height, int colorFormat, float[] pose,
                float[] intrinsic, float[] pointCloud, int[] pointCloudIds, int pointCloudCount,
                float[] planes, int planeCount, long timestamp) {
            this.data = Arrays.copyOf(data, length);
            this.width = width;
            this.height = height;
            this.colorFormat = colorFormat;
            this.pose = copy(pose);
            this.intrinsic = copy(intrinsic);
            this.pointCloud = copy(pointCloud);
            this.pointCloudIds = pointCloudIds == null ? null : pointCloudIds.clone();
            this.pointCloudCount = pointCloudCount;
            this.planes = copy(planes);
            this.planeCount = planeCount;
            this.timestamp = timestamp;
        }

        private static float[] copy(float[] values) {
            return values == null ? null : values.clone();
        }
    }

    private static volatile FrameData trackingFrame;
    private static volatile FrameData fusionFrame;

    /**
     * A tracking frame with the point cloud and planes seen in it.
     */
    public static void setNewCameraFrameAndPoseAndIntrinsicAndPointCloudAndPlaneAndTimestamp(
            byte[] data, int length, int width, int height, int colorFormat, float[] pose,
            float[] intrinsic, float[] pointCloud, int[] pointCloudIds, int pointCloudCount,
            float[] planes, int planeCount, long timestamp) {
        trackingFrame = new FrameData(data, length, width, height, colorFormat, pose, intrinsic,
                pointCloud, pointCloudIds, pointCloudCount, planes, planeCount, timestamp);
    }

    /**
     * A tracking frame without point cloud or planes.
     */
    public static void setNewCameraFrameAndPoseAndIntrinsicAndTimestamp(byte[] data, int length,
            int width, int height, int colorFormat, float[] pose, float[] intrinsic, long timestamp) {
        trackingFrame = new FrameData(data, length, width, height, colorFormat, pose, intrinsic,
                null, null, 0, null, 0, timestamp);
    }

    /**
     * A frame for the fusion consumer: image and pose only.
     */
    public static void setNewFusionCameraFrameAndPoseAndTimestamp(byte[] data, int length,
            int width, int height, int colorFormat, float[] pose, long timestamp) {
        fusionFrame = new FrameData(data, length, width, height, colorFormat, pose, null,
                null, null, 0, null, 0, timestamp);
    }

    /**
     * The last tracking frame, or null before the first.
     */
    public static FrameData getTrackingFrame() {
        return trackingFrame;
    }

    /**
     * The last fusion frame, or null before the first.
     */
    public static FrameData getFusionFrame() {
        return fusionFrame;
    }
}
