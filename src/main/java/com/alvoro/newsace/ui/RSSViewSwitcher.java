/*
 * Lays its children side by side in a horizontal strip and moves between them by dragging,
 * flinging or calling the snap methods, with a Scroller animating each move. onInterceptTouchEvent
 * decides when a horizontal drag is taken from a child, leaving it with the child for web pages
 * not yet overscrolled at that edge and for video or podcast controls. onTouchEvent then scrolls
 * with the finger and, on release, picks a target screen and starts a snap. computeScroll advances
 * the animation on each draw, and at its end commits mCurrentViewIndex and reports to the
 * listener. The atom helpers read children as RSSAtomView pages in portrait, or as containers with
 * left and right atom slots in landscape.
 */
package com.alvoro.newsace.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.alvoro.newsace.R;

public class RSSViewSwitcher extends ViewGroup {
	/**
	 * Marks mPreviousViewIndex or mNextScreen as holding no screen.
	 */
	private static final int INVALID_SCREEN = -1;

	public static final int TOUCH_STATE_REST = 0;

	private static final int TOUCH_STATE_SCROLLING = 1;

	/**
	 * Pixels per second, because onTouchEvent computes velocity over 1000 ms; a faster fling moves
	 * one screen whatever the scroll position.
	 */
	private static final int SNAP_VELOCITY = 500;

	/**
	 * Once the scroller is within this many pixels of its final X, onScreenSwitchedExpected fires,
	 * before the animation has fully ended.
	 */
	private static final int THRESHOLD_NOTIFY_NEXTSCREEN = 3;

	private int mCurrentViewIndex = 0;

	private int mPreviousViewIndex = INVALID_SCREEN;

	/**
	 * Target index of the running snap, consumed by computeScroll when the scroller finishes.
	 */
	private int mNextScreen = INVALID_SCREEN;

	/**
	 * Keeps the early onScreenSwitchedExpected call to one per snap; each snap that starts an
	 * animation sets it back to false.
	 */
	private boolean mNextScreenNotified = true;

	/**
	 * Makes the first onMeasure jump straight to mCurrentViewIndex; reInit sets it again.
	 */
	private boolean mFirstLayout = true;

	private float mLastMotionX, mLastMotionY;

	private Scroller mScroller;

	private VelocityTracker mVelocityTracker;

	private int mTouchState = TOUCH_STATE_REST;

	private int mTouchSlop;

	private int mMaximumVelocity;

	private OnScreenSwitchListener mOnScreenSwitchListener;

	private boolean mAllowLongPress;

	/**
	 * Signed count of screens moved at the moment computeScroll commits a switch; cleared again on
	 * the next touch event or computeScroll call.
	 */
	private int mDx;

	private Context mContext;

	/**
	 * Set when a drag passes the touch slop, so computeScroll reports onScreenNotSwitched only for
	 * a snap back that followed a drag.
	 */
	private boolean isReturned = false;

	/**
	 * Set through setSpeed; when true, snapToScreen uses FAST_SPEED as the duration; cleared
	 * whenever a snap ends or has no distance to cover.
	 */
	private boolean isFastSpeed;

	private static final int FAST_SPEED = 2000;

	/**
	 * Divisor applied to the distance-based snap duration when isFastSpeed is off.
	 */
	private static final int DEFAULT_SPEED_OFFSET = 8;

	/**
	 * Set on ACTION_UP; while true both touch handlers ignore events. It is cleared by
	 * computeScroll or by a snap with zero distance.
	 */
	private boolean onChanging = false;

	/**
	 * Width from the last onSizeChanged; it is the smallest value a snap duration starts from
	 * before division.
	 */
	private int mWidth;

	/**
	 * onScreenMoveStarted fires on drag steps past the slop, onScreenSwitchedExpected near the end
	 * of a snap, onScreenSwitched on commit, and onScreenNotSwitched when a snap ends on the same
	 * screen.
	 */
	public interface OnScreenSwitchListener {
		void onScreenSwitched(int screen);

		void onScreenMoveStarted();

		void onScreenNotSwitched();

