package com.alvoro.newsace.dragarea;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.alvoro.newsace.ui.OnDragReachedActionListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Root of the main screen that runs drag and drop for the views inside it. A drag starts with
 * startDrag; from then on this layout takes the touch stream, draws the shadow over its children
 * and sends DragEvents to the drop targets under the pointer. Targets must be descendants of this
 * layout. The two drop boxes win over the targets beneath them.
 */
public class DragArea extends FrameLayout {
	private static final int EDGE_NONE = 0;
	private static final int EDGE_UP = 1;
	private static final int EDGE_DOWN = 2;
	private static final int EDGE_LEFT = 3;
	private static final int EDGE_RIGHT = 4;

	// drop targets keyed by their listener
	private final LinkedHashMap<com.alvoro.newsace.dragarea.OnDragListener, View> mDroppables = new LinkedHashMap<com.alvoro.newsace.dragarea.OnDragListener, View>();
	private View mDropbox = null;
	private com.alvoro.newsace.dragarea.OnDragListener mDropboxListener = null;
	private View mFolderDropbox = null;
	private com.alvoro.newsace.dragarea.OnDragListener mFolderDropboxListener = null;
	private OnDragReachedActionListener mOnDragReachedActionListener = null;

	private boolean mDragging = false;
	private boolean mChildrenCancelled = false;
	private Bundle mDragData = null;
	private com.alvoro.newsace.dragarea.DragShadowBuilder mShadowBuilder = null;
	private final Point mShadowSize = new Point();
	private final Point mShadowTouchPoint = new Point();
	private int mX;
	private int mY;
	private com.alvoro.newsace.dragarea.OnDragListener mHovered = null;
	private int mEdge = EDGE_NONE;
	private final Rect mTmpRect = new Rect();

	public DragArea(Context context) {
		super(context);
	}

