// Stand-in for the Flurry analytics SDK (com.flurry.android.FlurryAgent), which can't be had here.
// Plain stand-in: sessions and page views are not recorded or sent anywhere.
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {
	private FlurryAgent() {
	}

	public static void onStartSession(Context context, String apiKey) {
	}

	public static void setContinueSessionMillis(long millis) {
	}

	public static void onPageView() {
	}

	public static void onEndSession(Context context) {
	}
}
