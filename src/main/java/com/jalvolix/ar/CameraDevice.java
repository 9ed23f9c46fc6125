package com.jalvolix.ar;

/**
 * Keeps the last camera calibration, where the tracking engine reads it.
 */
public class CameraDevice {

    private static final CameraDevice instance = new CameraDevice();

    private int width;
    private int height;
    private float[] intrinsic = new float[4];

    public static CameraDevice getInstance() {
        return instance;
    }

    /**
     * Stores the image size and the focal length and principal point, in pixels of that size.
     */
    public void setCalibrationData(int width, int height, float fx, float fy, float cx, float cy) {
        this.width = width;
        this.height = height;
        this.intrinsic = new float[] {fx, fy, cx, cy};
    }

    public int getCalibrationWidth() {
        return width;
    }

    public int getCalibrationHeight() {
        return height;
    }

    /**
     * Returns a copy of {fx, fy, cx, cy}.
     */
    public float[] getCalibrationIntrinsic() {
        return intrinsic.clone();
    }
}
