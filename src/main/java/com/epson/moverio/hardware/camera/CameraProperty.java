package com.epson.moverio.hardware.camera;

import android.util.Log;

import com.epson.moverio.library.CaptureEngine;

import java.util.List;

/**
 * <strong>com.epson.moverio.hardware.camera.CameraProperty</strong>
 * <p>This provides some properties that are applied to the camera device.</p>
 */
public class CameraProperty {

    @SuppressWarnings("unused")
    private final String LOG_TAG = CameraProperty.class.getSimpleName();
    /**
     * Formats and modes are compared as exact strings, so case matters.
     */
    public static final String CAPTURE_DATA_FORMAT_YUY2 = "yuy2";
    public static final String CAPTURE_DATA_FORMAT_H264 = "h264";
    public static final String CAPTURE_DATA_FORMAT_RGB_565 = "rgb565";
    public static final String CAPTURE_DATA_FORMAT_ARGB_8888 = "argb8888";
    /**
     * The UNKNOWN constants of different groups are equal strings, and "auto", "manual" and "off"
     * recur across groups. A value alone does not tell which property it belongs to.
     */
    public static final String CAPTURE_DATA_FORMAT_UNKNOWN = "Unknown";
    public static final String EXPOSURE_MODE_AUTO = "auto";
    public static final String EXPOSURE_MODE_MANUAL = "manual";
    public static final String EXPOSURE_MODE_UNKNOWN = "Unknown";
    public static final String POWER_LINE_FREQUENCY_CONTROL_MODE_DISABLE = "disable";
    public static final String POWER_LINE_FREQUENCY_CONTROL_MODE_50HZ = "50Hz";
    public static final String POWER_LINE_FREQUENCY_CONTROL_MODE_60HZ = "60Hz";
    public static final String POWER_LINE_FREQUENCY_CONTROL_MODE_UNKNOWN = "Unknown";
    public static final String FOCUS_MODE_AUTO = "auto";
    public static final String FOCUS_MODE_MANUAL = "manual";
    public static final String FOCUS_MODE_OFF = "off";
    /**
     * Unlike the other UNKNOWN constants, this one is lowercase "unknown", so it does not equal
     * "Unknown".
     */
    public static final String FOCUS_MODE_UNKNOWN = "unknown";
    public static final String INDICATOR_MODE_OFF = "off";
    public static final String INDICATOR_MODE_ON = "on";
    public static final String INDICATOR_MODE_AUTO = "auto";
    public static final String INDICATOR_MODE_UNKNOWN = "Unknown";
    /**
     * Same string as EXPOSURE_MODE_MANUAL.
     */
    @Deprecated public static final String WHITE_BALANCE_MODE_MANUAL = "manual";
    public static final String WHITE_BALANCE_MODE_AUTO = "auto";
    public static final String WHITE_BALANCE_MODE_FLUORESCENT = "fluorescent";
    public static final String WHITE_BALANCE_MODE_INCANDESCENT = "incandescent";
    public static final String WHITE_BALANCE_MODE_DAYLIGHT = "daylight";
    public static final String WHITE_BALANCE_MODE_CLOUDY_DAYLIGHT = "cloudy-daylight";
    public static final String WHITE_BALANCE_MODE_TWILIGHT = "twilight";
    public static final String WHITE_BALANCE_MODE_UNKNOWN = "Unknown";

    /**
     * May be null. getSupportedCaptureDataFormat(), getSupportedCaptureInfo() and
     * getSupportedPowerLineFrequencyControlMode() check for that. getSupportedFocusMode(),
     * getSupportedIndicatorMode(), isGainControlSupported() and isSharpnessControlSupported()
     * dereference it directly and need it non-null.
     */
    public CameraController controller = null;

