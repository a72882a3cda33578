// Stand-in for the Mobclix 300x250 rectangle view (com.mobclix.android.sdk.MobclixIABRectangleMAdView):
// a placeholder box, see MobclixAdView.
package com.mobclix.android.sdk;

import android.content.Context;
import android.util.AttributeSet;

public class MobclixIABRectangleMAdView extends MobclixAdView {
	public MobclixIABRectangleMAdView(Context context) {
		this(context, null);
	}

	public MobclixIABRectangleMAdView(Context context, AttributeSet attrs) {
		super(context, attrs, 300, 250);
	}
}
