/*
 * Decodes one raw USB HID sensor report into scaled float values, a SensorManager type constant,
 * an accuracy and a receive timestamp. The constructor reads the first header byte to pick the
 * sensor kind. From that kind and the report length it derives the value width, the bytes skipped
 * after the header, the trailing accuracy bytes and a power-of-ten scale. It then reads each
 * little-endian value and converts it to SensorManager units, leaving all results in public
 * fields.
 */
package com.epson.moverio.hardware.sensor;

import android.util.Log;

import java.nio.ByteBuffer;

/**
 * Sensor data.
 *
 */
public class SensorData {

	public final String TAG = SensorData.class.getSimpleName();

	/**
	 * Set by the constructor from the header type and report length; the decoding loop reads
	 * widths of 1, 2 and 4 bytes.
	 */
	public int bytesPerValue = 4;
	public float scale = UNIT_SCALE;
	/**
	 * Bytes after the last value; when positive, the final byte is taken as the accuracy.
	 */
	public int trailingBytes = 0;
	/**
	 * Bytes skipped between the three-byte header and the first value.
	 */
	public int extraHeaderBytes = 0;
	public int accuracy = 0;
	public int type = 0;
	public long timestamp = 0;
	/**
	 * Stays null for a null or empty report and for an unknown header type.
	 */
	public float[] values = null;

	/**
	 * Unit scale
	 */
	public static final float UNIT_SCALE = (float) Math.pow(10.0, 0);
	/**
	 * Powers of ten applied to raw integers; a 4-byte accelerometer reading uses 10^-8, a 2-byte
	 * one 10^-2.
	 */
	private static final float SCALE_1P = (float) Math.pow(10.0, 1);
	private static final float SCALE_2P = (float) Math.pow(10.0, 2);
	private static final float SCALE_3P = (float) Math.pow(10.0, 3);
	private static final float SCALE_4P = (float) Math.pow(10.0, 4);
	private static final float SCALE_5P = (float) Math.pow(10.0, 5);
	private static final float SCALE_6P = (float) Math.pow(10.0, 6);
	private static final float SCALE_7P = (float) Math.pow(10.0, 7);
	public static final float SCALE_NEG8 = (float) Math.pow(10.0, -8);
	private static final float SCALE_NEG7 = (float) Math.pow(10.0, -7);
	public static final float SCALE_NEG6 = (float) Math.pow(10.0, -6);
	private static final float SCALE_NEG5 = (float) Math.pow(10.0, -5);
	public static final float SCALE_NEG4 = (float) Math.pow(10.0, -4);
	private static final float SCALE_NEG3 = (float) Math.pow(10.0, -3);
	public static final float SCALE_NEG2 = (float) Math.pow(10.0, -2);
	public static final float SCALE_NEG1 = (float) Math.pow(10.0, -1);
	
