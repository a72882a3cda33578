/*
 * Lays out an adapter's items as equal-width cells in one row and scrolls them sideways by an
 * offset kept in mScrollX, not by the View's own scroll. layoutChildren works out the visible
 * position range from that offset and the cell width, keeps the children still in range, and
 * fetches missing cells from the adapter with recycled views as convert views. Drags call
 * scrollByX, a fast release starts a Scroller fling that computeScroll steps each frame, and a
 * release without a drag becomes performItemClick on the cell under the finger. Each change of
 * scroll state goes to the OnHorizontalScrollListener.
 */
package com.alvoro.newsace.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.ArrayList;

/**
 * A one-row list of fixed-size cells that scrolls sideways (the article strip of the portrait
 * article screen). Only the visible cells exist as children; cells leaving the screen are handed
 * back to the adapter as convert views. Scroll states are the AbsListView.OnScrollListener ones.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	public interface OnHorizontalScrollListener {
		void onScrollStateChanged(HorizontalListView view, int scrollState);
	}

	private ListAdapter mAdapter;
	private int mItemWidth = 0;
	private int mItemHeight = 0;
	/**
	 * Offset in pixels of the row's left edge, kept between 0 and count times cell width less view
	 * width by clampScroll.
	 */
	private int mScrollX = 0;
	/**
	 * Adapter position of child 0; children always hold consecutive positions starting here.
	 */
	private int mFirstPosition = 0;
	private int mSelectedPosition = INVALID_POSITION;
	/**
	 * Set when the adapter, its data or the cell size changes; the next layout then recycles every
	 * child so each visible cell is bound anew.
	 */
	private boolean mDataChanged = false;
	/**
	 * Detached cells waiting to be reused as convert views; addCell takes from the end of the
	 * list.
	 */
	private final ArrayList<View> mRecycled = new ArrayList<View>();
	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private int mTouchSlop;
	private int mMinFlingVelocity;
	private int mMaxFlingVelocity;
	private float mDownX;
	private float mLastX;
	private boolean mIsBeingDragged = false;
	private int mScrollState = OnScrollListener.SCROLL_STATE_IDLE;
	private OnHorizontalScrollListener mOnHorizontalScrollListener;

	/**
	 * Both callbacks only mark the data changed and ask for layout, so the cells are rebuilt on
	 * the next layout pass rather than here.
	 */
	private DataSetObserver mDataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			mDataChanged = true;
			requestLayout();
			invalidate();
		}

		@Override
		public void onInvalidated() {
			mDataChanged = true;
			requestLayout();
			invalidate();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		// Touch slop and fling velocity limits come scaled to the display density.
		ViewConfiguration configuration = ViewConfiguration.get(context);
		mTouchSlop = configuration.getScaledTouchSlop();
		mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity();
		mMaxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
	}

	/**
	 * Every cell gets this size.
	 */
	public void setItemSize(int w, int h) {
		mItemWidth = w;
		mItemHeight = h;
		mDataChanged = true;
		requestLayout();
	}

	public void setOnHorizontalScrollListener(OnHorizontalScrollListener l) {
		mOnHorizontalScrollListener = l;
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The observer moves to the new adapter, and old children and recycled views are dropped
		// because they came from the old adapter; the scroll returns to the first cell.
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mDataObserver);
		}
		removeAllViewsInLayout();
		mRecycled.clear();
		mFirstPosition = 0;
		mScrollX = 0;
		mDataChanged = true;
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		if (mSelectedPosition >= mFirstPosition && mSelectedPosition < mFirstPosition + getChildCount()) {
			return getChildAt(mSelectedPosition - mFirstPosition);
		}
		return null;
	}

	/**
	 * Scrolls the least distance that shows the whole cell at position.
	 */
	@Override
	public void setSelection(int position) {
		// Out-of-range positions are ignored. Example with cells 100 wide, a view 250 wide and
		// mScrollX 0: position 3 spans 300 to 400, its right edge passes 250, so mScrollX becomes
		// 150 and cell 3 ends exactly at the right edge.
		if (mAdapter == null || position < 0 || position >= mAdapter.getCount()) {
			return;
		}
		mSelectedPosition = position;
		int w = getItemWidth();
		int left = position * w;
		if (left < mScrollX) {
			mScrollX = left;
		} else if (left + w > mScrollX + getWidth()) {
			mScrollX = left + w - getWidth();
		}
		mScrollX = clampScroll(mScrollX);
		// Stops a running fling, which would otherwise overwrite the new offset in computeScroll.
		mScroller.forceFinished(true);
		requestLayout();
		invalidate();
	}

	@Override
	public int getFirstVisiblePosition() {
		return mFirstPosition;
	}

	/**
	 * -1 before the first layout.
	 */
	@Override
	public int getLastVisiblePosition() {
		return mFirstPosition + getChildCount() - 1;
	}

	private int getItemWidth() {
		// Without a set width the cell is as wide as the view is high; the floor of 1 keeps the
		// divisions in layoutChildren from dividing by zero before the view has a size.
		return mItemWidth > 0 ? mItemWidth : (getHeight() > 0 ? getHeight() : 1);
	}

	private int getItemHeight() {
		return mItemHeight > 0 ? mItemHeight : getHeight();
	}

	private int clampScroll(int x) {
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		// Example: 10 cells of 100 in a 250-wide view give a maximum offset of 750; when all cells
		// fit, the maximum is 0 and the row cannot scroll.
		int max = Math.max(0, count * getItemWidth() - getWidth());
		return Math.max(0, Math.min(x, max));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// Width is taken from the spec as given; height is the spec size when exact or when no
		// cell height is set, otherwise the cell height.
		int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY || mItemHeight <= 0
				? MeasureSpec.getSize(heightMeasureSpec) : mItemHeight;
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		layoutChildren();
	}

	/**
	 * Keeps one child per visible position, from mFirstPosition on, and places each at its
	 * position times the cell width less the scroll offset.
	 */
	private void layoutChildren() {
		if (mAdapter == null) {
			return;
		}
		int count = mAdapter.getCount();
		// Every old child goes to the recycle list, so the adapter rebinds each visible cell with
		// fresh data.
		if (mDataChanged) {
			for (int i = 0; i < getChildCount(); i++) {
				mRecycled.add(getChildAt(i));
			}
			removeAllViewsInLayout();
			mDataChanged = false;
		}
		int w = getItemWidth();
		// Clamped again here because the item count or the view width may have changed since the
		// offset was set.
		mScrollX = clampScroll(mScrollX);
		// Nothing can be shown, so all remaining children are recycled.
		if (count == 0 || getWidth() == 0) {
			recycleRange(0, getChildCount());
			mFirstPosition = 0;
			return;
		}
		// Example: cell width 100, offset 150, view width 250 gives first 1 and last (150 + 249) /
		// 100 = 3, capped at count - 1.
		int first = mScrollX / w;
		int last = Math.min(count - 1, (mScrollX + getWidth() - 1) / w);

		// drop the children outside [first, last]
		int childCount = getChildCount();
		if (childCount > 0) {
			int oldLast = mFirstPosition + childCount - 1;
			// With no overlap every child is recycled. Otherwise children past last are removed
			// from the right end before those before first are removed from the left, so the index
			// childCount - dropRight still points at the right children.
			if (oldLast < first || mFirstPosition > last) {
				recycleRange(0, childCount);
			} else {
				int dropRight = oldLast - last;
				if (dropRight > 0) {
					recycleRange(childCount - dropRight, dropRight);
				}
				int dropLeft = first - mFirstPosition;
				if (dropLeft > 0) {
					recycleRange(0, dropLeft);
					mFirstPosition = first;
				}
			}
		}
		// An empty row is filled left to right from first; otherwise missing cells are inserted at
		// index 0 while mFirstPosition moves down, then appended after the last child.
		if (getChildCount() == 0) {
			mFirstPosition = first;
			for (int pos = first; pos <= last; pos++) {
				addCell(pos, -1);
			}
		} else {
			for (int pos = mFirstPosition - 1; pos >= first; pos--) {
				addCell(pos, 0);
				mFirstPosition = pos;
			}
			for (int pos = mFirstPosition + getChildCount(); pos <= last; pos++) {
				addCell(pos, -1);
			}
		}

		int h = getItemHeight();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Example: with offset 150 and cell width 100, position 1 is placed at -50 and shows
			// only its right half.
			int x = (mFirstPosition + i) * w - mScrollX;
			child.layout(x, 0, x + w, h);
		}
	}

	private void recycleRange(int start, int n) {
		for (int i = 0; i < n; i++) {
			mRecycled.add(getChildAt(start + i));
		}
		removeViewsInLayout(start, n);
	}

	private void addCell(int position, int index) {
		// Reuses the most recently recycled view; the adapter may fill it or return a different
		// view.
		View convert = mRecycled.isEmpty() ? null : mRecycled.remove(mRecycled.size() - 1);
		View child = mAdapter.getView(position, convert, this);
		LayoutParams lp = child.getLayoutParams();
		if (lp == null) {
			lp = generateDefaultLayoutParams();
		}
		// Added during layout without starting another layout pass, then measured to exactly the
		// cell size whatever its layout params say.
		addViewInLayout(child, index, lp, true);
		child.measure(MeasureSpec.makeMeasureSpec(getItemWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(getItemHeight(), MeasureSpec.EXACTLY));
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
	}

	private void scrollByX(int dx) {
		// Lays out at once instead of requesting layout, so cells follow the finger in the same
		// frame; nothing happens when clamping leaves the offset unchanged.
		int x = clampScroll(mScrollX + dx);
		if (x != mScrollX) {
			mScrollX = x;
			layoutChildren();
			invalidate();
		}
	}

	private void setScrollState(int state) {
		// The listener hears only real changes, not repeats of the current state.
		if (mScrollState != state) {
			mScrollState = state;
			if (mOnHorizontalScrollListener != null) {
				mOnHorizontalScrollListener.onScrollStateChanged(this, state);
			}
		}
	}

	@Override
	public void computeScroll() {
		// Each animation frame moves the offset and lays the cells out again; once the Scroller is
		// done, a fling state returns to idle.
		if (mScroller.computeScrollOffset()) {
			mScrollX = clampScroll(mScroller.getCurrX());
			layoutChildren();
			postInvalidateOnAnimation();
		} else if (mScrollState == OnScrollListener.SCROLL_STATE_FLING) {
			setScrollState(OnScrollListener.SCROLL_STATE_IDLE);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		trackVelocity(ev);
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mDownX = mLastX = ev.getX();
			// A touch landing during a fling stops it and counts as a drag at once, so the whole
			// gesture is taken from the children.
			mIsBeingDragged = !mScroller.isFinished();
			mScroller.forceFinished(true);
			break;
		case MotionEvent.ACTION_MOVE:
			if (startDragPastSlop(ev.getX())) {
				mLastX = ev.getX();	// the drag scrolls from here, not from the down point
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mIsBeingDragged = false;
			break;
		}
		// True routes the rest of the gesture to onTouchEvent instead of the children.
		return mIsBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Without an adapter the touch is left to other views.
		if (mAdapter == null) {
			return false;
		}
		trackVelocity(ev);
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mScroller.forceFinished(true);
			mDownX = mLastX = ev.getX();
			mIsBeingDragged = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			startDragPastSlop(ev.getX());
			if (mIsBeingDragged) {
				// A finger moving left gives a positive difference and scrolls toward later
				// positions.
				scrollByX((int) (mLastX - ev.getX()));
				mLastX = ev.getX();
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (mIsBeingDragged) {
				// Velocity is in pixels per second, capped at the system maximum; it is negated
				// for the fling because a finger moving right lowers the offset, and
				// clampScroll(Integer.MAX_VALUE) gives the largest allowed offset as the fling's
				// bound.
				mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
				int velocity = (int) mVelocityTracker.getXVelocity();
				if (Math.abs(velocity) > mMinFlingVelocity) {
					setScrollState(OnScrollListener.SCROLL_STATE_FLING);
					mScroller.fling(mScrollX, 0, -velocity, 0, 0, clampScroll(Integer.MAX_VALUE), 0, 0);
					postInvalidateOnAnimation();
				} else {
					setScrollState(OnScrollListener.SCROLL_STATE_IDLE);
				}
			} else {
				// No drag happened, so the release counts as a tap on the cell under it.
				performTap(ev.getX(), ev.getY());
			}
			// The velocity tracker is released after every up and cancel; trackVelocity obtains a
			// new one on the next event.
			endTouch();
			return true;
		case MotionEvent.ACTION_CANCEL:
			setScrollState(OnScrollListener.SCROLL_STATE_IDLE);
			endTouch();
			return true;
		}
		return true;
	}

	/**
	 * Starts a drag when none is going on and x is past the touch slop from the down point;
	 * returns whether it started one.
	 */
	private boolean startDragPastSlop(float x) {
		if (!mIsBeingDragged && Math.abs(x - mDownX) > mTouchSlop) {
			mIsBeingDragged = true;
			setScrollState(OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
			return true;
		}
		return false;
	}

	private void trackVelocity(MotionEvent ev) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
	}

	private void endTouch() {
		mIsBeingDragged = false;
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}

	private void performTap(float x, float y) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Only the laid-out children are tested, so a tap between or past the cells does
			// nothing.
			if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
				int position = mFirstPosition + i;
				performItemClick(child, position, mAdapter.getItemId(position));
				return;
			}
		}
	}
}
