// Stand-in for the S Pen SDK entry point (com.samsung.android.sdk.pen.Spen), which can't be had here.
// The stand-in pen package is plain Java and runs on any device, so initialize() never fails;
// DEVICE_PEN is enabled when the device has a stylus input device.
package com.samsung.android.sdk.pen;

import android.content.Context;
import android.view.InputDevice;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class Spen {
	public static final int DEVICE_PEN = 0;

	public Spen() {
	}

	public void initialize(Context context) throws SsdkUnsupportedException {
	}

	public boolean isFeatureEnabled(int type) {
		if (type != DEVICE_PEN) {
			return false;
		}
		for (int id : InputDevice.getDeviceIds()) {
			InputDevice device = InputDevice.getDevice(id);
			if (device != null && device.supportsSource(InputDevice.SOURCE_STYLUS)) {
				return true;
			}
		}
		return false;
	}
}
