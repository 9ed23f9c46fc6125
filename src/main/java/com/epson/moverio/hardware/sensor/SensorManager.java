package com.epson.moverio.hardware.sensor;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.epson.moverio.hardware.usb.UsbConnectionManager;
import com.epson.moverio.system.DeviceInfoProvider;
import com.epson.moverio.util.PermissionGrantResultCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Class for retrieving sensor data.
 * 
 */
public class SensorManager {
	
	/**
	 * Opens and closes sensors through one SensorController. SensorType is an enum, so
	 * kind.refCount is shared by every SensorManager instance, not just this one.
	 */
	final String TAG = SensorManager.class.getSimpleName();
	public SensorController backend = null;
	public Context context = null;
	
	/**
	 * <p>No contact.<br>
	 * </p>
	 */
	public static final int SENSOR_DATA_NO_CONTACT  = -1;
	/**
	 * <p>Sensor values are not reliable<br>
	 * </p>
	 */
	public static final int SENSOR_DATA_UNRELIABLE      = 0;
	/**
	 * <p>Low accuracy<br>
	 * </p>
	 */
	public static final int SENSOR_DATA_ACCURACY_LOW    = 1;
	/**
	 * <p>Medium accuracy<br>
	 * </p>
	 */
	public static final int SENSOR_DATA_ACCURACY_MEDIUM = 2;
	/**
	 * <p>High accuracy<br>
	 * </p>
	 */
	public static final int SENSOR_DATA_ACCURACY_HIGH   = 3;
	
	/**
	 * <p>A constant for obtaining values of gravity sensor data.<br>
	 * </p>
	 */
	public static final int TYPE_GRAVITY = 9;
	/**
	 * <p>A constant for obtaining values of acceleration sensor data.<br>
	 * </p>
	 */
	public static final int TYPE_ACCELEROMETER = 1;
	/**
	 * <p>A constant for obtaining values of magnetic field sensor data.<br>
	 * </p>
	 */
	public static final int TYPE_MAGNETIC_FIELD = 2;
	/**
	 * <p>A constant for obtaining values of light sensor data.<br>
	 * </p>
	 */
	public static final int TYPE_LIGHT = 5;
	/**
	 * <p>A constant for obtaining values of gyroscope sensor data.<br>
	 * </p>
	 */
	public static final int TYPE_GYROSCOPE = 4;
	/**
	 * <p>A constant for obtaining values of linear acceleration sensor data.<br>
	 * </p>
	 */
	public static final int TYPE_LINEAR_ACCELERATION = 10;
	/**
	 * <p>A constant for obtaining values of rotation vector sensor data.<br>
	 * </p>
	 */
	public static final int TYPE_ROTATION_VECTOR = 11;
	/**
	 * <p>A constant for obtaining values of uncalibrated magnetic field sensor data.<br>
	 * </p>
	 */
	public static final int TYPE_MAGNETIC_FIELD_UNCALIBRATED = 14;
	/**
	 * <p>A constant for obtaining values of game rotation vector sensor data.<br>
	 * </p>
	 */
	public static final int TYPE_GAME_ROTATION_VECTOR = 15;
	/**
	 * <p>A constant for obtaining values of uncalibrated gyroscope sensor data.<br>
	 * </p>
	 */
	public static final int TYPE_GYROSCOPE_UNCALIBRATED = 16;
	/**
	 * <p>A constant for obtaining values of motion detect sensor data.<br>
	 * </p>
	 */
	public static final int TYPE_MOTION_DETECT = 30;
	/**
	 * <p>A constant for obtaining values of stationary detect sensor data.<br>
	 * </p>
	 */
	public static final int TYPE_STATIONARY_DETECT = 29;
	/**
	 * <p>A constant for obtaining values of uncalibrated accelerometer sensor data.<br>
	 * </p>
	 */
	public static final int TYPE_ACCELEROMETER_UNCALIBRATED = 35;
	/**
	 * <p>A constant for obtaining headset tap detect value.<br>
	 * </p>
	 */
	public static final int TYPE_HEADSET_TAP_DETECT = 8193;