    /**
     * All numeric properties start at 0. A 0 read back cannot be told apart from a value set to 0,
     * and an unset range has min == max == 0.
     */
    public int exposureStep = 0;
    public int exposureStepMin = 0;
    public int exposureStepMax = 0;
    public int brightness = 0;
    public int brightnessMin = 0;
    public int brightnessMax = 0;
    public int sharpness = 0;
    public int sharpnessMin = 0;
    public int sharpnessMax = 0;
    public int whiteBalanceTemperature = 0;
    public int whiteBalanceTemperatureMin = 0;
    public int whiteBalanceTemperatureMax = 0;
    /**
     * String properties hold their group's UNKNOWN constant until a setter runs.
     */
    public String exposureMode = EXPOSURE_MODE_UNKNOWN;
    public String whiteBalanceMode = WHITE_BALANCE_MODE_UNKNOWN;
    public String powerLineFrequencyControlMode = POWER_LINE_FREQUENCY_CONTROL_MODE_UNKNOWN;
    public int captureWidth = 0;
    public int captureHeight = 0;
    public int captureFps = 0;
    public String captureDataFormat = CAPTURE_DATA_FORMAT_UNKNOWN;
    public String focusMode = FOCUS_MODE_UNKNOWN;
    public int focusDistance = 0;
    public int focusDistanceMin = 0;
    public int focusDistanceMax = 0;
    /**
     * Same value as INDICATOR_MODE_UNKNOWN, written as a literal.
     */
    public String indicatorMode = "Unknown";
    public int gain = 0;
    public int gainMin = 0;
    public int gainMax = 0;

    /**
     * <strong> Constructor </strong>
     *
     * @param controller CameraController object.
     */
    public CameraProperty(CameraController controller) {
        // The controller is kept as given, and null is accepted.
        this.controller = controller;
    }

    /**
     * <strong> Set the brightness maximum value. </strong>
     *
     * @param brightnessMax Maximum value of brightness.
     *
     */
    public void setBrightnessMax(int brightnessMax) {
        // There is no ordering check: a max below the current min or below the current value is
        // stored as is.
        this.brightnessMax = brightnessMax;
    }

    /**
     * <strong> Set the minimum value of brightness. </strong>
     *
     * @param brightnessMin Minimum value of brightness.
     *
     */
    public void setBrightnessMin(int brightnessMin) {
        this.brightnessMin = brightnessMin;
    }

    /**
     * <strong> Set the upper limit of exposure time. </strong>
     *
     * @param exposureStepMax upper limit of exposure time.
     */
    public void setExposureStepMax(int exposureStepMax) {
        this.exposureStepMax = exposureStepMax;
    }

    /**
     * <strong> Set the lower limit of the exposure time. </strong>
     *
     * @param exposureStepMin lower limit of exposure time.
     */
    public void setExposureStepMin(int exposureStepMin) {
        this.exposureStepMin = exposureStepMin;
    }

    /**
     * <strong> Set the maximum value of the focus distance. </strong>
     *
     * @param focusDistanceMax Maximum value of focus distance
     */
    public void setFocusDistanceMax(int focusDistanceMax) {
        this.focusDistanceMax = focusDistanceMax;
    }

    /**
     * <strong> Set the minimum value of focus distance. </strong>
     *
     * @param focusDistanceMin Minimum value of focus distance
     */
    public void setFocusDistanceMin(int focusDistanceMin) {
        this.focusDistanceMin = focusDistanceMin;
    }

    /**
     * <strong> Set the minimum value of the gain. </strong>
     *
     * @param gainMin the minimum value of the gain.
     */
    public void setGainMin(int gainMin) {
        this.gainMin = gainMin;
    }

    /**
     * <strong> Set the maximum value of the gain. </strong>
     *
     * @param gainMax the maximum value of the gain.
     */
    public void setGainMax(int gainMax) {
        this.gainMax = gainMax;
    }

    /**
     * <strong> Set the maximum value of the sharpness. </strong>
     *
     * @param sharpnessMax the maximum value of the sharpness.
     */
    public void setSharpnessMax(int sharpnessMax) {
        this.sharpnessMax = sharpnessMax;
    }

    /**
     * <strong> Set the minimum value of the sharpness. </strong>
     *
     * @param sharpnessMin the minimum value of the sharpness.
     */
    public void setSharpnessMin(int sharpnessMin) {
        this.sharpnessMin = sharpnessMin;
    }

    /**
     * <strong> Get the brightness level. </strong>
     *
     * @return the current level of the brightness, or 0 if it is not set.
     */
    public int getBrightness() {
        return brightness;
    }

