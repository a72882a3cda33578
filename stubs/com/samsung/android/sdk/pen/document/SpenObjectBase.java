// Stand-in for the S Pen SDK page object (com.samsung.android.sdk.pen.document.SpenObjectBase):
// something kept on a SpenPageDoc that paints itself onto the page.
package com.samsung.android.sdk.pen.document;

import android.graphics.Canvas;

public abstract class SpenObjectBase {
	/** Paints the object in page coordinates (used by the stand-in's surface view and capture). */
	public abstract void draw(Canvas canvas);
}
