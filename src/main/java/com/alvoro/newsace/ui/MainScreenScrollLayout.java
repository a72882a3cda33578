/*
 * Scrolls its content sideways between four screens at fixed offsets: category at 0, recommend at
 * the recommend width, user feed one user width further, and user folder one more recommend width
 * beyond that. For example, with widths 100 and 300 these are 0, 100, 400 and 500. A drag moves
 * the scroll offset directly. On release a neighbouring screen is chosen, or the view snaps to the
 * nearest one, and a Scroller driven by computeScroll animates there. Each switch stores the new
 * mode in mScreenMode and reports it to the listener. setScrollWidth should run before any
 * animated switch, because the animation duration divides by the user width.
 */
package com.alvoro.newsace.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.alvoro.newsace.NewsAce;

public class MainScreenScrollLayout extends LinearLayout {
	/**
	 * Screen modes run left to right in the order of their scroll offsets, from category through
	 * to user folder.
	 */
	public static final int SCREEN_CATEGORY = -1;
	public static final int SCREEN_RECOMMEND = 0;
	public static final int SCREEN_USER_FEED = 1;
	public static final int SCREEN_USER_FOLDER = 2;

	/**
	 * Animation length in milliseconds for a scroll of one user width: a 300 px move with user
	 * width 300 takes 1500 ms, and a 100 px move takes 500 ms.
	 */
	private static final int SCROLL_DURATION_MAX = 1500;
	private OnScreenSwitchListener mOnScreenSwitchListener;

	private int mScreenMode = SCREEN_RECOMMEND;
	private int mScrollWidthToUser = 0;
	private int mScrollWidthToRecommend = 100;
	private int mLeftMargin = 0;

	private Scroller mScroller;
	private ViewGroup mHorizontalScrollLayout = null;
	/**
	 * The touch start point is written by both onInterceptTouchEvent and onTouchEvent, because a
	 * gesture may start in either one.
	 */
	private float downX = 0f;
	private float downY = 0f;
	private float dx = 0;

	private boolean mIsTabletUI = false;
	/**
	 * Stays true while a switch animation runs, and computeScroll clears it when the Scroller
	 * finishes. While it is set, touches are neither intercepted nor handled.
	 */
	private boolean onChanging = false;
	/**
	 * Lets the slide sound fire only on the first move of a drag, and is reset when the finger
	 * lifts.
	 */
	private boolean startSound = true;
	/**
	 * The scroll offset when the gesture began, used as the base that drag distance is added to.
	 */
	private float initX = 0f;


	public MainScreenScrollLayout(Context context) {
		super(context);
		init();
	}


