// Stand-in for ARCore, which is not available here: only what ARCoreCameraController calls,
// plus the controls a run uses to drive it.
package com.google.ar.core;

/**
 * Session settings. The stand-in keeps them but runs the same whatever they say.
 */
public class Config {

    public enum DepthMode { DISABLED, AUTOMATIC }

    public enum FocusMode { AUTO }

    public enum UpdateMode { LATEST_CAMERA_IMAGE }

    public enum LightEstimationMode { ENVIRONMENTAL_HDR }

    private DepthMode depthMode = DepthMode.DISABLED;
    private FocusMode focusMode;
    private UpdateMode updateMode;
    private LightEstimationMode lightEstimationMode;

    public Config setDepthMode(DepthMode depthMode) {
        this.depthMode = depthMode;
        return this;
    }

    public Config setFocusMode(FocusMode focusMode) {
        this.focusMode = focusMode;
        return this;
    }

    public Config setUpdateMode(UpdateMode updateMode) {
        this.updateMode = updateMode;
        return this;
    }

    public Config setLightEstimationMode(LightEstimationMode lightEstimationMode) {
        this.lightEstimationMode = lightEstimationMode;
        return this;
    }
}
