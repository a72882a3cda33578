/*
 * Supplies a drag shadow with a fixed size and touch point, both set at construction, drawn from
 * the given view's drawing cache at alpha 150 of 255, about 59 percent opacity.
 */
package com.alvoro.newsace.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.View;

import com.alvoro.newsace.dragarea.DragShadowBuilder;

/**
 * Alternative implementation of the DragShadowBuilder.<br>
 * this class allows to define size of the shadow and draws the shadow with alpha transparency.
 *
 */
public class MainDrawableDragShadowBuilder implements DragShadowBuilder {
	private Bitmap mBm;
	private Paint mPaint;
	private Point mTouchPoint;
	private int mWidth;
	private int mHeight;
	private View mView;

	public MainDrawableDragShadowBuilder(View view, int w, int h, Point touchPoint) {
		mView = view;
		mTouchPoint = touchPoint;

		mWidth = w;
		mHeight = h;

		mPaint = new Paint();
		mPaint.setAlpha(150);

		mBm = view.getDrawingCache();
	}

	@Override
	public View getView () {
		return mView;
	}

	@Override
	public void onProvideShadowMetrics(Point shadowSize, Point touchPoint) {
		shadowSize.x = mWidth;
		shadowSize.y = mHeight;
		touchPoint.x = mTouchPoint.x;
		touchPoint.y = mTouchPoint.y;
	}

	@Override
	public void onDraw(Canvas canvas) {
		// The cached bitmap may be null or recycled by the time the shadow is drawn, so the view's
		// cache is fetched again, and nothing is drawn if it is still null.
		if (mBm == null || mBm.isRecycled()) {
			mBm = mView.getDrawingCache();
		}
		if (mBm != null) {
			canvas.drawBitmap(mBm, 0, 0, mPaint);
		}
	}

}
