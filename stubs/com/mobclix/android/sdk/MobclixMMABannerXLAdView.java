// Stand-in for the Mobclix 320x50 banner view (com.mobclix.android.sdk.MobclixMMABannerXLAdView):
// a placeholder box, see MobclixAdView.
package com.mobclix.android.sdk;

import android.content.Context;
import android.util.AttributeSet;

public class MobclixMMABannerXLAdView extends MobclixAdView {
	public MobclixMMABannerXLAdView(Context context) {
		this(context, null);
	}

	public MobclixMMABannerXLAdView(Context context, AttributeSet attrs) {
		super(context, attrs, 320, 50);
	}
}