    /**
     * <strong> Get the maximum value of the brightness. </strong>
     *
     * @return the maximum value of the brightness, or 0 if it is not set.
     */
    public int getBrightnessMax() {
        return brightnessMax;
    }

    /**
     * <strong> Get the minimum value of the brightness. </strong>
     *
     * @return the minimum value of the brightness, or 0 if it is not set.
     */
    public int getBrightnessMin() {
        return brightnessMin;
    }

    /**
     * <strong> Get the capture data format.</strong>
     *
     * @return the capture data format.<br>
     *     {@link #getCaptureFps()}<br>
     *     {@link #getCaptureSize()}
     * If it is not set, {@link #CAPTURE_DATA_FORMAT_UNKNOWN} is returned.
     *
     */
    public String getCaptureDataFormat() {
        return captureDataFormat;
    }

    /**
     * <strong> Get the capture Frames Per Second.</strong>
     *
     * @return the frames per second at capture.<br>
     *     {@link #getCaptureDataFormat()}<br>
     *     {@link #getCaptureSize()}
     * If it is not set, 0 is returned.
     *
     */
    public int getCaptureFps() {
        return captureFps;
    }

    /**
     * <strong> Get the capture width and height.</strong>
     *
     * @return the capture width and height array.
     * If they are not set, 0 is returned for each.<br>
     *     {@link #getCaptureDataFormat()}<br>
     *     {@link #getCaptureFps()}<br>
     */

    public int[] getCaptureSize() {
        // A new array is built on each call as {width, height}, so writing to it does not change
        // this object. For example, after setCaptureSize(640, 480) it returns {640, 480}.
        return new int[]{captureWidth, captureHeight};
    }

    /**
     * <strong> Get the exposure mode.</strong>
     *
     * @return the exposure mode.
     * If it is not set, {@link #EXPOSURE_MODE_UNKNOWN} is returned.
     *
     */
    public String getExposureMode() {
        return exposureMode;
    }

    /**
     * <strong> Get the exposure time level.</strong>
     *
     * @return the exposure time level.
     * If it is not set, 0 is returned.<br>
     *     {@link #getExposureMode()}<br>
     *     {@link #getBrightness()}<br>
     *     {@link #getGain()}
     */
    public int getExposureStep() {
        return exposureStep;
    }

    /**
     * <strong> Get the upper limit of the exposure time.</strong>
     *
     * @return the upper limit of the exposure time.
     * If it is not set, 0 is returned.<br>
     *     {@link #getExposureMode()}<br>
     *     {@link #getBrightness()}<br>
     *     {@link #getGain()}
     */
    public int getExposureStepMax() {
        return exposureStepMax;
    }

    /**
     * <strong> Get the lower limit of the exposure time.</strong>
     *
     * @return the lower limit of the exposure time.
     * If it is not set, 0 is returned.<br>
     *     {@link #getExposureMode()}<br>
     *     {@link #getBrightness()}<br>
     *     {@link #getGain()}
     */
    public int getExposureStepMin() {
        return exposureStepMin;
    }

    /**
     * <strong> Get the focus distance.</strong>
     *
     * @return the focus distance.
     * If it is not set, 0 is returned.<br>
     *     {@link #getFocusMode()}
     *
     */
    public int getFocusDistance() {
        return focusDistance;
    }

    /**
     * <strong> Get the maximum value of the focus distance.</strong>
     *
     * @return the maximum value of the focus distance.
     * If it is not set, 0 is returned.<br>
     *     {@link #getFocusMode()}
     *
     */
    public int getFocusDistanceMax() {
        return focusDistanceMax;
    }

    /**
     * <strong> Get the minimum value of the focus distance.</strong>
     *
     * @return the minimum value of the focus distance.
     * If it is not set, 0 is returned.<br>
     *     {@link #getFocusMode()}
     *
     */
    public int getFocusDistanceMin() {
        return focusDistanceMin;
    }

    /**
     * <strong> Get the current focus mode.</strong>
     *
     * @return the current focus mode.
     * If it is not set, {@link #FOCUS_MODE_UNKNOWN} is returned.
     *
     */
    public String getFocusMode() {
        return focusMode;
    }

    /**
     * <strong> Get the gain level.</strong>
     *
     * @return the gain level.
     * If it is not set, 0 is returned.<br>
     *     {@link #getExposureMode()}<br>
     *     {@link #getBrightness()}
     */
    public int getGain() {
        return gain;
    }

