// Stand-in for ARCore, which is not available here: only what ARCoreCameraController calls,
// plus the controls a run uses to drive it.
package com.google.ar.core;

import android.util.Size;

/**
 * Pinhole intrinsics of the CPU image: the simulated lens has fx = fy = 0.75 * width and its
 * principal point at the image centre.
 */
public class CameraIntrinsics {

    private final Size size;

    CameraIntrinsics(Size size) {
        this.size = size;
    }

    public int[] getImageDimensions() {
        return new int[] {size.getWidth(), size.getHeight()};
    }

    public float[] getFocalLength() {
        return new float[] {0.75f * size.getWidth(), 0.75f * size.getWidth()};
    }

    public float[] getPrincipalPoint() {
        return new float[] {size.getWidth() / 2f, size.getHeight() / 2f};
    }
}
