package com.alvoro.newsace.dragarea;

import android.view.View;

/**
 * Implement this to receive events when a view is being dragged.
 */
public interface OnDragListener {

	/**
	 * DragEvent here is this package's type, not the platform one, since it is not imported.
	 */
	public void onDrag(View v, DragEvent event);

}