	/**
	 * Constructor
	 * @param values Raw data
	 */
	public SensorData(byte[] values) {
		
		// A null or empty report leaves every field at its default. Any other report needs at
		// least three bytes, since the header copy reads three.
		if (null != values && values.length > 0){
			
			// The stamp is the host's monotonic clock at parse time, not a time carried in the
			// report.
			timestamp = System.nanoTime();
		
			byte type[] = new byte[3];
			System.arraycopy(values, 0,type, 0, type.length);
			switch(type[0]){
				case (byte)0x02: //accelerometer
					// Three axes share the bytes after the header: a 9-byte report gives (9-3)/3 =
					// 2 bytes per axis and scale 10^-2. Widths other than 2 or 4 keep the unit
					// scale.
					this.bytesPerValue = (values.length - 3) / 3;
					if(2 == this.bytesPerValue){
						this.scale = SCALE_NEG2;
					} else if (4 == this.bytesPerValue){
						this.scale = SCALE_NEG8;
					}
					break;
				case (byte)0x04: //gyroscope
					this.bytesPerValue = (values.length - 3) / 3;
					if(2 == this.bytesPerValue){
						this.scale = SCALE_NEG1;
					} else if (4 == this.bytesPerValue){
						this.scale = SCALE_NEG6;
					}
					break;
				case (byte)0x06: //magnetic field, optionally followed by one accuracy byte
					this.extraHeaderBytes = 0;
					// Any remainder after three axes is the accuracy byte: a 10-byte report gives
					// (10-3)%3 = 1 trailing byte and (10-3-1)/3 = 2 bytes per axis. A remainder of
					// 2 is only logged and is still excluded from the values.
					this.trailingBytes = (values.length - 3) % 3;
					if((this.trailingBytes != 0) && (1 != this.trailingBytes)){
						Log.w(TAG, "Accuracy data size is unknown.");
					}
					this.bytesPerValue = (values.length - 3 - this.extraHeaderBytes - this.trailingBytes) / 3;
					if(2 == this.bytesPerValue){
						this.scale = UNIT_SCALE;
					} else if (4 == this.bytesPerValue){
						this.scale = SCALE_NEG4;
					}
					break;
				case (byte)0x08: //rotation vector, optionally followed by one accuracy byte
					this.extraHeaderBytes = 0;
					// Same split for four components: a 20-byte report gives (20-3)%4 = 1 trailing
					// byte and (20-3-1)/4 = 4 bytes each.
					this.trailingBytes = (values.length - 3) % 4;
					if((this.trailingBytes != 0) && (1 != this.trailingBytes)){
						Log.w(TAG, "Accuracy data size is unknown.");
					}
					this.bytesPerValue = (values.length - 3 - this.extraHeaderBytes - this.trailingBytes) / 4;
					if(2 == this.bytesPerValue){
						this.scale = SCALE_NEG2;
					} else if (4 == this.bytesPerValue){
						this.scale = SCALE_NEG8;
					}
					break;
				case (byte)0x0A: //light
					// Light carries one value, so its width is every byte after the header.
					this.bytesPerValue = (values.length - 3) / 1;
					if((2 == this.bytesPerValue)||(4 == this.bytesPerValue)){
						this.scale = UNIT_SCALE;
					}
					break;
				case (byte)0x0C: //linear acceleration
					this.bytesPerValue = (values.length - 3) / 3;
					if(2 == this.bytesPerValue){
						this.scale = SCALE_NEG2;
					} else if (4 == this.bytesPerValue){
						this.scale = SCALE_NEG8;
					}
					break;
				case (byte)0x0E: //gravity
					this.bytesPerValue = (values.length - 3) / 3;
					if(2 == this.bytesPerValue){
						this.scale = SCALE_NEG2;
					} else if (4 == this.bytesPerValue){
						this.scale = SCALE_NEG8;
					}
					break;
				case (byte)0x10: //game rotation vector
					this.extraHeaderBytes = 0;
					this.trailingBytes = 0;
					// Here the width is fixed at 4 whatever the length; the value count still
					// comes from the length.
					this.bytesPerValue = 4;
					this.scale = SCALE_NEG8;
					break;
				case (byte)0x12: //uncalibrated accelerometer
					// One extra byte after the header is skipped before the values.
					this.extraHeaderBytes = 1;
					this.trailingBytes = 0;
					this.bytesPerValue = 4;
					this.scale = SCALE_NEG8;
					break;
				case (byte)0x14: //uncalibrated gyroscope
					this.extraHeaderBytes = 1;
					this.trailingBytes = 0;
					this.bytesPerValue = 4;
					this.scale = SCALE_NEG6;
					break;
				case (byte)0x16: //uncalibrated magnetic field
					this.extraHeaderBytes = 1;
					this.trailingBytes = 0;
					this.bytesPerValue = 4;
					this.scale = SCALE_NEG4;
					break;
				case (byte)0x18: //motion / stationary detect
				case (byte)0x1A: //headset tap detect
					this.extraHeaderBytes = 1;
					this.trailingBytes = 0;
					this.bytesPerValue = 1;
					this.scale = UNIT_SCALE;
					break;
				default:
					Log.w(TAG, "Unknown usb sensor hid type. (#"+type[0]+")");
					// Unknown kinds return with values still null, though the timestamp is already
					// set.
					return;
			}
			
			// Integer division drops leftover bytes that cannot form a full value.
			this.values = new float[(values.length - 3 - this.extraHeaderBytes - this.trailingBytes) / this.bytesPerValue];
			for (int index = 3 + this.extraHeaderBytes; index < values.length-this.trailingBytes; index+=this.bytesPerValue) {
				byte vs[] = new byte[this.bytesPerValue];

				// Values are little endian; reverse them for ByteBuffer.
				for(int i=0; i<vs.length; i++){
					// Reversing puts the most significant byte first, as ByteBuffer's default
					// big-endian order expects: bytes E8 03 become 03 E8, read as 1000.
					vs[i] = values[index + vs.length - i - 1];
				}
				int value = 0;
				switch (vs.length) {
				case 1:
					// All three widths are read as signed and sign-extended into the int.
					value = vs[0];
					break;
				case 2:
					value = ByteBuffer.wrap(vs).getShort();
					break;
				case 4:
					value = ByteBuffer.wrap(vs).getInt();
					break;
				default:
					// Other widths leave value at 0, but the slot is still written below.
					Log.w(TAG, "Unknown report size.");
				}
				switch(type[0]){
				case (byte)0x02:
					//TYPE_ACCELEROMETER
					//1 Gravity = 9.80665
					this.type = SensorManager.TYPE_ACCELEROMETER;
					//-(1 Gravity) * value * scale
					this.values[(index-3)/this.bytesPerValue] =  (-1) * value * 9.80665f * this.scale;
					break;
				case (byte)0x04:
					//TYPE_GYROSCOPE
					this.type = SensorManager.TYPE_GYROSCOPE;
					//( Pi / 180 * degree/sec ) * value * scale
					this.values[(index-3)/this.bytesPerValue] = (value*(float)Math.PI/180f) * this.scale;
					break;
				case (byte)0x06:
					//TYPE_MAGNETIC_FIELD
					this.type = SensorManager.TYPE_MAGNETIC_FIELD;
					//( value / 10 ) * scale
					this.values[(index-3)/this.bytesPerValue] = (value/10f) * this.scale;
					break;
				case (byte)0x08:
					//TYPE_ROTATION_VECTOR
					this.type = SensorManager.TYPE_ROTATION_VECTOR;
					//value * scale
					this.values[(index-3)/this.bytesPerValue] = value * this.scale;
					break;
				case (byte)0x0A:
					//TYPE_LIGHT
					this.type = SensorManager.TYPE_LIGHT;
					//value
					this.values[(index-3)/this.bytesPerValue] = value;
					break;
				case (byte)0x0C:
					//TYPE_LINEAR_ACCELERATION
					this.type = SensorManager.TYPE_LINEAR_ACCELERATION;
					//(1 Gravity) * value * scale
					this.values[(index-3)/this.bytesPerValue] = value * 9.80665f * this.scale;
					break;
				case (byte)0x0E:
					//TYPE_GRAVITY
					this.type = SensorManager.TYPE_GRAVITY;
					//(1 Gravity) * value * scale
					this.values[(index-3)/this.bytesPerValue] = value * 9.80665f * this.scale;
					break;
				case (byte)0x10:
					//TYPE_GAME_ROTATION_VECTOR
					this.type = SensorManager.TYPE_GAME_ROTATION_VECTOR;
					//value * scale
					this.values[(index-(3 + this.extraHeaderBytes))/this.bytesPerValue] = value * this.scale;
					break;
				case (byte)0x12:
					//TYPE_ACCELEROMETER_UNCALIBRATED
					this.type = SensorManager.TYPE_ACCELEROMETER_UNCALIBRATED;
					//(1 Gravity) * value * scale
					this.values[(index-(3 + this.extraHeaderBytes))/this.bytesPerValue] = (value*9.80665f) * this.scale;
					break;
				case (byte)0x14:
					//TYPE_GYROSCOPE_UNCALIBRATED
					this.type = SensorManager.TYPE_GYROSCOPE_UNCALIBRATED;
					//( Pi / 180 * degree/sec ) * value * scale
					this.values[(index-(3 + this.extraHeaderBytes))/this.bytesPerValue] = (value*(float)Math.PI/180f)* this.scale;
					break;
				case (byte)0x16:
					//TYPE_MAGNETIC_FIELD_UNCALIBRATED
					this.type = SensorManager.TYPE_MAGNETIC_FIELD_UNCALIBRATED;
					//( value / 10 ) * scale
					this.values[(index-(3 + this.extraHeaderBytes))/this.bytesPerValue] = (value/10f) * this.scale;
					break;
				case (byte)0x18:
					// The value selects the type: 0 reports motion, 1 stationary; any other value
					// keeps the type set so far and is still stored.
					if (value == 0) {
						//TYPE_MOTION_DETECT
						this.type = SensorManager.TYPE_MOTION_DETECT;
					} else if (1 == value) {
						//TYPE_STATIONARY_DETECT
						this.type = SensorManager.TYPE_STATIONARY_DETECT;
					} else {
						Log.w(TAG, "Unknown sensor type. USB_SENSOR_HID_TYPE_MOTION_AND_STATIONARY_DETECT");
					}
					this.values[(index-(3 + this.extraHeaderBytes))/this.bytesPerValue] = value * this.scale;
					break;
				case (byte)0x1A:
					//TYPE_HEADSET_TAP_DETECT
					this.type = SensorManager.TYPE_HEADSET_TAP_DETECT;
					this.values[(index-(3 + this.extraHeaderBytes))/this.bytesPerValue] = value * this.scale;
					break;
				default:
					Log.w(TAG, "Unknown usb sensor hid type.");
					return;
				}
			}
			
			if(this.trailingBytes > 0){
				// The final byte is stored sign-extended as the accuracy; without a trailing byte
				// the accuracy defaults to high.
				this.accuracy = values[values.length-1];
			} else {
				this.accuracy = SensorManager.SENSOR_DATA_ACCURACY_HIGH;
			}
		}
	}
}