    /**
     * <strong> Get the maximum value of the gain.</strong>
     *
     * @return the maximum value of the gain.
     * If it is not set, 0 is returned.<br>
     *     {@link #getExposureMode()}<br>
     *     {@link #getBrightness()}
     *
     */
    public int getGainMax() {
        return gainMax;
    }

    /**
     * <strong> Get the minimum value of the gain.</strong>
     *
     * @return the minimum value of the gain.
     * If it is not set, 0 is returned.<br>
     *     {@link #getExposureMode()}<br>
     *     {@link #getBrightness()}
     *
     */
    public int getGainMin() {
        return gainMin;
    }

    /**
     * <strong> Get the indicator mode.</strong>
     *
     * @return the indicator mode.
     * If it is not set, {@link #INDICATOR_MODE_UNKNOWN} is returned.
     *
     */
    public String getIndicatorMode() {
        return indicatorMode;
    }

    /**
     * <strong> Get the detecting frequency mode of the environment lighting.</strong>
     *
     * @return the detecting frequency mode of the environment lighting.
     * If it is not set, {@link #POWER_LINE_FREQUENCY_CONTROL_MODE_UNKNOWN} is returned.
     *
     */
    public String getPowerLineFrequencyControlMode() {
        return powerLineFrequencyControlMode;
    }

    /**
     * <strong> Get the sharpness level.</strong>
     *
     * @return the sharpness level.
     * If it is not set, 0 is returned.
     *
     */
    public int getSharpness() {
        return sharpness;
    }

    /**
     * <strong> Get the maximum value of the sharpness.</strong>
     *
     * @return the maximum value of the sharpness.
     * If it is not set, 0 is returned.
     *
     */
    public int getSharpnessMax() {
        return sharpnessMax;
    }

    /**
     * <strong> Get the minimum value of the sharpness.</strong>
     *
     * @return the minimum value of the sharpness.
     * If it is not set, 0 is returned.
     *
     */
    public int getSharpnessMin() {
        return sharpnessMin;
    }

    /**
     * <strong> Get the supported capture data formats.</strong>
     *
     * @return the supported capture data formats.
     * If there is no controller, null is returned.<br>
     *     {@link #CAPTURE_DATA_FORMAT_YUY2}<br>
     *     {@link #CAPTURE_DATA_FORMAT_H264}<br>
     *     {@link #CAPTURE_DATA_FORMAT_RGB_565}<br>
     *     {@link #CAPTURE_DATA_FORMAT_ARGB_8888}<br>
     *     {@link #CAPTURE_DATA_FORMAT_UNKNOWN}<br>
     *
     */
    public List<String> getSupportedCaptureDataFormat() {

        if (controller != null) {
            // The list comes from the controller, not from captureDataFormat.
            return controller.getSupportedFormats();
        } else {
            return null;
        }
    }

    /**
     * <strong> Get the supported capture information.</strong>
     *
     * @return the supported capture information for the current capture data format.
     * If there is no controller, null is returned.<br>
     *     {@link #getCaptureDataFormat()}
     *
     */
    public List<int[]> getSupportedCaptureInfo() {

        if (controller != null) {
            // The result is filtered by the currently stored format, so setCaptureDataFormat()
            // should be called first. With the default, the string "Unknown" is passed on.
            return controller.getSupportedRanges(captureDataFormat);
        } else {
            return null;
        }
    }

    /**
     * <strong> Get the supported list of the FocusMode.</strong>
     *
     * @return the supported list of the FocusMode.
     * If the model is not the interface model, null is returned.<br>
     *
     */
    public List<String> getSupportedFocusMode() {

        List<String> supportedList = null;

        // Standalone returns null silently. Any other string, including "Unknown", logs a warning
        // and also returns null.
        switch (controller.deviceSystem.getDeviceModel()) {
        case "Standalone":
            break;
        case "Interface":
            supportedList = controller.uvcControl.getSupportedFocusMode();
            break;
        default:
            Log.w(controller.logTag, "Unknown model.");
            break;
        }

        return supportedList;
    }