		void onScreenSwitchedExpected(int screen);
	}

	public RSSViewSwitcher(Context context) {
		super(context);
		// The Scroller uses the application context, while ViewConfiguration and the activity
		// checks still use getContext().
		mContext = context.getApplicationContext();
		init();
	}

	public RSSViewSwitcher(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context.getApplicationContext();
		init();
	}

	private void init() {
		mScroller = new Scroller(mContext);
		final ViewConfiguration configuration = ViewConfiguration.get(getContext());
		mTouchSlop = configuration.getScaledTouchSlop();
		mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
	}
	
	/**
	 * Goes back to screen 0 and sets mFirstLayout, so the next onMeasure scrolls there;
	 * mNextScreen and the touch state keep their values.
	 */
	public void reInit() {
		mScroller = new Scroller(mContext);
		final ViewConfiguration configuration = ViewConfiguration.get(getContext());
		mTouchSlop = configuration.getScaledTouchSlop();
		mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
		mCurrentViewIndex = 0;
		mPreviousViewIndex = INVALID_SCREEN;
		mFirstLayout = true;
	}
	
	

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			// Each child gets the parent's own specs; the snap arithmetic (index times getWidth())
			// relies on every child being one switcher width.
			child.measure(widthMeasureSpec, heightMeasureSpec);
		}

		// Example: index 2 at width 480 scrolls to x 960.
		if (mFirstLayout) {
			scrollTo(mCurrentViewIndex * width, 0);
			mFirstLayout = false;
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int childLeft = 0;
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			// GONE children take no room in the strip but still count in child indices.
			if (child.getVisibility() != View.GONE) {
				final int childWidth = child.getMeasuredWidth();
				child.layout(childLeft, 0,
						childLeft + childWidth, child.getMeasuredHeight());
				childLeft += childWidth;
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Multi-touch gestures are never intercepted.
		if(ev.getPointerCount() > 1){
			return false;
		}
		if(onChanging)
			return false;

		// While a snap animates, events go to the children.
		if(!mScroller.isFinished())
			return false;

		final int action = ev.getAction();
		// Once scrolling has begun, every further move is taken without checking again.
		if ((action == MotionEvent.ACTION_MOVE)
				&& (mTouchState != TOUCH_STATE_REST)) {
			return true;
		}

		final float x = ev.getX();
		final float y = ev.getY();

		switch (action) {
			case MotionEvent.ACTION_DOWN:
				mLastMotionX = x;
				mLastMotionY = y;
	
				// The scroller is known to be finished here, so this always gives
				// TOUCH_STATE_REST.
				mTouchState = mScroller.isFinished() ? TOUCH_STATE_REST
						: TOUCH_STATE_SCROLLING;
				break;
			case MotionEvent.ACTION_MOVE:
				// Measured from the down point, because this method updates mLastMotionX only on
				// ACTION_DOWN.
				final int xDiff = (int) (x - mLastMotionX);
				final int yDiff = (int) (y - mLastMotionY);
	
				final int touchSlop = mTouchSlop;
				boolean xMoved = Math.abs(xDiff) > touchSlop;
				boolean yMoved = Math.abs(yDiff) > touchSlop;
	
				if (xMoved || yMoved) {
					View v = getCurrentView();
					if(v != null && v instanceof RSSAtomView) {
						if (((RSSAtomView)v).getWebView() != null && ((RSSAtomView)v).getCurrentMode() == RSSAtomView.RSSATOMVIEW_MODE_WEB){
							// In web mode a rightward drag stays with the web view until it
							// reports left overscroll, and a leftward drag until it reports right
							// overscroll.
							if (xMoved && xDiff > 0 && !((RSSAtomView)v).getWebView().isOverScrollLeft())
								return false;
							if (xMoved && xDiff < 0 && !((RSSAtomView)v).getWebView().isOverScrollRight())
								return false;
						}
						// Touches on playing-video or podcast controls are left to the child.
						if(((RSSAtomView) v).isVideoPlaying()) {
							if(((RSSAtomView) v).isVideoControllerTouch(ev.getRawX(), ev.getRawY()))
								return false;
						}
						if(((RSSAtomView) v).isPodCastControllerTouch(ev.getRawX(), ev.getRawY())){
							return false;
						}
					}else if (getContext() instanceof RssSlideViewActivity) {
						if(((RssSlideViewActivity) getContext()).isVideoControllerTouch(ev.getRawX(), ev.getRawY())) {
							return false;
						}
						if(((RssSlideViewActivity) getContext()).isPodCastControllerTouch(ev.getRawX(), ev.getRawY())) {
							return false;
						}
					}

					// A drag past the slop on both axes is not intercepted; only a clearly
					// horizontal one is.
					if (xMoved && !yMoved) {
						mTouchState = TOUCH_STATE_SCROLLING;
					}
	
					if (mAllowLongPress) {
						mAllowLongPress = false;
						// Once a drag starts, the current child's pending long press is cancelled,
						// so a drag does not also count as a long press.
						final View currentScreen = getChildAt(mCurrentViewIndex);
						currentScreen.cancelLongPress();
					}
				}
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				mTouchState = TOUCH_STATE_REST;
				break;
			default:
				break;
		}
		
		// Returning true sends the rest of the gesture to onTouchEvent.
		return mTouchState != TOUCH_STATE_REST;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if(onChanging)
			return false;
		
		// Events that arrive during a snap animation are dropped.
		if(!isScrollFinished())
			return false;
		
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);

		mDx = 0;

		final int action = ev.getAction();
		final float x = ev.getX();

		switch (action) {
			case MotionEvent.ACTION_DOWN:
				if(!mScroller.isFinished())
					return false;

				mLastMotionX = x;
				mTouchState = mScroller.isFinished() ? TOUCH_STATE_REST
						: TOUCH_STATE_SCROLLING;
				break;
			case MotionEvent.ACTION_MOVE:
				View v = getCurrentView();
				if (v != null && v instanceof RSSAtomView) {
					// In drawing mode, moves are consumed but the strip does not scroll.
					if(((RSSAtomView) v).isDrawingMode())
						return true;
				}
				// Measured from mLastMotionX, which moves with each scrolling step, so
				// onScreenMoveStarted can fire more than once in one drag.
				final int xMoveDiff = (int) Math.abs(x - mLastMotionX);
				boolean xMoved = xMoveDiff > mTouchSlop;
				
				if (xMoved) {
					mTouchState = TOUCH_STATE_SCROLLING;
					if (mOnScreenSwitchListener != null) {
						mOnScreenSwitchListener.onScreenMoveStarted();
					}
					isReturned = true;
				}
	
				if (mTouchState == TOUCH_STATE_SCROLLING) {
					// Scroll to follow the motion event
					int deltaX = (int) (mLastMotionX - x);
					mLastMotionX = x;
					
					int scrollX = getScrollX();
					if (deltaX < 0) {
						if (scrollX > 0) {
							// Clamped so scrollX never goes below 0: with scrollX 30 and deltaX
							// -50, it scrolls by -30.
							scrollBy(Math.max(-scrollX, deltaX), 0);
						}
					} else if (deltaX > 0 && getChildCount() > 0) {
						// Room left before the last child's right edge. Example: three children of
						// width 480 give a right edge of 1440; at scrollX 900 that leaves 60, so a
						// deltaX of 100 scrolls only 60.
						final int availableToScroll = getChildAt(getChildCount() - 1).getRight()
								- scrollX - getWidth();
						if (availableToScroll > 0) {
							scrollBy(Math.min(availableToScroll, deltaX), 0);
						}
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				// Set before snapping so touches stay blocked until the snap settles.
				onChanging = true;
				if (mTouchState == TOUCH_STATE_SCROLLING && mScroller.isFinished()) {
					final VelocityTracker velocityTracker = mVelocityTracker;
					// Velocity in pixels per second, capped at the system maximum fling speed.
					velocityTracker.computeCurrentVelocity(1000,
							mMaximumVelocity);
					int velocityX = (int) velocityTracker.getXVelocity();
	
					// A positive velocity means the finger moved right, toward the previous
					// screen.
					if (velocityX > SNAP_VELOCITY && mCurrentViewIndex > 0) {
						// Fling hard enough to move left
						snapToScreen(mCurrentViewIndex - 1);
					} else if (velocityX < -SNAP_VELOCITY
							&& mCurrentViewIndex < getChildCount() - 1) {
						// Fling hard enough to move right
						snapToScreen(mCurrentViewIndex + 1);
					} else {
						snapToDestination();
					}
	
					// The tracker is recycled only on this path; on the others it carries over
					// into the next gesture.
					if (mVelocityTracker != null) {
						mVelocityTracker.recycle();
						mVelocityTracker = null;
					}
				} else {
					snapToDestination();
				}
				mTouchState = TOUCH_STATE_REST;
				break;
			case MotionEvent.ACTION_CANCEL:
				// Cancel snaps back without setting onChanging, then falls through to default.
				snapToDestination();
				mTouchState = TOUCH_STATE_REST;
			default:
				break;
		}

		return true;
	}

	public int getDx(){
		return mDx;
	}
	public void setDx(int dX){
		mDx = dX;
	}
	public void snapToDestination() {
		final int screenWidth = getWidth();
		// Rounds to the nearest screen: at width 480, scrollX 700 gives (700+240)/480 = 1, and
		// scrollX 730 gives 2.
		final int whichScreen = (getScrollX() + (screenWidth / 2))
				/ screenWidth;
		snapToScreen(whichScreen);
	}

	public void snapToScreen(int whichScreen) {
		// A snap requested while another one runs is ignored.
		if (!mScroller.isFinished())
			return;
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		final int newX = whichScreen * getWidth();
		final int delta = newX - getScrollX();
		// Duration is twice the distance, at least mWidth, then divided by 8. Example at width
		// 480: delta 300 gives 600/8 = 75 ms, and delta 100 gives 480/8 = 60 ms.
		int originalSpeed = Math.abs(delta)*2;
		int speed = (originalSpeed > mWidth) ? originalSpeed: mWidth;
		
		if(isFastSpeed){
			speed = FAST_SPEED;
		}else {
			speed = speed / DEFAULT_SPEED_OFFSET;
		}
		
		if (delta != 0) {
			mNextScreen = whichScreen;
			mNextScreenNotified = false;
			mScroller.startScroll(getScrollX(), 0, delta, 0, speed);
			postInvalidate();
		} else {
			if (mOnScreenSwitchListener != null) {
				mOnScreenSwitchListener.onScreenNotSwitched();
			}
			setSpeed(false);
			mScroller.abortAnimation();
			onChanging = false;
		}
	}


	private void notifyNextScreen(int nextScreen) {				
		if (mOnScreenSwitchListener != null) {
			mOnScreenSwitchListener.onScreenSwitchedExpected(nextScreen);
		}
	}

	// Snaps with a fixed short scroll duration
	public void snapToScreenFast(int whichScreen) {
		if (!mScroller.isFinished())
			return;
		
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));

		final int newX = whichScreen * getWidth();
		final int delta = newX - getScrollX();
		// Unlike snapToScreen, this ignores isFastSpeed, always animates for 100 ms, and does not
		// call onScreenNotSwitched when there is no distance.
		if (delta != 0) {
			mNextScreen = whichScreen;
			mNextScreenNotified = false;
			mScroller.startScroll(getScrollX(), 0, delta, 0, 100);
			postInvalidate();
		} else {
			setSpeed(false);
			mScroller.abortAnimation();
			onChanging = false;
		}
	}

	public void snapToDestinationFast() {
		final int screenWidth = getWidth();
		// Rounds to the nearest screen the same way as snapToDestination.
		final int whichScreen = (getScrollX() + (screenWidth / 2))
				/ screenWidth;
		snapToScreenFast(whichScreen);
	}

	@Override
	public void computeScroll() {
		// Runs on each draw, so mDx stays nonzero only until the next call after a commit.
		mDx = 0;
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			invalidate();

			if (!mNextScreenNotified
					&& mNextScreen != INVALID_SCREEN
					&& Math.abs(mScroller.getCurrX() - mScroller.getFinalX()) < THRESHOLD_NOTIFY_NEXTSCREEN) {
				notifyNextScreen(mNextScreen);
				mNextScreenNotified = true;
			}
		} else if (mNextScreen != INVALID_SCREEN) {
			// Clamped again because children may have been removed while the animation ran.
			final int newIndex = Math.max(0,
					Math.min(mNextScreen, getChildCount() - 1));
			if (newIndex != mCurrentViewIndex) {
				mDx = newIndex - mCurrentViewIndex;

				mPreviousViewIndex = mCurrentViewIndex;
				mCurrentViewIndex = newIndex;
				if (mOnScreenSwitchListener != null) {
					mOnScreenSwitchListener.onScreenSwitched(mCurrentViewIndex);
				}
				mNextScreen = INVALID_SCREEN;
				mNextScreenNotified = true;
			} else {
				// Reports a snap back only when it followed a drag and the touch has ended.
				if (mOnScreenSwitchListener != null
						&& mTouchState == TOUCH_STATE_REST && isReturned) {
					mOnScreenSwitchListener.onScreenNotSwitched();
					isReturned = false;
				}
				// The snap ended on the current screen: its target is spent, so a later change of
				// the current index is not taken back here.
				mNextScreen = INVALID_SCREEN;
			}
		}
		// These resets run on every call, including each frame of an animation.
		onChanging = false;
		setSpeed(false);
	}

	public int getCurrentScreen() {
		return mCurrentViewIndex;
	}

	public boolean hasNextScreen(){
		return mCurrentViewIndex<getChildCount()-1;
	}

	public int getPreviousScreen() {
		return mPreviousViewIndex;
	}

	/**
	 * Jumps without animation and clears the previous index; the listener is not called.
	 */
	public void setCurrentScreen(int currentScreen) {
		mPreviousViewIndex = INVALID_SCREEN;
		mCurrentViewIndex = Math.max(0, Math.min(currentScreen, getChildCount() - 1));
		scrollTo(mCurrentViewIndex * getWidth(), 0);
		postInvalidate();
	}

	/**
	 * Changes the index and the scroller's final X but does not call scrollTo; mPreviousViewIndex
	 * is left as it is.
	 */
	public void setCurrentScreen2(int currentScreen) {
		mCurrentViewIndex = Math.max(0, Math.min(currentScreen, getChildCount() - 1));
		mScroller.setFinalX(mCurrentViewIndex * getWidth());
		postInvalidate();
	}

	/**
	 * Increments without clamping or scrolling.
	 */
	public void setCurrentScreentNumber() {
		mCurrentViewIndex++;
	}

	public void setOnScreenSwitchListener(OnScreenSwitchListener onScreenSwitchListener) {
		mOnScreenSwitchListener = onScreenSwitchListener;		
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {		
		super.onSizeChanged(w, h, oldw, oldh);
		mWidth = w;
		// After a resize, the current index is aimed at its position at the new width.
		setCurrentScreen2(mCurrentViewIndex);
	}

	public int getTouchState() {
		return mTouchState;
	}

	public View getCurrentView() {
		// Null when the index is past the last child.
		return mCurrentViewIndex >= getChildCount() ? null : getChildAt(mCurrentViewIndex);
	}

	public View getPreviousView() {
		return mPreviousViewIndex >= getChildCount() ? null : getChildAt(mPreviousViewIndex);
	}
	
	public boolean hasPrevAtom(){
		return hasPrevAtom(mCurrentViewIndex);
	}

	public boolean hasPrevAtom(int index){
		boolean result = false;
		// Portrait: true when index exceeds the child's current page. Example: index 5 on page 2
		// gives true; index 2 on page 2 gives false.
		if(Util.isPortrait()) {
			result = index > ((RSSAtomView)getChildAt(index)).getCurrentPage();
		}else {
			// Landscape: each child is a container, and only the first view in its left and right
			// atom slots is read.
			ViewGroup v = (ViewGroup)getChildAt(index);
			ViewGroup leftLayout = (ViewGroup) v.findViewById(R.id.left_atom_view);
			ViewGroup rightLayout = (ViewGroup) v.findViewById(R.id.right_atom_view);
			RSSAtomView leftView = null;
			RSSAtomView rightView = null;
			
			if(leftLayout.getChildCount() > 0){
				leftView = (RSSAtomView)leftLayout.getChildAt(0);
			}
			if(rightLayout.getChildCount() > 0){
				rightView = (RSSAtomView)rightLayout.getChildAt(0);
			}
			
			if(leftView == null && rightView == null)
				return false;
			
			if(leftView != null){
				result = index > leftView.getCurrentPage();
			}
			if(rightView != null){
				result = result || (index > rightView.getCurrentPage()) ;	
			}
		}
		
		return result;
	}
	
	public boolean hasNextAtom(){
		return hasNextAtom(mCurrentViewIndex);
	}
	
	public boolean hasNextAtom(int index){
		boolean result = false;
			
		if(Util.isPortrait()){
			RSSAtomView v = (RSSAtomView)getChildAt(index);
			int totalPage = v.getTotalPage();
			int curPage = v.getCurrentPage();

			// Example: total 4 pages, current page 1 and index 3 give 6, so the result is true
			// only with at least 7 children.
			result = (totalPage - curPage + index) < getChildCount();
		}else{
			ViewGroup v = (ViewGroup)getChildAt(index);
			ViewGroup leftLayout = (ViewGroup) v.findViewById(R.id.left_atom_view);
			ViewGroup rightLayout = (ViewGroup) v.findViewById(R.id.right_atom_view);
			RSSAtomView leftView = null;
			RSSAtomView rightView = null;

			if(leftLayout.getChildCount() > 0){
				leftView = (RSSAtomView)leftLayout.getChildAt(0);
			}
			
			if(rightLayout.getChildCount() > 0){
				rightView = (RSSAtomView)rightLayout.getChildAt(0);
			}
			
			if(leftView == null && rightView == null)
				return false;
			
			if(leftView == null){
				return ((rightView.getTotalPage() - rightView.getCurrentPage() + index)<getChildCount());
			}
			
			if(rightView == null){
				return ((leftView.getTotalPage() - leftView.getCurrentPage() + index)<getChildCount());
			}
			
			// Different atoms on the two sides count as having a next atom without any page check.
			if(!leftView.getAtomId().equalsIgnoreCase(rightView.getAtomId())){
				return true;
			}
			
			boolean leftAtom = (leftView.getTotalPage() - leftView.getCurrentPage() + index)<getChildCount();
			boolean rightAtom = (rightView.getTotalPage() - rightView.getCurrentPage() + index)<getChildCount();
			
			return leftAtom || rightAtom;
		}
		
		return result;
	}
	public void removeAtom(String atomId){
		int n = getChildCount();
		int deletedCount = 0;
		// Walks backward so that removals do not shift unvisited indices. Only removals before the
		// current index move it back: with current 5, removing children 1 and 7 leaves it at 4.
		for(int i=n-1;i>=0;i--){
			RSSAtomView v = (RSSAtomView)getChildAt(i);
			if(v.getAtomId().equals(atomId)){
				v.release();
				removeViewAt(i);
				if(i<mCurrentViewIndex){
					deletedCount++;
				}
			}
		}
		if(deletedCount>0){
			setCurrentScreen2(mCurrentViewIndex-deletedCount);
		}
	}
	public void addView(View child){
		// Index -1 appends, which never moves the current index.
		this.addView(child, -1);
	}
	public void addView(View child, int index){
		super.addView(child, index);
		// An insertion at or before the current index moves it up by one, so the same child stays
		// current.
		if(index>=0&&index<=mCurrentViewIndex){
			setCurrentScreen2(mCurrentViewIndex+1);
		}
	}
	public boolean isScrollFinished() {
		return mScroller.isFinished();
	}
	/**
	 * scroll the view to the given percent of the whole scrollable width
	 * */
	public void scrollByPercent(int percentX){		
		// Example: a last right edge of 1440 at width 480 gives 960, so 50 percent scrolls to x
		// 480; the difference is passed to scrollBy, so the position is absolute.
		int totalScrollWidth = getChildAt(getChildCount()-1).getRight() - getWidth();
		int moveTo = totalScrollWidth*percentX/100;
		scrollBy(moveTo-getScrollX(), 0);
	}
	
	public int getNextAtomIndex(String atomId){
		return getNextPrevAtomIndex(atomId, true);
	}

	public int getPrevAtomIndex(String atomId){
		return getNextPrevAtomIndex(atomId, false);
	}

	/**
	 * Returns the first child in the given direction whose atom id differs (ignoring case) and
	 * whose current page is 0, or 0 if there is none. Portrait includes the current index, while
	 * landscape starts one step away.
	 */
	private int getNextPrevAtomIndex(String atomId, boolean isNext){
		int result = 0;
		int n = getChildCount();
		
		if(Util.isPortrait()) {
			if(isNext) {
				for(int i = mCurrentViewIndex; i < n; i++) {
					RSSAtomView v = (RSSAtomView)getChildAt(i);
					if(!v.getAtomId().equalsIgnoreCase(atomId) ) {
						if(v.getCurrentPage() == 0)
							return i;
					}
				}
			}else if(!isNext) {
				for(int i = mCurrentViewIndex; i >= 0; i--) {
					RSSAtomView v = (RSSAtomView)getChildAt(i);
					if(!v.getAtomId().equalsIgnoreCase(atomId) ) {
						if(v.getCurrentPage() == 0)
							return i;
					}
				}
			}
		}else {
			if(isNext) {
				for(int i = mCurrentViewIndex + 1; i < n; i++){
					ViewGroup v = (ViewGroup)getChildAt(i);
					ViewGroup leftLayout = (ViewGroup) v.findViewById(R.id.left_atom_view);
					ViewGroup rightLayout = (ViewGroup) v.findViewById(R.id.right_atom_view);
					RSSAtomView leftView = null;
					RSSAtomView rightView = null;
						
					if(leftLayout.getChildCount() > 0){
						leftView = (RSSAtomView)leftLayout.getChildAt(0);
					}
					if(rightLayout.getChildCount() > 0){
						rightView = (RSSAtomView)rightLayout.getChildAt(0);
					}
						
					// A container with both slots empty ends the search with 0.
					if(leftView == null && rightView == null)
						return result;
						
					if(leftView != null && (!leftView.getAtomId().equalsIgnoreCase(atomId)) && leftView.getCurrentPage() == 0 ){
						return i;
					}else if (rightView != null && (!rightView.getAtomId().equalsIgnoreCase(atomId)) && rightView.getCurrentPage() == 0) {
						return i;
					}
				}
			}else if(!isNext) {
				for(int i = mCurrentViewIndex - 1; i >= 0; i--){
					ViewGroup v = (ViewGroup)getChildAt(i);
					ViewGroup leftLayout = (ViewGroup) v.findViewById(R.id.left_atom_view);
					ViewGroup rightLayout = (ViewGroup) v.findViewById(R.id.right_atom_view);
					RSSAtomView leftView = null;
					RSSAtomView rightView = null;
						
					if(leftLayout.getChildCount() > 0){
						leftView = (RSSAtomView)leftLayout.getChildAt(0);
					}
					if(rightLayout.getChildCount() > 0){
						rightView = (RSSAtomView)rightLayout.getChildAt(0);
					}
						
					if(leftView == null && rightView == null)
						return result;
						
					if(leftView != null && (!leftView.getAtomId().equalsIgnoreCase(atomId)) && leftView.getCurrentPage() == 0 ){
						return i;
					}else if (rightView != null && (!rightView.getAtomId().equalsIgnoreCase(atomId)) && rightView.getCurrentPage() == 0) {
						return i;
					}
				}
			}
		}
		return result;
	}	

	/**
	 * Sets the flag that snapToScreen reads to choose between FAST_SPEED and the distance-based
	 * duration.
	 */
	public void setSpeed(boolean fast){
		if(!fast){
			isFastSpeed = false;
		}else{
			isFastSpeed = true;
		}
	}
}
