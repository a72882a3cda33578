/*
 * Shows a hover bubble that previews one slide item's body text, images, video or podcast next to
 * the view being hovered, with a notch that points back at that view. showBubble reads the hovered
 * view's on-screen rectangle, sorts it into a screen region with getViewPos, fills content and
 * controls for the hover type, then asks updateViewPos to run updateViewPosRun 20 ms later; that
 * run places the bubble by setting left and bottom padding on the parent and shows one notch.
 * Showing and hiding go through setVisibility, which posts runnables on a main-looper handler; the
 * hide runnable acts only when hover counts and touch flags, here and in the option menu, say
 * nothing is in use. init(parent, ...) must run before showBubble, because it sets the parent,
 * finds the child views and creates the shared rectangle. Body text scrolls by itself on a Timer
 * while the bubble is shown.
 */
package com.alvoro.newsace.ui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Layout;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alvoro.newsace.R;
import com.alvoro.newsace.data.Atom;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registers itself as the click and hover listener of its own children too, so onClick and onHover
 * switch on the view id and one hover count covers the whole bubble.
 */
public class AtomMediaOptionMenuLayout extends LinearLayout implements View.OnClickListener, View.OnHoverListener {

	/**
	 * Milliseconds a position update waits; a newer request in that window replaces the pending
	 * one, so bursts of size changes end in a single placement.
	 */
	private static final int UPDATE_POSITION_DELAY = 20;
	private static final int SHOW_ANIMATION_DELAY = 0;
	/**
	 * The hide delay gives the pointer time to travel from the hovered view onto the bubble; a
	 * hover enter on the bubble cancels the pending hide before it runs.
	 */
	private static final int HIDE_ANIMATION_DELAY = 150;
	/**
	 * Region codes from getViewPos; the ONE_ codes mark a view that spans the screen centre on one
	 * axis while starting within the threshold of the left or top edge.
	 */
	private static final int POS_UNKNOWN = -1;
	private static final int POS_LEFT_TOP = 1;
	private static final int POS_RIGHT_TOP = 2;
	private static final int POS_LEFT_BOTTOM = 3;
	private static final int POS_RIGHT_BOTTOM = 4;
	private static final int POS_LEFT_MIDDLE = 5;
	private static final int POS_RIGHT_MIDDLE = 6;
	private static final int POS_TOP_MIDDLE = 7;
	private static final int POS_BOTTOM_MIDDLE = 8;
	private static final int POS_ONE_LEFT = 9;
	private static final int POS_ONE_TOP = 10;
	private static final int POS_ONE_RIGHT = 11;
	private static final int POS_ONE_BOTTOM = 12;
	/**
	 * Selects which of the four notch views is made visible so the bubble points back at the
	 * hovered view.
	 */
	private static final int BUBBLE_NOTCH_NONE = -1;
	private static final int BUBBLE_NOTCH_LEFT = 1;
	private static final int BUBBLE_NOTCH_UP = 2;
	private static final int BUBBLE_NOTCH_RIGHT = 3;
	private static final int BUBBLE_NOTCH_DOWN = 4;
	/**
	 * Hover types that callers pass to showBubble; they decide which content and which menu
	 * buttons are shown.
	 */
	public static final int HOVERING_UNKNOWN = -1;
	public static final int HOVERING_TITLEVIEW = 1;
	public static final int HOVERING_BODYVIEW = 2;
	public static final int HOVERING_IMAGEVIEW = 3;
	public static final int HOVERING_VIDEOVIEW = 4;
	public static final int HOVERING_PODCASTVIEW = 5;
	/**
	 * Image area height as a share of the bubble width, e.g. a 600 px wide bubble gets a 420 px
	 * tall image area.
	 */
	private static final float IMAGEVIEW_RATIO = 0.7f;
	/**
	 * Preference key under which the last saved image name is kept, so numbering continues through
	 * the same day.
	 */
	private static final String PREF_LAST_SAVED_FILE_NAME = "lastSavedFileName";
	/**
	 * In dp; init converts it to pixels in mMarginSize, which pads text height, bubble height and
	 * notch offsets.
	 */
	private static final int MARGIN_VALUE = 20;
	/**
	 * Auto-scroll starts 2000 ms after the body text is shown and moves 2 px every 50 ms, which is
	 * 40 px per second.
	 */
	private static final int TEXT_SCROLL_STEP = 2;
	private static final int TEXT_SCROLL_DELAY = 2000;
	private static final int TEXT_SCROLL_PERIOD = 50;
	private View mHoveringView;
	private LinearLayout mImageContainer;
	private ImageView mImageLeft;
	private ImageView mImageMain;
	private ImageView mImageRight;
	private TextView mMessageBody;
	private LinearLayout mMenuContainer;
	private ImageView mShareView;
	private ImageView mFullView;
	private ImageView mEditView;
	private ImageView mSaveView;
	private View mImageNotchLeft;
	private View mImageNotchUp;
	private View mImageNotchRight;
	private View mImageNotchDown;
	/**
	 * Global visible rectangle of the hovered view in screen pixels, the same space as
	 * mScreenWidth and mScreenHeight; null until init runs.
	 */
	private Rect mRect;
	private RssSlideViewItem mSlideViewItem;
	private int mHoveringViewType = HOVERING_UNKNOWN;
	/**
	 * Container that holds the bubble and the notch views; its padding places the bubble, and its
	 * visibility is what show and hide switch.
	 */
	private View mParent;
	/**
	 * One fifth of the shorter screen side; it decides whether a view counts as off-centre or near
	 * an edge.
	 */
	private int mPosThresHold;
	private int mScreenWidth;
	private int mScreenHeight;
	private int mBubblePosition = POS_UNKNOWN;
	private boolean mIsScreenPortrait;
	/**
	 * Hover tracking: mHoverCount counts enters minus exits over the bubble and its children,
	 * mOnHovering is true while it is above zero, and mIsMainHovering keeps this layout's own exit
	 * from counting unless its enter was seen.
	 */
	private boolean mIsMainHovering = false;
	private int mHoverCount = 0;
	private boolean mOnHovering = false;
	/**
	 * Set between a touch down and its end; while true the hide runnable reschedules itself
	 * instead of hiding.
	 */
	private boolean mIsTouching = false;
	/**
	 * Slack in pixels that the margin helpers allow before they pin the bubble to a screen edge.
	 */
	private int mBubbleOffset = 20;
	/**
	 * Raw screen position of the last touch down, used for the 3 px movement check.
	 */
	private float mTouchX;
	private float mTouchY;
	private Handler mHideAnimationHandler = null;
	/**
	 * Does nothing while this bubble or its option menu is hovered. If neither is touched it hides
	 * completely; if one is touched it posts itself again through setVisibility(false), so the
	 * hide is retried 150 ms later until the touch ends.
	 */
	private Runnable mHideAnimationRun = new Runnable() {
        @Override
        public void run() {
            if(!mOnHovering && (mOptionMenu == null || !mOptionMenu.isOnHovering())) {
                if(!mIsTouching && (mOptionMenu == null || !mOptionMenu.isTouching())) {
                    setParentPadding(0, 0);
                    notifyHoveringState(false);
                    initOrDeinitTimer(false);
                    // Resetting the type makes showBubble's change check pass next time, so the
                    // content is rebuilt even for the same view.
                    mHoveringViewType = HOVERING_UNKNOWN;
                    mParent.setVisibility(View.GONE);
                    // A count that dropped below zero is reset, so the next enter brings it to one
                    // and marks the bubble as hovered again.
                    mHoverCount = mHoverCount >= 0 ? mHoverCount : 0;
                } else {
                    setVisibility(false);
                }
            }
        }
    };
	private Runnable mShowAnimationRun = new Runnable() {
        @Override
        public void run() {
        	mParent.setVisibility(View.VISIBLE);
            notifyHoveringState(true);
        }
    };
	private Handler mUpdatePositionHandler = null;
	/**
	 * Reads mOldWidth and mOldHeight when it runs rather than when it is posted, so the latest
	 * size given to updateViewPos is the one used.
	 */
	private Runnable mUpdatePosition = new Runnable() {
        @Override
        public void run() {
        	updateViewPosRun(mOldWidth, mOldHeight);
        }
    };
	private int mOldWidth;
	private int mOldHeight;
	/**
	 * Index of the image in the main view and the number of images the slide item reports; the
	 * arrows and the share, edit, save and full-screen actions all read mImageIndex.
	 */
	private int mImageIndex;
	private int mNumImage;
	/**
	 * Null until initOptionMenu runs; the two OnBubble update methods call it without a check, so
	 * they need initOptionMenu first.
	 */
	private AtomOptionMenuLayout mOptionMenu;
	private int mMarginSize;
	/**
	 * Bubble width in pixels; it sets the image height and the text height limit, and
	 * onSizeChanged passes it as the bubble width.
	 */
	private int mMaxParentWidth;
	private Timer mTimer;

