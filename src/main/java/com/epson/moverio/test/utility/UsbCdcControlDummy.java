/*
 * Wraps a device manager taken from a newly built DeviceInfoProvider so one text command can be
 * forwarded and its string reply returned. The constructor must run before sendUsbCdcCommand.
 */
package com.epson.moverio.test.utility;

import android.content.Context;

import com.epson.moverio.hardware.usb.UsbDeviceManager;
import com.epson.moverio.system.DeviceInfoProvider;

public class UsbCdcControlDummy {

	private final String TAG = UsbCdcControlDummy.class.getSimpleName();
	public Context context = null;
	public DeviceInfoProvider system = null;
	public UsbDeviceManager usbCdc = null;

	public UsbCdcControlDummy(Context context) {
		this.context = context;
		this.system = new DeviceInfoProvider(this.context);
		this.usbCdc = this.system.getDeviceManager();
	}

	public String sendUsbCdcCommand(String command) {
		return this.usbCdc.sendCommand(command);
	}
}
