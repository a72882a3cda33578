// Stand-in for the Mobclix ad SDK view (com.mobclix.android.sdk.MobclixAdView), which can't be had here.
// Plain stand-in: a View of the ad's size that shows a grey box with the word "Ad". No ad is ever
// requested, so getAd() loads nothing and the listeners are never called.
package com.mobclix.android.sdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class MobclixAdView extends View {
	private final int mWidthDp;
	private final int mHeightDp;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	MobclixAdView(Context context, AttributeSet attrs, int widthDp, int heightDp) {
		super(context, attrs);
		mWidthDp = widthDp;
		mHeightDp = heightDp;
	}

	public void getAd() {
	}

	public void cancelAd() {
	}

	public void pause() {
	}

	public void destroy() {
	}

	public void addMobclixAdViewListener(MobclixAdViewListener listener) {
	}

	public void setAllowAutoplay(boolean allow) {
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize((int) (mWidthDp * density), widthMeasureSpec),
				resolveSize((int) (mHeightDp * density), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.LTGRAY);
		mPaint.setColor(Color.DKGRAY);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setTextSize(getHeight() / 3f);
		canvas.drawText("Ad", getWidth() / 2f, (getHeight() + mPaint.getTextSize()) / 2f, mPaint);
	}
}