	/**
	 * Constructor.
	 */
	public SensorManager(Context context){
		this.context = context;
		backend = new SensorController(this.context);
	}
	
	public SensorManager(Context context, PermissionGrantResultCallback permissionResultCallback){
		this.context = context;
		backend = new SensorController(this.context, permissionResultCallback);
	}
	
	/**
	 * <p>Returns whether this library is supported or not.</p>
	 * @return {@code true} if this library is supported;<br>
	 *         false otherwise.
	 */
	public boolean isSensorManagerSupported (){
		return backend.isSupportedDevice();
	}
	
	/**
	 * Open connection to sensor ({@link SensorManager#TYPE_ACCELEROMETER}).<br>
	 *
	 * @param[in] type Constant for obtaining values of sensor data.
	 *                 TYPE_* in {@link SensorManager}.
	 *
	 * @param[in] listener Invoked listener method {@link SensorDataListener#onSensorDataChanged(SensorData)} 
	 * that called when sensor data updated.
	 * 
	 * @throws IOException
	 */
	public void open(int type, SensorDataListener listener)
		throws IOException {
		
		// On the Standalone model open returns at once without registering the listener. Models
		// other than Standalone and Interface throw.
		switch (DeviceInfoProvider.getDeviceModel()){
		case "Standalone":
			return;
		case "Interface":
			break;
		default:
		{
			Log.w(backend.logTag, "Unknown model.");
			throw new IOException();
		} }

		// After release() this instance can never open again, so a new instance is needed.
		if(backend.released){
			throw new IOException("Already released. Must create new instance.");
		}
		if(!backend.isSupportedDevice()){
			throw new IOException("SensorManager unsupported model.");
		}

		UsbConnectionManager usb = backend.usbControl;
		Log.d(usb.TAG, "openUsbHidDevice2()");
		Intent intent = new Intent("com.android.example.USB_PERMISSION");
		intent.putExtra("sensor_type", type);
		intent.putExtra("request_permission_type", "usb_hid");
		// Only this app hears it; Android 14 also refuses a mutable PendingIntent of an implicit
		// intent.
		intent.setPackage(usb.context.getPackageName());
		// FLAG_MUTABLE is added for target SDK 31 and above, where a PendingIntent must declare
		// its mutability. FLAG_CANCEL_CURRENT replaces any earlier intent with the same request
		// code.
		int flags = usb.context.getApplicationInfo().targetSdkVersion >= 31
				? PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE
				: PendingIntent.FLAG_CANCEL_CURRENT;
		// The request code is the sensor type, so each type gets its own PendingIntent.
		PendingIntent permissionIntent = PendingIntent.getBroadcast(usb.context, type, intent, flags);
		if(usb.connection == null){
			usb.findDevice();
			if(usb.device == null){
				Log.w(usb.TAG, "Moverio not found.");
				throw new IOException("Moverio not found.");
			}
			int[] supported = usb.getSupportedSensors();
			if(supported == null){
				throw new IOException("Not found supported sensor list.");
			}
			// The type is rejected only when the last entry is reached without a match. An empty
			// list skips the loop, so any type is accepted.
			for(int i = 0; i < supported.length; i++){
				if(supported[i] == type){
					Log.d(usb.TAG, "This type (" + type + ") is supported.");
					break;
				}
				if(i == supported.length - 1){
					Log.w(usb.TAG, "This type (" + type + ") is not supported.");
					throw new IOException("This type (" + type + ") is not supported.");
				}
			}
			if(usb.usbManager.hasPermission(usb.device)){
				if(!usb.initialize(type)){
					throw new IOException("Initialize failed.");
				}
				// The first element is true when permission is already held. The second is true
				// when a permission request is outstanding.
				UsbConnectionManager.permissionStates.put(backend, new Boolean[]{true, false});
			} else {
				usb.pendingPermissions.put(type, true);
				usb.usbManager.requestPermission(usb.device, permissionIntent);
				UsbConnectionManager.permissionStates.put(backend, new Boolean[]{false, true});
			}
		} else {
			// An existing connection is taken as already permitted, and initialize is not called
			// again.
			UsbConnectionManager.permissionStates.put(backend, new Boolean[]{true, false});
			Log.w(usb.TAG, "Already opened.");
			int[] supported = usb.getSupportedSensors();
			if(supported == null){
				throw new IOException("Not found supported sensor list.");
			}
			for(int i = 0; i < supported.length; i++){
				if(supported[i] == type){
					Log.d(usb.TAG, "This type (" + type + ") is supported.");
					break;
				}
				if(i == supported.length - 1){
					Log.w(usb.TAG, "This type (" + type + ") is not supported.");
					throw new IOException("This type (" + type + ") is not supported.");
				}
			}
		}

		// Register the listener for the requested sensor.
		// The poll tasks read the lists under the map's lock.
		synchronized(SensorController.listenersByOwner){
			for(SensorController.SensorType kind : SensorController.SensorType.values()){
				if(kind.typeId == type){
					// A listener that is already registered is neither added nor counted twice. A type
					// that matches no SensorType registers nothing and does not throw.
					if(backend.listenersByType.get(kind).contains(listener)){
						Log.w(backend.logTag, "Already register listener.");
					} else {
						kind.refCount++;
						backend.listenersByType.get(kind).add(listener);
					}
					break;
				}
			}
			SensorController.listenersByOwner.put(backend, backend.listenersByType);
		}

		// Start the sensor and its reading task.
		for(SensorController.SensorType kind : SensorController.SensorType.values()){
			if(kind.typeId == type){
				// BT-30C and BT-35E do not get startSensor, but their reading task is still
				// started below.
				switch (DeviceInfoProvider.getProductName()){
					case "BT-30C":
					case "BT-35E":
						Log.d(backend.logTag, "Do nothing...");
						break;
					case "BT-40":
					case "BT-45C":
					case "Debug device":
						backend.usbControl.startSensor(kind.typeId);
						break;
					default:
						Log.w(backend.logTag, "Unknown product name.");
						break;
				}
				// The task is chosen by enum position: ordinals 0-6 share the primary task and
				// 7-13 share the secondary task. Reordering SensorType changes which task reads a
				// kind. Each task is created only once, while its field is null.
				switch (kind.ordinal()){
					case 0:
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
						if(backend.pollTask == null){
							backend.pollTask = backend.new SensorPollTask();
							backend.pollTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
						}
						break;
					case 7:
					case 8:
					case 9:
					case 10:
					case 11:
					case 12:
					case 13:
						if(backend.poll2Task == null){
							backend.poll2Task = backend.new SensorPoll2Task();
							backend.poll2Task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
						}
						break;
					default:
						Log.e(backend.logTag, "Unknown sensor type.");
						break;
				}
			}
		}
	}
	
