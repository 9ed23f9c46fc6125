/*
 * Wraps a UVC camera obtained from a device info provider and reports its capabilities and current
 * settings. Each constructor links the camera back to this controller, attaches an event listener,
 * optionally requests permission, and starts a background handler thread. getCameraProperty builds
 * one CameraProperty snapshot: capture size, frame rate, exposure, brightness, sharpness, white
 * balance, focus, indicator and gain. It turns raw exposure times into product-specific step
 * indices through findExposureStep and the static tables. Format, range and support queries branch
 * on the device model string, and only the "Interface" model delegates to the camera.
 */
package com.epson.moverio.hardware.camera;

import android.content.Context;
import android.os.HandlerThread;
import android.util.Log;

import com.epson.moverio.hardware.usb.UvcCamera;
import com.epson.moverio.library.CaptureEngine;
import com.epson.moverio.library.ControlException;
import com.epson.moverio.system.DeviceInfoProvider;
import com.epson.moverio.util.PermissionGrantResultCallback;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

public class CameraController {
	public final String logTag = CameraController.class.getSimpleName();
	/**
	 * Maps a product name to an inclusive [min, max] step index range. Each range must cover
	 * exactly as many indices as the matching exposureSteps array has entries, for example -5..5
	 * needs 11 entries. Otherwise findExposureStep indexes outside the array.
	 */
	public static HashMap<String, int[]> exposureRanges = new HashMap<String, int[]>();
	/**
	 * Exposure times in ascending order, indexed by step minus the range minimum. The ascending
	 * order is what lets findExposureStep stop at the first entry that is not below its input.
	 */
	public static HashMap<String, int[]> exposureSteps = new HashMap<String, int[]>();
	static {
		exposureRanges.put("BT-35E", new int[]{ -5, 5 });
		exposureRanges.put("BT-45C", new int[]{ -7, 5 });
		exposureSteps.put("BT-35E", new int[]{ 11,22,33,44,110,166,221,332,442,995,1991 });
		exposureSteps.put("BT-45C", new int[]{ 5,11,32,60,90,110,140,160,200,300,333,500,1000 });
	    // The "Unknown" entries give a product name of "Unknown", which isSupportedDevice accepts,
	    // a table to use, so findExposureStep does not fail for it.
	    exposureRanges.put("Unknown", new int[]{ -7, 5 });
	    exposureSteps.put("Unknown", new int[]{ 5,11,32,60,90,110,140,160,200,300,333,500,1000 });
	}
	
	public Context context = null;
	public DeviceInfoProvider deviceSystem = null;
	/**
	 * Camera taken from deviceSystem; almost every query below delegates to it or to its
	 * captureEngine.
	 */
	public UvcCamera uvcControl = null;
	public HandlerThread captureThread = null;
	
	public boolean released = false;

	
	public CameraController(Context context) {
		this.context = context;
		this.deviceSystem = new DeviceInfoProvider(this.context);
		this.uvcControl = this.deviceSystem.getStatusManager();
		this.uvcControl.setController(this);
		this.uvcControl.setEventListener(new CameraEventAdapter(this));
		captureThread = new HandlerThread("other");
		captureThread.start();
	}
	
	public CameraController(final Context context, PermissionGrantResultCallback permissionGrantResultCallback) {
		this.context = context;
		this.deviceSystem = new DeviceInfoProvider(this.context);
		this.uvcControl = this.deviceSystem.getStatusManager();
		this.uvcControl.setController(this);
		this.uvcControl.setEventListener(new CameraEventAdapter(this));
		// Permission is requested only after setController and setEventListener, so both are
		// already in place when the request is issued. The outcome goes to the supplied callback
		// rather than being returned.
		this.uvcControl.requestPermission(this, permissionGrantResultCallback);
		captureThread = new HandlerThread("other");
		captureThread.start();
	}
	
	/**
	 * <p>Returns supported formats.</p>
	 * @return supported format
	 * */
	public List<String> getSupportedFormats() {
		// Stays null for the "Standalone" model and for unrecognised models, so callers must
		// handle null, not just an empty list.
		List<String> formats = null;
		switch (DeviceInfoProvider.getDeviceModel()) {
		case "Standalone":
			break;
		case "Interface":
			formats = this.uvcControl.getSupportedFormats();
			break;
		default:
			Log.w(logTag, "Unknown model.");
			break;
		}
		return formats;
	}

