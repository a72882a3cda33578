// Stand-in for the S Pen SDK image object (com.samsung.android.sdk.pen.document.SpenObjectImage):
// a picture drawn into a rectangle of the page.
package com.samsung.android.sdk.pen.document;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

public class SpenObjectImage extends SpenObjectBase {
	private Bitmap mImage;
	private final RectF mRect = new RectF();

	public SpenObjectImage() {
	}

	/** Keeps its own copy, as the SDK does, so the caller may recycle the bitmap at once. */
	public void setImage(Bitmap bitmap) {
		mImage = bitmap.copy(Bitmap.Config.ARGB_8888, false);
	}

	public void setRect(RectF rect, boolean regionOnly) {
		mRect.set(rect);
	}

	@Override
	public void draw(Canvas canvas) {
		if (mImage != null) {
			canvas.drawBitmap(mImage, null, mRect, null);
		}
	}
}
