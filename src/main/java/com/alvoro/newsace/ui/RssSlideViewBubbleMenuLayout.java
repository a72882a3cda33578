/*
 * Sizes a bubble menu to a fraction of the shorter screen side, then passes screen info, show
 * requests and star or save image refreshes to the AtomMediaOptionMenuLayout inside it. initMenu
 * must run before the other methods, because each of them uses the menu layout it looks up.
 */
package com.alvoro.newsace.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.alvoro.newsace.R;

public class RssSlideViewBubbleMenuLayout extends LinearLayout {

	private static final int UPDATE_SIZE_DELAY = 20;
	/**
	 * Fraction of the shorter screen side used as the bubble's maximum length, on tablets and on
	 * phones.
	 */
	private static final float TABLET_LENGTH_RATIO = 0.7f;
	private static final float PHONE_LENGTH_RATIO = 0.9f;

	private int mMaxLength;
	
	private AtomMediaOptionMenuLayout mAtomMenuLayout;
	private int mNewHeight = Integer.MIN_VALUE;
	private int mPrevHeight = Integer.MIN_VALUE;

	public RssSlideViewBubbleMenuLayout(Context context) {
		super(context);
	}
	
	public RssSlideViewBubbleMenuLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RssSlideViewBubbleMenuLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void initMenu()
	{
		int primaryWidth = Util.getScreenWidth();
		int primaryHeight = Util.getScreenHeight();
		float bubbleRatio; // 70%, 90%
		float primaryScreensize = Math.min(primaryWidth, primaryHeight);
		
		if ( Util.isTabletSize()) {
			bubbleRatio = TABLET_LENGTH_RATIO;
		} else {
			bubbleRatio = PHONE_LENGTH_RATIO;
		}
		// Example: a 1080 by 1920 phone gives 1080 times 0.9, so a maximum length of 972 pixels.
		mMaxLength = (int) (primaryScreensize * bubbleRatio);
	
		// size the container of AtomMediaOptionMenuLayout to the bubble's maximum length
		View v = findViewById(R.id.atomMediaRootContainer);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(mMaxLength, LayoutParams.WRAP_CONTENT);
		v.setLayoutParams(lp);
		v.requestLayout();

		mAtomMenuLayout = (AtomMediaOptionMenuLayout)findViewById(R.id.atomMediaRootLayout);
		mAtomMenuLayout.init(this,primaryWidth,primaryHeight,mMaxLength);
		mAtomMenuLayout.initOptionMenu();
	}
	
	public void setScreenInfo(int width, int height,boolean isPortraitMode)
	{
		mAtomMenuLayout.setScreenInfo(width, height, isPortraitMode);
	}
	
	public void showBubble(RssSlideViewItem slideItemView, View v, int categoryId)
	{
		// Reuses the menu's earlier height and falls back to the maximum length when none is known
		// yet (zero or less).
		int height = mAtomMenuLayout.getOldHeight();
		if(height <= 0)
			height = mMaxLength;
		
		mAtomMenuLayout.showBubble(slideItemView, v, categoryId, mMaxLength, height);
	}

	
	public void setVisibility(boolean isShow)
	{
		mAtomMenuLayout.setVisibility(isShow);
	}
	
	public void updateStarImage()
	{
		mAtomMenuLayout.updateStarImageOnBubble();
	}
	
	public void updateSaveImage()
	{
		mAtomMenuLayout.updateSaveImageOnBubble();
	}
}