	public AtomMediaOptionMenuLayout(Context context) {
		super(context);
		init();
	}

	public AtomMediaOptionMenuLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AtomMediaOptionMenuLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Handlers are bound to the main looper so the show, hide and position runnables touch views
	 * on the UI thread; in the layout editor they stay null.
	 */
	private void init() {
		if(!isInEditMode()) {
			mHideAnimationHandler = new Handler(Looper.getMainLooper());
			mUpdatePositionHandler = new Handler(Looper.getMainLooper());
		}
	}

	/**
	 * Notch views are looked up in the parent, not in this layout, because they sit beside the
	 * bubble in a FrameLayout; every other view is a child of this layout. Needs mParent, so it
	 * runs from init(parent, ...).
	 */
	private void initView() {
		setOnHoverListener(this);
		setOnClickListener(this);
		setSoundEffectsEnabled(false);
		// media view
		mImageNotchLeft = mParent.findViewById(R.id.atomMediaMenuBubbleNotchLeft);
		mImageNotchUp = mParent.findViewById(R.id.atomMediaMenuBubbleNotchUp);
		mImageNotchRight = mParent.findViewById(R.id.atomMediaMenuBubbleNotchRight);
		mImageNotchDown = mParent.findViewById(R.id.atomMediaMenuBubbleNotchDown);
		mImageContainer = (LinearLayout) findViewById(R.id.atomMediaImageContainer);
		mImageLeft = (ImageView) findViewById(R.id.atomMediaMenuLeftImage);
		mImageRight = (ImageView) findViewById(R.id.atomMediaMenuRightImage);
		mImageMain = (ImageView) findViewById(R.id.atomMediaMenuMainImage);
		mImageLeft.setOnClickListener(this);
		mImageRight.setOnClickListener(this);
		mImageMain.setOnClickListener(this);
		mImageLeft.setOnHoverListener(this);
		mImageRight.setOnHoverListener(this);
		mImageMain.setOnHoverListener(this);
		mMessageBody = (TextView) findViewById(R.id.atomMediaMessage);
		mMessageBody.setOnHoverListener(this);
		mMessageBody.setOnClickListener(this);
		mMenuContainer = (LinearLayout) findViewById(R.id.atomMediaMenuContainer);
		mShareView = (ImageView) findViewById(R.id.atomMediaMenuShare);
		mFullView = (ImageView) findViewById(R.id.atomMediaMenuFull);
		mEditView = (ImageView) findViewById(R.id.atomMediaMenuEdit);
		mSaveView = (ImageView) findViewById(R.id.atomMediaMenuSave);
		mShareView.setOnClickListener(this);
		mFullView.setOnClickListener(this);
		mEditView.setOnClickListener(this);
		mSaveView.setOnClickListener(this);
		mShareView.setOnHoverListener(this);
		mFullView.setOnHoverListener(this);
		mEditView.setOnHoverListener(this);
		mSaveView.setOnHoverListener(this);
	}