	public DragArea(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DragArea(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Registers a drop target. The targets of views that left the layout (rebuilt tables) are
	 * dropped first; the new view may not be added yet.
	 */
	public void addDragListener(View target, com.alvoro.newsace.dragarea.OnDragListener l) {
		removeGoneTargets(false);
		mDroppables.put(l, target);
	}

	/**
	 * The drop box of the copy or delete action. A later call replaces the earlier box.
	 */
	public void setDropboxListener(View box, com.alvoro.newsace.dragarea.OnDragListener l) {
		mDropbox = box;
		mDropboxListener = l;
	}

	public void setDropBoxListenerForFolder(View box, com.alvoro.newsace.dragarea.OnDragListener l) {
		mFolderDropbox = box;
		mFolderDropboxListener = l;
	}

	public void setOnDragReachedActionListener(OnDragReachedActionListener l) {
		mOnDragReachedActionListener = l;
	}

	public boolean isDragging() {
		return mDragging;
	}

	/**
	 * Starts a drag of shadow.getView(). The pointer starts at the shadow's touch point on that view.
	 */
	public void startDrag(Bundle data, com.alvoro.newsace.dragarea.DragShadowBuilder shadow) {
		mDragData = data;
		mShadowBuilder = shadow;
		shadow.onProvideShadowMetrics(mShadowSize, mShadowTouchPoint);

		View v = shadow.getView();
		v.getDrawingRect(mTmpRect);
		offsetDescendantRectToMyCoords(v, mTmpRect);
		mX = mTmpRect.left + mShadowTouchPoint.x;
		mY = mTmpRect.top + mShadowTouchPoint.y;

		removeGoneTargets(true);

		mDragging = true;
		mChildrenCancelled = false;
		mHovered = null;
		mEdge = EDGE_NONE;
		sendToAll(DragEvent.ACTION_DRAG_STARTED, null);
		invalidate();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (!mDragging) {
			return super.dispatchTouchEvent(ev);
		}

		// the children lose the gesture once the drag has started
		if (!mChildrenCancelled) {
			MotionEvent cancel = MotionEvent.obtain(ev);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.dispatchTouchEvent(cancel);
			cancel.recycle();
			mChildrenCancelled = true;
		}

		mX = (int) ev.getX();
		mY = (int) ev.getY();

		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			moveTo();
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			drop();
			break;
		case MotionEvent.ACTION_CANCEL:
			if (mHovered != null) {
				mHovered.onDrag(getTarget(mHovered), new DragEvent(mDragData, DragEvent.ACTION_DRAG_EXITED));
			}
			endDrag(null);
			break;
		}
		return true;
	}

	private void moveTo() {
		com.alvoro.newsace.dragarea.OnDragListener target = findTarget(mX, mY);
		if (target != mHovered) {
			if (mHovered != null) {
				mHovered.onDrag(getTarget(mHovered), new DragEvent(mDragData, DragEvent.ACTION_DRAG_EXITED));
			}
			mHovered = target;
			if (target != null) {
				target.onDrag(getTarget(target), new DragEvent(mDragData, DragEvent.ACTION_DRAG_ENTERED));
			}
		}
		if (target != null) {
			target.onDrag(getTarget(target), new DragEvent(mDragData, DragEvent.ACTION_DRAG_LOCATION));
		}
		checkEdge();
	}

	/**
	 * Reports once each time the pointer comes within a tenth of the size of an edge.
	 */
	private void checkEdge() {
		int bandX = getWidth() / 10;
		int bandY = getHeight() / 10;
		int edge = EDGE_NONE;
		if (mX < bandX) {
			edge = EDGE_LEFT;
		} else if (mX > getWidth() - bandX) {
			edge = EDGE_RIGHT;
		} else if (mY < bandY) {
			edge = EDGE_UP;
		} else if (mY > getHeight() - bandY) {
			edge = EDGE_DOWN;
		}

		if (edge != mEdge) {
			mEdge = edge;
			if (mOnDragReachedActionListener != null) {
				switch (edge) {
				case EDGE_UP:
					mOnDragReachedActionListener.onDragReachedUp();
					break;
				case EDGE_DOWN:
					mOnDragReachedActionListener.onDragReachedDown();
					break;
				case EDGE_LEFT:
					mOnDragReachedActionListener.onDragReachedLeft();
					break;
				case EDGE_RIGHT:
					mOnDragReachedActionListener.onDragReachedRight();
					break;
				}
			}
		}
	}

	private void drop() {
		com.alvoro.newsace.dragarea.OnDragListener target = findTarget(mX, mY);
		if (mHovered != null && mHovered != target) {
			mHovered.onDrag(getTarget(mHovered), new DragEvent(mDragData, DragEvent.ACTION_DRAG_EXITED));
		}
		// end the drag first, so a drop that rebuilds the targets does not meet a running drag
		endDrag(target);
		if (target != null) {
			target.onDrag(getTarget(target), new DragEvent(mDragData, DragEvent.ACTION_DROP));
		}
	}

	private void endDrag(com.alvoro.newsace.dragarea.OnDragListener except) {
		mDragging = false;
		mHovered = null;
		View v = mShadowBuilder.getView();
		mShadowBuilder = null;
		if (v != null) {
			v.destroyDrawingCache();
		}
		sendToAll(DragEvent.ACTION_DRAG_ENDED, except);
		invalidate();
	}

	private void sendToAll(int action, com.alvoro.newsace.dragarea.OnDragListener except) {
		ArrayList<com.alvoro.newsace.dragarea.OnDragListener> all = new ArrayList<com.alvoro.newsace.dragarea.OnDragListener>(mDroppables.keySet());
		if (mDropboxListener != null) {
			all.add(mDropboxListener);
		}
		if (mFolderDropboxListener != null) {
			all.add(mFolderDropboxListener);
		}
		for (com.alvoro.newsace.dragarea.OnDragListener l : all) {
			if (l != except) {
				l.onDrag(getTarget(l), new DragEvent(mDragData, action));
			}
		}
	}

	/**
	 * Removes the targets whose views are no longer inside this layout; with unattached also those
	 * whose views are in no window.
	 */
	private void removeGoneTargets(boolean unattached) {
		Iterator<View> it = mDroppables.values().iterator();
		while (it.hasNext()) {
			View v = it.next();
			if ((unattached && v.getWindowToken() == null) || !isDescendant(v)) {
				it.remove();
			}
		}
	}

	private View getTarget(com.alvoro.newsace.dragarea.OnDragListener l) {
		if (l == mDropboxListener) {
			return mDropbox;
		}
		if (l == mFolderDropboxListener) {
			return mFolderDropbox;
		}
		return mDroppables.get(l);
	}

	private com.alvoro.newsace.dragarea.OnDragListener findTarget(int x, int y) {
		if (hits(mDropbox, x, y)) {
			return mDropboxListener;
		}
		if (hits(mFolderDropbox, x, y)) {
			return mFolderDropboxListener;
		}
		com.alvoro.newsace.dragarea.OnDragListener found = null;
		for (Map.Entry<com.alvoro.newsace.dragarea.OnDragListener, View> e : mDroppables.entrySet()) {
			if (hits(e.getValue(), x, y)) {
				found = e.getKey();
			}
		}
		return found;
	}

	private boolean hits(View v, int x, int y) {
		if (v == null || !v.isShown() || !isDescendant(v)) {
			return false;
		}
		v.getDrawingRect(mTmpRect);
		offsetDescendantRectToMyCoords(v, mTmpRect);
		return mTmpRect.contains(x, y);
	}

	private boolean isDescendant(View v) {
		Object p = v.getParent();
		while (p instanceof View) {
			if (p == this) {
				return true;
			}
			p = ((View) p).getParent();
		}
		return false;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mDragging && mShadowBuilder != null) {
			canvas.save();
			canvas.translate(mX - mShadowTouchPoint.x, mY - mShadowTouchPoint.y);
			canvas.clipRect(0, 0, mShadowSize.x, mShadowSize.y);
			mShadowBuilder.onDraw(canvas);
			canvas.restore();
		}
	}
}
