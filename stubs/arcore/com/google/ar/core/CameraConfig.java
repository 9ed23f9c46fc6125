// Stand-in for ARCore, which is not available here: only what ARCoreCameraController calls,
// plus the controls a run uses to drive it.
package com.google.ar.core;

import android.util.Range;
import android.util.Size;

/**
 * One way to run the camera: CPU image size, GPU texture size and frame rate.
 */
public class CameraConfig {

    public enum TargetFps {
        TARGET_FPS_30(30),
        TARGET_FPS_60(60);

        final int fps;

        TargetFps(int fps) {
            this.fps = fps;
        }
    }

    private final Size imageSize;
    private final Size textureSize;
    private final Range<Integer> fpsRange;

    CameraConfig(int imageWidth, int imageHeight, int textureWidth, int textureHeight, int fps) {
        imageSize = new Size(imageWidth, imageHeight);
        textureSize = new Size(textureWidth, textureHeight);
        fpsRange = new Range<>(fps, fps);
    }

    public Size getImageSize() {
        return imageSize;
    }

    public Size getTextureSize() {
        return textureSize;
    }

    public Range<Integer> getFpsRange() {
        return fpsRange;
    }
}