	/**
	 * Must be called once before showBubble. Example: a 600 px bubble with 20 dp at density 2 (40
	 * px) gives a 420 px image area and a 440 px text height limit; a 1080 by 1920 screen gives a
	 * threshold of 216.
	 */
	public void init(ViewGroup parent, int screenWidth, int screenHeight, int maxBubbleWidth) {
		mParent = parent;
		mMaxParentWidth = maxBubbleWidth;
		initView();
		mMarginSize = Util.getPxFromDp(MARGIN_VALUE);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mImageContainer.getLayoutParams();
		lp.height = (int) (mMaxParentWidth * IMAGEVIEW_RATIO);
		mMessageBody.setMaxHeight(mMaxParentWidth - mMarginSize * 4);
		mMessageBody.setVerticalScrollBarEnabled(true);
		mMessageBody.setMovementMethod(new ScrollingMovementMethod());
		// The height was changed directly on the layout params, so a layout pass is requested to
		// apply it.
		mImageContainer.requestLayout();
		mRect = new Rect();
		mPosThresHold = Math.min(screenWidth, screenHeight) / 5;
		// setScreenInfo also resizes the parent to the full screen with RelativeLayout params, so
		// the parent has to sit inside a RelativeLayout.
		setScreenInfo(screenWidth, screenHeight, Util.IsScreenPortrait());
	}

	/**
	 * A ViewStub can be inflated only once, so this is meant to be called a single time.
	 */
	public void initOptionMenu() {
		ViewStub stub = (ViewStub) findViewById(R.id.atomMediaOptionMenu);
		mOptionMenu = (AtomOptionMenuLayout) stub.inflate();
		mOptionMenu.init(AtomOptionMenuLayout.ANIMATION_MODE_INDIVIDUAL, AtomOptionMenuLayout.ACTIVITY_MODE_SLIDE_ITEM, null, this);
	}

	private void updateOptionMenu(Atom atom) {
		if(mOptionMenu != null)
			mOptionMenu.initAtom(atom);
	}

	/**
	 * Recomputes neither the position threshold nor anything already placed; the new values take
	 * effect on the next placement.
	 */
	public void setScreenInfo(int screenWidth, int screenHeight, boolean isScreenPortrait) {
		mScreenWidth = screenWidth;
		mScreenHeight = screenHeight;
		mParent.setLayoutParams(new RelativeLayout.LayoutParams(mScreenWidth, mScreenHeight));
		mIsScreenPortrait = isScreenPortrait;
	}

	/**
	 * Changes only the sizes used for region choice and clamping; unlike setScreenInfo it leaves
	 * the parent's size and the orientation flag alone.
	 */
	public void updateScreenSize(int screenWidth, int screenHeight) {
		mScreenWidth = screenWidth;
		mScreenHeight = screenHeight;
	}

	/**
	 * Always schedules a show, which also cancels a pending hide. The bubble is rebuilt only when
	 * the type, the hovered view or the slide item differ from the current ones; the previous item
	 * is first told it is no longer hovered. hoveringView must not be null.
	 */
	public void showBubble(RssSlideViewItem slideItemView, View hoveringView, int hoveringViewType, int viewWidth, int viewHeight) {
		setVisibility(true);
		if(mHoveringViewType != hoveringViewType || mHoveringView == null || mHoveringView != hoveringView ||
				mSlideViewItem == null || mSlideViewItem != slideItemView) {
			if(mSlideViewItem != null)
				notifyHoveringState(false);
			mSlideViewItem = slideItemView;
			mHoveringView = hoveringView;
			mHoveringViewType = hoveringViewType;
			// Screen coordinates, so the region test and margins compare directly against the
			// stored screen size.
			mHoveringView.getGlobalVisibleRect(mRect, null);
			mBubblePosition = getViewPos(mRect);
			showContent();
			showControls();
			updateViewPos(mRect, viewWidth, viewHeight);
			if(mSlideViewItem != null)
				updateOptionMenu(mSlideViewItem.getAtom());
		}
	}

	/**
	 * Hides all four notches and clears the side notches' top margins, so only the notch chosen by
	 * the next placement run is visible.
	 */
	private void resetNotchMargin() {
		FrameLayout.LayoutParams flpLeft = (FrameLayout.LayoutParams) mImageNotchLeft.getLayoutParams();
		flpLeft.topMargin = 0;
		mImageNotchLeft.requestLayout();
		FrameLayout.LayoutParams flpRight = (FrameLayout.LayoutParams) mImageNotchRight.getLayoutParams();
		flpRight.topMargin = 0;
		mImageNotchRight.requestLayout();
		mImageNotchLeft.setVisibility(View.INVISIBLE);
		mImageNotchRight.setVisibility(View.INVISIBLE);
		mImageNotchUp.setVisibility(View.INVISIBLE);
		mImageNotchDown.setVisibility(View.INVISIBLE);
	}

	/**
	 * Reruns placement with a new bubble size; before init the rectangle is null and nothing
	 * happens.
	 */
	public void updateViewSize(int viewWidth, int viewHeight) {
		if(mRect != null)
			updateViewPos(mRect, viewWidth, viewHeight);
	}

	/**
	 * Body text is reset to the top before the new text is set, and its auto-scroll timer is
	 * restarted; image and video share the image pane. Podcast hides both panes, and title leaves
	 * the panes as they are.
	 */
	private void showContent() {
		switch (mHoveringViewType) {
			case HOVERING_TITLEVIEW:
				break;
			case HOVERING_BODYVIEW:
				mImageContainer.setVisibility(GONE);
				mMessageBody.scrollTo(0, 0);
				mMessageBody.setVisibility(VISIBLE);
				mMessageBody.setText(mSlideViewItem.getAtom().getPlainContent());
				initOrDeinitTimer(true);
				break;
			case HOVERING_IMAGEVIEW:
				initImageView(true);
				break;
			case HOVERING_VIDEOVIEW:
				initImageView(false);
				break;
			case HOVERING_PODCASTVIEW:
				mImageContainer.setVisibility(GONE);
				mMessageBody.setVisibility(GONE);
			default:
				break;
		}
	}