    /**
     * <strong> Get the supported list of the IndicatorMode.</strong>
     *
     * @return the supported list of the IndicatorMode.
     * If the model is not the interface model, null is returned.<br>
     *
     */
    public List<String> getSupportedIndicatorMode() {

        List<String> supportedList = null;

        // Same model rules as getSupportedFocusMode().
        switch (controller.deviceSystem.getDeviceModel()) {
        case "Standalone":
            break;
        case "Interface":
            supportedList = controller.uvcControl.getSupportedIndicatorMode();
            break;
        default:
            Log.w(controller.logTag, "Unknown model.");
            break;
        }

        return supportedList;
    }

    /**
     * <strong> Get the supported list of the PowerLineFrequencyControl.</strong>
     *
     * @return the supported list of the PowerLineFrequencyControl.
     * If there is no controller, or the model is not the interface model,
     *       null is returned.<br>
     *
     */
    public List<String> getSupportedPowerLineFrequencyControlMode() {
        List<String> supportedList = null;
        if (controller != null) {

            // The model switch runs only when there is a controller; otherwise null is returned
            // without logging.
            switch (controller.deviceSystem.getDeviceModel()) {
            case "Standalone":
                break;
            case "Interface":
                supportedList = controller.uvcControl.getSupportedPowerLineFrequencyControlMode();
                break;
            default:
                Log.w(controller.logTag, "Unknown model.");
                break;
            }

        }
        return supportedList;
    }

    /**
     * <strong> Get the white balance mode.</strong>
     *
     * @return the white balance mode.
     * If it is not set, {@link #WHITE_BALANCE_MODE_UNKNOWN} is returned.
     *
     */
    public String getWhiteBalanceMode() {
        return whiteBalanceMode;
    }

    /**
     * <strong> Get the white balance temperature (kelvins).</strong>
     *
     * @return the white balance temperature (kelvins).
     * If it is not set, 0 is returned.
     *
     */
    @Deprecated
    public int getWhiteBalanceTemperature() {
        return whiteBalanceTemperature;
    }

    /**
     * <strong> Get the maximum value of the white balance temperature (kelvins).</strong>
     *
     * @return the maximum value of the white balance temperature (kelvins).
     * If it is not set, 0 is returned.
     */
    @Deprecated
    public int getWhiteBalanceTemperatureMax() {
        return whiteBalanceTemperatureMax;
    }

    /**
     * <strong> Get the minimum value of the white balance temperature (kelvins).</strong>
     *
     * @return the minimum value of the white balance temperature (kelvins).
     * If it is not set, 0 is returned.
     */
    @Deprecated
    public int getWhiteBalanceTemperatureMin() {
        return whiteBalanceTemperatureMin;
    }

    /**
     * <strong> Checks whether Gain can be controlled.</strong>
     *
     * @return true if supported, or else false.
     */
    public boolean isGainControlSupported() {

        // Stays false for Standalone and for any unrecognized model.
        boolean result = false;

        switch (controller.deviceSystem.getDeviceModel()) {
        case "Standalone":
            break;
        case "Interface":
            CaptureEngine engine = controller.uvcControl.captureEngine;
            // A missing capture engine reads as unsupported rather than throwing.
            if (engine != null) {
                result = engine.isGainSupported();
            }
            break;
        default:
            Log.w(controller.logTag, "Unknown model.");
            break;
        }

        return result;
    }

    /**
     * <strong> Checks whether Sharpness can be controlled.</strong>
     *
     * @return true if supported, or else false.
     */
    public boolean isSharpnessControlSupported() {

        boolean result = false;

        switch (controller.deviceSystem.getDeviceModel()) {
        case "Standalone":
            break;
        case "Interface":
            CaptureEngine engine = controller.uvcControl.captureEngine;
            // Same rule as gain: a missing engine reads as unsupported.
            if (engine != null) {
                result = engine.isSharpnessControlSupported();
            }
            break;
        default:
            Log.w(controller.logTag, "Unknown model.");
            break;
        }

        return result;
    }

    /**
     * <strong> Set the brightness level. </strong>
     *
     * @param brightness The level of the camera's brightness.
     */
    public void setBrightness(int brightness) {
        this.brightness = brightness;
    }

