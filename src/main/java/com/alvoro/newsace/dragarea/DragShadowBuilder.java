package com.alvoro.newsace.dragarea;

import android.graphics.Canvas;
import android.graphics.Point;
import android.view.View;

/**
 * Implementations fill shadowSize and shadowTouchPoint in onProvideShadowMetrics rather than
 * returning them.
 */
public interface DragShadowBuilder {

	/**
	 * Return the view that is being used as the drag representation.
	 */
	public View getView();

	/**
	 * Draw the shadow
	 */
	public void onDraw(Canvas canvas);

	/**
	 * Determine the dimensions of the shadow
	 */
	public void onProvideShadowMetrics(Point shadowSize, Point shadowTouchPoint);

}