	/**
	 * Close connection to sensor.
	 * 
	 * @param[in] type Constant for obtaining values of sensor data.
	 *                 TYPE_* in {@link SensorManager}.
	 * @param[in] listener listener that registered with the
	 *             {@link SensorManager#open(int, SensorDataListener)} function.
	 */
	public void close(int type, SensorDataListener listener) {

		String model = DeviceInfoProvider.getDeviceModel();
		synchronized(SensorController.listenersByOwner){
			for(SensorController.SensorType kind : SensorController.SensorType.values()){
				if(kind.typeId == type){
					ArrayList<SensorDataListener> list = backend.listenersByType.get(kind);
					for(int i = 0; i < list.size(); i++){
						// Only the first matching entry is removed. Because the count is shared across
						// instances, the sensor stops only when no manager still counts it.
						if(list.get(i).equals(listener)){
							kind.decrementRefCount();
							list.remove(i);
							if(SensorController.SensorType.getRefCount(kind) <= 0){
								backend.applySensorSettings(kind);
							}
							break;
						}
					}
				}
			}
			SensorController.listenersByOwner.put(backend, backend.listenersByType);
		}

		switch (model){
			case "Standalone":
				break;
			case "Interface":
			case "Unknown":
			{
				// A task is cancelled and cleared when countOpened for its index returns 0. The
				// USB device is closed only after both tasks are cleared. "Unknown" is handled
				// here even though open throws for it.
				if(backend.countSensorsOfKind(0) == 0){
					AsyncTask<?, ?, ?> task = backend.pollTask;
					if(task != null){
						task.cancel(true);
					}
					backend.pollTask = null;
				}
				if(backend.countSensorsOfKind(1) == 0){
					AsyncTask<?, ?, ?> task = backend.poll2Task;
					if(task != null){
						task.cancel(true);
					}
					backend.poll2Task = null;
				}
				if(backend.pollTask == null && backend.poll2Task == null){
					backend.usbControl.close(backend);
				}
				break;
			} default:
			{
				Log.w(backend.logTag, "Unknown model.");
			} }
	}
	
