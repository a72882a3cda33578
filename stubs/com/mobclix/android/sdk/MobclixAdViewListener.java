// Stand-in for the Mobclix ad SDK listener (com.mobclix.android.sdk.MobclixAdViewListener).
package com.mobclix.android.sdk;

/**
 * Callbacks an ad view reports to its listener; in this stub MobclixAdView discards the listener,
 * so none is ever called.
 */
public interface MobclixAdViewListener {
	String keywords();

	String query();

	void onAdClick(MobclixAdView view);

	void onCustomAdTouchThrough(MobclixAdView view, String url);

	void onSuccessfulLoad(MobclixAdView view);

	void onFailedLoad(MobclixAdView view, int errorCode);

	boolean onOpenAllocationLoad(MobclixAdView view, int openAllocationCode);
}