	public MainScreenScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}


	public MainScreenScrollLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}


	private void init() {
		// In the layout editor the Preferences lookup is skipped, so the phone UI is assumed.
		if (!isInEditMode()){
			// view mode 1 is the tablet UI
			mIsTabletUI = (Preferences.getViewMode() == Preferences.VIEW_MODE_TABLET);
		}

		mScroller = new Scroller(getContext());
	}


	/**
	 * this method allowed to define, how much each screen will be scrolled by one screen switch
	 * @param scrollToRecommend scrolled X axes, width of the recommend feed or "show categories"
	 * @param scrollToUserFeed scrolled X axes, width of the header icons or scroll width for a tag of the user feeds
	 */
	public void setScrollWidth (int scrollToRecommend, int scrollToUserFeed) {
		mScrollWidthToRecommend = scrollToRecommend;
		mScrollWidthToUser = scrollToUserFeed;
	}


	public void setLeftMargin (int marginL) {
		mLeftMargin = marginL;
	}


	/**
	 * return if the current feed is RECOMMEND feed 
	 * @return
	 */
	public boolean isRecommendFeedShowing () {
		return (mScreenMode == SCREEN_RECOMMEND || mScreenMode == SCREEN_CATEGORY);
	}


	/**
	 * Scroll to the given screen
	 * 
	 */
	public void switchScreen (int screenMode, boolean sound) {
		int scrollDestX = 0;
		// An unknown mode leaves the destination at 0, the category offset.
		switch (screenMode) {
		case SCREEN_CATEGORY:
			scrollDestX = 0;
			break;
		case SCREEN_RECOMMEND:
			scrollDestX = mScrollWidthToRecommend;
			break;
		case SCREEN_USER_FEED:
			scrollDestX = mScrollWidthToRecommend + mScrollWidthToUser;
			break;
		case SCREEN_USER_FOLDER:
			scrollDestX = mScrollWidthToRecommend + mScrollWidthToRecommend + mScrollWidthToUser;
			break;
		}

		int currentX = getScrollX();
		final int dx = scrollDestX - currentX;

		// The scroll is animated only when the offset actually changes, but the listener is
		// notified either way so that a repeated selection still reports sameScreen.
		if (Math.abs(dx) > 0) {
			onChanging = true;
			// Duration grows with distance: moving from recommend (100) to user feed (400) with
			// user width 300 gives 300 * 1500 / 300 = 1500 ms.
			mScroller.startScroll(currentX, 0, dx, 0, Math.abs(dx) * SCROLL_DURATION_MAX / mScrollWidthToUser);

			// The invalidation leads to computeScroll, which steps the Scroller frame by frame.
			postInvalidate();
		}
		notifyScreenSwitched (screenMode);
	}


	public void switchScreenFast (int screenMode) {
		int scrollDestX = 0;
		switch (screenMode) {
		case SCREEN_CATEGORY:
			scrollDestX = 0;
			break;
		case SCREEN_RECOMMEND:
			scrollDestX = mScrollWidthToRecommend;
			break;
		case SCREEN_USER_FEED:
			scrollDestX = mScrollWidthToRecommend + mScrollWidthToUser;
			break;
		case SCREEN_USER_FOLDER:
			scrollDestX = mScrollWidthToRecommend + mScrollWidthToRecommend + mScrollWidthToUser;
			break;
		}

		// Jumps straight to the offset with no Scroller, so onChanging is left untouched and there
		// is no animation.
		scrollTo(scrollDestX, 0);
		notifyScreenSwitched (screenMode);
	}


	private void notifyScreenSwitched(int screenMode) {
		boolean chageListView = false;

		if (mScreenMode == screenMode) {
			if (mOnScreenSwitchListener != null) {
				mOnScreenSwitchListener.onScreenSwitched(mScreenMode, true, chageListView);
			}
		} else {
			// switchAdapterView is true only when moving between recommend and user feed. Every
			// other pair of modes reports false.
			if ((mScreenMode == SCREEN_RECOMMEND && screenMode == SCREEN_USER_FEED) ||
					mScreenMode == SCREEN_USER_FEED && screenMode == SCREEN_RECOMMEND) {
				chageListView = true;
			}
			// The mode is stored before the callback, so a listener that calls getScreenMode sees
			// the new screen.
			mScreenMode = screenMode;
			if (mOnScreenSwitchListener != null) {
				mOnScreenSwitchListener.onScreenSwitched(mScreenMode, false, chageListView);
			}
		}
	}


	public void switchScreen (int screenMode) {
		switchScreen (screenMode, true);
	}


	/**
	 * this method set a HorizontalScrollLayout which will be checked before starting to scroll MainScreenScrollLayout<br>
	 * as HorizontalScrollLayout's scroll position is changed, so the input area is also changed.<br>
	 * @param view
	 */
	public void setHorizontalScrollLayout (HorizontalScrollView view) {
		mHorizontalScrollLayout = view;
	}


	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean intercept = false;
		final int action = ev.getAction();
		final float x = ev.getX();
		final float y = ev.getY();

		// Down is never intercepted, so children still receive it. Only the start point and base
		// offset are recorded here.
		if (action == MotionEvent.ACTION_DOWN) {
			downX = x;
			downY = y;
			dx = 0;
			initX = getScrollX();
		} 
		else {
			//0. Not Interceptable when the video controller is touched
			if (getContext() instanceof MainScreenActivity && 
					((MainScreenActivity)getContext()).isVideoControllerTouch(ev.getRawX(), ev.getRawY())) {
				// Raw screen coordinates are passed because the activity checks its video
				// controller in its own coordinate space.
				return false;
			}


			//1. Not Interceptable during scrolling
			if (onChanging) {
				intercept = false;
			} 
			else if (!mScroller.isFinished()) {
				intercept = false;
			} 
			else {
				// A sideways move must exceed this many pixels before it is intercepted: 30 on the
				// phone UI and 5 on the tablet UI.
				float mMoveDetectDiffX = 30f;
				if (mIsTabletUI) {
					//for scrolling by tab user just little move
					mMoveDetectDiffX = 5f;
				}

				//2. Tablet : Check UserFeed-scroll-ability, scrollable and right of the left margin -> Not Interceptable
				if (mIsTabletUI && mHorizontalScrollLayout != null && mScreenMode == SCREEN_USER_FEED
						&& (mHorizontalScrollLayout.getChildCount() <= 0 || 
							mHorizontalScrollLayout.getWidth() + 2 < mHorizontalScrollLayout.getChildAt(0).getWidth())
						&& x > mLeftMargin) {
					intercept = false;
				}
				else {
					//2-2. otherwise
					switch (action) {
					case MotionEvent.ACTION_MOVE:
						float diffX = Math.abs(downX - ev.getX());
						float diffY = Math.abs(downY - ev.getY());
						// The gesture is taken only when it is mostly horizontal and past the
						// threshold: 40 px sideways and 10 px down intercepts on the phone, while
						// 20 px sideways does not.
						intercept = (diffX > diffY) && (diffX > mMoveDetectDiffX);
						break;
					case MotionEvent.ACTION_UP:
						intercept = false;
						break;
					}
				}
			}
		}

		return intercept;
	}


	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean scrollHandled = false;

		// While a switch animation runs, touches are ignored and false is returned.
		if (!onChanging) {
			final int action = event.getAction();
			final float x = event.getX();

			switch (action) {
			case MotionEvent.ACTION_DOWN:
				downX = x;
				dx = 0;
				initX = getScrollX();
				if (mOnScreenSwitchListener != null) {
					mOnScreenSwitchListener.onScreenMoveStarted();
					mOnScreenSwitchListener.stopSlideBookShelfSound ();
				}
				break;

			case MotionEvent.ACTION_CANCEL:
			// Cancel is handled like a lift, so an interrupted drag still settles on a screen.
			case MotionEvent.ACTION_UP:
				int screenTo = SCREEN_RECOMMEND;
				int currentX = getScrollX();

				float upX = event.getX();
				int delX = (int) Math.abs(downX - upX);

				// A swipe longer than 100 px moves one screen. A finger moving right reveals the
				// screen to the left, and the screens at either end stay where they are.
				if (delX > 100) {
					if (downX < upX) {
						// Move right
						switch (mScreenMode) {
						case SCREEN_CATEGORY:
							screenTo = SCREEN_CATEGORY;
							break;
						case SCREEN_RECOMMEND:
							screenTo = SCREEN_CATEGORY;
							break;
						case SCREEN_USER_FEED:
							screenTo = SCREEN_RECOMMEND;
							break;
						case SCREEN_USER_FOLDER:
							screenTo = SCREEN_USER_FEED;
							break;
						}
					} else {
						// Move left
						switch (mScreenMode) {
						case SCREEN_CATEGORY:
							screenTo = SCREEN_RECOMMEND;
							break;
						case SCREEN_RECOMMEND:
							// Without an account the user feed cannot be reached, so the view
							// stays on recommend.
							if (NewsAce.isWithoutAccount())
								screenTo = SCREEN_RECOMMEND;
							else
								screenTo = SCREEN_USER_FEED;
							break;
						case SCREEN_USER_FEED:
							screenTo = SCREEN_USER_FOLDER;
							break;
						case SCREEN_USER_FOLDER:
							screenTo = SCREEN_USER_FOLDER;
							break;
						}
					}

				} else {
					// Shorter moves snap by offset, defaulting to RECOMMEND because screenTo
					// starts at 0. With recommend 100 and user 300: below 50 is category, above
					// 250 up to 450 is user feed, above 450 up to 500 is user folder.
					if (currentX < mScrollWidthToRecommend / 2 && currentX >= 0) {
						screenTo = SCREEN_CATEGORY;
					} else if (currentX > mScrollWidthToRecommend + mScrollWidthToUser / 2
							&& currentX <= mScrollWidthToRecommend + mScrollWidthToUser + mScrollWidthToRecommend / 2) {

						if (NewsAce.isWithoutAccount())
							screenTo = SCREEN_RECOMMEND;
						else
							screenTo = SCREEN_USER_FEED;

					} else if (currentX <= mScrollWidthToRecommend + mScrollWidthToRecommend + mScrollWidthToUser
							&& currentX > mScrollWidthToRecommend + mScrollWidthToUser + mScrollWidthToRecommend / 2) {
						screenTo = SCREEN_USER_FOLDER;
					}
				}

				// This animates to the chosen screen and notifies the listener. Resetting
				// startSound lets the next drag play the sound again.
				switchScreen(screenTo);
				startSound = true;
				break;
			case MotionEvent.ACTION_MOVE:
				// dx is positive when the finger moves left, which increases the scroll offset.
				dx = downX - x;
				boolean ignoreMovement = false;
				if (NewsAce.isWithoutAccount()) {
					// Without an account, a leftward drag that starts at or left of the recommend
					// offset is ignored. Rightward drags toward category still work.
					if (dx > 0 && initX <= mScrollWidthToRecommend) {
						ignoreMovement = true;
					}
				}

				if (!ignoreMovement) {
					// The offset is clamped to the range 0 to 2 * recommend + user. With widths
					// 100 and 300, a start of 100 plus a 450 px drag gives 550, which is clamped
					// to 500.
					int moveTo = (int) (initX + dx);
					if (moveTo < 0) {
						moveTo = 0;
					} else if (moveTo > mScrollWidthToRecommend + mScrollWidthToRecommend + mScrollWidthToUser) {
						moveTo = mScrollWidthToRecommend + mScrollWidthToRecommend + mScrollWidthToUser;
					}
					scrollTo(moveTo, 0);
					// Only the first move of a drag can start the sound, and only if it has
					// already passed 2 px. After that first move startSound is false until the
					// finger lifts.
					if (mOnScreenSwitchListener != null && startSound) {
						if (Math.abs(dx) > 2f) {
							mOnScreenSwitchListener.onScreenMoveStarted();
							mOnScreenSwitchListener.playSlideBookShelfSound((int)dx);
						}
						startSound = false;
					}
				}
				break;
			}
			// Any touch outside an animation is consumed.
			scrollHandled = true;
		}
		return scrollHandled;
	}


	/**
	 * Implemented by the host to react to screen changes and to start and stop the sliding sound
	 * during drags.
	 */
	public interface OnScreenSwitchListener {
		public void onScreenSwitched(int screen, boolean sameScreen, boolean switchAdapterView);
		public void onScreenMoveStarted();
		public void playSlideBookShelfSound(int moveDistance);
		public void stopSlideBookShelfSound();
	}


	public void setOnScreenSwitchListener(OnScreenSwitchListener onScreenSwitchListener) {
		mOnScreenSwitchListener = onScreenSwitchListener;
	}


	@Override
	public void computeScroll() {
		super.computeScroll();
		// computeScrollOffset returns false once the animation ends, and that is where onChanging
		// is cleared to let touches through again.
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			invalidate();
		} else {
			onChanging = false;
		}
	}


	/**
	 * check if category is currently shown
	 * @return
	 */
	public boolean isCategoryShown () {
		return (mScreenMode == SCREEN_CATEGORY);
	}


	/**
	 * check if user feed list is shown
	 * @return
	 */
	public boolean isUserFeedShown () {
		return (mScreenMode == SCREEN_USER_FEED);
	}


	/**
	 * check if HorizontalScrollLayout of UserFeed is scrollable to right
	 * @return
	 */
	public boolean isScrollableToRight () {
		// On any screen other than the user feed this returns true. On the user feed it is true
		// only when the horizontal scroller has no child or its content is more than 2 px wider
		// than itself.
		if (mScreenMode == SCREEN_USER_FEED) {
			if (mHorizontalScrollLayout != null && (mHorizontalScrollLayout.getChildCount() <= 0 || 
					(mHorizontalScrollLayout.getWidth() + 2) < mHorizontalScrollLayout.getChildAt(0).getWidth())) {
				return true;
			}

			return false;
		}
		else {
			return true;
		}
	}


	/**
	 * return current feed mode
	 * @return mode
	 */
	public int getScreenMode () {
		return mScreenMode;
	}
	
	
	@Override
	public boolean onInterceptHoverEvent(MotionEvent event) {
		// Hovering within 30 px of the left edge while on recommend opens the category screen.
		// Returning false still lets the hover event reach the children.
		if (event.getAction() == MotionEvent.ACTION_HOVER_MOVE &&
				event.getX() < 30 && getScreenMode() == MainScreenScrollLayout.SCREEN_RECOMMEND) {
			switchScreen(MainScreenScrollLayout.SCREEN_CATEGORY);
		}
		return false;
	}
}
