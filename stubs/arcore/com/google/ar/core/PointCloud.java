// Stand-in for ARCore, which is not available here: only what ARCoreCameraController calls,
// plus the controls a run uses to drive it.
package com.google.ar.core;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;

/**
 * Feature points of one frame: four floats (x, y, z, confidence) per point, and one id each.
 */
public class PointCloud implements AutoCloseable {

    private final float[] points;
    private final int[] ids;

    PointCloud(float[] points, int[] ids) {
        this.points = points;
        this.ids = ids;
    }

    public FloatBuffer getPoints() {
        return FloatBuffer.wrap(points);
    }

    public IntBuffer getIds() {
        return IntBuffer.wrap(ids);
    }

    @Override
    public void close() {
    }
}