	/**
	 * Title, body and unknown types hide the menu row; image shows all four buttons, video shows
	 * share and full screen, podcast shows share only.
	 */
	private void showControls() {
		switch (mHoveringViewType) {
			case HOVERING_TITLEVIEW:
			case HOVERING_BODYVIEW:
			default:
				mMenuContainer.setVisibility(View.GONE);
				break;
			case HOVERING_IMAGEVIEW:
				mMenuContainer.setVisibility(View.VISIBLE);
				mShareView.setVisibility(View.VISIBLE);
				mFullView.setVisibility(View.VISIBLE);
				mEditView.setVisibility(View.VISIBLE);
				mSaveView.setVisibility(View.VISIBLE);
				break;
			case HOVERING_VIDEOVIEW:
				mMenuContainer.setVisibility(View.VISIBLE);
				mShareView.setVisibility(View.VISIBLE);
				mFullView.setVisibility(View.VISIBLE);
				mEditView.setVisibility(View.GONE);
				mSaveView.setVisibility(View.GONE);
				break;
			case HOVERING_PODCASTVIEW:
				mMenuContainer.setVisibility(View.VISIBLE);
				mShareView.setVisibility(View.VISIBLE);
				mFullView.setVisibility(View.GONE);
				mEditView.setVisibility(View.GONE);
				mSaveView.setVisibility(View.GONE);
				break;
		}
	}

	private void initImageView(boolean showImage) {
		mImageContainer.setVisibility(VISIBLE);
		mMessageBody.setVisibility(GONE);
		// The image count is read again on each rebuild, and the first image is always shown
		// first.
		mNumImage = mSlideViewItem.getImageCount();
		showImage(0);
	}

	/**
	 * Returns false only when a valid index maps to an empty path, and shows an error toast in
	 * that case. With zero images it clears the main image and hides the pane. An index outside
	 * the range changes neither the image nor mImageIndex.
	 */
	private boolean showImage(int index) {
		if(mNumImage == 0) {
			mImageMain.setImageResource(0);
			mImageContainer.setVisibility(GONE);
		} else if(index >= 0 && index < mNumImage) {
			String filePath = mSlideViewItem.getImagePath(index);
			if(TextUtils.isEmpty(filePath)) {
				Toast.makeText(getContext(), R.string.error_occurred, Toast.LENGTH_LONG).show();
				return false;
			}
			mImageMain.setImageURI(Uri.parse(filePath));
			mImageIndex = index;
		}
		
		// Arrows appear only where there is a neighbour: with 3 images at index 2 the left arrow
		// shows and the right one does not. INVISIBLE keeps their space so the main image does not
		// shift; for video they are GONE.
		if(mHoveringViewType == HOVERING_IMAGEVIEW) {
			mImageLeft.setVisibility(( (mImageIndex > 0) ? View.VISIBLE : View.INVISIBLE));
			mImageRight.setVisibility(( (mNumImage-1 > mImageIndex) ? View.VISIBLE : View.INVISIBLE));
		} else {
			mImageLeft.setVisibility(View.GONE);
			mImageRight.setVisibility(View.GONE);
		}
		
		return true;
	}

	/**
	 * Wide views that span the centre horizontally are tested first, then tall ones, then the
	 * quadrants, with left-top as the default. Example: 1080 by 1920, threshold 216, rectangle
	 * left 0, right 1080, top 100, bottom 500. Right 1080 > 756 and left 0 < 324 make it wide,
	 * bottom 500 is not > 1176, left 0 < 216, so the result is POS_ONE_TOP.
	 */
	private int getViewPos(Rect rect) {
		boolean isCenterHorizontal = false;
		boolean isCenterVertical = false;

		boolean isOnRight = rect.right > ( (mScreenWidth/2) + mPosThresHold) ? true : false;
		if(isOnRight)
			isCenterHorizontal = rect.left < ( (mScreenWidth/2) - mPosThresHold) ? true : false;
		boolean isOnBottom = rect.bottom > ( (mScreenHeight/2) + mPosThresHold) ? true : false;
		if(isOnBottom)
			isCenterVertical = rect.top < ( (mScreenHeight/2) - mPosThresHold) ? true : false;
		boolean isOnLeftXY = rect.left < mPosThresHold ? true : false;
		boolean isOnTopXY = rect.top < mPosThresHold ? true : false;

		int position = POS_LEFT_TOP;
		if(isCenterHorizontal) {
			position = !isOnBottom ? (isOnLeftXY ? POS_ONE_TOP : POS_TOP_MIDDLE) :
				(isOnLeftXY ? POS_ONE_BOTTOM: POS_BOTTOM_MIDDLE);
		} else if(isCenterVertical) {
			position = !isOnRight ? (isOnTopXY ? POS_ONE_LEFT : POS_LEFT_MIDDLE) :
				(isOnTopXY ? POS_ONE_RIGHT: POS_RIGHT_MIDDLE);
		} else {
			if(isOnRight)
				position = isOnBottom ? POS_RIGHT_BOTTOM : POS_RIGHT_TOP;
			else if(isOnBottom)
				position = POS_LEFT_BOTTOM;
		}

		return position;
	}

	/**
	 * Start offset that centres a span on a point, e.g. centre 500 with width 600 gives 200.
	 */
	private int getMarginForCenterPos(int center, int dimen) {
		return center - dimen / 2;
	}

	/**
	 * Centres the bubble on the view only if there is enough room to the left; otherwise it is
	 * pinned to 0. With width 600 and offset 20, centreX 700 > 580 gives 400, while centreX 300
	 * gives 0.
	 */
	private int getLeftMarginForLeftBubble(Rect rect, int viewWidth) {
		int leftMargin = 0;
		if(rect.centerX() > viewWidth - mBubbleOffset)
			leftMargin = getMarginForCenterPos(rect.centerX(), viewWidth);
		return leftMargin;
	}
	
	/**
	 * Centres the bubble if there is room to the right, otherwise makes it flush with the right
	 * edge. Screen 1080, width 600: centreX 400 leaves 680 > 580 and gives 100; centreX 900 leaves
	 * 180 and gives 480.
	 */
	private int getLeftMarginForRightBubble(Rect rect, int viewWidth) {
		int leftMargin = 0;
		if(mScreenWidth - rect.centerX() > viewWidth - mBubbleOffset)
			leftMargin = getMarginForCenterPos(rect.centerX(), viewWidth);
		else
			leftMargin = mScreenWidth - viewWidth;
		return leftMargin;
	}
	
	/**
	 * Vertical counterpart of the left-bubble rule: centred on the view when there is room above,
	 * otherwise pinned to the top.
	 */
	private int getTopMarginForTopBubble(Rect rect, int viewHeight) {
		int topMargin = 0;
		if(rect.centerY() > viewHeight - mBubbleOffset)
			topMargin = getMarginForCenterPos(rect.centerY(), viewHeight);
		return topMargin;
	}
	
