/*
 * Full-screen article reader: a list pane of feed items and a swipeable RSSViewSwitcher of
 * RSSAtomView pages built by RSSAtomWebViewManager. Portrait uses a horizontal strip; landscape
 * uses a grid or list beside the pages. Results from RssApi arrive as messages on mHandler, which
 * reloads cursors, adds pages, refreshes media, and asks for more items when the visible position
 * nears the end of the cursor. Selection is kept in step both ways: switching pages highlights the
 * matching list item, and tapping an item rebuilds the switcher around it. onConfigurationChanged
 * rebuilds the layout around the existing switcher, a timer rotates list thumbnails, and a hover
 * handler shows a scrolling preview popup.
 */
package com.alvoro.newsace.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewParent;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.mobclix.android.sdk.Mobclix;
import com.mobclix.android.sdk.MobclixMMABannerXLAdView;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.gesture.Sgesture;
import com.samsung.android.sdk.gesture.SgestureHand;
import com.alvoro.newsace.NewsAce;
import com.alvoro.newsace.R;
import com.alvoro.newsace.data.Atom;
import com.alvoro.newsace.data.Media;
import com.alvoro.newsace.data.Subscription;
import com.alvoro.newsace.data.UserInfo;
import com.alvoro.newsace.trans.DbMgr;
import com.alvoro.newsace.trans.MediaMgr;
import com.alvoro.newsace.trans.RssApi;
import com.alvoro.newsace.trans.RssApiMessage;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One onClick handles taps on the view-mode buttons, footer arrows, toolbar icons, pen tools,
 * portrait-video controls and GIF views added to list items. Any other id falls through to
 * item-click handling with no position.
 */
public class RSSAtomWebActivity extends Activity implements OnClickListener {
	/**
	 * Intent extra keys. handleIntent reads the same values as literal strings, so a change here
	 * must be made there too.
	 */
	public static final String USER_ID = "user_id";
	public static final String FEED_ID = "feed_id";
	public static final String ATOM_ID = "atom_id";
	public static final String SUBSCRIPTION_TYPE = "subs_type";
	/**
	 * Auto-scroll of the hover preview page waits SCROLL_DELAY ms, then calls
	 * scrollBy(SCROLL_STEP) every SCROLL_PERIOD ms. With these values that is 20 calls per second
	 * after a 2 s pause.
	 */
	private static final int SCROLL_STEP = 2;
	private static final int SCROLL_DELAY = 2000;
	private static final int SCROLL_PERIOD = 50;
	/**
	 * Length in ms of the zoom from a page's thumbnail into the portrait video container.
	 */
	private static final int VIDEO_ANIMATION_DURATION = 500;

	/**
	 * Layout modes kept in mMode. MODE_UNKNOWN stays set on tablet landscape until initView lets
	 * updateViewMode pick grid or list. The numbers are also written to shared preferences by
	 * storeCurrentViewMode, so changing them changes what stored values mean.
	 */
	public static final int MODE_UNKNOWN = -1;
	public static final int MODE_GRIDVIEW = 1;
	public static final int MODE_LISTVIEW = 2;
	public static final int MODE_GRIDVIEW_PHONEUI = 5;
	public static final int MODE_HORIZONTALVIEW = 4;
	public static final float FLASH_CONTROL_AREA_RATIO = 0.3f;
	/**
	 * Tag used with findViewWithTag to find the AnimatedGifImage that updateMedia inserts into a
	 * list item's media container.
	 */
	public static final String GIF_IMAGE_TAG = "gifImageTag";
	/**
	 * Share of the list pane's width given to a list thumbnail. For example, an available width of
	 * 300 gives an image about 100 wide.
	 */
	private static final float LIST_IMAGEVIEW_RATIO = 0.334F;
	private static final int TOTAL_NUM_OF_COLUMNS = 2;
	private static final int GRIDITEM_HORIZONTAL_SPACING = 10;
	/**
	 * More items are requested once the last visible position is greater than count minus this
	 * value. With 40 rows, position 31 triggers a request (31 > 30) and position 30 does not.
	 */
	private static final int CACHE_TRESHOLD = 10;

	/**
	 * Message codes for HoverHandler only. They are separate from the codes handled by mHandler.
	 */
	private static final int MSG_SHOW_POPUP = 1;
	private static final int MSG_DISMISS_POPUP = 2;

	/**
	 * Preview popup size as a fraction of the display: 80% by 60% below the hovered item in
	 * portrait, and 50% by 90% beside it in landscape.
	 */
	private static final float PRREVIEW_WIDTH_RATIO_PORTRAIT = 0.80f;
	private static final float PRREVIEW_HEIGHT_RATIO_PORTRAIT = 0.60f;

	private static final float PREVIEW_HEIGHT_RATIO_LANDSCAPE = 0.90f;
	private static final float PREVIEW_WIDTH_RATIO_LANDSCAPE = 0.50f;

	/**
	 * Phone landscape pane weights. setContent writes them into the layout, which makes VIEW_RATIO
	 * 0.2 / (0.2 + 0.8) = 0.2.
	 */
	private static final float GRIDVIEW_PHONEUI_RIGHT_WEIGHT = 0.8f;
	private static final float GRIDVIEW_PHONEUI_LEFT_WEIGHT = 0.2f;

	private static final int NO_ITEM_ERROR = 1001;
	private static final int MSG_ATOM_READ_STATUS_CHANGED = 1002;

	/**
	 * Shared-preferences file name and key holding the last grid/list choice.
	 */
	public static final String PREF_VIEW_MODE = "currentViewMode";
	public static final String PREFS_VIEW_MODE = "viewMode";
	/**
	 * Delay in ms before the hover preview is shown or dismissed. Each hover event cancels the
	 * pending one first.
	 */
	private static final int HOVER_DETECT_TIME_MS = 10;
	
	/**
	 * MSG_MEDIA_CHANGE_PERIOD is the thumbnail timer's delay and period in ms. Despite its name,
	 * MSG_MEDIA_CHANGE_TIMER is a message code, not a duration.
	 */
	private static final int MSG_MEDIA_CHANGE_PERIOD = 2000;
	private static final int MSG_MEDIA_CHANGE_TIMER = 3000;

	private Context mContext;
	private HorizontalListView mHorizontalView = null;
	private GridView mGridView = null;
	private ListView mListView = null;
	private ImageView mStar;
	private ImageView mSave;
	private ImageView mShare;
	private ImageView mEdit;
	private ImageView mBrowser;
	/**
	 * Wi-Fi state as last seen. onActivityResult compares it with the download setting to decide
	 * whether images need reloading.
	 */
	private boolean mIsWiFiOn = false;
	private int mScreenWidth;
	private RssAtomListGridItemAdapter mGridAdapter;
	private RssAtomListViewItemAdapter mListAdapter;
	private CustomTitleView mTitleView = null;
	private UserInfo mUserInfo = null;
	private Subscription mSubscription;
	private String mAccountId;
	private String mFeedName;
	private DbMgr mDbMgr = null;
	private RssApi mRssApi;
	private RSSViewSwitcher mViewSwitcher;
	private RSSAtomWebViewManager mAtomMgr;
	private Timer mTimer = null;
	/**
	 * When true, checkCacheItems asks for nothing more. It is set for the saved list and by
	 * message 31, and cleared by message 60 carrying true.
	 */
	private boolean mHasOldestItems = false;
	private boolean mIsSavedAtomList = false;
	/**
	 * Guard so cacheMoreItems keeps only one request outstanding. It also drives the progress bar,
	 * and each result or error message clears it.
	 */
	private boolean mRequestNextAtomsItems = false;
	/**
	 * Scroll state shared by the grid, list and horizontal listeners. updateAtomMedia skips work
	 * during a fling, and changeMedia runs only when the state is idle.
	 */
	private int mScrollState = OnScrollListener.SCROLL_STATE_IDLE;
	private boolean mIsSliding = false;
	private int mMode = MODE_UNKNOWN;
	/**
	 * True until the first page is added after a build or rebuild. That first MSG_ADDVIEW_TO_HEAD
	 * selects its item, updates the footer and header, and may autoplay.
	 */
	private boolean isInit = true;
	private ImageButton mLeftArrow;
	private ImageButton mRightArrow;
	/**
	 * Guard for prepareAtomList, which serves page-driven requests from the manager. Only message
	 * 28 clears it.
	 */
	private boolean mIsRequested = false;
	private TextView mPageNumb;
	private Sgesture mGesture;
	private SgestureHand mSgestureHand;
	/**
	 * Set by message 31. From then on MSG_NEXT_ATOM_REQUIRED no longer issues requests for the
	 * rest of this activity.
	 */
	private boolean mNoMoreAtom = false;
	/**
	 * Pen stroke style. It is -1 until noteSettingChanged first reads it from the current page,
	 * and cached after that.
	 */
	private int mPenType = -1;
	/**
	 * Passed straight to startMenuAnimation: true means the next call slides the toolbar closed,
	 * false means it slides it open.
	 */
	private boolean isMenuOpen = true;
	/**
	 * The current page's 1-based number from updateFooter. Horizontal mode uses it as the last
	 * position when the strip reports none.
	 */
	private int mCurrentFooterIndex = 0;
	private int mSetMode = -1;
	private int mDownloadMode = Preferences.getDownloadImages();
	private String mLocale = null;
	private ImageView mVideoAnimView = null;
	private FrameLayout mVideoAnimViewContainer = null;
	/**
	 * Hover preview state: the item last entered, the lazily created handler, the popup position
	 * from locatePreviewPopup, and the popup's content and notch views.
	 */
	private RssAtomListMedia mLastHoverEnteredAtom = null;
	private HoverHandler mHoverHandler = null;
	private int mPreviewPopupX = 0;
	private int mPreviewPopupY = 0;
	private PopupWindow mPreviewPopupWindow = null;
	private ViewGroup mPreviewContentLayout = null;
	private View mPreviewNotchUp = null;
	private View mPreviewNotchLeft = null;
	private Timer mScrollTimer = null;
	/**
	 * Set when edit mode is asked for in landscape. After the forced rotation to portrait, the
	 * runnable posted in onConfigurationChanged re-enters edit mode and clears the flag.
	 */
	private boolean mEditModeAfterRotation = false;
	public static boolean mIsTabletUI = false;
	private MobclixMMABannerXLAdView adView;
	private BroadcastReceiver mReceiver;
	private SettingsContentObserver mSettingsContentObserver;
	private RelativeLayout mNoteDrawViewContainer;
	private NoteDrawView mNoteDrawView;
	public static boolean mIsToastShown = false;
	private RelativeLayout mPortraitVideoRoot;
	private RelativeLayout mPortraitVideoContainer;
	private Button mPortraitVideoStop;
	/**
	 * The list pane's share of screen width, used by getAvailableSize. It stays at 0.3 in
	 * portrait; landscape recomputes it from the pane weights.
	 */
	private float VIEW_RATIO = 0.3f;
	/**
	 * When true, the next media timer tick does nothing and clears the flag. It is set after a
	 * thumbnail swap, a view-mode change and a rotation, so swaps are at least two ticks (4 s)
	 * apart.
	 */
	private boolean mUpdatedMediaLastTry = false;
	public ProgressBar mProBar;
	private ProgressBar mProgresssBar;
	/**
	 * Main-thread callback handler that is registered with RssApi and also receives page-manager
	 * and timer messages. Returning false, as for code 60 or while finishing, only marks the
	 * message as unhandled.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// onDestroy nulls most fields, so results that arrive while finishing are dropped
			// here.
			if(isFinishing()) {
				return false;
			} else if (msg.what == 60) {
				if ((Boolean)msg.obj) {
					mHasOldestItems = false;
					checkCacheItems();
				}
				return false;
			} else if(msg.what == MSG_MEDIA_CHANGE_TIMER) {
				changeMedia();
			} else {
				switch (msg.what) {
				// Clears the request flag, swaps in a fresh cursor, refreshes the pages, then
				// renumbers them against the new cursor in updatePage.
				case 26:
					setRequestNextSlideViewFlag(false);
					updateCursor();
					mAtomMgr.refresh();
					updatePage();
					break;
				// Like 26, but also clears mIsRequested so page-driven loading can ask again, and
				// it refreshes the footer and toolbar in place instead of renumbering.
				case 28:
					setRequestNextSlideViewFlag(false);
					updateCursor();
					mIsRequested = false;
					mAtomMgr.refresh();
					RSSAtomView atomView = (RSSAtomView) mViewSwitcher.getCurrentView();
					if (atomView != null) {
						updateFooter(atomView);
						updateToolButtonState(atomView);
					}
					break;
				// Shows the error for RssApi's last error code, then clears the flag. The re-check
				// may issue a new request at once if the view is still near the end.
				case 29:
				case 30:
					handleErrorMsg(mRssApi.getLastErrCode());
					setRequestNextSlideViewFlag(false);
					checkCacheItems();
					break;
				// Stops both loading paths: the list-driven one through mHasOldestItems and the
				// page-driven one through mNoMoreAtom.
				case 31:
					mHasOldestItems = true;
					setRequestNextSlideViewFlag(false);
					mNoMoreAtom = true;
					break;
				// An RssApiMessage carries the item id, a local media path and a media type. Empty
				// ids or paths are ignored.
				case 32:
					String atomId = ((RssApiMessage) msg.obj).getAtomId();
					String path = ((RssApiMessage) msg.obj).getExtraStr();
					int type = ((RssApiMessage)msg.obj).getExtraInt();
					if (!TextUtils.isEmpty(atomId) && !TextUtils.isEmpty(path)) {
						updateAtomMedia(atomId, path,type);
					}
					break;
				// Content for one item changed. The matching pages reload, then the media priority
				// list is resent because the pages may have changed.
				case 56:
					atomId = ((RssApiMessage) msg.obj).getAtomId();
					if (!TextUtils.isEmpty(atomId)) {
						updateAtomContent(atomId);

					}
					updateCacheMediaList();
					break;
				// The page is appended as the switcher's last child. The rest of the work is
				// posted so it runs after this message, once the child is attached.
				case RSSAtomWebViewManager.MSG_ADDVIEW_TO_HEAD:
					final RSSAtomView v = (RSSAtomView) msg.obj;
					mViewSwitcher.addView(v);

					mHandler.postDelayed(new Runnable ()
					{
						public void run()
						{
							boolean b_needToPreplayPodcast = false;
							// Only the first page after a (re)build syncs selection and header.
							// Only that page is considered for the autoplay below.
							if (isInit) {
								isInit = false;
								Atom atom = (Atom) v.getTag();
								setSelection(atom.getId(), v.getCurrentPage() - 1);
								updateFooter(v);
								updateHeader(v);
								if (v.getHasVideo() || v.getHasPodCast()) {
									b_needToPreplayPodcast = true;
								}
							}
							v.videoMode();
							// One NoteDrawView is shared by all pages, so it is attached only when
							// no child already holds it.
							if (mViewSwitcher != null && Util.isHoverFunctionSupported()) {
								boolean hasView = false;
								for(int i = 0; i < mViewSwitcher.getChildCount(); i++) {
									RSSAtomView atomView = (RSSAtomView) mViewSwitcher.getChildAt(i);
									if (atomView.hasNoteView()) {
										hasView = true;
										break;
									}
								}
								if (!hasView) {
									v.addNoteView(mNoteDrawView);
								}
							}
							// Autoplay starts 1 s later, and only when the preference enables it
							// and the first page has video or a podcast.
							if ((Preferences.getAutoVideoPlay() == Preferences.ENABLE_VIDEO_AUTO_PLAY)
									&& b_needToPreplayPodcast) {

								final Runnable r = new Runnable() {public void run() {v.startMedia((ViewGroup)null);}};
								mHandler.postDelayed(r, 1000);
							}
						}
					}, 0);
					updateFooterArrows();
					break;
				// The page is inserted at index 0, before the existing pages. The media priority
				// list and the arrows are recomputed because the order changed.
				case RSSAtomWebViewManager.MSG_ADDVIEW_TO_TAIL:
					final RSSAtomView pushedView = (RSSAtomView) msg.obj;
					mViewSwitcher.addView(pushedView, 0);
					updateCacheMediaList();
					updateFooterArrows();
					pushedView.videoMode();
					break;
				case RSSAtomWebViewManager.MSG_NEXT_ATOM_REQUIRED:
					if(!mNoMoreAtom)
						prepareAtomList();
					break;
				// The manager's cursor is ready, so it may now build its page list.
				case RSSAtomWebViewManager.MSG_CURSOR_INITIALIZED:
					mAtomMgr.prepareList(false);
					break;
				default:
					break;
				}
			}
			return true;
		}
	});
	private boolean isAnimationStarted = false;
	private final int CLOSE_MENU_ITEM = 1;
	/**
	 * Auto-hide for the bottom toolbar. Callers remove CLOSE_MENU_ITEM before sending it again, so
	 * at most one close is pending.
	 */
	private Handler mMenuCloseHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case CLOSE_MENU_ITEM:
				// Closes only an open toolbar, so a stale message never slides a hidden toolbar
				// back in.
				if(isMenuOpen) {
					startMenuAnimation(isMenuOpen);
				}
				break;

