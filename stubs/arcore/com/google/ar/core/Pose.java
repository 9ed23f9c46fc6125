// Stand-in for ARCore, which is not available here: only what ARCoreCameraController calls,
// plus the controls a run uses to drive it.
package com.google.ar.core;

/**
 * A rigid transform: translation (x, y, z) and unit rotation quaternion (x, y, z, w).
 */
public class Pose {

    static final Pose IDENTITY = new Pose(new float[] {0, 0, 0}, new float[] {0, 0, 0, 1});

    private final float[] translation;
    private final float[] rotation;

    public Pose(float[] translation, float[] rotation) {
        this.translation = translation.clone();
        this.rotation = rotation.clone();
    }

    /**
     * Writes the column-major 4x4 matrix at dest[offset..offset+15]; the translation lands at 12..14.
     */
    public void toMatrix(float[] dest, int offset) {
        float x = rotation[0];
        float y = rotation[1];
        float z = rotation[2];
        float w = rotation[3];
        float[] m = {
                1 - 2 * (y * y + z * z), 2 * (x * y + z * w), 2 * (x * z - y * w), 0,
                2 * (x * y - z * w), 1 - 2 * (x * x + z * z), 2 * (y * z + x * w), 0,
                2 * (x * z + y * w), 2 * (y * z - x * w), 1 - 2 * (x * x + y * y), 0,
                translation[0], translation[1], translation[2], 1};
        System.arraycopy(m, 0, dest, offset, 16);
    }

    Pose translated(float dx, float dy, float dz) {
        return new Pose(new float[] {translation[0] + dx, translation[1] + dy, translation[2] + dz}, rotation);
    }

    /**
     * Maps a point from this pose's local frame into the world.
     */
    float[] transformPoint(float[] point) {
        float[] m = new float[16];
        toMatrix(m, 0);
        float[] out = new float[3];
        for (int row = 0; row < 3; row++) {
            out[row] = m[row] * point[0] + m[4 + row] * point[1] + m[8 + row] * point[2] + m[12 + row];
        }
        return out;
    }
}