	/**
	 * Vertical counterpart of the right-bubble rule: centred when there is room below, otherwise
	 * flush with the bottom edge of the screen.
	 */
	private int getTopMarginForBottomBubble(Rect rect, int viewHeight) {
		int topMargin = 0;
		if(mScreenHeight - rect.centerY() > viewHeight - mBubbleOffset)
			topMargin = getMarginForCenterPos(rect.centerY(), viewHeight);
		else
			topMargin = mScreenHeight - viewHeight;
		return topMargin;
	}

	/**
	 * In portrait, quadrant regions open the bubble below the view (up notch, top at the view's
	 * centre) or above it (down notch, bottom at the centre). In landscape, and for the middle
	 * regions, it opens beside the view: a left notch starts it at the view's centre x, a right
	 * notch ends it there. Beside the view it is centred vertically when the bubble minus four
	 * margins is shorter than the view.
	 */
	private void updateViewPosRun(int viewWidth, int viewHeight) {
		Rect rect = mRect;
		if(rect == null)
			return;

		// xMargin is the left margin and yMargin the top margin of the bubble;
		// the top margin is turned into bottom padding of the parent
		int lineSelect = BUBBLE_NOTCH_NONE;
		int xMargin = 0;
		int yMargin = 0;
		switch(mBubblePosition) {
		case POS_LEFT_TOP:
			{
				if(mIsScreenPortrait) {
					lineSelect = BUBBLE_NOTCH_UP;
					xMargin = getLeftMarginForLeftBubble(rect, viewWidth);
					yMargin = rect.centerY();
				} else {
					lineSelect = BUBBLE_NOTCH_LEFT;
					xMargin = rect.centerX();
					if(viewHeight - mMarginSize * 4 < rect.height())
						yMargin = getMarginForCenterPos(rect.centerY(), viewHeight);
					else
						yMargin = getTopMarginForTopBubble(rect, viewHeight);
				}
			}
			break;
		case POS_TOP_MIDDLE:
		case POS_RIGHT_TOP:
			{
				if(mBubblePosition == POS_TOP_MIDDLE || !mIsScreenPortrait) {
					lineSelect = BUBBLE_NOTCH_RIGHT;
					xMargin = rect.centerX() - viewWidth;
					if(viewHeight - mMarginSize * 4 < rect.height())
						yMargin = getMarginForCenterPos(rect.centerY(), viewHeight);
					else
						yMargin = getTopMarginForTopBubble(rect, viewHeight);
				} else {
					lineSelect = BUBBLE_NOTCH_UP;
					xMargin = getLeftMarginForRightBubble(rect, viewWidth);
					yMargin = rect.centerY();
				}
			}
			break;
		case POS_LEFT_BOTTOM:
		case POS_LEFT_MIDDLE:
			{
				if(mIsScreenPortrait) {
					lineSelect = BUBBLE_NOTCH_DOWN;
					xMargin = getLeftMarginForLeftBubble(rect, viewWidth);
					yMargin = rect.centerY() - viewHeight;
				} else {
					lineSelect = BUBBLE_NOTCH_LEFT;
					xMargin = rect.centerX();
					if(viewHeight - mMarginSize * 4 < rect.height())
						yMargin = getMarginForCenterPos(rect.centerY(), viewHeight);
					else
						yMargin = getTopMarginForBottomBubble(rect, viewHeight);
				}
			}
			break;
		case POS_RIGHT_MIDDLE:
		case POS_RIGHT_BOTTOM:
		case POS_BOTTOM_MIDDLE:
			{
				if(mBubblePosition == POS_BOTTOM_MIDDLE || !mIsScreenPortrait) {
					lineSelect = BUBBLE_NOTCH_RIGHT;
					xMargin = rect.centerX() - viewWidth;
					if(viewHeight - mMarginSize * 4 < rect.height())
						yMargin = getMarginForCenterPos(rect.centerY(), viewHeight);
					else
						yMargin = getTopMarginForBottomBubble(rect, viewHeight);
				} else {
					lineSelect = BUBBLE_NOTCH_DOWN;
					xMargin = getLeftMarginForRightBubble(rect, viewWidth);
					yMargin = rect.centerY() - viewHeight;
				}
			}
			break;
		case POS_ONE_LEFT:
			{
				lineSelect = BUBBLE_NOTCH_LEFT;
				xMargin = rect.centerX();
				if(viewHeight - mMarginSize * 4 < rect.height())
					yMargin = getMarginForCenterPos(rect.centerY(), viewHeight);
				else
					yMargin = getMarginForCenterPos(rect.centerY(), viewHeight);
			}
			break;
		case POS_ONE_TOP:
			{
				lineSelect = BUBBLE_NOTCH_UP;
				xMargin = getMarginForCenterPos(rect.centerX(), viewWidth);
				yMargin = rect.centerY();
			}
			break;
		case POS_ONE_RIGHT:
			{
				lineSelect = BUBBLE_NOTCH_RIGHT;
				xMargin = rect.centerX() - viewWidth;
				if(viewHeight - mMarginSize * 4 < rect.height())
					yMargin = getMarginForCenterPos(rect.centerY(), viewHeight);
				else
					yMargin = getMarginForCenterPos(rect.centerY(), viewHeight);
			}
			break;
		case POS_ONE_BOTTOM:
			{
				lineSelect = BUBBLE_NOTCH_DOWN;
				xMargin = getMarginForCenterPos(rect.centerX(), viewWidth);
				yMargin = rect.centerY() - viewHeight;
			}
			break;
		case POS_UNKNOWN:
		default:
			return;
		}
		// Clamps the bubble fully on screen. Example: screen 1080 by 1920, bubble 600 by 500,
		// margins 700 and 1600 become 480 and 1420, which gives a bottom padding of 1920 - 1420 -
		// 500 = 0.
		xMargin = xMargin < 0 ? 0 : xMargin;
		xMargin = xMargin + viewWidth > mScreenWidth ? mScreenWidth - viewWidth : xMargin;
		yMargin = yMargin < 0 ? 0 : yMargin;
		yMargin = yMargin + viewHeight > mScreenHeight ? mScreenHeight - viewHeight : yMargin;
		setParentPadding(xMargin, mScreenHeight - yMargin - viewHeight);

		// Notch offsets are taken from the clamped margins, so the notch still points at the
		// view's centre after clamping. Example: centreX 400 with xMargin 100 puts an up or down
		// notch 300 px in; side notches also subtract one margin vertically.
		View pickedNotch = null;
		int xNotch = 0;
		int yNotch = 0;
		switch(lineSelect) {
		case BUBBLE_NOTCH_LEFT:
			pickedNotch = mImageNotchLeft;
			yNotch = rect.centerY() - yMargin - mMarginSize;
			break;
		case BUBBLE_NOTCH_UP:
			pickedNotch = mImageNotchUp;
			xNotch = rect.centerX() - xMargin;
			break;
		case BUBBLE_NOTCH_RIGHT:
			pickedNotch = mImageNotchRight;
			yNotch = rect.centerY() - yMargin - mMarginSize;
			break;
		case BUBBLE_NOTCH_DOWN:
			pickedNotch = mImageNotchDown;
			xNotch = rect.centerX() - xMargin;
			break;
		}
		if(pickedNotch != null) {
			pickedNotch.setVisibility(View.VISIBLE);
			FrameLayout.LayoutParams llp = (FrameLayout.LayoutParams) pickedNotch.getLayoutParams();
			llp.leftMargin = xNotch;
			llp.topMargin = yNotch;
			pickedNotch.requestLayout();
		}
	}