	/**
	 * Close all connection to sensor.
	 * 
	 * @param[in] listener listener that registered with the
	 *             {@link SensorManager#open(int, SensorDataListener)} function.
	 */
	public void close(SensorDataListener listener) {

		String model = DeviceInfoProvider.getDeviceModel();
		// Removes the listener from every kind, not just one type.
		synchronized(SensorController.listenersByOwner){
			for(SensorController.SensorType kind : SensorController.SensorType.values()){
				ArrayList<SensorDataListener> list = backend.listenersByType.get(kind);
				for(int i = 0; i < list.size(); i++){
					if(list.get(i).equals(listener)){
						kind.decrementRefCount();
						list.remove(i);
						if(SensorController.SensorType.getRefCount(kind) <= 0){
							backend.applySensorSettings(kind);
						}
						break;
					}
				}
			}
			SensorController.listenersByOwner.put(backend, backend.listenersByType);
		}

		switch (model){
			case "Standalone":
				break;
			case "Interface":
			case "Unknown":
			{
				if(backend.countSensorsOfKind(0) == 0){
					AsyncTask<?, ?, ?> task = backend.pollTask;
					if(task != null){
						task.cancel(true);
					}
					backend.pollTask = null;
				}
				if(backend.countSensorsOfKind(1) == 0){
					AsyncTask<?, ?, ?> task = backend.poll2Task;
					if(task != null){
						task.cancel(true);
					}
					backend.poll2Task = null;
				}
				if(backend.pollTask == null && backend.poll2Task == null){
					backend.usbControl.close(backend);
				}
				break;
			} default:
			{
				Log.w(backend.logTag, "Unknown model.");
			} }
	}
	
	/**
	 * Only Interface and Unknown models are marked released. On Standalone, open keeps working.
	 */
	public void release() {

		switch (DeviceInfoProvider.getDeviceModel()){
			case "Standalone":
				break;
			case "Interface":
			case "Unknown":
			{
				backend.usbControl.release(backend);
				synchronized(SensorController.listenersByOwner){
					SensorController.listenersByOwner.remove(backend);
				}
				backend.released = true;
				break;
			} default:
			{
				Log.w(backend.logTag, "Unknown model.");
			} }
	}
	
	/**
	 * Get supported sensor list.
	 * @return {@link java.util.List<Integer>} : Sensor type list.
	 */
	public List<Integer> getSupportedSensorList (){
		int[] supported = backend.usbControl.getSupportedSensors();
		List<Integer> list;
		// Returns null, not an empty list, when the device reports no sensor list.
		if(supported == null){
			Log.w(backend.logTag, "Not found supported sensor list.");
			list = null;
		} else {
			list = new ArrayList<>();
			for(int sensorType : supported){
				list.add(sensorType);
			}
		}
		return list;
	}
}
