/*
 * Shows text on a single line with an ellipsis at its end; all three constructors run init() so
 * this holds however the view is created, and setTitle shows null as empty text.
 */
package com.alvoro.newsace.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The feed title in the article screen's header: one line, ellipsized at the end.
 */
public class CustomTitleView extends TextView {

	public CustomTitleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public CustomTitleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CustomTitleView(Context context) {
		super(context);
		init();
	}

	private void init() {
		setSingleLine(true);
		setEllipsize(TextUtils.TruncateAt.END);
	}

	public void setTitle(String title) {
		setText(title == null ? "" : title);
	}
}