    /**
     * <strong> Sets the capture data format to capture. </strong>
     *
     * @param format The capture data format.
     */
    public void setCaptureDataFormat(String format) {
        // Accepts any string, including null, and getSupportedCaptureInfo() passes it to the
        // controller unchanged.
        captureDataFormat = format;
    }

    /**
     * <strong> Set the frames per second at capture. </strong>
     *
     * @param fps Frames per second at capture.
     */
    public void setCaptureFps(int fps) {
        captureFps = fps;
    }

    /**
     * <strong> Sets the width and height of the capture. </strong>
     *
     * @param width the width of the capture
     * @param height the height of the capture
     */
    public void setCaptureSize(int width, int height) {
        // Both dimensions are replaced together; there is no setter for only one.
        captureWidth = width;
        captureHeight = height;
    }

    /**
     * <strong> Set the exposure mode of the camera.</strong>
     *
     * @param mode the exposure mode of the camera.
     */
    public void setExposureMode(String mode) {
        exposureMode = mode;
    }

    /**
     * <strong> Set the exposure time level.</strong>
     *
     * @param level the exposure time level.
     */
    public void setExposureStep(int level) {
        this.exposureStep = level;
    }
    
    /**
     * <strong> Set the focus distance.</strong>
     *
     * @param distance the focus distance.
     */
    public void setFocusDistance(int distance) {
        this.focusDistance = distance;
    }

    /**
     * <strong> Set the focus mode of the camera.</strong>
     *
     * @param mode the focus mode of the camera.
     */
    public void setFocusMode(String mode) {
        focusMode = mode;
    }

    /**
     * <strong> Set the gain level.</strong>
     *
     * @param gain The level of the gain.
     */
    public void setGain(int gain) {
        this.gain = gain;
    }

    /**
     * <strong> Set the indicator mode of the camera.</strong>
     *
     * @param mode the indicator mode of the camera.
     */
    public void setIndicatorMode(String mode) {
        indicatorMode = mode;
    }

    /**
     * <strong> Set the detecting frequency of the environment lighting.</strong>
     * <p><ul>
     * "disable" = Detection disable.<br />
     * "50Hz"    = 50Hz<br />
     * "60Hz"    = 60Hz<br /></ul></p>
     *
     * @param mode the detecting frequency of the environment lighting.
     *
     */
    public void setPowerLineFrequencyControlMode(String mode) {
        // Any string is stored, not only the three documented ones, and only exact matches equal
        // the constants.
        powerLineFrequencyControlMode = mode;
    }

    /**
     * <strong> Set the sharpness level.</strong>
     *
     * @param sharpness the sharpness level.
     *
     */
    public void setSharpness(int sharpness) {
        this.sharpness = sharpness;
    }

    /**
     * <strong> Set the white balance mode.</strong>
     * <p><ul>
     * "auto"             = auto<br />
     * "fluorescent"      = fluorescent<br />
     * "incandescent"     = incandescent<br />
     * "daylight"         = daylight<br />
     * "cloudy-daylight"  = cloudy_daylight<br />
     * "twilight"         = twilight</ul></p>
     *
     * @param mode the white balance mode.
     *
     */
    public void setWhiteBalanceMode(String mode) {
        // The deprecated "manual" value is still accepted, as is any other string.
        whiteBalanceMode = mode;
    }

    /**
     * <strong> Set the white balance temperature (kelvins).</strong>
     *
     * @param temperature the white balance temperature (kelvins).
     */
    @Deprecated
    public void setWhiteBalanceTemperature(int temperature) {
        this.whiteBalanceTemperature = temperature;
    }

    /**
     * <strong> Set the upper limit of the white balance temperature (kelvins).</strong>
     *
     * @param temperatureMax upper limit of the white balance temperature (kelvins).
     */
    public void setWhiteBalanceTemperatureMax(int temperatureMax) {
        this.whiteBalanceTemperatureMax = temperatureMax;
    }

    /**
     * <strong> Set the lower limit of the white balance temperature (kelvins).</strong>
     *
     * @param temperatureMin lower limit of the white balance temperature (kelvins).
     */
    public void setWhiteBalanceTemperatureMin(int temperatureMin) {
        this.whiteBalanceTemperatureMin = temperatureMin;
    }

}
