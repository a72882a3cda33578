// Stand-in for the Samsung device SDK base interface (com.samsung.android.sdk.SsdkInterface), which
// can't be had here. Implemented by the tree's own gesture.Sgesture.
package com.samsung.android.sdk;

import android.content.Context;

public interface SsdkInterface {
	int getVersionCode();

	String getVersionName();

	void initialize(Context context) throws SsdkUnsupportedException;

	boolean isFeatureEnabled(int type);
}
