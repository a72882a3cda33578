// Stand-in for the Mobclix ad SDK (com.mobclix.android.sdk.Mobclix), which can't be had here.
// Plain stand-in: there is no ad service to start or stop.
package com.mobclix.android.sdk;

import android.app.Activity;

public final class Mobclix {
	private Mobclix() {
	}

	public static void onCreate(Activity activity) {
	}

	public static void onStop(Activity activity) {
	}
}
