/*
 * Sets an asset typeface on a TextView, choosing the file by the default locale's country, then
 * adjusts the text size for the region once layout has finished.
 */
package com.alvoro.newsace.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import java.util.Locale;

public class DlgTitleTextView extends TextView {

	public DlgTitleTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public DlgTitleTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public DlgTitleTextView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		// Asset fonts and layout listeners are skipped in the layout editor preview.
		if (!this.isInEditMode()) {
			String s = "hyhdrm.ttf";
			if (!Locale.getDefault().getCountry().equalsIgnoreCase("kr")) {
				s = "Dungeon.ttf";
			}

			Typeface t = Typeface.createFromAsset(context.getAssets(), s);
			this.setTypeface(t);

			this.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							// Removing the listener first means the size is adjusted only after
							// the first global layout, not after every later one.
							DlgTitleTextView.this.getViewTreeObserver().removeGlobalOnLayoutListener(this);
							Util.adjustTextSizeForRegion(DlgTitleTextView.this);
						}
					});

		}
	}
}