	/**
	 * Last height given to updateViewPos; from onSizeChanged that is the content height plus two
	 * margins.
	 */
	public int getOldHeight() {
		return mOldHeight;
	}

	/**
	 * Hides the notches at once, stores the size and replaces any pending run with one 20 ms
	 * later; the run reads mRect at that time.
	 */
	private synchronized void updateViewPos(final Rect rect, final int viewWidth, final int viewHeight) {
		resetNotchMargin();
		mOldWidth = viewWidth;
		mOldHeight = viewHeight;
		mUpdatePositionHandler.removeCallbacks(mUpdatePosition);
		mUpdatePositionHandler.postDelayed(mUpdatePosition, UPDATE_POSITION_DELAY);
	}
	
	/**
	 * Only left and bottom padding are used; hiding passes (0, 0) to put the parent back to no
	 * offset.
	 */
	private void setParentPadding(int left, int bottom) {
		mParent.setPadding(left, 0, 0, bottom);
		mParent.postInvalidate();
		mParent.invalidate();
		mParent.requestLayout();
		mParent.forceLayout();
	}

	/**
	 * Cancels both pending runnables, so the latest request wins. A show is posted with no delay
	 * and runs on the next loop pass; a hide request is dropped while the bubble is hovered,
	 * because the last hover exit will ask again.
	 */
	public void setVisibility(boolean isVisible) {
		mHideAnimationHandler.removeCallbacks(mHideAnimationRun);
		mHideAnimationHandler.removeCallbacks(mShowAnimationRun);
		if(isVisible || !mOnHovering) {
			if(isVisible)
				mHideAnimationHandler.postDelayed(mShowAnimationRun, SHOW_ANIMATION_DELAY);
			else
				mHideAnimationHandler.postDelayed(mHideAnimationRun, HIDE_ANIMATION_DELAY);
		}
	}

	/**
	 * An image is shared through a content URI built from its file name; video and podcast share
	 * the atom's alternate link. An empty path, URI or link, or any other type, ends in an error
	 * toast.
	 */
	private void performShare() {
		boolean result = false;
		switch(mHoveringViewType) {
		case HOVERING_IMAGEVIEW:
			{
				String imageFilePath = mSlideViewItem.getImagePath(mImageIndex);
				if(!TextUtils.isEmpty(imageFilePath)) {
					String uri = convertPathToNewsAcePath(imageFilePath);
					if(!TextUtils.isEmpty(uri)) {
						String meida = getResources().getString(R.string.image);
						String title = getResources().getString(R.string.media_share_title, meida);
						Util.doShare(getContext(), title, "", uri);
						result = true;
					}
				}
				if(!result) {
					Toast.makeText(getContext(), R.string.error_occurred, Toast.LENGTH_LONG).show();
				}
			}
			break;
		case HOVERING_VIDEOVIEW:
			{
				String videoPage = mSlideViewItem.getAtom().getAlternateLink();
				if(!TextUtils.isEmpty(videoPage)) {
					String meida = getResources().getString(R.string.video);
					String title = getResources().getString(R.string.media_share_title, meida);
					Util.doShare(getContext(), title, videoPage, "");
				} else {
					Toast.makeText(getContext(), R.string.error_occurred, Toast.LENGTH_LONG).show();
				}
			}
			break;
		case HOVERING_PODCASTVIEW:
			{
				String podCastPage = mSlideViewItem.getAtom().getAlternateLink();
				if(!TextUtils.isEmpty(podCastPage)) {
					String meida = getResources().getString(R.string.podcast);
					String title = getResources().getString(R.string.media_share_title, meida);
					Util.doShare(getContext(), title, podCastPage, "");
				} else {
					Toast.makeText(getContext(), R.string.error_occurred, Toast.LENGTH_LONG).show();
				}
			}
			break;
		default:
			Toast.makeText(getContext(), R.string.error_occurred, Toast.LENGTH_LONG).show();
			break;
		}
	}

	private String convertPathToNewsAcePath(String imageFilePath) {
		String uri = null;
		int index = imageFilePath.lastIndexOf('/');
		if(index > 0) {
			String name = imageFilePath.substring(index + 1);
			uri = "content://com.alvoro.newsace/" + name;
		}
		return uri;
	}

