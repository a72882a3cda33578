/*
 * TextView for slide text that pads its bottom so only whole lines fit in its height.
 */
package com.alvoro.newsace.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class RssSlideTextView extends TextView {

	public RssSlideTextView(Context context) {
		super(context);
		init();
	}

	public RssSlideTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public RssSlideTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateHeight(h);
	}
	
	/**
	 * Example: height 100 px with line height 30 px gives 10 px bottom padding, leaving 90 px for
	 * three lines; other padding is reset to 0.
	 */
	private void updateHeight(int height) {
		if (height > 0) {
			int excessHeight = height % getLineHeight();
			setPadding(0, 0, 0, excessHeight);
		}
	}
	
	/**
	 * Drops font padding and adds 3 px per line, which getLineHeight includes in updateHeight.
	 */
	private void init() {
		setIncludeFontPadding(false);
		int lineSpacingAdjust = 3;
		setLineSpacing(lineSpacingAdjust, 1.0f);
	}
	
}