	/**
	 * <p>Returns supported ranges.</p>
	 * @param format frame format
	 * @return supported range
	 * */
	public List<int[]> getSupportedRanges(String format) {
		// Like getSupportedFormats, this yields null unless the model is "Interface".
		List<int[]> range = null;
		switch (DeviceInfoProvider.getDeviceModel()) {
		case "Standalone":
			break;
		case "Interface":
			range = this.uvcControl.getSupportedRanges(format);
			break;
		default:
			Log.w(this.logTag, "Unknown model.");
			break;
		}
		return range;
	}
	
	public final CameraProperty getCameraProperty() {
		if (uvcControl == null) {
			Log.w(logTag, "Can not use uvc control.");
			return null;
		}

		// The block converts every ControlException and every null captureEngine into an
		// IOException. The catch at the end turns these into a null result, never a partially
		// filled property.
		try {
			CameraProperty property = new CameraProperty(this);
			// getCaptureSize() is called twice, once for width and once for height. The frame rate
			// is taken from index 2 of captureParams.
			property.setCaptureSize(uvcControl.getCaptureSize()[0], uvcControl.getCaptureSize()[1]);
			property.setCaptureFps(uvcControl.captureParams[2]);
			
			// Check exposure step
			switch (this.uvcControl.getExposureMode()) {
			case "manual":
				CaptureEngine engine = this.uvcControl.captureEngine;
				if (engine == null) {
					throw new IOException();
				}
				long exposure;
				try {
					exposure = engine.getCurrent(CaptureEngine.CameraControl.EXPOSURE_TIME_ABSOLUTE);
				} catch (ControlException e) {
					e.printStackTrace();
					throw new IOException();
				}
				// The raw exposure time is narrowed to int and mapped to a step. With a -5..5
				// table starting 11,22,33,44,110, an exposure of 100 gives step -1, because 110 is
				// the first entry not below 100.
				int exposureStep = findExposureStep((int)exposure);
				property.setExposureStep(exposureStep);
				break;
			case "auto":
			case "Unknown":
			default:
				// Outside manual mode the hardware exposure is not read, and step 0 is reported.
				property.setExposureStep(0);
				break;
			}
			
            // Check exposure step min
			CaptureEngine engine = this.uvcControl.captureEngine;
			if (engine == null) {
				throw new IOException();
			}
            // The engine's absolute exposure limits go through the same table, so the reported min
            // and max steps are clamped to the product's step range.
            property.setExposureStepMin(findExposureStep((int)engine.getMin(CaptureEngine.CameraControl.EXPOSURE_TIME_ABSOLUTE)));
            
            // Check exposure step max
            engine = this.uvcControl.captureEngine;
			if (engine == null) {
				throw new IOException();
			}
            property.setExposureStepMax(findExposureStep((int)engine.getMax(CaptureEngine.CameraControl.EXPOSURE_TIME_ABSOLUTE)));
            
			// Check exposure mode
			property.setExposureMode(this.uvcControl.getExposureMode());

			// Check brightness
            engine = this.uvcControl.captureEngine;
			if (engine == null) {
				throw new IOException();
			}
			long brightness;
			try {
				brightness = engine.getCurrent(CaptureEngine.ProcessingControl.BRIGHTNESS);
			} catch (ControlException e) {
				e.printStackTrace();
				throw new IOException();
			}
			property.setBrightness((int) brightness);
			
			// Check brightness min
            engine = this.uvcControl.captureEngine;
			if (engine == null) {
				throw new IOException();
			}
            property.setBrightnessMin((int)engine.getMin(CaptureEngine.ProcessingControl.BRIGHTNESS));
            
            // Check brightness max
            engine = this.uvcControl.captureEngine;
			if (engine == null) {
				throw new IOException();
			}
            property.setBrightnessMax((int)engine.getMax(CaptureEngine.ProcessingControl.BRIGHTNESS));
			
			// Check sharpness
            engine = this.uvcControl.captureEngine;
			if (engine == null) {
				throw new IOException();
			}
			long sharpness;
			try {
				sharpness = engine.getCurrent(CaptureEngine.ProcessingControl.SHARPNESS);
			} catch (ControlException e) {
				e.printStackTrace();
				throw new IOException();
			}
			property.setSharpness((int)sharpness);
			
			// Check sharpness min
            engine = this.uvcControl.captureEngine;
			if (engine == null) {
				throw new IOException();
			}
            property.setSharpnessMin((int)engine.getMin(CaptureEngine.ProcessingControl.SHARPNESS));

            // Check sharpness max
            engine = this.uvcControl.captureEngine;
			if (engine == null) {
				throw new IOException();
			}
            property.setSharpnessMax((int)engine.getMax(CaptureEngine.ProcessingControl.SHARPNESS));

			// Check white balance temperature
			long colorTemperature;
			// Preset white balance modes and manual mode read the current temperature. Auto and
			// unrecognised modes report the engine's default temperature instead.
			switch (this.uvcControl.getWhiteBalanceMode()) {
			case "cloudy-daylight":
			case "fluorescent":
			case "daylight":
			case "incandescent":
			case "twilight":
			case "manual":
                engine = this.uvcControl.captureEngine;
    			if (engine == null) {
    				throw new IOException();
    			}
    			try {
    				colorTemperature = engine.getCurrent(CaptureEngine.ProcessingControl.WHITE_BALANCE_TEMPERATURE);
    			} catch (ControlException e) {
    				e.printStackTrace();
    				throw new IOException();
    			}
				break;
			case "auto":
			case "Unknown":
			default:
                engine = this.uvcControl.captureEngine;
    			if (engine == null) {
    				throw new IOException();
    			}
				colorTemperature = engine.getDefault(CaptureEngine.ProcessingControl.WHITE_BALANCE_TEMPERATURE);
				break;
			}
			property.setWhiteBalanceTemperature((int) colorTemperature);
			
            // Check white balance temperature min
            engine = this.uvcControl.captureEngine;
			if (engine == null) {
				throw new IOException();
			}
            property.setWhiteBalanceTemperatureMin((int)engine.getMin(CaptureEngine.ProcessingControl.WHITE_BALANCE_TEMPERATURE));

            // Check white balance temperature max
            engine = this.uvcControl.captureEngine;
			if (engine == null) {
				throw new IOException();
			}
            property.setWhiteBalanceTemperatureMax((int)engine.getMax(CaptureEngine.ProcessingControl.WHITE_BALANCE_TEMPERATURE));
            
			// Check white balance mode
			property.setWhiteBalanceMode(this.uvcControl.getWhiteBalanceMode());
			
			// Check power line frequency
			property.setPowerLineFrequencyControlMode(this.uvcControl.getPowerLineFrequencyControlMode());
			
			// Check capture format
			property.setCaptureDataFormat(this.uvcControl.captureDataFormat);
            
			// Check focus distance
			int distance = -1;
			int distanceMin = -1;
			int distanceMax = -1;
			// Manual focus reads the current absolute distance. Auto focus leaves distance at -1
			// but still reports the limits.
			switch (this.uvcControl.getFocusMode()) {
			case "manual":
                engine = this.uvcControl.captureEngine;
    			if (engine == null) {
    				throw new IOException();
    			}
    			if (this.uvcControl.getFocusMode().equals("manual")) {
    				try {
    					distance = (int) this.uvcControl.captureEngine.getFocusAbsolute();
    				} catch (ControlException e) {
    					e.printStackTrace();
    					throw new IOException();
    				}
    			}
                distanceMin = this.uvcControl.getFocusDistanceMin();
                distanceMax = this.uvcControl.getFocusDistanceMax();
				break;
			case "auto":
				distance = -1;
				distanceMin = this.uvcControl.getFocusDistanceMin();
				distanceMax = this.uvcControl.getFocusDistanceMax();
				break;
			// With focus off or unrecognised, distance and both limits stay at -1.
			case "off":
			case "unknown":
			default:
			}
			property.setFocusDistance(distance);
			property.setFocusDistanceMin(distanceMin);
			property.setFocusDistanceMax(distanceMax);
			
			// Check focus mode
			property.setFocusMode(this.uvcControl.getFocusMode());
			
			// Check indicator
			String indicator = "Unknown";
			engine = this.uvcControl.captureEngine;
			if (engine == null) {
				throw new IOException();
			}
			try {
				// A readable indicator holding 0, 1 or 2 maps to off, on or auto, and any other
				// value leaves "Unknown". If the control cannot be read, the indicator is reported
				// as "auto".
				boolean getable = engine.isGettable(UvcCamera.INDICATOR_SELECTOR);
				if (getable) {
					int value = (int) this.uvcControl.captureEngine.getValue(UvcCamera.INDICATOR_SELECTOR);
					if (value == 0) {
						indicator = "off";
					} else if (value == 1) {
						indicator = "on";
					} else if (value == 2) {
						indicator = "auto";
					}
				} else {
					indicator = "auto";
				}
			} catch (ControlException e) {
				e.printStackTrace();
				throw new IOException();
			}
			property.setIndicatorMode(indicator);

	        // Check gain
            engine = this.uvcControl.captureEngine;
            if (engine == null) {
                throw new IOException();
            }
            // -1 marks gain as unavailable. Max and min use the same -1 whenever the engine
            // reports gain unsupported.
            int gain = -1;
            if (engine.isGainSupported()) {
                try {
                    gain = (int) this.uvcControl.captureEngine.getGain();
                } catch (ControlException e) {
                    e.printStackTrace();
                    throw new IOException();
                }
            }
            property.setGain(gain);

	        // Check gain max
            engine = this.uvcControl.captureEngine;
            if (engine == null) {
                throw new IOException();
            }
            int gainMax = -1;
            if (engine.isGainSupported()) {
                gainMax = (int) this.uvcControl.captureEngine.getGainMax();
            }
            property.setGainMax(gainMax);
            
            // Check gain min
            engine = this.uvcControl.captureEngine;
            if (engine == null) {
                throw new IOException();
            }
            int gainMin = -1;
            if (engine.isGainSupported()) {
                gainMin = (int) this.uvcControl.captureEngine.getGainMin();
            }
            property.setGainMin(gainMin);

            return property;
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only after an IOException. Other runtime exceptions propagate to the caller,
		// such as a NullPointerException from findExposureStep for an unlisted product name.
		return null;
	}
    
	/**
	 * <p>Returns true if can use this library.</p>
	 * @return true:can use/false:can not use
	 * */
	public boolean isSupportedDevice() {
        boolean supported = false;
        // Returns true only for the "Interface" model with one of the two accepted product names
        // or "Unknown". Every other combination returns false.
        switch (DeviceInfoProvider.getDeviceModel()) {
        case "Standalone":
            break;
        case "Interface":
            switch (DeviceInfoProvider.getProductName()) {
            case "BT-35E":
            case "BT-45C":
                supported = true;
                break;
            case "BT-30C":
            case "BT-40":
            case "Debug device":
                supported = false;
                break;
            // An "Unknown" product name is logged but still counted as supported, which matches
            // the "Unknown" entries in the exposure tables.
            case "Unknown":
                Log.w(this.logTag, "Detect BT-45C camera only device.");
                supported = true;
                break;
            default:
                // Unlisted product names fall through with supported still false.
                Log.w(this.logTag, "Unknown product name.");
            }
            
            break;
        default:
            Log.e(this.logTag, "Unknown model.");
            break;
        }
        return supported;
    }
	
	// Returns the first step whose exposure time is not below the given one, clamped to the product's step range.
	public final int findExposureStep(int exposure) {
		// A product name missing from exposureRanges leaves ranges null, and the next line throws
		// NullPointerException.
		int[] ranges = exposureRanges.get(DeviceInfoProvider.getProductName());
		int rangeMin = ranges[0];
		int rangeMax = ranges[1];
		int[] steps = exposureSteps.get(DeviceInfoProvider.getProductName());
		int i;
		// With a -7..5 table, exposure 100 passes 5, 11, 32, 60 and 90 and stops at 110, giving i
		// = -2. An exposure above every entry runs i to rangeMax + 1, which the return clamps to
		// rangeMax. i never drops below rangeMin because it starts there.
		for (i = rangeMin; i <= rangeMax && exposure > steps[i - rangeMin]; ++i);
		return (i < rangeMin) ? rangeMin : (rangeMax < i) ? rangeMax : i;
	}
	
    /**
     * Static accessor for the camera held by the given controller; a null controller throws
     * NullPointerException.
     */
    public static UvcCamera getUvcControl(CameraController controller) {
        return controller.uvcControl;
    }
}
