// Stand-in for the Samsung device SDK vendor check (com.samsung.android.sdk.SsdkVendorCheck):
// answers from the device's Build.MANUFACTURER.
package com.samsung.android.sdk;

import android.os.Build;

public final class SsdkVendorCheck {
	private SsdkVendorCheck() {
	}

	public static boolean isSamsungDevice() {
		return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
	}
}