	/**
	 * For an image it opens the image's web URL in the in-app browser without a transition; this
	 * needs the context to be an Activity. For a video it asks the slide item and shows a toast
	 * when that reports failure. Other types do nothing.
	 */
	private void performFullScreen() {
		switch(mHoveringViewType) {
		case HOVERING_TITLEVIEW:
			// not reach here
			break;
		case HOVERING_BODYVIEW:
			// not reach here
			break;
		case HOVERING_IMAGEVIEW:
			{
				String imgFilePath = mSlideViewItem.getImageWebUrl(mImageIndex);
				if(!TextUtils.isEmpty(imgFilePath)) {
					Intent intent = new Intent(getContext(), RSSWebBrowser.class);
					intent.putExtra("url", imgFilePath);
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					((Activity) getContext()).startActivity(intent);
				} else {
					Toast.makeText(getContext(), R.string.error_occurred, Toast.LENGTH_LONG).show();
				}
			}
			break;
		case HOVERING_VIDEOVIEW:
			if(!mSlideViewItem.startVideoFullScreen()) {
				Toast.makeText(getContext(), R.string.error_occurred, Toast.LENGTH_LONG).show();
			}
			break;
		case HOVERING_PODCASTVIEW:
			// not reach here
			break;
		}
	}

	/**
	 * Opens the drawing activity with the atom's origin URL, its timestamp and the local path of
	 * the current image. Nothing happens if the item or its atom is null, and non-image types get
	 * an error toast.
	 */
	private void performEdit() {
		switch(mHoveringViewType) {
		case HOVERING_IMAGEVIEW:
			{
				if (mSlideViewItem != null) {
					Atom atom = mSlideViewItem.getAtom();
					if (atom != null) {
						Intent intent = new Intent();
						intent.setClass(getContext(), NoteDrawImageViewActivity.class);
						intent.putExtra("NoteImageOriginalUrl", atom.getOriginUrl());
						intent.putExtra("NoteImageFeedDate", atom.getTimeStampUsec());
						intent.putExtra("NoteImageFileName", mSlideViewItem.getImagePath(mImageIndex));
						getContext().startActivity(intent);
					}
				}
			}
			break;
		default:
			Toast.makeText(getContext(), R.string.error_occurred, Toast.LENGTH_LONG).show();
			break;
		}
	}
	
