package com.alvoro.newsace.dragarea;

import android.os.Bundle;

/**
 * One drag event sent by DragArea to a drop target. The action values are the same as the
 * platform's android.view.DragEvent, and the bundle is the one given to DragArea.startDrag.
 */
public class DragEvent {
	public static final int ACTION_DRAG_STARTED = 1;
	public static final int ACTION_DRAG_LOCATION = 2;
	public static final int ACTION_DROP = 3;
	public static final int ACTION_DRAG_ENDED = 4;
	public static final int ACTION_DRAG_ENTERED = 5;
	public static final int ACTION_DRAG_EXITED = 6;

	private final Bundle mBundle;
	private final int mAction;

	public DragEvent(Bundle data, int action) {
		mBundle = data;
		mAction = action;
	}

	public int getAction() {
		return mAction;
	}

	public Bundle getBundle() {
		return mBundle;
	}
}
