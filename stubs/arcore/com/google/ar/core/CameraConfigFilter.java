// Stand-in for ARCore, which is not available here: only what ARCoreCameraController calls,
// plus the controls a run uses to drive it.
package com.google.ar.core;

import java.util.EnumSet;

/**
 * Selects camera configs by frame rate: a config passes when its top rate is one of the targets.
 */
public class CameraConfigFilter {

    private EnumSet<CameraConfig.TargetFps> targetFps = EnumSet.allOf(CameraConfig.TargetFps.class);

    public CameraConfigFilter(Session session) {
    }

    public CameraConfigFilter setTargetFps(EnumSet<CameraConfig.TargetFps> targetFps) {
        this.targetFps = EnumSet.copyOf(targetFps);
        return this;
    }

    boolean accepts(CameraConfig config) {
        for (CameraConfig.TargetFps target : targetFps) {
            if (target.fps == config.getFpsRange().getUpper()) {
                return true;
            }
        }
        return false;
    }
}