			default:
				break;
			}
			return false;
		}
	});
	/**
	 * Cursor position of the last selection. updateViewMode reapplies it 350 ms after switching
	 * views, and setSelection scrolls to it after 200 ms.
	 */
	private int mSelectedAtomPosition = -1;
	/**
	 * While true, list clicks, button clicks and the on-screen back button do nothing.
	 */
	private boolean isFullScreenVideo = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The platform requires window features to be requested before any content view is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		mIsTabletUI = Preferences.getViewMode() == Preferences.VIEW_MODE_TABLET;
		mRssApi = RssApi.getInstance();
		mDbMgr = DbMgr.getInstance();
		mIsWiFiOn = Util.isWiFi();
		mSettingsContentObserver = new SettingsContentObserver ( new Handler() );
		// Watches all Settings.System entries and their descendants; SettingsContentObserver
		// refreshes the current page's volume bar on any change.
		getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, mSettingsContentObserver );
		setContent(null, false);
		mLocale = Preferences.getLocaleCode();
		initReceiver();
		initGesture();

	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		mMenuCloseHandler.removeMessages(CLOSE_MENU_ITEM);
		// The note canvas belongs to the old layout, so it is closed and dropped here; setContent
		// creates a new one.
		if (Util.isHoverFunctionSupported()) {
			RSSAtomView atomView = (RSSAtomView) mViewSwitcher.getCurrentView();
			if (atomView != null) {
				atomView.removeNoteView();
			}
			if (mNoteDrawView != null) {
				if (mNoteDrawView.getParent() != null) {
					((ViewGroup)mNoteDrawView.getParent()).removeView(mNoteDrawView);
				}
				mNoteDrawView.closeSCanvasView();
				mNoteDrawView = null;

			}
			if (mNoteDrawViewContainer != null && mNoteDrawViewContainer.getParent() != null) {
				((ViewGroup)mNoteDrawViewContainer.getParent()).removeView(mNoteDrawViewContainer);
				mNoteDrawViewContainer = null;
			}
		}
		// Skips the next thumbnail swap while the list is rebuilt.
		mUpdatedMediaLastTry = true;
		int videoPos = -1;
		RSSAtomView v = (RSSAtomView)  mViewSwitcher.getCurrentView();
		// The video position is saved only for pages that are not in podcast mode, and only those
		// are resumed after the rebuild.
		if (v != null && v.getMode() != RSSAtomView.MODE_PODCAST) {
			videoPos = v.getVideoPos();
		}
		// Each page records its reading progress while still laid out. The switcher is detached
		// because init adds it to the new container, and a view can have only one parent.
		if (mViewSwitcher != null && mViewSwitcher.getParent() != null) {
			calculateProgression();
			((ViewGroup)mViewSwitcher.getParent()).removeView(mViewSwitcher);
		}
		String atomId = null;
		// Reads the selected item from whichever adapter the old mode used. MODE_UNKNOWN leaves it
		// null, so nothing is reselected.
		switch (mMode) {
		case MODE_GRIDVIEW:
		case MODE_GRIDVIEW_PHONEUI:
		case MODE_HORIZONTALVIEW:
			if(mGridAdapter != null) {
				atomId = mGridAdapter.getSelectedAtomId();
			}
			break;

		case MODE_LISTVIEW:
			if(mListAdapter != null) {
				atomId = mListAdapter.getSelectedAtomId();
			}
			break;
		}

		setContent(atomId, true);
		super.onConfigurationChanged(newConfig);
		// Only a position above 0 is resumed, so a video that never started is not started by
		// rotation.
		if(videoPos > 0 && v != null && v.getMode() != RSSAtomView.MODE_PODCAST) {
			v.playVideoAtPos(videoPos);
		}
		if(Util.isHoverFunctionSupported()) {
			// Posted so it runs after the new layout has been attached. The note canvas then
			// matches the new page size.
			Handler h = new Handler();
			Runnable r = new Runnable() {
				@Override
				public void run() {
					if(mNoteDrawView != null && mViewSwitcher != null && mViewSwitcher.getCurrentView() != null) {
						((RSSAtomView)mViewSwitcher.getCurrentView()).updateNoteDrawView(mNoteDrawView);
					}
					if (mEditModeAfterRotation) {
						performEditMenuClick();
						mEditModeAfterRotation = false;
					}
				}
			};
			h.post(r);
		}
		// The new layout shows the toolbar open, and initMenuView has scheduled its auto-close.
		isMenuOpen = true;
	}

	/**
	 * Asks every page in the switcher to compute its progression. Null children are skipped.
	 */
	private void calculateProgression() {
		for (int i = 0; i < mViewSwitcher.getChildCount(); i++) {
			RSSAtomView atomView = (RSSAtomView)mViewSwitcher.getChildAt(i);
			if(atomView!=null)
                atomView.calculateProgression();
		}
	}

	/**
	 * Picks the layout and mMode from orientation, then runs initFooter, init and initView in that
	 * order. init attaches the switcher and, on the first build, reads the intent that fills
	 * mUserInfo and mSubscription, which initView needs for its cursor. An OutOfMemoryError is
	 * only printed, so a failure partway leaves the later steps undone.
	 */
	private void setContent(String atomId, boolean isOrientationChange) {
		try {
			// Portrait always uses the horizontal strip. Only this layout has the views that
			// startVideoAnimation zooms through.
			if (Util.IsScreenPortrait()) {
				setContentView(R.layout.atom_list_portrait_layout);
				mMode = MODE_HORIZONTALVIEW;
				mVideoAnimView = (ImageView) findViewById(R.id.video_animation_view);
				mVideoAnimViewContainer = (FrameLayout) findViewById(R.id.video_animation_view_container);
			} else {
				setContentView(R.layout.atom_list_grid_layout);
				float listWidthWeight, webviewWidthWeight;
				// Tablet landscape keeps MODE_UNKNOWN so initView picks grid or list from the
				// stored preference. The pane weights come from the XML.
				if (mIsTabletUI) {
					mMode = MODE_UNKNOWN;
					listWidthWeight   = ((LinearLayout.LayoutParams)findViewById(R.id.list_container).getLayoutParams()).weight;
					webviewWidthWeight= ((LinearLayout.LayoutParams)findViewById(R.id.webview_container).getLayoutParams()).weight;
				} else {
					// Phone landscape forces a grid with fixed 0.2/0.8 weights and hides the mode
					// buttons later in initGridViewPhoneUI.
					mMode = MODE_GRIDVIEW_PHONEUI;
					listWidthWeight = GRIDVIEW_PHONEUI_LEFT_WEIGHT;
					((LinearLayout.LayoutParams)findViewById(R.id.list_container).getLayoutParams()).weight = GRIDVIEW_PHONEUI_LEFT_WEIGHT;
					webviewWidthWeight = GRIDVIEW_PHONEUI_RIGHT_WEIGHT;
					((LinearLayout.LayoutParams)findViewById(R.id.webview_container).getLayoutParams()).weight = GRIDVIEW_PHONEUI_RIGHT_WEIGHT;
				}
				// List pane share of the screen width. Weights of 1 and 2 from a tablet layout
				// give 1 / 3 ≈ 0.333.
				VIEW_RATIO = listWidthWeight / (listWidthWeight + webviewWidthWeight);
			}
			// Devices with a hardware back key get no on-screen back button.
			if (NewsAce.HasBackKey()) {
				findViewById(R.id.back_btn).setVisibility(View.GONE);
			} else {
				findViewById(R.id.back_btn).setOnClickListener(new OnClickListener () {

					@Override
					public void onClick(View v) {
						if (!isFullScreenVideo) {
							finish();
						}

					}
				});
			}
			ResizeButtons();
			mProgresssBar = (ProgressBar)findViewById(R.id.atom_list_feed_progress);
			// Makes the first page added after this build resync the selection.
			isInit = true;
			initFooter();
			init(atomId, isOrientationChange);
			initView();
			RSSAtomView atomView = (RSSAtomView) mViewSwitcher.getCurrentView();
			if (atomView != null) {
				updateFooter(atomView);
				updateToolButtonState(atomView);
			}
			updateFooterArrows();
			// On rotation the earlier selection is reapplied, with the page's 1-based number minus
			// one as the cursor position hint.
			if (isOrientationChange && atomView != null && !TextUtils.isEmpty(atomId)) {
				setSelection(atomId, atomView.getCurrentPage() - 1);
				updateHeader(atomView);
			}
			// The pen-note overlay exists only on hover-capable devices. It sits in its own
			// RelativeLayout over the switcher, which init added at index 0 of the same container.
			if (Util.isHoverFunctionSupported()) {
				if (mNoteDrawView == null) {
					mNoteDrawView = new NoteDrawView(this);
					mNoteDrawView.setLayoutParams(new FrameLayout.LayoutParams(
							LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				} else {
					if (mNoteDrawView.getParent() != null) {
						((ViewGroup) mNoteDrawView.getParent()).removeView(mNoteDrawView);
					}
				}
				ViewGroup layout = (ViewGroup) findViewById(R.id.view_switcher_container);
				mNoteDrawViewContainer = new RelativeLayout (this);
				RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams (LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				mNoteDrawViewContainer.setLayoutParams(param);
				layout.addView(mNoteDrawViewContainer);
				mNoteDrawViewContainer.addView(mNoteDrawView);
				// The pen settings panel is built with locale resource maps from SPenSDKUtils. The
				// canvas stays hidden until draw mode is turned on.
				HashMap<String, Integer> settingResourceMapInt = SPenSDKUtils.getSettingLayoutLocaleResourceMap();
	            HashMap<String, String> settingResourceMapString = SPenSDKUtils.getSettingLayoutStringResourceMap();
	            mNoteDrawView.createSettingView(mNoteDrawViewContainer, settingResourceMapInt, settingResourceMapString);
				mNoteDrawView.setVisibility(View.GONE);
			}

		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
	}

	/**
	 * Scales the two view-mode buttons by screen class and Util.getScreenSize(). The compound
	 * assignment truncates back to int: 45 × 0.9 = 40.5 becomes 40.
	 */
	private void ResizeButtons() {

		int[] buttonIds = {R.id.atom_list_style_listview, R.id.atom_list_style_gridview};

		float ratio = 1.0f;
		final int screenSize = RSSSizeUtil.getInstance().getScreenSize();
		if (screenSize == RSSSizeUtil.LARGE_SCREEN && Util.getScreenSize() < 6) {
			ratio = 0.9f;
		} else if (screenSize == RSSSizeUtil.EXTRA_LARGE_SCREEN) {
			if (Util.getScreenSize() < 9) {
				ratio = 0.8f;
			} else {
				ratio = 1.3f;
			}
		}

		if (ratio != 1.0f) {
			LinearLayout.LayoutParams lp;
			ImageButton imgBtn;
			for (final int buttonId : buttonIds) {
				imgBtn = (ImageButton)findViewById(buttonId);
				if (imgBtn != null) {
					lp = (LinearLayout.LayoutParams) imgBtn.getLayoutParams();
					lp.width *= ratio;
					lp.height *= ratio;
				}
			}
		}
	}

    /**
     * Stops playback on the current page only. Other pages in the switcher are left as they are.
     */
    private void stopAllVideoInViewSwitcher(){
        if(mViewSwitcher != null && mViewSwitcher.getCurrentView() != null) {
            RSSAtomView v = (RSSAtomView) mViewSwitcher.getCurrentView();
            v.stop();
        }
    }

	@Override
	protected void onDestroy() {

		deinitGesture();
		RSSAtomView atomView = (RSSAtomView) mViewSwitcher.getCurrentView();
		if (atomView != null) {
			atomView.removeNoteView();
		}

		stopAllVideoInViewSwitcher();
		getContentResolver().unregisterContentObserver(mSettingsContentObserver);
		RSSAtomView v = (RSSAtomView) mViewSwitcher.getCurrentView();

		closeCursor();
		if(v != null) {
			v.stopMedia();
		}
        if (mGridAdapter != null) {
        	mGridAdapter = null;
        }
        if (mListAdapter != null) {
        	mListAdapter = null;
        }
        if(mTitleView != null) {
        	mTitleView = null;
        }
        if(mProgresssBar != null) {
        	mProgresssBar = null;
        }
		if (mUserInfo != null) {
			mUserInfo = null;
		}
		if (mSubscription != null) {
			mSubscription = null;
		}
		if (mDbMgr != null) {
			mDbMgr = null;
		}
		if (mRssApi != null) {
			mRssApi = null;
		}
		if (mTimer != null) {
			mTimer = null;
		}
		if (mAccountId != null) {
			mAccountId = null;
		}
		if (mContext != null) {
			mContext = null;
		}
		if (mLeftArrow != null) {
			mLeftArrow = null;
		}
		if (mRightArrow != null) {
			mRightArrow = null;
		}
		if (mProBar != null) {
			mProBar = null;
		}

        if(adView != null) {
            adView.destroyDrawingCache();

            adView.destroy();
            adView = null;
        }
        if (mViewSwitcher != null) {
        	if (mViewSwitcher.getCurrentView() != null) {
        		((RSSAtomView)mViewSwitcher.getCurrentView()).resetViews();
        	}
        	mViewSwitcher.removeAllViews();
        	mViewSwitcher = null;
        }
        if (mGridView != null) {
        	mGridView = null;
        }
        if (mListView != null) {
        	mListView = null;
        }
		if (mAtomMgr != null) {
			mAtomMgr.stop();
			mAtomMgr = null;
		}
		// Drops pending results and delayed autoplay runnables. Those would otherwise run against
		// fields nulled above.
		mHandler.removeCallbacksAndMessages(null);
		if (mHoverHandler != null) {
			mHoverHandler.removeCallbacksAndMessages(null);
			mHoverHandler = null;
		}
		deinitReceiver();
        super.onDestroy();
        System.gc();
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		MediaMgr.getInstance().pause();
		MediaMgr.getInstance().setCurrentFeedId(null);
		MediaMgr.getInstance().setCurrentAtomList(null);
		mRssApi.removeHandler(mHandler);

		RSSAtomView v = (RSSAtomView) mViewSwitcher.getCurrentView();
		if(v != null && v.getMode() != RSSAtomView.MODE_PODCAST){
			v.setCanPlayVideo(false,false);
		}
		if (this.isFinishing() && NewsAce.isFinishActivity()) {
			startSlideViewActivity();
		}
	}

	/**
	 * Public entry to stop the current page's playback. It expects a current page to exist.
	 */
	public void stopPlayingVideo() {
		final RSSAtomView view = (RSSAtomView) mViewSwitcher.getCurrentView();
		view.stop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		deinitGesture();
		initGesture();
		setIsFullScreenVideo(false);
		mRssApi.addHandler(mHandler);
		MediaMgr.getInstance().setCurrentFeedId(mSubscription.getFeedId());
		MediaMgr.getInstance().resume();
		mTimer = new Timer();

		// First tick after 2 s, then every 2 s. mediaChangeTimer only posts a message, so the view
		// work happens on the main thread.
		mTimer.schedule(new mediaChangeTimer(), MSG_MEDIA_CHANGE_PERIOD, MSG_MEDIA_CHANGE_PERIOD);
		checkCacheItems();
		updateCacheMediaList();

		// Video resumes here only when the screen is not locked. When it is locked, ScreenReceiver
		// resumes it after unlock.
		KeyguardManager myKM = (KeyguardManager) this.getSystemService(Context.KEYGUARD_SERVICE);
		if((mViewSwitcher != null) && (mViewSwitcher.getCurrentView() != null) && (!myKM.inKeyguardRestrictedInputMode())){
			final RSSAtomView v = (RSSAtomView) mViewSwitcher.getCurrentView();
			if( (v != null) && (v.isVideoVisible())  ){
				Handler h = new Handler();
				Runnable r = new Runnable() {
					@Override
					public void run() {
						v.setCanPlayVideo(true,false);
						v.resumeVideoController();
					}
				};
				h.postDelayed(r, 500);
			}
		}
	}

	@Override
    protected void onStart() {
        super.onStart();

        if(NewsAce.isUseStat())
        {
	        FlurryAgent.onStartSession(this, NewsAce.mFlurryAgentKey);
	        FlurryAgent.setContinueSessionMillis(10*1000);
	        FlurryAgent.onPageView();
        }
    }
	protected void onStop() {
		System.gc();
		super.onStop();

        Mobclix.onStop(this);

        if(NewsAce.isUseStat())
            FlurryAgent.onEndSession(this);
    }

	/**
	 * Binds the title, the portrait-video views and the item list for the current mMode. A null
	 * cursor means getNewCursor has already called finish(), so the menu and header are not set
	 * up.
	 */
	private void initView() {

		mTitleView = (CustomTitleView) findViewById(R.id.atom_list_feed_title);
		mPortraitVideoRoot = (RelativeLayout) findViewById(R.id.rssViewPortraitVideoRoot);
		mPortraitVideoRoot.setOnClickListener(this);
		mPortraitVideoContainer = (RelativeLayout) findViewById(R.id.rssViewPortraitVideoContainer);
		mPortraitVideoStop = (Button) findViewById(R.id.rssViewPortraitVideoStop);
		mPortraitVideoStop.setOnClickListener(this);

		Cursor c = getNewCursor();
		if (c != null) {
			switch (mMode) {
				case MODE_HORIZONTALVIEW:
					initHorizontalView(c);
					break;
				case MODE_GRIDVIEW_PHONEUI:
					initGridView(c);
					initGridViewPhoneUI();
					break;
				default:
					updateViewMode(getLastViewMode(), true);
					c.close();	// updateViewMode takes or queries its own cursor
					findViewById(R.id.atom_list_style_gridview).setOnClickListener(this);
					findViewById(R.id.atom_list_style_listview).setOnClickListener(this);
					break;
			}
			// The toolbar and title are set up only after the list exists.
			initMenuView();
			updateHeader();
			initVideoView();
		}
	}

	private void initVideoView() {
	}

	/**
	 * Finds the toolbar icons. Without an account, star and save are hidden. Hover devices get
	 * tooltip popups; on other devices the edit icon is hidden, because note editing uses the
	 * hover-only canvas.
	 */
	private void initMenuView() {
		mEdit = (ImageView)findViewById(R.id.atom_menu_edit);
		mStar = (ImageView)findViewById(R.id.atom_menu_star);
		mSave = (ImageView)findViewById(R.id.atom_menu_save);
		mShare = (ImageView)findViewById(R.id.atom_menu_share);
		mBrowser = (ImageView)findViewById(R.id.atom_menu_browser);
		if (NewsAce.isWithoutAccount()) {
			mStar.setVisibility(View.GONE);
			mSave.setVisibility(View.GONE);
		}
		if (Util.isHoverFunctionSupported()) {
			ToolHoverPopup hoveredit = new ToolHoverPopup (mEdit, ToolHoverPopup.TYPE_TOOLTIP);
			mEdit.setContentDescription(getResources().getString(R.string.edit));
			hoveredit.setPopupGravity(20561);

			ToolHoverPopup hoverStar = new ToolHoverPopup (mStar, ToolHoverPopup.TYPE_TOOLTIP);
			mStar.setContentDescription(getResources().getString(R.string.star));
			hoverStar.setPopupGravity(20561);

			ToolHoverPopup hoverSave = new ToolHoverPopup (mSave, ToolHoverPopup.TYPE_TOOLTIP);
			mSave.setContentDescription(getResources().getString(R.string.save));
			hoverSave.setPopupGravity(20561);

			ToolHoverPopup hoverShare = new ToolHoverPopup (mShare, ToolHoverPopup.TYPE_TOOLTIP);
			mShare.setContentDescription(getResources().getString(R.string.share));
			hoverShare.setPopupGravity(20561);

			ToolHoverPopup hoverBrowser = new ToolHoverPopup (mBrowser, ToolHoverPopup.TYPE_TOOLTIP);
			mBrowser.setContentDescription(getResources().getString(R.string.browse));
			hoverBrowser.setPopupGravity(20561);

		} else {
			mEdit.setVisibility(View.GONE);
		}
		ResizeMenuButtons();
		final View tools = findViewById(R.id.atom_view_tool_layout);
		// Waits for the first layout so the toolbar has a real height for startMenuAnimation. It
		// then schedules one auto-close after 3 s and removes itself.
		tools.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener () {
			@Override
			public void onGlobalLayout() {
				mMenuCloseHandler.sendEmptyMessageDelayed(CLOSE_MENU_ITEM, 3000);
				tools.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
			
		});
	}

	/**
	 * Slides the toolbar by its height minus 1: down to hide when isOpen is true, up to show
	 * otherwise. When the animation ends, bottomMargin is set so the bar stays where the animation
	 * left it. Showing also schedules the next auto-close. isAnimationStarted ignores calls made
	 * while a slide is running.
	 */
	private void startMenuAnimation(final boolean isOpen){
		if (!isAnimationStarted) {
			isAnimationStarted = true;
			mMenuCloseHandler.removeMessages(CLOSE_MENU_ITEM);
			final View tools = findViewById(R.id.atom_view_tool_layout);
			// With a height of 80, closing moves 79 down and ends with bottomMargin -79. Opening
			// moves -79 from there and ends with bottomMargin 0.
			int i = isOpen ? tools.getHeight() - 1 : - tools.getHeight() + 1;
			TranslateAnimation anim = new TranslateAnimation(0,0,0,i);
			anim.setDuration(100);
			final int deltaY = i;
			anim.setAnimationListener(new AnimationListener() {
			
				@Override
				public void onAnimationStart(Animation animation) {
				
				}
			
				@Override
				public void onAnimationRepeat(Animation animation) {
				
				}
	
				@Override
				public void onAnimationEnd(Animation animation) {
					tools.clearAnimation();
					RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) tools.getLayoutParams();
					
					if(!isOpen){
						param.bottomMargin = 0;
						mMenuCloseHandler.sendEmptyMessageDelayed(CLOSE_MENU_ITEM, 3000);
					}else{
					 	param.bottomMargin=-deltaY;
					}
					
					tools.setLayoutParams(param);
					isAnimationStarted = false;
				}
			});
			tools.startAnimation(anim);
			// Flipped when the slide starts, not when it ends, so the flag already shows the
			// target state during the 100 ms animation.
			isMenuOpen = isOpen ? false : true;
		}
		
	}

	/**
	 * Snaps the toolbar fully open with no animation and cancels any pending close. With true, it
	 * schedules a close after 3 s.
	 */
	private void showMenu(boolean setCloseAnimation) {
		mMenuCloseHandler.removeMessages(CLOSE_MENU_ITEM);
		final View tools = findViewById(R.id.atom_view_tool_layout);
		tools.clearAnimation();
		RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) tools.getLayoutParams();
		param.bottomMargin=0;
		tools.setLayoutParams(param);
		isAnimationStarted = false;
		if (setCloseAnimation) {
			mMenuCloseHandler.sendEmptyMessageDelayed(CLOSE_MENU_ITEM, 3000);
		}
	}

	/**
	 * Same scaling as ResizeButtons for the toolbar and pen-tool icons. On extra-large screens the
	 * density decides the ratio, and both LinearLayout and RelativeLayout parameters are handled.
	 */
	private void ResizeMenuButtons() {
		int[] buttonIds = {R.id.atom_menu_star, R.id.atom_menu_save, R.id.atom_menu_share, R.id.atom_menu_browser, R.id.atom_menu_edit, 
				R.id.pentool_pen, R.id.pentool_eraser, R.id.pentool_undo, R.id.atom_menu_setting};

		float ratio = 1.0f;
		final int screenSize = RSSSizeUtil.getInstance().getScreenSize();
		if (screenSize == RSSSizeUtil.LARGE_SCREEN && Util.getScreenSize() < 6) {
			ratio = 0.9f;
		} else if (screenSize == RSSSizeUtil.EXTRA_LARGE_SCREEN) {
			if (Util.getDensity() <= DisplayMetrics.DENSITY_MEDIUM) {
				if (Util.getScreenSize() > 6.5) {
					ratio = 1.5f;
				} else {
					ratio = 1.3f;
				}
			} else {
				if (Util.getScreenSize() < 9) {
					ratio = 0.8f;
				} else {
					ratio = 1.30f;
				}
			}
		}

		if (ratio != 1.0f) {
			LinearLayout.LayoutParams lp;
			RelativeLayout.LayoutParams lp3;
			View imgBtn;
			for (final int buttonId : buttonIds) {
				imgBtn = findViewById(buttonId);
				if (imgBtn != null) {
					if (imgBtn.getLayoutParams() instanceof LinearLayout.LayoutParams) {
						lp = (LinearLayout.LayoutParams) imgBtn.getLayoutParams();
						lp.width *= ratio;
						lp.height *= ratio;
					} else if (imgBtn.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
						lp3 = (RelativeLayout.LayoutParams) imgBtn.getLayoutParams();
						lp3.width *= ratio;
						lp3.height *= ratio;
					}
				}
			}
		}
	}

    /**
     * Strip items are 13% of the display height and 4:3 wide. On a 1280-high display that is 166
     * high and (int)(166 / 3 × 4) = 221 wide. The strip itself is set to exactly one item high.
     */
    private void initHorizontalView(Cursor c) {
    	Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

 		mScreenWidth = display.getWidth();
 		int horizontalViewHeight = display.getHeight();

 		int itemHeight, itemWidth;

		itemHeight = (int) (horizontalViewHeight * 0.13f);
 		itemWidth = (int) ((float) itemHeight / 3 * 4);

		mHorizontalView = (HorizontalListView) findViewById(R.id.atom_list_horizontalview);
		mHorizontalView.setItemSize(itemWidth, itemHeight);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, itemHeight);
		mHorizontalView.setLayoutParams(lp);
		if (mGridAdapter != null) {
			mGridAdapter.changeCursor(null);	// the previous layout's adapter closes its cursor
		}
		mGridAdapter = new RssAtomListGridItemAdapter(this, c, itemWidth, itemHeight);
		mHorizontalView.setAdapter(mGridAdapter);
		registerViewListenerForHorizontal();
    }

    /**
     * Builds the list adapter with a thumbnail size taken from the pane width minus the list
     * padding, less 5.
     */
    private void initListView(Cursor c) {

		mListView = (ListView) findViewById(R.id.atom_list_listview);
		int listItemSize = getListItemImageSize(mListView.getPaddingLeft() + mListView.getPaddingRight() - 5);
		if (mListAdapter != null) {
			mListAdapter.changeCursor(null);	// the previous layout's adapter closes its cursor
		}
		mListAdapter = new RssAtomListViewItemAdapter(this, c, listItemSize);
		mListView.setAdapter(mListAdapter);
		mListView.setDividerHeight(0);
		registerViewListener(mListView);
    }

    /**
     * Drops references without closing the cursor, because updateViewMode has already handed that
     * cursor to the grid adapter.
     */
    private void deinitListView() {
    	unregisterViewListener(mListView);
		mListAdapter = null;
		mListView = null;
    }

    /**
     * One column on phones and two on tablets. Item height is 3/4 of the width, so a 400-wide item
     * is 300 high.
     */
    private void initGridView(Cursor c) {
    	mGridView = (GridView) findViewById(R.id.atom_list_gridview);
    	mGridView.setAlwaysDrawnWithCacheEnabled(true);
		mGridView.setDrawingCacheEnabled(true);
		if(RSSSizeUtil.getInstance().getScreenSize() == RSSSizeUtil.SMALL_SCREEN){
			mGridView.setBackgroundColor(getResources().getColor(R.color.white));
			mGridView.setPadding(0, 0, 1, 0);
		}
		int numOfColumns = 1;
		if(mIsTabletUI)  numOfColumns = TOTAL_NUM_OF_COLUMNS;
		mGridView.setNumColumns(numOfColumns);
    	int gridItemWidth = getGridItemSize(mGridView.getPaddingLeft() + mGridView.getPaddingRight());
		int gridItemHeight = (int) ((float) gridItemWidth * 3 / 4);
		mGridView.setColumnWidth(gridItemWidth);
		if (mGridAdapter != null) {
			mGridAdapter.changeCursor(null);	// the previous layout's adapter closes its cursor
		}
		mGridAdapter = new RssAtomListGridItemAdapter(this, c, gridItemWidth, gridItemHeight);
		mGridView.setAdapter(mGridAdapter);
		registerViewListener(mGridView);
    }

    /**
     * Same as deinitListView: the cursor now belongs to the list adapter, so it is not closed
     * here.
     */
    private void deinitGridView() {
    	unregisterViewListener(mGridView);
		mGridAdapter = null;
		mGridView = null;
    }

 	/**
 	 * Sets the title text and icon from the feed id: "saved", "starred", folder-style ids that do
 	 * not start with "http", and feeds. Only plain feeds get their favicon, loaded by
 	 * FavIconLoader. The other kinds get a fixed drawable bounded to 20 × 20.
 	 */
 	private void updateHeader() {
		int itemTypeImage = R.drawable.icon_feed2;
		if (mIsSavedAtomList) {
			itemTypeImage = R.drawable.icon_viewitlater2;
			mFeedName = "saved";
		} else {
			String feedId = mSubscription.getFeedId();
			if (feedId.equals("starred")) {
				mFeedName = getString(R.string.starred);
				itemTypeImage = R.drawable.icon_star2;
 			} else if (!feedId.startsWith("http")) {
 				itemTypeImage = R.drawable.icon_folder2;
 				mFeedName = mSubscription.getTitle();
 			} else {
 				mFeedName = mSubscription.getTitle();
 			}

		}
		mTitleView.setTextSize(RSSSizeUtil.getInstance().getAtomDateTextSize());
		mTitleView.setTitle(mFeedName);
		if (itemTypeImage > 0) {
			if (!mIsSavedAtomList && itemTypeImage == R.drawable.icon_feed2) {
				FavIconLoader.getInstance().displayImage(mHandler, mSubscription.getFeedId(), mTitleView, FavIconLoader.FAVICON_POSITION_LEFT);
			} else {
				Drawable d = getResources().getDrawable(itemTypeImage);
				d.setBounds(0, 0, 20, 20);
				mTitleView.setCompoundDrawables(d, null, null, null);
			}
		}
    }

    /**
     * Closes any open cursor held by either adapter. onDestroy calls it while the adapters still
     * exist, and so does getNewCursor.
     */
    private void closeCursor() {
    	Cursor c;
        if (mGridAdapter != null) {
        	c = mGridAdapter.getCursor();
        	if (c != null && !c.isClosed()) {
        		c.close();
        	}
        }
        if (mListAdapter != null) {
        	c = mListAdapter.getCursor();
        	if (c != null && !c.isClosed()) {
        		c.close();
        	}
        }
    }

    /**
     * Queries this account's items for the feed. A null or empty result closes every cursor,
     * finishes the activity and returns null, so callers must handle null.
     */
    private Cursor getNewCursor() {
    	Cursor cursor = mDbMgr.getAtomListCursorForList(mUserInfo.getEmail(), mSubscription.getFeedId());
		if (cursor == null || cursor.getCount() == 0) {
			if (cursor != null) {
				cursor.close();
			}
			closeCursor();
		    finish();
			cursor = null;
    	}
		return cursor;
    }

    /**
     * Idle runs the cache check and resends media priorities; touch scrolling runs only the cache
     * check. A fling does neither, and updateAtomMedia also ignores downloads while flinging.
     */
    private void registerViewListener(final AbsListView listview) {
		listview.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				mScrollState = scrollState;
				switch (mScrollState) {
				case  OnScrollListener.SCROLL_STATE_IDLE:

					checkCacheItems();
					updateCacheMediaList();
					break;
				case  OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					checkCacheItems();
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
			}
		});
		// Item clicks are ignored during full-screen video.
		listview.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (!isFullScreenVideo) {
					handleItemViewClick(view, position);
				}
			}
		});
	}

    private void unregisterViewListener(final AbsListView listview) {
    	if(listview != null){
			listview.setOnScrollListener(null);
			listview.setOnItemClickListener(null);
    	}
    }

    /**
     * The horizontal strip has its own listener type but shares the same scroll-state values and
     * handling.
     */
    private void registerViewListenerForHorizontal() {
    	mHorizontalView.setOnHorizontalScrollListener(new HorizontalListView.OnHorizontalScrollListener() {
    		@Override
    		public void onScrollStateChanged(HorizontalListView view, int scrollState) {
    			mScrollState = scrollState;
    			switch (mScrollState) {
    			case  OnScrollListener.SCROLL_STATE_IDLE:
    				checkCacheItems();
    				updateCacheMediaList();
    				break;
    			case  OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
    				checkCacheItems();
    				break;
    			}
    		}
    	});
    	mHorizontalView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (!isFullScreenVideo) {
                    handleItemViewClick(view, position);
                }
			}
		});
    }

    /**
     * Gives the adapter for the current mode a fresh cursor, then checks whether the new row count
     * is already near the visible end. In MODE_UNKNOWN only the check runs.
     */
    private void updateCursor() {
    	switch (mMode) {
    	case MODE_GRIDVIEW:
    	case MODE_HORIZONTALVIEW:
    	case MODE_GRIDVIEW_PHONEUI:
    		mGridAdapter.changeCursor(getNewCursor());
    		mGridAdapter.notifyDataSetChanged();
    		break;
    	case MODE_LISTVIEW:
    		mListAdapter.changeCursor(getNewCursor());
    		mListAdapter.notifyDataSetChanged();
   			break;
    	default:
    		break;
    	}
    	checkCacheItems();
    }

    /**
     * Requests more items when the last visible position is within CACHE_TRESHOLD of the adapter
     * count, unless the end has been reached. Synchronized with updateViewMode, which changes the
     * views and mode it reads.
     */
    private synchronized void checkCacheItems() {
    	switch (mMode) {
    	case MODE_GRIDVIEW:
    	case MODE_GRIDVIEW_PHONEUI:
    		if(!mHasOldestItems && mGridView != null && mGridAdapter != null) {
    			if (mGridView.getLastVisiblePosition() > mGridAdapter.getCount() - CACHE_TRESHOLD) {
    				cacheMoreItems();
    			}
    		}
    		break;
    	case MODE_LISTVIEW:
    		if(!mHasOldestItems && mListView != null && mListAdapter != null) {
    			if (mListView.getLastVisiblePosition() > mListAdapter.getCount() - CACHE_TRESHOLD) {
    				cacheMoreItems();
    			}
    		}
    		break;
    	case MODE_HORIZONTALVIEW:
    		if(!mHasOldestItems && mHorizontalView != null && mGridAdapter != null) {
    			int lastPosition = mHorizontalView.getLastVisiblePosition();
    			// A strip that reports no visible position falls back to the current page number.
    			// Swiping pages near the end therefore also triggers loading.
    			if (lastPosition <= 0) {
    				lastPosition = mCurrentFooterIndex;
    			}
    			if (lastPosition > mGridAdapter.getCount() - CACHE_TRESHOLD) {
    				cacheMoreItems();
    			}
    		}
    		break;
    	}
   	}

    /**
     * Asks RssApi for the next block unless a request is already outstanding. The answer arrives
     * later on mHandler.
     */
    private void cacheMoreItems() {
    	if (!mRequestNextAtomsItems) {
    		setRequestNextSlideViewFlag(true);
    		mRssApi.getNextAtomList(mUserInfo, mSubscription);
    	}
    }

    private void setRequestNextSlideViewFlag(boolean request) {
    	mRequestNextAtomsItems = request;
    	if(mProgresssBar != null) {
    		mProgresssBar.setVisibility(request ? View.VISIBLE : View.GONE);
    	}
    }

    /**
     * Available width minus padding, times 0.334. For an available 374 and padding 15 that is
     * (int)(359 × 0.334) = 119.
     */
    private int getListItemImageSize(int padding) {
    	return (int)((getAvailableSize(MODE_LISTVIEW) - padding) * LIST_IMAGEVIEW_RATIO);
    }

    /**
     * Tablets split the width over two columns after spacing and padding. An available 416 with
     * padding 16 gives (416 - 10 - 16) / 2 = 195.
     */
    private int getGridItemSize(int padding) {
    	int size;
    	if(mIsTabletUI) {
    		size = getAvailableSize(MODE_GRIDVIEW) - GRIDITEM_HORIZONTAL_SPACING - padding;
    		size = size / TOTAL_NUM_OF_COLUMNS;
    	} else {
    		size = getAvailableSize(MODE_GRIDVIEW) - padding;
    	}
    	return size;
    }

    /**
     * Uses screen width × VIEW_RATIO rather than the view's measured size, so it works before
     * layout. It returns 0 when the current layout has no view for that mode. A 1280 screen at 0.3
     * gives 384 - 10 = 374.
     */
    private int getAvailableSize(int mode) {
    	int size = 0;
    	View v = findViewById(mode == MODE_LISTVIEW ? R.id.atom_list_listview : R.id.atom_list_gridview);
		if (v != null) {
    	    size = (int) (Util.getScreenWidth() * VIEW_RATIO) - GRIDITEM_HORIZONTAL_SPACING;
		}
		return size;
    }

    /**
     * Runs only on the first build; rotations keep the existing user, subscription and manager.
     * The "saved" list also sets mHasOldestItems, so it never pages further. An atom id passed in
     * overrides the intent's.
     */
    private void handleIntent(String atomId, boolean isOrientationChange) {
        if(!isOrientationChange)
        {
			Intent intent = getIntent();
			mAccountId = intent.getStringExtra("user_id");
			String feedId = intent.getStringExtra("feed_id");
			int type = intent.getIntExtra("subs_type" ,Subscription.TYPE_FEED);
			mUserInfo = mDbMgr.getUserAccount(mAccountId);
			if (feedId.equals("saved")) {
				mIsSavedAtomList = true;
				mHasOldestItems = true;
			}
			// Folders other than saved and starred get a Subscription built here, titled with the
			// label of its first tag. Every other type is loaded from the database.
			if ((type == Subscription.TYPE_FOLDER) && !feedId.equalsIgnoreCase("saved") && !feedId.equalsIgnoreCase("starred") ) {
				mSubscription = new Subscription(mAccountId);
				mSubscription.setFeedId(feedId);
				mSubscription.setTag(feedId);
				mSubscription.setTitle(mSubscription.getTag().get(0).getLabel());
				mSubscription.setType(type);
			} else {
				mSubscription = mDbMgr.getSubscription(mUserInfo.getEmail(), feedId, type);
			}
			String s = TextUtils.isEmpty(atomId) ? intent.getStringExtra("atom_id") : atomId;
			mAtomMgr = new RSSAtomWebViewManager(mContext, mUserInfo, mSubscription, s, mHandler, mViewSwitcher, mIsSavedAtomList);
        }
    }

    /**
     * Ignored while the list is flinging. Otherwise the matching visible list item and every page
     * for the item get the new media.
     */
    private void updateAtomMedia(String atomId, String path, int type) {
    	if (mScrollState != OnScrollListener.SCROLL_STATE_FLING) {
    		int lastPos;
    		switch (mMode) {
    		case MODE_GRIDVIEW:
    		case MODE_GRIDVIEW_PHONEUI:
    			// Visible span minus one, used as the highest child index because only visible
    			// rows are children.
    			lastPos = mGridView.getLastVisiblePosition() - mGridView.getFirstVisiblePosition();
        		updateAtomMediaView(mGridView, atomId, lastPos);
        		break;
    		case MODE_LISTVIEW:
        		lastPos = mListView.getLastVisiblePosition() - mListView.getFirstVisiblePosition();
    			updateAtomMediaView(mListView, atomId, lastPos);
    			break;
    		case MODE_HORIZONTALVIEW:
    			lastPos = mHorizontalView.getLastVisiblePosition() - mHorizontalView.getFirstVisiblePosition();
        		updateAtomMediaView(mHorizontalView, atomId, lastPos);
        		break;
    		default:
    			break;
    		}
    		updateAtomView(atomId, path, type);
    	}
    }

	/**
	 * Every page whose id matches, ignoring case, gets the new path. There can be more than one.
	 */
	private void updateAtomView(String atomId, String path, int type) {
		if (mViewSwitcher != null) {
			for(int i = 0; i < mViewSwitcher.getChildCount(); i++) {
				RSSAtomView v = (RSSAtomView) mViewSwitcher.getChildAt(i);
				if (v.getAtomId().equalsIgnoreCase(atomId)) {
					v.updateAtomView(path,type);
				} 
			}
		}
	}

	private void updateAtomContent(String atomId) {
		if (mViewSwitcher != null) {
			RSSAtomView v;
			RSSAtomView currentView = (RSSAtomView) mViewSwitcher.getCurrentView();
			for(int i = 0; i < mViewSwitcher.getChildCount(); i++) {
				v = (RSSAtomView) mViewSwitcher.getChildAt(i);
				if (v.getAtomId().equalsIgnoreCase(atomId)) {
					v.updateAtomViewContent();
				}
			}
		}

	}

    /**
     * Scans visible children up to lastPos. The first child tagged with the item's id reloads its
     * media list and is force-redrawn.
     */
    private void updateAtomMediaView(ViewGroup listview, String atomId, int lastPos) {
    	for (int i = 0; i <= lastPos; i++) {
    		View v = listview.getChildAt(i);
    		if (v != null && v.getTag() != null) {
	    		RssAtomListMedia mediaList = (RssAtomListMedia) v.getTag();
	    		String id = mediaList.getAtomId();
	    		if (!TextUtils.isEmpty(id) && atomId.equals(id)) {
	    			mediaList.updateMediaList();
	    			updateMedia(v, mediaList, true);
	    			break;
	    		}
    		}
    	}
    }

    /**
     * Runs on each timer tick. It picks a random visible list child, and if its media allows an
     * update, a worker thread calls updateMedia. updateMedia posts the view changes back to the UI
     * thread.
     */
    private void changeMedia() {
    	if(mUpdatedMediaLastTry) {
    		mUpdatedMediaLastTry = false;
    		return;
    	}
    	
    	if(mScrollState != OnScrollListener.SCROLL_STATE_IDLE) {
    		return;
    	}
    	
    	ViewGroup viewGroup = null;
    	switch (mMode) {
    	case MODE_GRIDVIEW:
    	case MODE_GRIDVIEW_PHONEUI:
    		viewGroup = mGridView;
    		break;
    	case MODE_LISTVIEW:
    		viewGroup = mListView;
    		break;
    	case MODE_HORIZONTALVIEW:
    		viewGroup = mHorizontalView;
    		break;
		default:
    		break;
    	}

    	if(viewGroup != null && viewGroup.getChildCount() > 0) {
    		int count = viewGroup.getChildCount();
    		final View v = viewGroup.getChildAt(Util.getNextRandomNumber(count, false));

    		Object tag = v.getTag();
    		if (tag != null && tag instanceof RssAtomListMedia) {
        		RssAtomListMedia media = (RssAtomListMedia)tag;

        		if (media.canUpdateMedia()) {
        			Thread t = new Thread(new Runnable() {
                      @Override
                      public void run() {
                          // Set before the swap so the next tick is skipped.
                          mUpdatedMediaLastTry = true;
                          RssAtomListMedia mediaList = (RssAtomListMedia) v.getTag();
                          updateMedia(v, mediaList, false);
                      }
        			});
        			t.start();
        		}
    		}
    	}
	}

    /**
     * Redraws one list item's thumbnail. It acts only when forced or when an image or GIF is
     * showing. The media list must not be empty, and a single-entry list is only redrawn when
     * forced, since there is nothing to rotate through.
     */
    private void updateMedia(final View v, final RssAtomListMedia mediaList, boolean forceUpdate) {
    	final ImageView imageView = (ImageView) v.findViewById(R.id.atom_list_item_image);
		AnimatedGifImage tempGifView = (AnimatedGifImage)v.findViewWithTag(GIF_IMAGE_TAG);
    	if ((forceUpdate ||
    			imageView.getVisibility() != View.GONE ||
    			(tempGifView != null && tempGifView.getVisibility() != View.GONE))
    			&& mediaList != null && mediaList.size() != 0
    			&& (mediaList.size() != 1 || forceUpdate)) {
	    	final String mediaPath = mediaList.getMedia().getLocalPath();
		    runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AnimatedGifImage gifView = (AnimatedGifImage)v.findViewWithTag(GIF_IMAGE_TAG);
					boolean isGifImage = false;
					// The ".gif" test is case-sensitive on the local path. The file must also pass
					// isGifImage before the GIF view is used; otherwise the plain image path below
					// is taken.
					if (mediaPath.endsWith(".gif")) {
						boolean isNewGif = false;
						if (gifView == null) {
							isNewGif = true;
							gifView = new AnimatedGifImage(mContext);
						}
						if (gifView.isGifImage(mediaPath, true)) {
							if (isNewGif) {
								new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT).addRule(RelativeLayout.CENTER_IN_PARENT);
								gifView.setTag(GIF_IMAGE_TAG);
								gifView.setOnClickListener(RSSAtomWebActivity.this);
								((ViewGroup)v.findViewById(R.id.atom_list_item_media_container)).addView(gifView, 1);
							}
							isGifImage = true;
						}
					}

					// GIF: the static image is cleared and hidden, and the GIF view fades in and
					// animates.
					if (isGifImage) {
						final AnimatedGifImage finalGifView = (AnimatedGifImage)v.findViewWithTag(GIF_IMAGE_TAG);
						imageView.setImageBitmap(null);
						imageView.setVisibility(View.GONE);
						Animation fadeInAnim = AnimationUtils.loadAnimation(RSSAtomWebActivity.this, R.anim.fadein);
						gifView.startAnimation(fadeInAnim);
						fadeInAnim.setAnimationListener(new AnimationListener () {
							@Override
							public void onAnimationStart(Animation animation) {}

							@Override
							public void onAnimationRepeat(
									Animation animation) {}

							@Override
							public void onAnimationEnd(
									Animation animation) {
								if (finalGifView != null) {
									finalGifView.setAnimation(null);
								}
							}
						});
						gifView.setVisibility(View.VISIBLE);
						gifView.setAnimate(true);
					} else {
						if (gifView != null) {
							gifView.setVisibility(View.GONE);
							gifView.setAnimate(false);
						}
						Animation fadeOutAnim = AnimationUtils.loadAnimation(RSSAtomWebActivity.this, R.anim.fadeout);
						imageView.startAnimation(fadeOutAnim);
						imageView.setVisibility(View.VISIBLE);
						fadeOutAnim.setAnimationListener(new AnimationListener () {
							@Override
							public void onAnimationStart(Animation animation) {}

							@Override
							public void onAnimationRepeat(
									Animation animation) {}

							@Override
							public void onAnimationEnd(
									Animation animation) {
								if (imageView != null) {
									imageView.setImageURI(Uri.parse(mediaPath));
									Animation fadeInAnim = AnimationUtils.loadAnimation(RSSAtomWebActivity.this, R.anim.fadein);
									if (fadeInAnim != null) {
										imageView.startAnimation(fadeInAnim);
									}
								}
							}
						});
					}
				}

		    });
    	}
    }

    /**
     * Turns GIF animation on or off for visible items when their view is hidden or shown by
     * updateViewMode.
     */
    private void updateAllGifImagesActivity(AbsListView listview, boolean isActive) {
    	int lastPos = listview.getLastVisiblePosition() - listview.getFirstVisiblePosition();
    	for (int i = 0; i <= lastPos; i++) {
    		View v = listview.getChildAt(i);
    		if (v != null) {
    			AnimatedGifImage gifView = (AnimatedGifImage)v.findViewWithTag(GIF_IMAGE_TAG);
    			if (gifView != null && gifView.getVisibility() == View.VISIBLE) {
    				gifView.setActivated(isActive);
    			}
    		}
    	}
    }

    /**
     * Phone landscape has only the grid, so the mode buttons are hidden.
     */
    private void initGridViewPhoneUI() {
    	mGridView.setVisibility(View.VISIBLE);
    	findViewById(R.id.atom_list_style_listview).setVisibility(View.GONE);
    	findViewById(R.id.atom_list_style_gridview).setVisibility(View.GONE);
    	mScrollState = OnScrollListener.SCROLL_STATE_IDLE;
    }

    /**
     * Switches between grid and list. The old adapter's cursor is reused so nothing is queried
     * again, the selected id carries over, GIF animation follows visibility, and the old view's
     * references are dropped. Asking for the current mode does nothing.
     */
    private synchronized void updateViewMode(final int mode, boolean init) {
    	if (mMode == mode) return;
    	mUpdatedMediaLastTry = true;
    	((ImageButton)findViewById(R.id.atom_list_style_listview)).setSelected(false);
        ((ImageButton)findViewById(R.id.atom_list_style_gridview)).setSelected(false);
        Cursor c = null;
        final AbsListView selectedView;
    	switch (mode) {
    	case MODE_GRIDVIEW:
        	if(mListAdapter != null) {
        		c = mListAdapter.getCursor();
        	}
        	if (c == null) {
        		c = getNewCursor();
        	}
			initGridView(c);
    		selectedView = mGridView;
        	if(mListAdapter != null) {
        		mGridAdapter.setSelectedAtomId(mListAdapter.getSelectedAtomId());
        	}
        	((ImageButton)findViewById(R.id.atom_list_style_gridview)).setSelected(true);
    		if (mListView != null) {
    			updateAllGifImagesActivity(mListView, false);
        		mListView.setVisibility(View.GONE);
    		}
    		mGridView.setVisibility(View.VISIBLE);
    		updateAllGifImagesActivity(mGridView, true);
    		deinitListView();

    		break;
    	case MODE_LISTVIEW:
        	if(mGridAdapter != null) {
        		c = mGridAdapter.getCursor();
        	}
        	if (c == null) {
        		c = getNewCursor();
        	}
    		initListView(c);
    		selectedView = mListView;
        	if(mGridAdapter != null) {
        		mListAdapter.setSelectedAtomId(mGridAdapter.getSelectedAtomId());
        	}
        	((ImageButton)findViewById(R.id.atom_list_style_listview)).setSelected(true);
    		if (mGridView != null) {
    			mGridView.setVisibility(View.GONE);
    			updateAllGifImagesActivity(mGridView, false);
    		}
    		mListView.setVisibility(View.VISIBLE);
    		updateAllGifImagesActivity(mListView, true);
    		deinitGridView();
    		break;
    	default:
    		selectedView = null;
    		break;
    	}
    	mScrollState = OnScrollListener.SCROLL_STATE_IDLE;

    	// At startup init is true, so restoring the saved mode does not write it back.
    	if(!init)
    		storeCurrentViewMode(mode);

    	mMode = mode;
    	// Delayed 350 ms so the newly shown view has been laid out before it scrolls.
    	if (mSelectedAtomPosition >= 0 && selectedView != null) {
			Handler h = new Handler();
			h.postDelayed(new Runnable() {
				@Override
				public void run() {
					selectedView.setSelection(mSelectedAtomPosition);
				}
			}, 350);
		}
    }

    /**
     * The listed codes all show the same generic error toast. Any other code shows nothing.
     */
    private void handleErrorMsg(int errorCode) {
    	switch(errorCode) {
    	case 29:
    	case 30:
    	case 31:
    		Toast.makeText(getBaseContext(), R.string.error, Toast.LENGTH_LONG).show();
    		break;
    	case NO_ITEM_ERROR:
    		Toast.makeText(getBaseContext(), R.string.error, Toast.LENGTH_LONG).show();
    		break;
    	}
    }

    /**
     * Climbs from the tapped view up to the item root, so taps on inner views such as a GIF count
     * as well. It ignores the item already shown, leaves draw mode and its orientation lock, and
     * rebuilds the pages starting at that item.
     */
    private void startAtomActivity(View view, int pos) {
    	while(view.getId() != R.id.atom_list_item_root) {
    		view = (View)view.getParent();
    		if (view == null) {
    			return;
    		}
    	}
   		if (view != null && view.getTag() != null) {
   	  		Object tag = view.getTag();
    		if (tag != null && tag instanceof RssAtomListMedia) {
    			String atomId = ((RssAtomListMedia) tag).getAtomId();
    			if (TextUtils.isEmpty(atomId) || mViewSwitcher.getCurrentView() == null) return;
    			if (atomId.equalsIgnoreCase(((RSSAtomView)mViewSwitcher.getCurrentView()).getAtomId())){
    				return;
    			}
				if (((RSSAtomView)mViewSwitcher.getCurrentView()).isDrawMode()) {
					((RSSAtomView)mViewSwitcher.getCurrentView()).setDrawMode(false);
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				}
    			// onClick passes -1, so the highlight is left to the first page added after the
    			// rebuild, through isInit.
    			if (pos >= 0 ) {
    				setSelection(atomId, pos);
    			}
    			reDrawView(atomId);
    		}
   		}
    }

    /**
     * Stops playback, removes the note view and all pages, and detaches the switcher. It then
     * stops the old manager and spins on isThreadAlive() until its thread ends, plus 100 ms. Only
     * then are a fresh switcher and a manager starting at atomId created with the same mHandler.
     */
    private void reDrawView(String atomId) {
		stopAllVideoInViewSwitcher();
    	removeAllViewSwitcherViews();
    	mViewSwitcher.reInit();
    	((ViewGroup)mViewSwitcher.getParent()).removeView(mViewSwitcher);
    	mAtomMgr.stop();
    	while(mAtomMgr.isThreadAlive()){}
    	SystemClock.sleep(100);
    	mAtomMgr = null;
    	isInit = true;
    	mViewSwitcher = new RSSViewSwitcher(this);
    	RelativeLayout layout = (RelativeLayout)findViewById(R.id.view_switcher_container);
    	// Index 0 keeps the new switcher below the note overlay in the same container.
    	layout.addView(mViewSwitcher, 0);
    	mViewSwitcher.setLayoutParams(new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		setListerToViewSwitcher();
    	mAtomMgr = new RSSAtomWebViewManager(mContext, mUserInfo, mSubscription, atomId, mHandler, mViewSwitcher, mIsSavedAtomList);
    }

    private void handleItemViewClick(View v, int pos) {
  		startAtomActivity(v, pos);
    }

    /**
     * Ignored entirely during full-screen video.
     */
    @Override
    public void onClick(View v) {
    	if (!isFullScreenVideo) {
	     	RSSAtomView view;
	    	switch (v.getId()) {

	    	case R.id.atom_list_style_listview:
	        	((ImageButton)v).setSelected(true);
	    		updateViewMode(MODE_LISTVIEW, false);
	    		break;
	    	case R.id.atom_list_style_gridview:
	    		updateViewMode(MODE_GRIDVIEW, false);

	    		break;
	       	case R.id.atom_view_footer_arrow_left:
	       		arrowClicked(true);
	       		break;
	       	case R.id.atom_view_footer_arrow_right:
	    		arrowClicked(false);
	       		break;

	     	case R.id.atom_menu_star:
	    		updateStar();
	    		break;
	     	case R.id.atom_menu_save:
	    		updateSave();
	    		break;
	     	case R.id.atom_menu_share:
	    		// Draw mode is left first, so the note saved to an image is complete. If the page
	    		// has a note and the preference asks, a quality dialog runs the share; otherwise
	    		// it runs at once.
	    		final Runnable r = new Runnable() {
					@Override
					public void run() {
						RSSAtomView v = (RSSAtomView) mViewSwitcher.getCurrentView();
						String noteFilePath = v.saveArticleNoteToImage();
						execShare(noteFilePath);
					}
				};
				mMenuCloseHandler.removeMessages(CLOSE_MENU_ITEM);
				showMenu(false);
				if(mViewSwitcher.getCurrentView() != null && ((RSSAtomView) mViewSwitcher.getCurrentView()).isDrawMode()) {
					performEditMenuClick();
				}
	    		view = (RSSAtomView) mViewSwitcher.getCurrentView();
	    		if (view.hasArticleNote() && Preferences.getShowShareQualityDialog()) {
		    		Util.showShareImageQualityDialog(this, r);
	    		} else {
	    			r.run();
	    		}
	    		mMenuCloseHandler.sendEmptyMessage(CLOSE_MENU_ITEM);
	    		break;
	     	case R.id.atom_menu_browser:
	    		mMenuCloseHandler.postDelayed(new Runnable() {
		     		@Override
					public void run() {
		     			OpenBrowser();
		     		}
	    		}, 50);
	    		break;
	     	case R.id.atom_menu_edit:
	    		performEditMenuClick();
	     		break;
	     	case R.id.pentool_pen:
	     		noteToolPenProc();
	    		break;
	     	case R.id.pentool_eraser:
	     		noteToolEraseProc();
	    		break;
	     	case R.id.pentool_undo:
	    		noteToolUndoProc();
	    		break;
	     	// Leaves draw mode and closes the toolbar, then opens settings for a result that
	     	// onActivityResult handles.
	     	case R.id.atom_menu_setting:
	     		mMenuCloseHandler.removeMessages(CLOSE_MENU_ITEM);
	    		if(mViewSwitcher.getCurrentView() != null && ((RSSAtomView) mViewSwitcher.getCurrentView()).isDrawMode()) {
	    			performEditMenuClick();
	    		}
		    	mMenuCloseHandler.sendEmptyMessage(CLOSE_MENU_ITEM);
	    		mMenuCloseHandler.postDelayed(new Runnable() {
		     		@Override
					public void run() {
		     			startActivityForResult(new Intent(mContext, Preferences.class), Preferences.RC_SETTING);
		     		}
	    		}, 50);
	     		break;
	      	case R.id.rssViewPortraitVideoRoot:
	    		break;
	      	case R.id.rssViewPortraitVideoStop:
	    		 stopPortraitVideo();
	    		break;
	       	// Unlisted ids come from GIF views in list items, which use this activity as their
	       	// click listener.
	       	default:
	    		handleItemViewClick(v, -1);
	    		break;
	   }
    	}
    }

	/**
	 * Toggles draw mode on the current page. Entering from landscape only asks for portrait;
	 * onConfigurationChanged re-runs this call after the rotation. Entering in portrait locks
	 * portrait and pads the canvas down to the top of the page's video container. Leaving unlocks
	 * the orientation. A help dialog is shown until confirmed once.
	 */
	private void performEditMenuClick() {
		mMenuCloseHandler.removeMessages(CLOSE_MENU_ITEM);
		RSSAtomView atomView = (RSSAtomView)mViewSwitcher.getCurrentView();
		boolean newMode;
		if (atomView.isDrawMode()) {
			newMode = false;
		} else {
			newMode = true;
		}
		if (newMode && !Util.IsScreenPortrait()) {
			mEditModeAfterRotation = true;
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			if (newMode) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				View videoContainer = mViewSwitcher.getCurrentView().findViewById(R.id.video_view_container);
				if (videoContainer != null) {
					mNoteDrawViewContainer.setPadding(0, videoContainer.getTop(), 0, 0);
					atomView.setDrawMode(newMode);
				}
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			}
			atomView.setDrawMode(newMode);
			updateHeader((RSSAtomView)mViewSwitcher.getCurrentView());
		}
		if (newMode && !Preferences.getNoteModeHelpViewed()) {
			AlertDialog.Builder builder = new AlertDialog.Builder (mContext);
			builder.setTitle(R.string.pref_note_mode_title);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage(R.string.pref_note_mode_message);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener () {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Preferences.setNoteModeHelpViewed(true);
				}
			});
			builder.show();
		}
		// While drawing, the toolbar stays open; otherwise it closes in 3 s.
		if (atomView.isDrawingMode()) {
			showMenu(false);
		} else {
			mMenuCloseHandler.sendEmptyMessageDelayed(CLOSE_MENU_ITEM, 3000);
		}
	}

	/**
	 * Closes the toolbar and draw mode, then opens the page's alternate link in RSSWebBrowser with
	 * no transition animation.
	 */
	private void OpenBrowser()
    {
    	mMenuCloseHandler.removeMessages(CLOSE_MENU_ITEM);
		showMenu(false);
		RSSAtomView view = (RSSAtomView)mViewSwitcher.getCurrentView();
		if (view.isDrawMode()) {
			performEditMenuClick();
		}
		mMenuCloseHandler.sendEmptyMessage(CLOSE_MENU_ITEM);
		String url = ((Atom)view.getTag()).getAlternateLink();
        Intent intent = new Intent(this, RSSWebBrowser.class);
        intent.putExtra("url", url);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    /**
     * Toggles the current page between web and simple view.
     */
    private void switchMode() {
    	final RSSAtomView v = (RSSAtomView) mViewSwitcher.getCurrentView();
    	if (v != null) {
    		setMode(v.getViewMode() == RSSAtomView.RSSATOMVIEW_MODE_WEB ? RSSAtomView.RSSATOMVIEW_MODE_SIMPLE : RSSAtomView.RSSATOMVIEW_MODE_WEB);
    	}
    }

    /**
     * Stops playback before changing view. In a non-web view, enabled autoplay restarts media 500
     * ms later.
     */
    private void setMode(int mode) {
    	final RSSAtomView v = (RSSAtomView) mViewSwitcher.getCurrentView();
    	if (v != null) {
    		v.stop();
    		v.setViewMode(mode);

    		if(mode != RSSAtomView.RSSATOMVIEW_MODE_WEB)
    		{
    	    	if((Preferences.getAutoVideoPlay() == Preferences.ENABLE_VIDEO_AUTO_PLAY) &&
    	    			(v.getHasVideo() || v.getHasPodCast()) )
    	    	{
					v.setCanPlayVideo(true,false);
    	    		final Runnable r = new Runnable() {public void run() {v.startMedia((ViewGroup)null);}};
    	    		mHandler.postDelayed(r, 500);
    	    	}
    		}
    		updateToolButtonState(v);
    	}
    }

    public void atomReadStatusChangeProc(String atomId, String feedId,
			String userId, boolean isRead) {
		mHandler.obtainMessage(MSG_ATOM_READ_STATUS_CHANGED, atomId).sendToTarget();
	}

    /**
     * Highlights atomId in the list and scrolls to it if it is not fully visible. The index
     * argument is a 0-based cursor position hint. Nothing happens if the item is already selected.
     */
    public void setSelection(String atomId, int index) {
    	ViewGroup vg = null;
    	Cursor c = null;
    	int cnt;
    	View v;
    	boolean found = false;
    	int height = 0;
    	String previousSelectedItem = null;
		switch (mMode) {
    	case MODE_GRIDVIEW:
    	case MODE_GRIDVIEW_PHONEUI:
    		previousSelectedItem = mGridAdapter.getSelectedAtomId();
    		if (!TextUtils.isEmpty(previousSelectedItem) && previousSelectedItem.equals(atomId)) {
    			return;
    		}
    		mGridAdapter.setSelectedAtomId(atomId);
    		vg = mGridView;
        	c = mGridAdapter.getCursor();
        	height = findViewById(R.id.atom_list_gridview).getHeight();
    	// The grid case falls through to here. The if block runs only for the list, and the
    	// visibility scan below is shared by both.
    	case MODE_LISTVIEW:
    		if (mMode == MODE_LISTVIEW) {
        		previousSelectedItem = mListAdapter.getSelectedAtomId();
        		if (!TextUtils.isEmpty(previousSelectedItem) && previousSelectedItem.equals(atomId)) {
        			return;
        		}
        		mListAdapter.setSelectedAtomId(atomId);
        		vg = mListView;
            	c = mListAdapter.getCursor();
            	height = findViewById(R.id.atom_list_listview).getHeight();

    		}
            cnt = vg.getChildCount();
        	for (int i = 0; i < cnt; i++) {
        		v = vg.getChildAt(i);
        		if (v != null && v.getTag() != null && atomId.equals(((RssAtomListMedia)v.getTag()).getAtomId())) {
        			// Fully visible means the item lies within the pane height. The strip below
        			// uses the screen width instead.
        			if (v.getTop() >= 0 && v.getBottom() <= height) {
        				found = true;
        			}
        			break;
        		}

        	}

        	break;
    	case MODE_HORIZONTALVIEW:
    		previousSelectedItem = mGridAdapter.getSelectedAtomId();
    		if (!TextUtils.isEmpty(previousSelectedItem) && previousSelectedItem.equals(atomId)) {
    			return;
    		}
    		mGridAdapter.setSelectedAtomId(atomId);
    		vg = mHorizontalView;
        	c = mGridAdapter.getCursor();
        	cnt = vg.getChildCount();
        	for (int i = 0; i < cnt; i++) {
        		v = vg.getChildAt(i);
        		if (v != null && v.getTag() != null && atomId.equals(((RssAtomListMedia)v.getTag()).getAtomId())) {
        			if (v.getLeft() >= 0 && v.getRight() <= mScreenWidth) {
        				found = true;
        			}
        			break;
        		}

        	}
    		break;
    	}

    	// Searches the cursor from the hint backwards, never forwards. With hint 5 and the item at
    	// row 3, row 5 and row 4 miss, row 3 matches, and index ends at 3.
    	if (!found && vg != null && c != null && c.getCount() >= index && c.moveToPosition(index)) {
    		int atomIndex =  c.getColumnIndex("Id");
    		found = atomId.equals(c.getString(atomIndex));
    		while (!found && c.moveToPrevious() && !c.isBeforeFirst()) {
    			found = atomId.equals(c.getString(atomIndex));
    			index--;
    		}
    		// The strip scrolls at once; grid and list scroll after 200 ms so the data change is
    		// laid out first.
    		if (found && index >= 0) {
        		if (mMode == MODE_HORIZONTALVIEW) {
        			mGridAdapter.setSelectedAtomId(atomId);
        			mHorizontalView.setSelection(index);
        			dataSetChanged();
        		} else {
        			dataSetChanged();
        			final AbsListView finalSelectedView = (AbsListView) vg;
        			mSelectedAtomPosition = index;
        			Handler h = new Handler();
        			h.postDelayed(new Runnable() {
        				@Override
        				public void run() {
				        	finalSelectedView.setSelection(mSelectedAtomPosition);
        				}
        			}, 200);
        		}
        	}
    	} else {
    		if (mMode == MODE_HORIZONTALVIEW) {
    			dataSetChanged();
    		} else {
    			// The item is already visible, so only the old and new rows are repainted.
    			updateSelectedBackground(vg, previousSelectedItem, atomId);
    		}
    	}

    	if(found) {
    		mSelectedAtomPosition = index;
    	}
    }

    /**
     * Repaints the old selection as unselected and the new one as selected. It stops as soon as
     * both have been found among the visible children.
     */
    private void updateSelectedBackground(ViewGroup vg, String prevSelectedItem, String currentSelectedItem) {
		int cnt = vg.getChildCount();
		boolean updatedPrevItem = false;
		boolean updatedCurrentItem = false;
		for (int i = 0; i < cnt; i++) {
			View v = vg.getChildAt(i);
			if (v != null && v.getTag() != null) {
				String viewId = ((RssAtomListMedia)v.getTag()).getAtomId();
				if (!updatedPrevItem && viewId.equals(prevSelectedItem)) {
					updateSelectedBackgroundHelper(v, false);
					if (updatedCurrentItem) {
						break;
					}
					updatedPrevItem = true;
				} else if (!updatedCurrentItem && viewId.equals(currentSelectedItem)) {
					updateSelectedBackgroundHelper(v, true);
					if (updatedPrevItem) {
						break;
					}
					updatedCurrentItem = true;
				}
			}
		}
	}

    private void updateSelectedBackgroundHelper(View v, boolean isSelected) {
    	switch(mMode) {
       	case MODE_GRIDVIEW:
       	case MODE_HORIZONTALVIEW:
       	case MODE_GRIDVIEW_PHONEUI:
       		mGridAdapter.updateBackground(v, isSelected);
       		break;
       	default:
       		mListAdapter.updateBackground(v, isSelected);
       		break;
       	}
    }

    private void dataSetChanged() {
    	switch(mMode) {
    	case MODE_GRIDVIEW:
    	case MODE_HORIZONTALVIEW:
    	case MODE_GRIDVIEW_PHONEUI:
    		mGridAdapter.notifyDataSetChanged();
    		break;
    	case MODE_LISTVIEW:
    		mListAdapter.notifyDataSetChanged();
        	break;
    	}
    }

    /**
     * Registers mHandler with RssApi on every build. The first build creates the switcher with
     * drawing caches on. A rebuild reattaches the existing switcher and reloads each page's web
     * view, leaving isInit false because those pages are already in place.
     */
    private void init(String atomId, boolean isOrientationChange) {
    	mContext = this;
		mRssApi.addHandler(mHandler);
        if(mViewSwitcher == null) {
	    	mViewSwitcher = new RSSViewSwitcher(this);
	    	RelativeLayout layout = (RelativeLayout)findViewById(R.id.view_switcher_container);
	    	layout.addView(mViewSwitcher, 0);
	    	mViewSwitcher.setLayoutParams(new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	        mViewSwitcher.setAlwaysDrawnWithCacheEnabled(true);
	        mViewSwitcher.setAnimationCacheEnabled(true);
	        mViewSwitcher.setDrawingCacheEnabled(true);
        } else {
	    	RelativeLayout layout = (RelativeLayout)findViewById(R.id.view_switcher_container);
	    	layout.addView(mViewSwitcher, 0);
        	isInit = false;
	        for (int i = 0; i < mViewSwitcher.getChildCount(); i++) {
	            RSSAtomView view = (RSSAtomView)mViewSwitcher.getChildAt(i);
	            view.reloadWebView();
	        }
        }
		handleIntent(atomId, isOrientationChange);
		setListerToViewSwitcher();
        // The banner is removed from its parent, so it is never shown. The reference is kept so
        // onDestroy can destroy it.
        adView = (MobclixMMABannerXLAdView) findViewById(R.id.banner_adview);
        if(adView != null) {
        	((ViewGroup)adView.getParent()).removeView(adView);
        }
    }

	/**
	 * Page-switch callbacks. On a completed switch, the previous page loses the note view, podcast
	 * playback and video permission. The current page gets them, its item is selected, the header,
	 * footer and arrows are refreshed, and the manager is moved one item in the direction of the
	 * swipe. Media autoplays after 500 ms when enabled; podcast mode starts at once.
	 */
	private void setListerToViewSwitcher() {
		if (mViewSwitcher != null) {
			mViewSwitcher.setOnScreenSwitchListener(new RSSViewSwitcher.OnScreenSwitchListener() {
			    @Override
			    public void onScreenSwitched(int screen) {
					mIsSliding = false;
			         if (mViewSwitcher != null && mAtomMgr != null) {
			        	mMenuCloseHandler.removeMessages(CLOSE_MENU_ITEM);
			        	// Toggles the toolbar 50 ms after the switch, based on its state at that
			        	// moment.
			        	mMenuCloseHandler.postDelayed(new Runnable() {
				     		@Override
				     		public void run() {
				     			startMenuAnimation(isMenuOpen);
				     		}
			    		}, 50);
			         	RSSAtomView prevView = (RSSAtomView) mViewSwitcher.getPreviousView();
			         	if (prevView != null) {
			         		if(Util.isHoverFunctionSupported()) {
			         			mIsScrollInEditMode = false;
			         			prevView.removeNoteView();
			         		}
			         		if(prevView.getMode() == RSSAtomView.MODE_PODCAST) {
			         			prevView.stopMedia();
			         		}

		 	         		if(mSubscription != null && !isRecom()) prevView.updateTitleTextColor();
			         		prevView.setCanPlayVideo(false,true);
			         	}
			         	final RSSAtomView curView = (RSSAtomView) mViewSwitcher.getCurrentView();
			         	if(curView != null) {
			         		if(Util.isHoverFunctionSupported()) {
			         			curView.addNoteView(mNoteDrawView);
			         		}
			         		Atom atom = (Atom) curView.getTag();
			         		setSelection(atom.getId(), curView.getCurrentPage() - 1);
			         		updateToolButtonState(curView);
			         		if(mSubscription != null && !isRecom()) curView.updateTitleTextColor();
			         		updateFooter(curView);
			         		updateHeader(curView);
			         		updateFooterArrows();
			         		// getDx() gives the swipe direction: positive moves the manager
			         		// forward, negative backward, and only when a previous page existed.
			         		if (mViewSwitcher.getDx() > 0) {
			         			mAtomMgr.moveToNextAtom();
			         		} else if (mViewSwitcher.getDx() < 0) {
				         		if (prevView != null) {
				         			mAtomMgr.moveToPrevAtom();
				         		}
			         		}


			    	    	if((Preferences.getAutoVideoPlay() == Preferences.ENABLE_VIDEO_AUTO_PLAY) &&
			    	    			(curView.getHasVideo() || curView.getHasPodCast()) )
			    	    	{
								curView.setCanPlayVideo(true,false);
			    	    		final Runnable r = new Runnable() {public void run() {curView.startMedia((ViewGroup)null);}};
			    	    		mHandler.postDelayed(r, 500);
			    	    	}
			    	    	else if(curView.getMode() == RSSAtomView.MODE_PODCAST){
				    	    	curView.startMedia((ViewGroup)null);
			    	    	}
			         		curView.post(new Runnable() {

							@Override
							public void run() {

								}
			         		});
			         	}
			         }
			    }

			    // A drag has started: media is paused, video controls are hidden and the toolbar
			    // closes at once.
			    @Override
			    public void onScreenMoveStarted() {
					mIsSliding = true;
			        RSSAtomView v = (RSSAtomView) mViewSwitcher.getCurrentView();
			        if (v != null) {
			        	v.pauseMedia(false);
			        	v.hideVideoControl(true);
			        }
			        mMenuCloseHandler.removeMessages(CLOSE_MENU_ITEM);
			        mMenuCloseHandler.sendEmptyMessage(CLOSE_MENU_ITEM);
			    }

			    // The drag snapped back, so the controls of a visible video return.
			    @Override
			    public void onScreenNotSwitched() {
					mIsSliding = false;

					if(mViewSwitcher != null) {

			        	RSSAtomView v = (RSSAtomView) mViewSwitcher.getCurrentView();
			        	if (v != null && v.isVideoVisible()) {
							v.hideVideoControl(false);
			        	    v.resumeVideoController();

			            }
					}

			    }

			    // Highlights the target page's item before the switch settles.
			    @Override
			    public void onScreenSwitchedExpected(int screen) {
			    	RSSAtomView expectedNextScreenView = (RSSAtomView)mViewSwitcher.getChildAt(screen);
			    	if(expectedNextScreenView != null) {
				    	setSelection(((Atom) expectedNextScreenView.getTag()).getId(), expectedNextScreenView.getCurrentPage() - 1);
			    	}
			    }
			});
		}
	}

    public boolean isRecom() {
    	return (mSubscription != null && mSubscription.getType() == Subscription.TYPE_RECOMMEND);
	}

	private void initFooter() {
		mLeftArrow = (ImageButton) findViewById(R.id.atom_view_footer_arrow_left);
		mRightArrow = (ImageButton) findViewById(R.id.atom_view_footer_arrow_right);
		mPageNumb = (TextView) findViewById(R.id.atom_view_footer);
		mPageNumb.setTextSize(RSSSizeUtil.getInstance().getAtomFootHeadTextSize());
	}

	/**
	 * Shows the current page over the larger of the page's total and the list count. Page 3 with a
	 * total of 20 and 25 rows shows "3/25". In MODE_UNKNOWN the count is -1, so the page total is
	 * used.
	 */
	private void updateFooter(RSSAtomView view) {
		if (view != null) {
			mPageNumb.setVisibility(View.VISIBLE);
			int totalPages = view.getTotalPage() >= getNumOfItems() ? view.getTotalPage() : getNumOfItems();
			mPageNumb.setText(view.getCurrentPage() + "/" + totalPages);
			mCurrentFooterIndex = view.getCurrentPage();
			checkCacheItems();
		}

	}

	private int getNumOfItems() {
		int count;
		switch(mMode) {
    	case MODE_GRIDVIEW:
    	case MODE_HORIZONTALVIEW:
    	case MODE_GRIDVIEW_PHONEUI:
    		count = mGridAdapter.getCount();
    		break;
    	case MODE_LISTVIEW:
    		count = mListAdapter.getCount();
        	break;
    	default:
    		count = -1;
    		break;
    	}
		return count;
	}

    /**
     * Refreshes the toolbar icons and the pen tools for the given page.
     */
    public void updateHeader(RSSAtomView view) {
    	if (view != null) {
    		updateToolButtonState(view);
    		updateNoteTool(view);
    	}
    }

    /**
     * Icons follow the page's draw, star and saved state. The browser icon shows only when the
     * item has an alternate link.
     */
    public void updateToolButtonState(RSSAtomView view) {
    	mEdit.setImageResource(view.isDrawMode() ? R.drawable.atomweb_articleview_button_edit_new_pressed : R.drawable.atomweb_articleview_button_edit_new);
    	mStar.setImageResource(view.isStar() ? R.drawable.atomweb_articleview_button_starred : R.drawable.atomweb_articleview_button_star_new);
    	mSave.setImageResource(view.isSaved() ? R.drawable.atomweb_articleview_button_saved : R.drawable.atomweb_articleview_button_save_new);
    	Atom atom = (Atom)view.getTag();
    	if (atom != null && !TextUtils.isEmpty(atom.getAlternateLink())) {
    		mBrowser.setVisibility(View.VISIBLE);
    	} else {
    		mBrowser.setVisibility(View.GONE);
    	}
    }

    /**
     * In draw mode the page's date is hidden and the pen tools are shown. Undo is always reset to
     * disabled.
     */
    private void updateNoteTool(RSSAtomView view) {
    	LinearLayout penToolLayout = (LinearLayout)findViewById(R.id.pentool_layout);
    	if (view.isDrawMode()) {
    		noteSettingChanged();
    		view.getHeaderView().findViewById(R.id.date).setVisibility(View.GONE);
    		penToolLayout.setVisibility(View.VISIBLE);
    	} else {
    		view.getHeaderView().findViewById(R.id.date).setVisibility(View.VISIBLE);
    		penToolLayout.setVisibility(View.GONE);
    	}
    	updateNoteToolUndoState(false);
	}

    /**
     * With 3 pages and the current one at 0, only the right arrow shows; at 2, only the left.
     * INVISIBLE keeps the arrows' space in the layout.
     */
    private void updateFooterArrows() {
    	if (mViewSwitcher != null) {
    		final int pageCount = mViewSwitcher.getChildCount();
    		final int currentPage = mViewSwitcher.getCurrentScreen();
    		if (currentPage > 0) {
    			mLeftArrow.setVisibility(View.VISIBLE);
    		} else {
    			mLeftArrow.setVisibility(View.INVISIBLE);
    		}
    		if (currentPage < pageCount - 1) {
    			mRightArrow.setVisibility(View.VISIBLE);
    		} else {
    			mRightArrow.setVisibility(View.INVISIBLE);
    		}
    	}
	}

    private void arrowClicked(boolean isLeft) {
    	if (isLeft) {
    		leftArrowClicked();
    	} else {
    		rightArrowClicked();
    	}
    }

    private void leftArrowClicked() {
    	if (mViewSwitcher != null) {
    		mViewSwitcher.snapToScreen(mViewSwitcher.getCurrentScreen() - 1);
    	}
    }

    private void rightArrowClicked() {
    	if (mViewSwitcher != null) {
    		mViewSwitcher.snapToScreen(mViewSwitcher.getCurrentScreen() + 1);
    	}
    }

    /**
     * Builds an HTML share body from the title, feed name, date, media links, the first 300
     * characters of plain content and a read-more link. The published value is taken as seconds
     * and multiplied by 1000 for Date. The attachment is the saved note image when a path exists,
     * otherwise the item's link.
     */
    private void execShare(String filePath) {
    	Atom atom = mAtomMgr.getCurAtom();
    	if(atom != null) {
    		String bodyFormat = "<font color=#809FFE><b>%s</b><br/></font><br/>" +
    				"<font color=#9f7400><b>%s</b></font>&nbsp;&nbsp;|&nbsp;%s<br/>" +
    				"%s<br/>%s<br/>" +
    				"<a href='%s'>(read more...)</a>";
    		String mediaSrc = "";

    		if (atom.getMediaCount()>0) {
    			ArrayList<Media> mMediaList = atom.getMediaList();
                for(int i=0; i<mMediaList.size(); i++){
                	Media media = mMediaList.get(i);
                	if(media.getType() == Media.MEDIA_IMAGE) {
                		mediaSrc += String.format("<br/><a href='%s'>View image</a><br/>", media.getUrl());
                	} else {
                		mediaSrc += String.format("<br/><a href='%s'>View video</a><br/>", media.getUrl());
                	}
                }
                mediaSrc += "<br/>";
    		}

    		String body = String.format(bodyFormat, atom.getTitle(), mFeedName, DateFormat.getDateInstance(DateFormat.LONG).format(new Date(atom.getPublished() * 1000L)),
    								mediaSrc,
    								atom.getPlainContent().substring(0, Math.min(300, atom.getPlainContent().length())), atom.getAlternateLink());

			Util.doShare(this, String.format("[%s] %s", getString(R.string.app_name), atom.getTitle()), body, 
    				TextUtils.isEmpty(filePath) ? atom.getAlternateLink() : "file://" + filePath);
		}

    }

    /**
     * Toggles the star on the manager's current item. The page's star changes only when RssApi
     * reports success. Without an account nothing happens.
     */
    private void updateStar() {
    	if (!NewsAce.isWithoutAccount())
    	{
	    	boolean newValue = false;
	    	mMenuCloseHandler.removeMessages(CLOSE_MENU_ITEM);
			showMenu(false);
			RSSAtomView view = (RSSAtomView)mViewSwitcher.getCurrentView();
			if (view.isDrawMode()) {
				performEditMenuClick();
			}
			Atom atom = mAtomMgr.getCurAtom();
			if(!atom.isStar()) newValue = true;
			boolean successed = RssApi.getInstance().setAtomStarStatus(mUserInfo, atom, newValue);
			if (successed) {
				Toast.makeText(getBaseContext(), newValue ? R.string.successed_to_add_star : R.string.successed_to_remove_star, Toast.LENGTH_LONG).show();
				view.setStar(newValue);
			} else {
				Toast.makeText(getBaseContext(), newValue ? R.string.fail_to_add_star : R.string.fail_to_remove_star, Toast.LENGTH_LONG).show();
			}
			updateHeader(view);
			mMenuCloseHandler.sendEmptyMessage(CLOSE_MENU_ITEM);
    	}
    }

    /**
     * Toggles the saved state of the manager's current item.
     */
    private void updateSave() {
    	Atom atom = mAtomMgr.getCurAtom();
    	updateSave(!atom.isSaved(), atom);
    }

    /**
     * Public so other code can set the saved state. It returns false without an account or on
     * failure, and the page's flag changes only on success.
     */
    public boolean updateSave(boolean isSave, Atom atom) {
    	boolean successed = false;
    	if(!NewsAce.isWithoutAccount())
    	{
	    	mMenuCloseHandler.removeMessages(CLOSE_MENU_ITEM);
			showMenu(false);
			RSSAtomView view = (RSSAtomView)mViewSwitcher.getCurrentView();
			if (view.isDrawMode()) {
				performEditMenuClick();
			}
			boolean newValue = isSave;
			successed = RssApi.getInstance().setAtomSaveStatus(mUserInfo, atom, newValue);
			if (successed) {
				Toast.makeText(getBaseContext(), newValue ? R.string.successed_to_save : R.string.successed_to_delete, Toast.LENGTH_LONG).show();
				view.setSaved(newValue);
			} else {
				Toast.makeText(getBaseContext(), newValue ? R.string.fail_to_save : R.string.fail_to_delete, Toast.LENGTH_LONG).show();
			}
			updateHeader(view);
			mMenuCloseHandler.sendEmptyMessage(CLOSE_MENU_ITEM);
    	}
    	return successed;
    }

	/**
	 * Page-driven request for the next block. mIsRequested stops repeats until message 28 arrives.
	 */
	private void prepareAtomList() {
		if(!mIsRequested){
			mRssApi.getNextAtomList(mUserInfo, mSubscription);
			mIsRequested = true;
		}
	}

	/**
	 * Realigns page numbers with a new cursor. It re-queries up to 1000 times until more than 2
	 * rows come back, then looks for the first page's item at its old position and searches
	 * forward from there. If found at row p, page i is numbered p + i + 1: row 7 gives 8, 9, 10.
	 */
	private void updatePage() {
		Cursor c = null;
		try {
	    	int count = 0;
	    	final int limit = 1000;
	    	while(count < limit) {
	    		c = mDbMgr.getAtomListCursor(mUserInfo.getEmail(), mSubscription.getFeedId());
	    		if(c != null && c.getCount() > 2) {
	    			break;
	    		}
	    		// close the cursor before retrying
	    		if (c != null) {
	    			c.close();
	    			c = null;
	    		}
	    		count++;
	    	}
			if (c != null && c.getCount() > 0) {
				final RSSAtomView v = (RSSAtomView) mViewSwitcher.getChildAt(0);
				if (v == null) {
					return;
				}
				Atom atom = (Atom) v.getTag();

				if(v != null){
					if(!c.moveToFirst()) {
						return;
					}
					if(c!=null)
						c.moveToPosition(v.getCurrentPage() - 1);
	        		// A match at the old position skips renumbering and the footer refresh.
	        		if ((c!=null)&&(c.isAfterLast() || !c.getString(c.getColumnIndex("Id")).equalsIgnoreCase(atom.getId()))) {
	            		while (!c.isAfterLast() &&
	            			!c.getString(c.getColumnIndex("Id")).equalsIgnoreCase(atom.getId())) {
	            			c.moveToNext();
	            		}

	            		if (!c.isAfterLast()) {
	                		for(int i = 0; i < mViewSwitcher.getChildCount(); i++) {
	                			RSSAtomView atomView = ((RSSAtomView) mViewSwitcher.getChildAt(i));
	                			atomView.setCurrentPage(c.getPosition() + (i + 1));
	                		}
	            		}
		        		RSSAtomView atomView = (RSSAtomView) mViewSwitcher.getCurrentView();
		        		if (atomView != null) {
							updateFooter(atomView);
							updateToolButtonState(atomView);
						}
	        		}
				}
			}
		} finally {
			// cursor is initialized in this method. Thus, it should be closed explicitly.
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Sends MediaMgr the item ids to download first: the current page, the pages after it, then
	 * the pages before it nearest first, then the visible list items outward from the middle. It
	 * does nothing when the list has no children, and MODE_UNKNOWN uses the list view.
	 */
	private void updateCacheMediaList() {
		ViewGroup viewGroup;
		ArrayList<String> atomList = new ArrayList<String>();
		switch(mMode)
		{
		case MODE_HORIZONTALVIEW:
    		viewGroup = mHorizontalView;
	    	break;
		case MODE_GRIDVIEW:
		case MODE_GRIDVIEW_PHONEUI:
	    	viewGroup = mGridView;
		     break;
		default:
	    	viewGroup = mListView;
	    	break;
		}

		if (viewGroup == null || (viewGroup.getChildCount() == 0)) return;

		if(mViewSwitcher != null && mViewSwitcher.getChildCount() > 0) {
			int viewCnt = mViewSwitcher.getChildCount();
			int curIdx = mViewSwitcher.getCurrentScreen();

            // First, add the current screen and all views after it
	    	for(int i = curIdx; i < viewCnt; i++)
	    		atomList.add(((RSSAtomView) mViewSwitcher.getChildAt(i)).getAtomId());

            // Second, add all views before current screen
    		for(int i = (curIdx - 1); i >= 0; i--)
    			atomList.add(((RSSAtomView) mViewSwitcher.getChildAt(i)).getAtomId());
		}

		if(viewGroup != null){
			int viewCnt = viewGroup.getChildCount();
			// For 5 children this gives (5 + 1) / 2 - 1 = 2, visiting 2, 3, 4, 1, 0. For 4
			// children it gives 1, visiting 1, 2, 3, 0.
			int curIdx = (viewCnt + 1) / 2 - 1; // middle child of the visible items
			View v;

	    	for(int i = curIdx; i < viewCnt; i++) {
	    		v = viewGroup.getChildAt(i);
	    		if(v != null && v.getTag() != null) {
	    			atomList.add(((RssAtomListMedia) v.getTag()).getAtomId());
	    		}
	    	}

    		for(int i = (curIdx-1); i >= 0; i--) {
    			v = viewGroup.getChildAt(i);
	    		if(v != null && v.getTag() != null) {
	    			atomList.add(((RssAtomListMedia) v.getTag()).getAtomId());
	    		}
    		}
		}
		if (mSubscription != null) {
			MediaMgr.getInstance().setCurrentFeedId(mSubscription.getFeedId());
		}
		MediaMgr.getInstance().setCurrentAtomList(atomList);
	}

	/**
	 * commit() writes synchronously, so the choice is stored before this returns.
	 */
	private void storeCurrentViewMode(int mode)
	{

		SharedPreferences settings = getSharedPreferences(PREFS_VIEW_MODE, MODE_PRIVATE);
  		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(PREF_VIEW_MODE, mode);
		editor.commit();

	}

    /**
     * Defaults to the grid when nothing has been stored.
     */
    private int getLastViewMode()
    {
    	SharedPreferences settings = getSharedPreferences(PREFS_VIEW_MODE, MODE_PRIVATE);
    	return settings.getInt(PREF_VIEW_MODE, MODE_GRIDVIEW);
	}


	/**
	 * Opens the slide view for the same account and feed, marked as coming from this screen.
	 */
	private void startSlideViewActivity() {
		Intent intent = new Intent(this, RssSlideViewActivity.class);
    	intent.putExtra("account_id", mUserInfo.getEmail());
    	intent.putExtra("feed_id", mSubscription.getFeedId());
    	intent.putExtra("subs_type", mSubscription.getType());
    	intent.putExtra("isFromAtomView", true);
		startActivity(intent);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
	        case Preferences.RC_SETTING:
	        	if (mUserInfo.getEmail().equalsIgnoreCase(Preferences.getCurrentAccount())
	        			&& mLocale.equals(Preferences.getLocaleCode())) {
	        		//check the UI we need to refresh
	    			if ((resultCode & Preferences.FONT_SIZE_CHANGED) != 0) {
	    				refreshViews();
	    				if (mMode == MODE_LISTVIEW || mMode == MODE_GRIDVIEW || mMode == MODE_GRIDVIEW_PHONEUI || mMode == MODE_HORIZONTALVIEW) {
	    					if (mMode == MODE_LISTVIEW) {
	    						if (mListAdapter != null) {
	    							mListAdapter.notifyDataSetChanged();
	    						}
	    					} else {
	    						if (mGridAdapter != null) {
	    							mGridAdapter.notifyDataSetChanged();
	    						}
	    					}
	    				}
	    			} else if (mDownloadMode != Preferences.ENABLE_MEDIA_DOWNLOAD) {
	    				// The earlier setting was Wi-Fi only and Wi-Fi was on, so images were
	    				// already loading and only the saved state is updated.
	    				if (mDownloadMode == Preferences.MEDIA_DOWNLOAD_WIFI_MODE && mIsWiFiOn) {
	    					mDownloadMode = Preferences.getDownloadImages();
	    					mIsWiFiOn = Util.isWiFi();
	    				} else if ((Preferences.getDownloadImages() == Preferences.MEDIA_DOWNLOAD_WIFI_MODE && Util.isWiFi()) ||
	    						Preferences.getDownloadImages() == Preferences.ENABLE_MEDIA_DOWNLOAD) {
	    					mDownloadMode = Preferences.getDownloadImages();
	    					mIsWiFiOn = Util.isWiFi();
	    					refreshViews();
	    				} else {
	    					mDownloadMode = Preferences.getDownloadImages();
	    					mIsWiFiOn = Util.isWiFi();
	    				}
	    			} else {
	    				mDownloadMode = Preferences.getDownloadImages();
	    				mIsWiFiOn = Util.isWiFi();
	    			}
	        	}
	        	else
	        	{
	        		if(NewsAce.isFinishActivity())
	        		{
	        			Intent intent = new Intent(this, MainScreenActivity.class);
	        			intent.putExtra("account_email_from_slide_activity", Preferences.getCurrentAccount());
	  	    			startActivity(intent);
	        		}
	        		setResult(RESULT_OK);
	  	    		finish();
	        	}
	        	break;
	    }

	}

	/**
	 * Rebuilds the pages around the current item so a new font size applies, and re-reads the
	 * footer text size.
	 */
	private void refreshViews() {
		RSSAtomView view = (RSSAtomView) mViewSwitcher.getCurrentView();
		reDrawView(view.getAtomId());
		mPageNumb.setTextSize(RSSSizeUtil.getInstance().getAtomFootHeadTextSize());

	}

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
         switch (keyCode) {
        case KeyEvent.KEYCODE_MENU:
    		RSSAtomView current = null;
    		if (mViewSwitcher != null) {
    			current = (RSSAtomView)mViewSwitcher.getCurrentView();
    		}
     		if (current != null && !current.isDrawMode()) {       			
     			startMenuAnimation(isMenuOpen);
     		}
      		return true;
        case KeyEvent.KEYCODE_BACK:
    		current = null;
    		if (mViewSwitcher != null) {
    			current = (RSSAtomView)mViewSwitcher.getCurrentView();
    		}
    		if (current != null && current.isDrawMode()) {
     			performEditMenuClick();
        		return false;
     		}
         }
         return super.onKeyDown ( keyCode, event );
    }

	/**
	 * ACTION_USER_PRESENT arrives after the device is unlocked. onDestroy unregisters the
	 * receiver.
	 */
	private void initReceiver() {
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_USER_PRESENT);
		mReceiver = new ScreenReceiver();
		registerReceiver(mReceiver, intentFilter);
	}

	private void deinitReceiver() {
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
			mReceiver = null;
		}
	}

	public boolean isSliding() {
		return mIsSliding;
	}

	/**
	 * Resumes a visible video 500 ms after unlock, for the case onResume skipped while the screen
	 * was locked.
	 */
	private class ScreenReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			 if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)){
				 if((mViewSwitcher != null) && (mViewSwitcher.getCurrentView() != null)){
					final RSSAtomView v = (RSSAtomView) mViewSwitcher.getCurrentView();
					if( (v != null) && (v.isVideoVisible())  ){
						Handler h = new Handler();
						Runnable r = new Runnable() {
							@Override
							public void run() {
								v.setCanPlayVideo(true,false);
								v.resumeVideoController();
							}
						};
						h.postDelayed(r, 500);
					}
				}
			}
		}
	}

    public void setIsFullScreenVideo(boolean isFullScreen) {
    	isFullScreenVideo = isFullScreen;
    }

    public boolean isFullScreenVideo() {
    	return isFullScreenVideo;
    }

	/**
	 * Locks the current rotation and moves the video controller into the portrait container. The
	 * root stays hidden until playVideoPortraitMode. It returns false only for a null controller.
	 */
	private boolean setUpPlayVideoPortraitMode(final VideoController videoController) {

		boolean prepared = true;

		if (videoController == null) {
			prepared = false;
		} else {
			setRequestedOrientation(Util.getScreenRotation());
			final ViewParent parent = videoController.getParent();
			if (parent != null) {
				((ViewGroup)parent).removeView(videoController);
			}
	
			mPortraitVideoRoot.setVisibility(View.GONE);
	
			mPortraitVideoContainer.addView(videoController);
		}
		return prepared;
	}

	private void playVideoPortraitMode(final VideoController videoController, final Media videoMedia) {
		mPortraitVideoRoot.setVisibility(View.VISIBLE);
		videoController.setVisibility(View.VISIBLE);
		videoController.startVideoWithMedia(videoMedia);

	}

	/**
	 * Stops the page's media, hides and empties the portrait container, and unlocks the
	 * orientation.
	 */
	private void stopPortraitVideo() {
		((RSSAtomView) mViewSwitcher.getCurrentView()).stopMedia();
		mPortraitVideoRoot.setVisibility(View.GONE);
		mPortraitVideoContainer.removeAllViews();
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	/**
	 * Back closes portrait video first; a second press leaves normally.
	 */
	@Override
	public void onBackPressed() {
		if (mPortraitVideoRoot.getVisibility() == View.VISIBLE) {
			stopPortraitVideo();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Sizes the video container to screen width × NewsAce.mVideoRatio, then zooms a snapshot of
	 * the thumbnail from its place on screen before playing. With no animation view, no thumbnail
	 * container or no drawing cache, it plays at once.
	 */
	public void startVideoAnimation(ViewGroup thumbContainer, 
			final Media media, final VideoController videoController) {

		if (setUpPlayVideoPortraitMode(videoController)) {
			int animViewWidth  = Util.getScreenWidth();
			RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) mPortraitVideoContainer.getLayoutParams();
			rlp.width  = animViewWidth;
			rlp.height = (int)((float)animViewWidth * NewsAce.mVideoRatio);
	
			if (mVideoAnimView == null || thumbContainer == null) {
				playVideoPortraitMode(videoController, media);
				return;
			}
	
			mVideoAnimViewContainer.setVisibility(View.VISIBLE);
	
			int left = thumbContainer.getLeft();
			int top = thumbContainer.getTop();
			top += findViewById(R.id.splitbar).getBottom();
	
			ViewParent parent = thumbContainer.getParent();
			// Adds the offsets of each ancestor up to, but not including, the enclosing
			// RSSAtomView. The split bar's bottom was added above.
			while (parent != null && (parent instanceof ViewGroup)) {
				left += ((ViewGroup)parent).getLeft();
				top += ((ViewGroup)parent).getTop();
	
				parent = parent.getParent();
				if (parent instanceof RSSAtomView)
					break;
			}
	
	
			thumbContainer.setDrawingCacheEnabled(true);
			final Bitmap thumbnail = thumbContainer.getDrawingCache();
			if (thumbnail == null) { // There is no thumbnail, just play the video in full screen view
				mVideoAnimViewContainer.setVisibility(View.GONE);
				playVideoPortraitMode(videoController, media);
				return;
			}
	
			float thumbWidth = thumbnail.getWidth();
			float thumbHeight = thumbnail.getHeight();
			
	
			mVideoAnimView.setImageBitmap(thumbnail);
	
			// For a 1080 screen and a thumbnail 360 × 270: ratio 3, animated height 810, and the
			// scale runs from 1/3 (the thumbnail's size) up to 1.6.
			float ratio = animViewWidth / thumbWidth;
			int animViewHeight = (int)(thumbHeight * ratio);
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)mVideoAnimView.getLayoutParams();
			lp.width = animViewWidth;
			lp.height = animViewHeight;
			lp.topMargin = (Util.getScreenHeight() - animViewHeight)/2;
	
			int animStartX = left;
			int animStartY = (int)(top - ((float)Util.getScreenHeight() - thumbHeight * ratio)/2);
	
			AnimationSet animSet = new AnimationSet(true);
			animSet.setDuration(VIDEO_ANIMATION_DURATION);
			TranslateAnimation ta = new TranslateAnimation(Animation.ABSOLUTE, animStartX  * ratio,
					Animation.ABSOLUTE, 0,
					Animation.ABSOLUTE, animStartY * ratio,
					Animation.ABSOLUTE, 0);
	
			ScaleAnimation sa = new ScaleAnimation(1/ratio, 1.6f, 1/ratio, 1.6f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
			animSet.addAnimation(ta);
			animSet.addAnimation(sa);
			animSet.setAnimationListener(new AnimationListener () {
				@Override
				public void onAnimationStart(Animation animation) {}
	
				@Override
				public void onAnimationRepeat(Animation animation) {}
	
				@Override
				public void onAnimationEnd(Animation animation) {
					mVideoAnimViewContainer.setVisibility(View.GONE);
					playVideoPortraitMode(videoController, media);
				}
			});
			mVideoAnimView.startAnimation(animSet);
		}
	}

	/**
	 * Records the hovered item and replaces any pending show or dismiss with a show after
	 * HOVER_DETECT_TIME_MS.
	 */
	public void onHoverEntered(View v) {
		mLastHoverEnteredAtom = (RssAtomListMedia) v.getTag();
		getHandler().removeCallbacksAndMessages(null);
		getHandler().sendMessageDelayed(Message.obtain(getHandler(), MSG_SHOW_POPUP, v), HOVER_DETECT_TIME_MS);
	}

	/**
	 * Creates the hover handler on first use; onDestroy clears and drops it.
	 */
	private Handler getHandler() {
		if (mHoverHandler == null) {
			mHoverHandler = new HoverHandler ();
		}
		return mHoverHandler;
	}

	private class HoverHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Showing the popup also starts the preview's auto-scroll; dismissing stops it.
			case MSG_SHOW_POPUP: {
				if (msg.obj != null && msg.obj instanceof View) {
					showHoverPreviewPopup((View) msg.obj);
				}
				break;
			}
			case MSG_DISMISS_POPUP: {
				if (mPreviewPopupWindow != null && mPreviewPopupWindow.isShowing()) {
					mPreviewPopupWindow.dismiss();
					initOrDeinitTimer(false, null);
				}
				break;
			}
			}
		}
	}

	/**
	 * The popup is created once. Its content and position are refreshed, and it is dismissed and
	 * shown again so the new size and position apply.
	 */
	private void showHoverPreviewPopup(View v) {
		if (mPreviewPopupWindow == null) {
			mPreviewPopupWindow = createPreviewPopupWindow ();
		}
		updateHoverPreview();
		locatePreviewPopup(v);
		if (mPreviewPopupWindow.isShowing()) {
			mPreviewPopupWindow.dismiss();
		}
		mPreviewPopupWindow.showAtLocation(v, Gravity.NO_GRAVITY, mPreviewPopupX, mPreviewPopupY);
	}

	/**
	 * Dismisses only when the exit belongs to the last item entered, so leaving an old item cannot
	 * close the new item's popup.
	 */
	public void onHoverExited(View v) {
		RssAtomListMedia atomList = (RssAtomListMedia) v.getTag();
		if (atomList != null && mLastHoverEnteredAtom != null && atomList.getAtomId().equals(mLastHoverEnteredAtom.getAtomId())) {
			getHandler().removeCallbacksAndMessages(null);
			getHandler().sendEmptyMessageDelayed(MSG_DISMISS_POPUP, HOVER_DETECT_TIME_MS);
		}
	}

	/**
	 * Non-touchable, unclipped and without a background, so the notch views can mark the item.
	 */
	public PopupWindow createPreviewPopupWindow() {
		PopupWindow pw = new PopupWindow(this);
		pw.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		pw.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		pw.setTouchable(false);
		pw.setClippingEnabled(false);
		pw.setBackgroundDrawable(null);
        final View v = View.inflate(mContext, R.layout.atom_web_preview_layout, null);
        mPreviewContentLayout = (ViewGroup) v.findViewById(R.id.atom_web_preview_container);
        mPreviewNotchUp = v.findViewById(R.id.atom_web_preview_notch_up);
        mPreviewNotchLeft = v.findViewById(R.id.atom_web_preview_notch_left);
		pw.setContentView(v);
		return pw;
	}

	/**
	 * Loads the hovered item from the database and asks the manager for a page for it. The page is
	 * placed in the popup and scrolled by the timer. mLastHoverEnteredAtom must already be set by
	 * onHoverEntered.
	 */
	public void updateHoverPreview() {
		String atomId = mLastHoverEnteredAtom.getAtomId();
		Atom atom = mDbMgr.getAtom(atomId);
		if (atom != null) {
			RSSAtomView atomView = mAtomMgr.getRssAtomView(atom);
			if (atomView != null) {
				mPreviewContentLayout.removeAllViews();
				mPreviewContentLayout.addView(atomView);
				atomView.videoMode();
				initOrDeinitTimer(true, atomView);
			}
		}
	}

	/**
	 * Portrait: the popup goes below the item, centred on it and clamped to the screen. On a
	 * 1080-wide screen it is 864 wide, so an item centred at 900 gives x = min(468, 216) = 216 and
	 * a notch padding of 900 - 216 - 10 = 674. Landscape: the popup goes to the right of the item,
	 * centred vertically and clamped the same way.
	 */
	public void locatePreviewPopup(View v) {
		DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
		int location[] = new int[2];
		v.getLocationOnScreen(location);
		int left = location[0];
		int top = location[1];
		int right = left + v.getWidth();
		int bottom = top + v.getHeight();
		int centerX = (left + right) / 2;
		int centerY = (top + bottom) / 2;
		int width, height, notchPadding;
		if (Util.isPortrait()) {
			width = (int) (displayMetrics.widthPixels * PRREVIEW_WIDTH_RATIO_PORTRAIT);
			height = (int) (displayMetrics.heightPixels * PRREVIEW_HEIGHT_RATIO_PORTRAIT);
			mPreviewPopupX = centerX - width / 2;
			mPreviewPopupX = Math.min(mPreviewPopupX, displayMetrics.widthPixels - width);
			mPreviewPopupX = Math.max(mPreviewPopupX, 0);
			mPreviewPopupY = bottom;
			notchPadding = (centerX - mPreviewPopupX) - 10;
			mPreviewNotchUp.setPadding(notchPadding, 0, 0, 0);
			mPreviewNotchUp.setVisibility(View.VISIBLE);
			mPreviewNotchLeft.setVisibility(View.GONE);
		} else {
			width = (int) (displayMetrics.widthPixels * PREVIEW_WIDTH_RATIO_LANDSCAPE);
			height = (int) (displayMetrics.heightPixels * PREVIEW_HEIGHT_RATIO_LANDSCAPE);
			mPreviewPopupX = right;
			mPreviewPopupY = centerY - height / 2;
			mPreviewPopupY = Math.min(mPreviewPopupY, displayMetrics.heightPixels - height);
			mPreviewPopupY = Math.max(mPreviewPopupY, 0);
			notchPadding = (centerY - mPreviewPopupY) - 10;
			mPreviewNotchLeft.setPadding(0, notchPadding, 0, 0);
			mPreviewNotchUp.setVisibility(View.GONE);
			mPreviewNotchLeft.setVisibility(View.VISIBLE);
		}
		mPreviewPopupWindow.setWidth(width);
		mPreviewPopupWindow.setHeight(height);
	}

	/**
	 * Registered on Settings.System in onCreate. Any change there refreshes the current page's
	 * volume bar.
	 */
	class SettingsContentObserver extends ContentObserver {
		public SettingsContentObserver( Handler handler ) {
			super( handler );
		}

		@Override
		public boolean deliverSelfNotifications() {
			return super.deliverSelfNotifications();
		}

		@Override
		public void onChange( boolean selfChange ) {
			super.onChange( selfChange );
		if(mViewSwitcher != null) {
			RSSAtomView v = (RSSAtomView) mViewSwitcher.getCurrentView();
			if (v != null) {
				v.updateVolumeBar();
			}
		}
		}
	}

	/**
	 * Enables the undo button according to what the page's undo returned.
	 */
	private void noteToolUndoProc() {


		boolean ret =((RSSAtomView)mViewSwitcher.getCurrentView()).noteToolUndoProc();
        updateNoteToolUndoState(ret);

	}

    /**
     * Enables or disables the undo tool when both a current page and the button exist.
     */
    public void updateNoteToolUndoState(boolean activate){
    	if(mViewSwitcher.getCurrentView()!=null&&findViewById(R.id.pentool_undo)!=null)
    		findViewById(R.id.pentool_undo).setEnabled(activate);


	}

	private void noteToolEraseProc() {
		((RSSAtomView)mViewSwitcher.getCurrentView()).noteToolEraseProc();
		noteSettingChanged();
	}

	private void noteToolPenProc() {
		((RSSAtomView)mViewSwitcher.getCurrentView()).noteToolPenProc();
		noteSettingChanged();
	}

	/**
	 * Reads the pen style from the page only the first time, then reapplies the cached style.
	 */
	private void noteSettingChanged() {
		if (mPenType < 0) {
			RSSAtomView v = ((RSSAtomView)mViewSwitcher.getCurrentView());
			mPenType = v.getPenStrokeStyle();
		}
		notePenTypeChanged(mPenType);
	}

	/**
	 * Marks pen or eraser as selected from the page's canvas mode. In pen mode the icon follows
	 * the style; styles other than the five listed keep note_pen_1_selector.
	 */
	public void notePenTypeChanged(int type) {
		mPenType = type;
		RSSAtomView v = ((RSSAtomView)mViewSwitcher.getCurrentView());
		int mode = v.getNoteCanvasMode();
		if (mode == NoteDrawView.CANVAS_MODE_PEN) {
			findViewById(R.id.pentool_pen).setSelected(true);
			findViewById(R.id.pentool_eraser).setSelected(false);
			int resId = R.drawable.note_pen_1_selector;
			switch (type) {
			case 0:
				resId = R.drawable.note_pen2_1_selector;
				break;
			case 1:
				resId = R.drawable.note_pen2_2_selector;
				break;
			case 2:
				resId = R.drawable.note_pen2_5_selector;
				break;
			case 6:
				resId = R.drawable.note_pen2_3_selector;
				break;
			case 7:
				resId = R.drawable.note_pen2_4_selector;
				break;
			}
			((ImageButton)findViewById(R.id.pentool_pen)).setImageResource(resId);
		} else if (mode == NoteDrawView.CANVAS_MODE_ERASER) {
			findViewById(R.id.pentool_pen).setSelected(false);
			findViewById(R.id.pentool_eraser).setSelected(true);
		}
	}

	/**
	 * Always cancels the running preview scroll. With initTimer true it starts a new one for the
	 * given view.
	 */
	private synchronized void initOrDeinitTimer(boolean initTimer, RSSAtomView view) {
		if (mScrollTimer != null) {
			mScrollTimer.cancel();
			mScrollTimer = null;
		}
		if (initTimer) {
			mScrollTimer = new Timer();
			mScrollTimer.schedule(new ViewScrollTimer(view), SCROLL_DELAY, SCROLL_PERIOD);
		}
	}

	/**
	 * Timer callbacks arrive on the timer thread, so the scroll is posted to the UI thread.
	 */
	private void scrollAtomView(final RSSAtomView view) {
		if(view != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					view.scrollBy(SCROLL_STEP);
				}
			});
		}
	}

	/**
	 * cancel() also clears the view reference, so a cancelled task no longer holds the page.
	 */
	private class ViewScrollTimer extends TimerTask {
		RSSAtomView viewToScroll;
		public ViewScrollTimer(RSSAtomView view) {
			viewToScroll = view;
		}

		public void run() {
			scrollAtomView(viewToScroll);
		}

		@Override
		public boolean cancel() {
			viewToScroll = null;
			return super.cancel();
		}
	}

	/**
	 * The shared note view is on at most one page, so it is removed from the first page holding it
	 * before all pages are removed.
	 */
	private void removeAllViewSwitcherViews() {
		if(Util.isHoverFunctionSupported()) {
			final int count = mViewSwitcher.getChildCount();
			for (int i = 0; i < count; i++) {
				final RSSAtomView atomView = (RSSAtomView)mViewSwitcher.getChildAt(i);
				if (atomView.hasNoteView()) {
					atomView.removeNoteView();
					break;
				}
			}
		}
		mViewSwitcher.removeAllViews();
	}

	public RSSAtomView getCurrentAtomView() {
		return mViewSwitcher == null ? null : (RSSAtomView)mViewSwitcher.getCurrentView();
	}
	/**
	 * Opens the note image editor with the current item's origin URL, timestamp and the given
	 * image file.
	 */
	public void performEdit(String imageFilePath) {
		RSSAtomView view = getCurrentAtomView();
		if (view != null) {
			Atom atom = (Atom)view.getTag();
			if (atom != null) {
				Intent intent = new Intent();
				intent.setClass(this, NoteDrawImageViewActivity.class);
				intent.putExtra("NoteImageOriginalUrl", atom.getOriginUrl());
				intent.putExtra("NoteImageFeedDate", atom.getTimeStampUsec());
				intent.putExtra("NoteImageFileName", imageFilePath);
				startActivity(intent);
			}
		}
	}

	public Subscription getSubscription() {
		return mSubscription;
	}
	/**
	 * Does nothing when the gesture preference is disabled. Otherwise it starts hand-gesture
	 * detection on the main looper. On any exception, or when the feature is missing, both fields
	 * are left null.
	 */
	private void initGesture() {
		if(Preferences.getUseGesture() != Preferences.DISABLE_GESTURE){
			mGesture = new Sgesture();
	        try {
				mGesture.initialize(this);
				if(mGesture.isFeatureEnabled(Sgesture.TYPE_HAND_PRIMITIVE))
				{
					mSgestureHand = new SgestureHand(Looper.getMainLooper(),mGesture);
					mSgestureHand.start(Sgesture.TYPE_HAND_PRIMITIVE, changeHandListener);
		        	return;
				}

			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SsdkUnsupportedException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
	        mSgestureHand = null;
			mGesture = null;
		}
	}
	/**
	 * Stops hand-gesture detection if it was running and drops both references.
	 */
	private void deinitGesture(){
		if(mSgestureHand!=null)
		{
			mSgestureHand.stop();
			mSgestureHand = null;
		}
		mGesture = null;
	}

	// hand gesture direction: 1 next, 3 previous, 2 page down, 4 page up
	private SgestureHand.ChangeListener changeHandListener = new SgestureHand.ChangeListener(){
    	// The angle is mapped to a direction for the current screen orientation. Next and previous
    	// only move when such a page exists; page down and up scroll the current page.
    	public  void onChanged(SgestureHand.Info info) {
    		int dir = Util.getGestureDirectionByScreenOrientation(info.getAngle());
    		if(dir==1&&mViewSwitcher.hasNextScreen())
    			mViewSwitcher.snapToScreen(mViewSwitcher.getCurrentScreen()+1);
    		else if(dir==3&&mViewSwitcher.getCurrentScreen()>0)
    			mViewSwitcher.snapToScreen(mViewSwitcher.getCurrentScreen()-1);
    		else if (dir==2){
    			RSSAtomView view = (RSSAtomView) mViewSwitcher.getCurrentView();
    			view.scrollPageDown();
    		}
    		else if (dir==4){
    			RSSAtomView view = (RSSAtomView) mViewSwitcher.getCurrentView();
    			view.scrollPageUp();
    		}

    	}
	};
	/**
	 * While true, draw mode is off on the current page so it can scroll. Switching pages resets
	 * it.
	 */
	private boolean mIsScrollInEditMode = false;
	public void scrollInEditMode(boolean bScrollStart) {
		mIsScrollInEditMode = bScrollStart;
		RSSAtomView view = (RSSAtomView) mViewSwitcher.getCurrentView();
		view.setDrawMode(!mIsScrollInEditMode);
	}
	public boolean isScrollInEditMode(){
		return mIsScrollInEditMode;
	}
	
	/**
	 * Runs on the Timer's thread and only posts MSG_MEDIA_CHANGE_TIMER, so changeMedia runs on the
	 * main thread.
	 */
	class mediaChangeTimer extends TimerTask {
		@Override
		public void run() {
			mHandler.obtainMessage(MSG_MEDIA_CHANGE_TIMER).sendToTarget();
		}
	}

}
