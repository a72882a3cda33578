/*
 * A ScrollView that passes each scroll-position change to one optional listener, along with itself
 * and the new and old offsets.
 */
package com.alvoro.newsace.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class ShelfScrollView extends ScrollView {
	
	 public interface OnScrollViewListener {
		 void onScrollChanged (ShelfScrollView v, int l, int t, int oldl, int oldt);
	 }

    private OnScrollViewListener mScrollViewListener = null;

    public ShelfScrollView(Context context) {

        super(context);
    }

    public ShelfScrollView(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);
    }

    public ShelfScrollView(Context context, AttributeSet attrs) {

        super(context, attrs);
    }

    public void setScrollViewListener(OnScrollViewListener scrollViewListener) {

        this.mScrollViewListener = scrollViewListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The superclass runs first, so the listener sees the view after ScrollView has handled
        // the change.
        super.onScrollChanged(l, t, oldl, oldt);
        // The listener stays null until setScrollViewListener is called; a later call replaces it,
        // and passing null stops the callbacks.
        if (mScrollViewListener != null) {
            mScrollViewListener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }

}