	/**
	 * Reads the default preferences of the base context, so the view's context has to be a
	 * ContextWrapper.
	 */
	private String getDestinationFileName() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(((ContextWrapper) getContext()).getBaseContext());
		return getDestFileName(prefs);
	}

	/**
	 * The name is an 8-character prefix, the date as yyyyMMdd, an underscore and a counter of at
	 * least three digits, which is 20 characters; that is why characters 8 to 16 hold the date and
	 * the counter starts at 17. On the same day the counter goes up by one (007 becomes 008); on a
	 * new day, or with no stored name, it restarts at 000. MONTH is zero-based, hence the + 1.
	 */
	public static String getDestFileName(SharedPreferences prefs) {
		int index = 0;
		String lastSavedFileName = prefs.getString(PREF_LAST_SAVED_FILE_NAME, "");
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		if (!TextUtils.isEmpty(lastSavedFileName) && lastSavedFileName.length() >= 20) {
			int yearFromLast = Integer.parseInt(lastSavedFileName.substring(8, 12));
			int monthFromLast = Integer.parseInt(lastSavedFileName.substring(12, 14));
			int dayFromLast = Integer.parseInt(lastSavedFileName.substring(14, 16));
			if(year == yearFromLast && month == monthFromLast && day == dayFromLast)
				index = Integer.parseInt(lastSavedFileName.substring(17)) + 1;
		}
		return String.format("NewsAce_%04d%02d%02d_%03d", year, month, day, index);
	}

	private void saveLastSavedFileName(String lastSavedFileName) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(((ContextWrapper) getContext())
				.getBaseContext());
		saveLastSavedFile(prefs, lastSavedFileName);
	}

	/**
	 * commit writes synchronously, so the next save in the same session already sees the new name.
	 */
	public static void saveLastSavedFile(SharedPreferences prefs, String lastSavedFileName) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PREF_LAST_SAVED_FILE_NAME, lastSavedFileName);
		editor.commit();
	}

	/**
	 * The copy goes to a fixed folder on external storage as a .jpg. The name is recorded only
	 * after a successful copy, so the day's counter advances only for saves that worked.
	 */
	private void performSave() {
		String imgFilePath;
		boolean result;
		String newFileName = null;
		switch(mHoveringViewType) {
		case HOVERING_IMAGEVIEW:
			{
				imgFilePath = mSlideViewItem.getImagePath(mImageIndex);
				result = false;
				if(!TextUtils.isEmpty(imgFilePath)) {
					newFileName = getDestinationFileName();
					String destinationFilePath = Environment.getExternalStorageDirectory() + "/NewsAce/" + newFileName + ".jpg";
					result = Util.copyImageToSdCard(imgFilePath, destinationFilePath);
				}
				if(result) {
					saveLastSavedFileName(newFileName);
					String msg = getContext().getString(R.string.file_saved, (newFileName + ".jpg"));
					Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(getContext(), R.string.error_occurred, Toast.LENGTH_LONG).show();
				}
			}
			break;
		default:
			Toast.makeText(getContext(), R.string.error_occurred, Toast.LENGTH_LONG).show();
			break;
		}
	}

	private void notifyHoveringState(boolean isHovering) {
		if (mSlideViewItem != null)
			mSlideViewItem.setBubbleHoveringState(isHovering);
	}

	/**
	 * The arrows move the index and step it back if showImage fails. The main image opens full
	 * screen for video and the editor otherwise. Any other view, that is this layout or the text
	 * body, opens the atom's web page when hosted in RssSlideViewActivity. Clearing mIsTouching at
	 * the end lets a pending hide go ahead.
	 */
	@Override
    public void onClick(View v) {
		switch(v.getId()) {

		case R.id.atomMediaMenuLeftImage:
			//left
			if(!showImage(--mImageIndex))
				++mImageIndex;
			break;
		case R.id.atomMediaMenuMainImage:
			//main
			if(mHoveringViewType == HOVERING_VIDEOVIEW)
				performFullScreen();
			else
				performEdit();
			break;
		case R.id.atomMediaMenuRightImage:
			//right
			if(!showImage(++mImageIndex))
				--mImageIndex;
			break;

		case R.id.atomMediaMenuShare:
			//s
			performShare();
			break;
		case R.id.atomMediaMenuFull:
			//f
			performFullScreen();
			break;
		case R.id.atomMediaMenuEdit:
			//e
			performEdit();
			break;
		case R.id.atomMediaMenuSave:
			//s
			performSave();
			break;
		default:
			if (getContext() instanceof RssSlideViewActivity && mSlideViewItem != null && mSlideViewItem.getAtom() != null)
			((RssSlideViewActivity)getContext()).startAtomWebActivity(mSlideViewItem.getAtom().getId(), mSlideViewItem.getAtom());
			break;
		}
		mIsTouching = false;
	}

	/**
	 * Enters on any view add one. Exits from children subtract one, and this layout's own exit
	 * subtracts only after its own enter. Example: enter bubble (1), enter share (2), exit share
	 * (1): mOnHovering stays true, so that exit's hide request is dropped. Returning true consumes
	 * the hover event.
	 */
	@Override
	public boolean onHover(View v, MotionEvent event) {
		switch(event.getAction()) {
			case MotionEvent.ACTION_HOVER_ENTER:
				mHoverCount++;
				mOnHovering = mHoverCount > 0 ? true : false;
				setVisibility(true);
				if(this == v)
					mIsMainHovering = true;
				break;
			case MotionEvent.ACTION_HOVER_EXIT:
				if(v != this) {
					mHoverCount--;
					mOnHovering = mHoverCount > 0 ? true : false;
					setVisibility(false);
				} else {
					if(mIsMainHovering) {
						--mHoverCount;
						mOnHovering = mHoverCount > 0 ? true : false;
						setVisibility(false);
						mIsMainHovering = false;
					}
				}
				break;
		}
		mIsTouching = false;
		return true;
    }

    /**
     * Tracks a tap on the bubble or its children: a down marks touching and records the position;
     * moving more than 3 px, or up, cancel or outside, ends it and requests a hide. It always
     * defers to the superclass, so children still receive the events.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch(event.getAction()) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_OUTSIDE:
                if(mIsTouching) {
                    mIsTouching = false;
                    setVisibility(false);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if(mIsTouching && ((Math.abs(mTouchX - event.getRawX()) > 3) || (Math.abs(mTouchY - event.getRawY()) > 3))) {
                    mIsTouching = false;
                    setVisibility(false);
                }
                break;
            case MotionEvent.ACTION_DOWN:
                mIsTouching = true;
                mTouchX = event.getRawX();
                mTouchY = event.getRawY();
                break;
        }

        return super.onInterceptTouchEvent(event);
    }

    /**
     * Same end-of-touch handling for events that reach this layout itself; the down was already
     * recorded during interception.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch(event.getAction()) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_OUTSIDE:
                if(mIsTouching) {
                    mIsTouching = false;
                    setVisibility(false);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if(mIsTouching && ((Math.abs(mTouchX - event.getRawX()) > 3) || (Math.abs(mTouchY - event.getRawY()) > 3))) {
                    mIsTouching = false;
                    setVisibility(false);
                }
                break;
        }

        return super.onTouchEvent(event);
    }

	/**
	 * Repositions whenever the content height changes, using the fixed bubble width and the height
	 * plus two margins, e.g. 500 + 2 × 40 = 580.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateViewSize(mMaxParentWidth, mMarginSize*2 + h);
	}

	@Override
	protected void onDetachedFromWindow() {
		// a bubble that goes with its screen stops its scroll timer too
		initOrDeinitTimer(false);
		super.onDetachedFromWindow();
	}

	/**
	 * Always cancels any running timer before starting a new one, so at most one scroll timer
	 * exists. Called with false when the bubble hides or is detached.
	 */
	private synchronized void initOrDeinitTimer(boolean init) {
		if(mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		if(init) {
			mTimer = new Timer();
			// The Timer runs on its own thread; the first tick comes after 2000 ms and then every
			// 50 ms.
			mTimer.schedule(new textScrollTimer(), TEXT_SCROLL_DELAY, TEXT_SCROLL_PERIOD);
		}
	}

	/**
	 * Each tick posts to the UI thread before touching the text view, which needs the context to
	 * be an Activity.
	 */
	class textScrollTimer extends TimerTask {
		@Override
		public void run() {
			((Activity) getContext()).runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	            	scrollTextView();
	            }
	        });
		}
	}

	/**
	 * Scrolls only while the parent is visible and the text has a layout. Example: text 1000 px
	 * tall, scrollY 558 and view height 440 leave 2 px, so it scrolls those 2 px and then stops at
	 * the bottom; from 550 it would step 2 px each tick.
	 */
	private void scrollTextView() {
		if(mParent.getVisibility() == View.VISIBLE) {
			Layout layout = mMessageBody.getLayout();
			if(layout != null) {
				int height = layout.getLineBottom(mMessageBody.getLineCount() - 1);
				int scrollTop = mMessageBody.getScrollY();
				int availHeight = mMessageBody.getHeight();
				int remainHeight = height - scrollTop - availHeight;
				if(remainHeight > 0) {
					if(remainHeight > TEXT_SCROLL_STEP)
						mMessageBody.scrollBy(0, TEXT_SCROLL_STEP);
					else
						mMessageBody.scrollBy(0, remainHeight);
	            }
			}
		}
	}
	
	/**
	 * Forwards to the slide item; the OnBubble variant below pushes the atom's star state into the
	 * option menu instead.
	 */
	public void updateStarImage() {
		if (mSlideViewItem != null)
			mSlideViewItem.updateStar();
	}
	
	public void updateStarImageOnBubble() {
		if (mSlideViewItem != null && mSlideViewItem.getAtom() != null)
			mOptionMenu.updateStarImage(mSlideViewItem.getAtom().isStar());
	}
	
	/**
	 * Forwards to the slide item; the OnBubble variant below pushes the atom's saved state into
	 * the option menu and needs initOptionMenu first.
	 */
	public void updateSaveImage() {
		if (mSlideViewItem != null)
			mSlideViewItem.updateSave();
	}
	
	public void updateSaveImageOnBubble() {
		if (mSlideViewItem != null && mSlideViewItem.getAtom() != null)
			mOptionMenu.updateSaveImage(mSlideViewItem.getAtom().isSaved());
	}
}
