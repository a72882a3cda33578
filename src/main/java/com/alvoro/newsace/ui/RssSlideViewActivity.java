/*
 * Shows one feed's atoms as pages the user swipes sideways, each page built by
 * RssSlideTemplateManager from a database cursor and attached to an RSSViewSwitcher. A background
 * RequestNextAtomTask prepares pages and publishes task entries, which queue in mTaskList;
 * checkTaskList applies them on the main thread and keeps a small window of attached pages around
 * the current one (MAX_TAIL_CACHE before it, MAX_HEAD_CACHE after it). mCurrentStatus tracks
 * whether a task is running or queued, and mThreadStatus holds task entries while a rotation
 * re-checks layouts. RssApi messages reach mHandler and reload the cursor as more atoms arrive.
 * mLock guards the cursor and the task list shared with the worker thread. The activity also runs
 * image, video and podcast playback, a portrait video overlay and hand-gesture paging.
 */
package com.alvoro.newsace.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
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
import com.alvoro.newsace.ui.RSSViewSwitcher.OnScreenSwitchListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 가로 세로 보기를 처리한다.
 */

public class RssSlideViewActivity extends Activity implements OnClickListener {
	/**
	 * Intent extra keys read by handleIntent; without ACCOUNT_ID or FEED_ID the activity shows an
	 * error toast and finishes.
	 */
	public static final String FEED_ID = "feed_id";
	public static final String FROM_WIDGET = "from_widget";
	public static final String ACCOUNT_ID = "account_id";
	public static final String SUBSCRIPTION_TYPE = "subs_type";
	public static final String IS_FROM_ATOMVIEW = "isFromAtomView";

	/** Definition for preference keys **/
	private static final String CURRENT_PAGE = "currentPage";
	/**
	 * saveCurrentStatus writes PAGE_ARRAY as a JSON array of per-page atom counts and CURRENT_PAGE
	 * as the current slide index, into default shared preferences; loadPreviousStatus reads both
	 * back.
	 */
	private static final String PAGE_ARRAY = "pageArray";

	// screen orientation lock status
	public static final int SCREEN_LOCKED = 1;
	/**
	 * Values for mScreenStatus, switched by updateScreenStatus.
	 */
	public static final int SCREEN_UNLOCKED = 2;
	
	// media type for video and podcast
	public static final int MULTI_MEDIA = 4;
	
	/**
	 * View tag set on the shared VideoController in initVideoView; PODCASTPLAYER_TAG is the
	 * matching tag for the mini podcast player.
	 */
	public static final String VIDEO_CONTROLLER_TAG = "videoTag";
	private static final String PODCASTPLAYER_TAG = "podCastPlayerTag";
	/**
	 * Public static; onCreate sets it to MAX_CHAR_FOR_TABLET (800) on tablet-sized screens and to
	 * MAX_CHAR_FOR_PHONE (400) otherwise.
	 */
	public static int gMaxCharForSlideview = 400;
	/**
	 * Public static; onDestroy resets it to false.
	 */
	public static boolean mIsToastShown = false;
	
	private static final int MAX_CHAR_FOR_PHONE = 400;
	private static final int MAX_CHAR_FOR_TABLET = 800;

	/**
	 * Media codes for startMedia and stopMedia, used together with ALL_MEDIA and MULTI_MEDIA.
	 * ALL_MEDIA has the same value as INIT_SLIDE_VIEW but belongs to the media codes, not the task
	 * types.
	 */
	private static final int IMAGE_MEDIA = 2;
	private static final int VIDEO_MEDIA = 3;
	
	/**
	 * checkNumOfCachedAtoms asks the server for more atoms once the cursor holds fewer than
	 * getLastCachedIndex() + 15 rows. Example: last cached index 20 and 30 rows gives 30 < 35, so
	 * a request goes out.
	 */
	private static final int CACHE_THRESHOLD = 15;
	/**
	 * Pages kept attached after the current one (head) and before it (tail). removeViews therefore
	 * trims the switcher to at most 2 + 1 + 1 = 4 children.
	 */
	private static final int MAX_HEAD_CACHE = 2;
	private static final int MAX_TAIL_CACHE = 1;

	/**
	 * Static, set by handleIntent and exposed through getUserInfo.
	 */
	private static UserInfo mUserInfo = null;

	/**
	 * Static; updateHeaderView rewrites it, and getFeedName exposes it.
	 */
	private static String mFeedName = null;

	// error code for NO ITEM
	private static final int NO_ITEM_ERROR = 1;

	// Async task status
	private static final int STATUS_IDLE = 1;
	/**
	 * STATUS_SYNCING means one RequestNextAtomTask is running. STATUS_REQUEST_SYNCING means a
	 * further cache request came in while it ran, and updateStatus re-evaluates it when the task
	 * ends. STATUS_RESET_ALL_VIEW means a full reset waits for the running task.
	 */
	private static final int STATUS_SYNCING = 2;
	private static final int STATUS_REQUEST_SYNCING = 3;
	private static final int STATUS_RESET_ALL_VIEW = 4;

	/**
	 * isVideoControllerTouch treats only the bottom 35% of the video controller's height as its
	 * control area.
	 */
	private static final float FLASH_CONTROL_AREA_RATIO = 0.35f;
	
	/**
	 * Task type queued by the worker so the main thread runs cacheSlideViews again.
	 */
	private static final int CHECK_CACHED_VIEWS = 7;

	// cursor status for task list
	private static final int CURSOR_NO_UPDATED = 0;
	/**
	 * Values for mCursorStatus, a cursor reload that updateCursor could not run yet. CURSOR_NEW
	 * rebuilds every page, and CURSOR_INVALIDATED only tops up the cached pages.
	 */
	private static final int CURSOR_NEW = 1;
	private static final int CURSOR_INVALIDATED = 2;

	// task types
	private static final int ALL_MEDIA = 1;
	/**
	 * Task types. Each is both the first parameter of RequestNextAtomTask and the mTaskType of a
	 * TaskClass entry that addOrUpdateView dispatches on.
	 */
	private static final int INIT_SLIDE_VIEW = 1;
	private static final int ADD_NEXT_SLIDE_VIEW = 2;
	private static final int ADD_PREV_SLIDE_VIEW = 3;
	private static final int LAST_SLIDE_VIEW_UPDATED = 4;
	private static final int THREAD_IS_DONE = 5;
	private static final int RESTORE_SLIDE_VIEW = 6;
	private static final int REQUEST_MORE_ITEMS = 8;

	/**
	 * THREAD_RUN applies task entries at once and lets worker loops continue. THREAD_NO_RUN (set
	 * during rotation) holds them, and becomes THREAD_NO_RUN_NEED_TO_CHECK once an entry arrives.
	 * THREAD_WAIT_FINISH means rotation ended while a task still ran, so THREAD_IS_DONE must
	 * re-validate the views.
	 */
	private static final int THREAD_RUN = 1;
	private static final int THREAD_NO_RUN = 2;
	private static final int THREAD_WAIT_FINISH = 3;
	private static final int THREAD_NO_RUN_NEED_TO_CHECK = 4;

	private DbMgr mDbMgr = null;
	/**
	 * Atom list cursor shared with the template manager and the worker thread; it is closed and
	 * replaced only while holding mLock.
	 */
	private Cursor mCursor = null;
	private RSSSizeUtil mSizeUtil = null;

	private String mAccountId;
	private Subscription mSubscription;

	/**
	 * True until the first onResume, which then skips the resume work because onCreate has already
	 * registered the handler and started the first task.
	 */
	private boolean isInit = true;

	private boolean mIsSavedAtomList = false;
	private boolean mIsStarredList = false;
	/**
	 * Set once the server reports no older items (message 31), and from the start for the saved
	 * list; while true, checkNumOfCachedAtoms stops requesting more.
	 */
	private boolean mHasOldestItems;
	/**
	 * True while a server fetch started by checkNumOfCachedAtoms is outstanding; it keeps the
	 * progress bar visible and blocks a second fetch.
	 */
	private boolean mRequestNextAtomsItems = false;
	/**
	 * Counts message 27 arrivals since the last cursor reload; checkCacheSlides reloads after 2 on
	 * phones and after 4 on tablets.
	 */
	private int mRequestNextAtomCount = 0;
	
	private boolean mFromWidget = false;
	private RssApi mRssApi;

	private int mCurrentStatus = STATUS_IDLE;
	private int mThreadStatus = THREAD_RUN;
	private int mScreenStatus = SCREEN_UNLOCKED;
	/**
	 * Set by updateStatus(false) when a task ends while rotation holds entries;
	 * onConfigurationChanged then replays that status change.
	 */
	private boolean mJobFinishedWhileRotating = false;

	private MiniPodCastPlayer mMiniPodPlayer;
	private int mCursorStatus = CURSOR_NO_UPDATED;
	/**
	 * mCurrentStatus as it was when the last rotation began; onConfigurationChanged decides from
	 * it whether to resume at once or wait.
	 */
	private int mStatusBeforeRotate;
	/**
	 * FIFO of task entries, filled from onProgressUpdate and onPostExecute and drained by
	 * checkTaskList, both under mLock.
	 */
	private ArrayList<TaskClass> mTaskList;
	/**
	 * mCanPlayMedia is true only between onResume and onPause. mCanStartActivity is cleared when
	 * the atom view or settings opens, so a second tap cannot launch again before the next resume.
	 */
	private boolean mCanPlayMedia = false;
	private boolean mCanStartActivity = false;

	private boolean mIsFromAtomView = false;

	private Dialog mDownloadProg = null;
	private RSSViewSwitcher mViewSwitcher;

	private ImageButton mFooterArrowLeft;
	private ImageButton mFooterArrowRight;
	private TextView mHeaderTextView;
	private TextView mHeaderDateTimeView;
	private TextView mFooterTextView;

	private ProgressBar mProgressBar;
	private RssSlideTemplateManager mRssTemplateManager;

	private boolean mIsTabletUI = false;
	private int mCurFontSize = Preferences.getFontSize();
	/**
	 * Decoded from an asset in onCreate when ads are on, returned by getAdBitmap and recycled in
	 * onDestroy.
	 */
	private Bitmap mAdBmp = null;

	private Sgesture mGesture;
	private SgestureHand mSgestureHand;

	/**
	 * Monitor for the cursor, the task list and view removal; getLock hands the same instance out.
	 */
	private LockClass mLock = new LockClass();

	private RelativeLayout mPortraitVideoRoot;
	private RelativeLayout mPortraitVideoContainer;
	private Button mPortraitVideoStop;
	private RssSlideViewBubbleMenuLayout mHoverBubbleLayout;
	private VideoController mSharedVideoController;

	private ImageView mVideoAnimView = null;
	private FrameLayout mVideoAnimViewContainer = null;

	/**
	 * True between onScreenMoveStarted and the end of the swipe; showHoverBubbleView does nothing
	 * while it is set.
	 */
	private boolean mIsScrolling = false;
	private boolean mIsScreenPortrait;
	private String mLocale = null;
	/**
	 * Set when an atom is opened; onStart clears it and refreshes star states on return.
	 */
	private boolean mIsEnteredAtomView = false;
	private BroadcastReceiver mReceiver;
	private SettingsContentObserver mSettingsContentObserver;

	/**
	 * Created in a field initializer, so it runs on the thread that constructs the activity, the
	 * main thread. It ignores messages once the activity is finishing or before initView has found
	 * the switcher. Returning true marks a message as handled.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {

			boolean ret = false;
			if (isFinishing()) {
				return ret;
			}
			if (mViewSwitcher == null) {
				return ret;
			}

			// Message 60 carries a Boolean; when it is true, the no-older-items flag is cleared
			// and the need for more atoms is checked again.
			if (msg.what == 60) {
				if ((Boolean) msg.obj) {
					mHasOldestItems = false;
					checkNumOfCachedAtoms();
				}
				ret = false;
			} else if (msg.what == MSG_MEDIA_CHANGE_TIMER) {
				if (mThreadStatus == THREAD_RUN) {
					RssSlideViewItem item = (RssSlideViewItem) msg.obj;
					item.changeMedia();
				}
				ret = true;
			} else if (msg.what == MSG_MEDIA_PLAY_PORTRAIT) {
				if (msg.obj!= null && msg.obj instanceof Media) {
					playVideoPortraitMode((Media)msg.obj);
				}
				ret = true;
			} else if (msg.obj != null && msg.obj instanceof RssApiMessage) {
				if (mSubscription == null) {
					return ret;
				}
				RssApiMessage apiMsg = (RssApiMessage) msg.obj;
				String currentFeedId = apiMsg.getFeedId();
				if (!TextUtils.isEmpty(currentFeedId)
						&& !currentFeedId.equals(mSubscription.getFeedId())) {
					return ret;
				}

				switch (msg.what) {
				// Full reload: CURSOR_NEW makes updateCursor rebuild every page through
				// resetAllViews.
				case 26:
					setRequestNextSlideViewFlag(false);
					restartSlideView();
					break;

				// Partial results arrive in batches; checkCacheSlides reloads the cursor only once
				// enough have accumulated.
				case 27:
					mRequestNextAtomCount++;
					checkCacheSlides(false);
					break;

				// End of a fetch; the cursor is reloaded only if at least one message 27 arrived
				// since the last reload.
				case 28:
					setRequestNextSlideViewFlag(false);
					if (mRequestNextAtomCount > 0) {
						cacheNewSlides();
					}
					break;

				// Shows the error toast, clears the fetch flag and reloads the cursor if partial
				// results came before the error.
				case 29:
				case 30:
					handleErrorMsg(mRssApi.getLastErrCode());
					setRequestNextSlideViewFlag(false);
					checkCacheSlides(true);
					break;

				// No older items remain, so checkNumOfCachedAtoms stops asking.
				case 31:
					mHasOldestItems = true;
					setRequestNextSlideViewFlag(false);
					break;
				// Refreshes the page showing this atom if it is among the attached pages, then
				// hands MediaMgr the current page's atom ids.
				case 32:
				case 56:
					String atomId = apiMsg.getAtomId();
					if (!TextUtils.isEmpty(atomId)) {
						updateAtomView(atomId);
					}
					
					setCurrentAtomListForUpdate();
					break;
				}

				ret = true;
			}
			return ret;
		}
	});

	/**
	 * Request code for the atom view; a RESULT_OK result finishes this activity too.
	 */
	public static final int RC_ATOM_VIEW_ACTIVITY = 2012;
	public static final int VIDEO_ANIMATION_DURATION = 500;

	/**
	 * Empty class whose only instance is mLock; the private constructor keeps other code from
	 * creating more.
	 */
	class LockClass {
		private LockClass() {
		}
	}

	/**
	 * mVideoRun is posted here with a delay by startVideo. mCurrentSlideItemForVideo is the flag
	 * passed to RssSlideView.startVideo; startMedia resets it after each attempt.
	 */
	private Handler mVideoHandler = new Handler();
	private boolean mCurrentSlideItemForVideo = false;
	/**
	 * Starts video only if the switcher is at rest when the delay expires; during a swipe the
	 * attempt is simply skipped.
	 */
	private Runnable mVideoRun = new Runnable() {
		@Override
		public void run() {
			if (mViewSwitcher.getTouchState() == RSSViewSwitcher.TOUCH_STATE_REST) {
				startMedia(VIDEO_MEDIA);
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature has to run before setContentView, which initView calls later in
		// this method.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

		// Watches every system setting; a change only refreshes the video controller's volume bar.
		mSettingsContentObserver = new SettingsContentObserver(new Handler());
		this.getContentResolver().registerContentObserver(
				Settings.System.CONTENT_URI, true,
				mSettingsContentObserver);
		
		mRssApi = RssApi.getInstance();
		mDbMgr = DbMgr.getInstance();
		mHasOldestItems = false;
		// handleIntent has already called finish on failure, so the rest of setup is skipped.
		if (handleIntent() == false) {
			return;
		}
		
		mIsTabletUI = Util.isTabletSize();

		// Non-folder subscriptions and the saved and starred lists read their atoms directly; a
		// folder subscription first goes through getSubscriptionListByTag. An empty cursor on a
		// widget launch triggers a synchronous fetch and a fresh query.
		if (mSubscription.getType() != Subscription.TYPE_FOLDER
				|| mSubscription.getFeedId().equalsIgnoreCase("saved")
				|| mSubscription.getFeedId().equalsIgnoreCase("starred")) {
			mCursor = mDbMgr.getAtomListCursor(mUserInfo.getEmail(),
					mSubscription.getFeedId());
			if ((mCursor == null || mCursor.getCount() == 0) && mFromWidget) {
				if (mCursor != null) {
					mCursor.close();
				}
				mRssApi.getNextAtomListNow(mUserInfo, mSubscription);
				mCursor = mDbMgr.getAtomListCursor(mUserInfo.getEmail(),
						mSubscription.getFeedId());
			}
		} else {
			mDbMgr.getSubscriptionListByTag(mUserInfo, mSubscription.getFeedId());
			mCursor = mDbMgr.getAtomListCursor(mUserInfo.getEmail(),
					mSubscription.getFeedId());
		}

		// Nothing to show: the activity finishes, first opening the main screen when
		// NewsAce.isFinishActivity() is true.
		if (mCursor == null || mCursor.getCount() == 0) {
			if (NewsAce.isFinishActivity()) {
				startMainActivity();
			}

			finish();
			return;
		}

		mDownloadProg = Util.getProgressDialog(this, R.string.loading,
				R.drawable.dialog_background);

		gMaxCharForSlideview = Util.isTabletSize() ? MAX_CHAR_FOR_TABLET : MAX_CHAR_FOR_PHONE;

		// The ad image is read from assets; a read failure is only logged and leaves mAdBmp null.
		if (NewsAce.isAd()) {
			try {
				InputStream ims = getApplicationContext().getAssets().open("default_ad.png");
				mAdBmp = BitmapFactory.decodeStream(ims);
				ims.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		mSizeUtil = RSSSizeUtil.getInstance();
		// initView needs mCursor, because it passes the cursor to the template manager, and it
		// starts the first task. mTaskList is created afterwards; progress callbacks are posted to
		// the main thread and so run after onCreate returns, and addToTaskList skips a null list
		// anyway.
		initView(mSizeUtil);
		mTaskList = new ArrayList<TaskClass>();

		// Subscribes to RssApi messages; the handler is removed in onPause when finishing, and in
		// onDestroy.
		mRssApi.addHandler(mHandler);

		MediaMgr.getInstance().setCurrentFeedId(mSubscription.getFeedId());
		MediaMgr.getInstance().resume();
		mLocale = Preferences.getLocaleCode();

		initReceiver();
		initGesture();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The orientation follows the sensor again on every resume.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		// The gesture listener is rebuilt so a changed gesture preference takes effect.
		deinitGesture();
		initGesture();
		if (mHoverBubbleLayout != null) {
			hideHoverBubbleView();
		}

		// The font size changed in settings while the activity was away; onPause stored the
		// previous value.
		if (mCurFontSize != Preferences.getFontSize()) {
			updateTextSize();
		}
		// The cursor may have been released; load it again.
		if (mCursor == null) {
			mCursor = mDbMgr.getAtomListCursor(mUserInfo.getEmail(),
					mSubscription.getFeedId());
			if (mCursor == null || mCursor.getCount() == 0) {
				handleErrorMsg(NO_ITEM_ERROR);
				finish();
				return;
			}
		}
		mCanPlayMedia = true;
		mCanStartActivity = true;
		setIsFullScreenVideo(false);
		// On later resumes this re-registers the handler, drains task entries held while paused
		// (onResumeCheckTaskList forces THREAD_RUN), tops up the cache and restarts media.
		if (!isInit) {
			mRssApi.addHandler(mHandler);
			if (mSubscription != null) {
				MediaMgr.getInstance().setCurrentFeedId(mSubscription.getFeedId());
			} else {
				MediaMgr.getInstance().setCurrentFeedId(null);
			}
			MediaMgr.getInstance().resume();
			onResumeCheckTaskList();
			setRequestNextSlideViewFlag(false);
			checkNumOfCachedAtoms();
			// May start a RequestNextAtomTask if pages are missing around the current one.
			cacheSlideViews(mViewSwitcher.getCurrentScreen());

			// Refreshes the item titles of every attached page.
			int slideViewCount = mViewSwitcher.getChildCount();
			for (int i = 0; i < slideViewCount; i++) {
				RssSlideView rssSlideView = (RssSlideView) mViewSwitcher.getChildAt(i).getTag();
				rssSlideView.updateSlideItemTitle();
			}

			startMedia(IMAGE_MEDIA);
			
			// VideoController should be resumed only in case of unlocked screen.
			KeyguardManager myKM = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
			if( !(myKM.inKeyguardRestrictedInputMode()) ) {
				mSharedVideoController.onResume();
			}
			updateDateAndPageView(true);

			// Restarts the current page's media rotation timer, which onPause stopped.
			if (mViewSwitcher != null && mViewSwitcher.getCurrentScreen() >= 0) {
				View v = mViewSwitcher.getChildAt(mViewSwitcher.getCurrentScreen());
				if (v != null) {
					Object tag = v.getTag();
					if (tag != null && tag instanceof RssSlideView) {
						RssSlideView rssSlideView = (RssSlideView) tag;
						rssSlideView.startMediaChangeTimer();
					}
				}
			}
		} else {
			isInit = false;
		}

		// Tells MediaMgr which feed and atoms are on screen.
		setCurrentAtomListForUpdate();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Rebuilds the header title and icon, since the subscription title may have changed while
		// the activity was stopped.
		updateHeaderView();
	}

	
	@Override
	protected void onPause() {
		super.onPause();
		mCanPlayMedia = false;

		// Unless finishing, the handler stays registered and RssApi messages are still processed
		// while paused.
		if (isFinishing()) {
			mRssApi.removeHandler(mHandler);
		}

		// MediaMgr is told that no feed or atoms are on screen; onResume sets them again.
		MediaMgr.getInstance().pause();
		MediaMgr.getInstance().setCurrentFeedId(null);
		MediaMgr.getInstance().setCurrentAtomList(null);

		stopMedia(IMAGE_MEDIA);
		mSharedVideoController.onPause(false);

		if (mViewSwitcher != null && mViewSwitcher.getCurrentScreen() >= 0) {
			View v = mViewSwitcher.getChildAt(mViewSwitcher.getCurrentScreen());
			if (v != null) {
				Object tag = v.getTag();
				if (tag != null && tag instanceof RssSlideView) {
					RssSlideView rssSlideView = (RssSlideView) tag;
					rssSlideView.stopMediaChangeTimer();
				}
			}
		}

		// Opens the main screen only when the activity finishes for some reason other than opening
		// an atom, because startAtomWebActivity clears mCanStartActivity before it finishes.
		if (isFinishing() && mCanStartActivity && NewsAce.isFinishActivity()) {
			startMainActivity();
		}

		if (mDownloadProg != null) {
			mDownloadProg.dismiss();
		}

		// Stored so onResume can tell whether the font size changed in settings.
		mCurFontSize = Preferences.getFontSize();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Analytics session runs only when statistics are enabled, and ends in onStop.
		if (NewsAce.isUseStat()) {
			FlurryAgent.onStartSession(this, NewsAce.mFlurryAgentKey);
			FlurryAgent.setContinueSessionMillis(10000);
			FlurryAgent.onPageView();
		}

		// Back from the atom view: star states are refreshed unless checkNeedNewMainLayout finds a
		// changed account or locale and finishes. When NewsAce.isFinishActivity() is true, that
		// check is skipped.
		if (mIsEnteredAtomView) {
			mIsEnteredAtomView = false;
			if (NewsAce.isFinishActivity() || !checkNeedNewMainLayout()) {
				updateStarStatus();
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (NewsAce.isUseStat()) {
			FlurryAgent.onEndSession(this);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The current page's media timer and GIF cache are released before the layout changes.
		if (mViewSwitcher.getCurrentView() != null && mViewSwitcher.getCurrentView().getTag() != null) {
			((RssSlideView) mViewSwitcher.getCurrentView().getTag()).stopMediaChangeTimer();
			((RssSlideView) mViewSwitcher.getCurrentView().getTag()).removeGifImageCache();
		}
		super.onConfigurationChanged(newConfig);
		synchronized (mLock) {
			if (isFinishing() || mCursor == null || mCursor.isClosed()) {
				return;
			}
		}
		
		mIsScreenPortrait = (Util.getScreenOrientation() ==  Configuration.ORIENTATION_PORTRAIT);
		mRssTemplateManager.updateConfigurationFlag(mIsScreenPortrait);
		
		// THREAD_NO_RUN holds task entries and makes worker loops exit while validateViews swaps
		// pages whose layout no longer fits the orientation.
		mThreadStatus = THREAD_NO_RUN;
		stopMedia(IMAGE_MEDIA);
		stopMedia(VIDEO_MEDIA);
		mStatusBeforeRotate = mCurrentStatus;
		if (Util.isHoverFunctionSupported() && mHoverBubbleLayout != null) {
			mHoverBubbleLayout.setScreenInfo(Util.getScreenWidth(), Util.getScreenHeight(),
					mIsScreenPortrait);
			hideHoverBubbleView();
		}
		validateViews();
		// If no task was running, or one finished during rotation, task handling resumes at once.
		// Held entries are drained, a finished task's status change is replayed, or else a pending
		// cursor reload runs. Otherwise THREAD_WAIT_FINISH makes the task's THREAD_IS_DONE entry
		// call validateViews again.
		if (mJobFinishedWhileRotating || mStatusBeforeRotate == STATUS_IDLE) {
			if (mThreadStatus == THREAD_NO_RUN_NEED_TO_CHECK) {
				checkTaskList();
			}
			mThreadStatus = THREAD_RUN;
			if (mJobFinishedWhileRotating) {
				updateStatus(false);
				mJobFinishedWhileRotating = false;
			} else if (mCursorStatus != CURSOR_NO_UPDATED) {
				updateCursor(mCursorStatus);
			}
		} else {
			mThreadStatus = THREAD_WAIT_FINISH;
		}
	}

	/**
	 * Forces THREAD_RUN before draining, so entries held since the pause or rotation are applied.
	 */
	private void onResumeCheckTaskList() {
		mThreadStatus = THREAD_RUN;
		checkTaskList();
	}

	/**
	 * Walks the attached pages from last to first and replaces each one whose cached layout fails
	 * verifyConfiguration for the current orientation. The current screen is then set again,
	 * because adding and removing children can shift it.
	 */
	private void validateViews() {
		int currentSlide = mViewSwitcher.getCurrentScreen();
		for (int index = mViewSwitcher.getChildCount() - 1; index >= 0; index--) {
			int slideIndex = getSlideViewIndex(index);
			if (!mRssTemplateManager
					.verifyConfiguration(mIsScreenPortrait, slideIndex)) {
				replaceView(index, slideIndex);
			}
		}
		mViewSwitcher.setCurrentScreen2(currentSlide);
	}

	/**
	 * A negative slideIndex means it is looked up from the view. Replacing the current page stops
	 * its media, remembers whether the podcast UI was showing, and restores media, timer and
	 * podcast UI afterwards. Inserting the new view at viewIndex + 1 before removing the old one
	 * leaves the other children's positions unchanged.
	 */
	private void replaceView(int viewIndex, int slideIndex) {
		if (slideIndex < 0) {
			slideIndex = getSlideViewIndex(viewIndex);
		}

		boolean currentSlide;
		currentSlide = (mViewSwitcher.getCurrentScreen() == viewIndex);
		boolean isPodCastUIVisible = false;
		if (currentSlide) {
			stopMedia(IMAGE_MEDIA);
			stopMedia(VIDEO_MEDIA);
			isPodCastUIVisible = isPodCastPlaying();
		}
		synchronized (mLock) {
			View v = mRssTemplateManager.getCachedSlideViewAt(slideIndex);
			// Swaps only when the cached view is not already attached to a parent.
			if (v.getParent() == null) {
				mViewSwitcher.addView(v, viewIndex + 1);
				mViewSwitcher.removeViewAt(viewIndex);
			}
		}
		if (currentSlide) {
			startMedia(IMAGE_MEDIA);
			((RssSlideView) mViewSwitcher.getCurrentView().getTag()).startMediaChangeTimer();

			if (isPodCastUIVisible) {
				((RssSlideView) mViewSwitcher.getCurrentView().getTag()).showPodCastUI();
			}
		}
	}

	/**
	 * Returns false when there are no pages or the current child carries no RssSlideView tag.
	 */
	private boolean isPodCastPlaying() {
		boolean visible = false;
		if (mViewSwitcher.getChildCount() > 0
				&& mViewSwitcher.getChildAt(mViewSwitcher.getCurrentScreen()) != null) {
			Object tag = mViewSwitcher.getChildAt(
					mViewSwitcher.getCurrentScreen()).getTag();
			if (tag != null && tag instanceof RssSlideView) {
				visible = ((RssSlideView) tag).isPodCastPlaying();
			}
		}
		return visible;
	}

	@Override
	protected void onDestroy() {
		// Playback is stopped and the cursor closed under mLock, so a worker reading the cursor
		// inside the lock finishes before it is closed.
		deinitGesture();
		if (mSharedVideoController != null && mSharedVideoController.isPlaying()) {
			mSharedVideoController.stopVideo();
		}
		if (mMiniPodPlayer != null) {
			mMiniPodPlayer.stopPodCast();
		}
		
		synchronized (mLock) {
			if (mCursor != null) {
				if (mCursor.isClosed() == false) {
					mCursor.close();
				}
				
				mCursor = null;
			}
		}
		
		this.getContentResolver().unregisterContentObserver(
				mSettingsContentObserver);
		
		mIsToastShown = false;
		if (mAdBmp != null) {
			mAdBmp.recycle();
		}
		
		deinitReceiver();
		mRssApi.removeHandler(mHandler);
		super.onDestroy();
		System.gc();
	}

	/**
	 * Returns false after a toast and finish when the account id, the feed id or DbMgr is missing.
	 * The subscription type defaults to 1. The saved list starts with mHasOldestItems set, so it
	 * never pages. Saved and starred lists clear their continuation and fetch synchronously before
	 * onCreate queries the cursor.
	 */
	private boolean handleIntent() {
		final Intent intent = getIntent();
		
		mAccountId = intent.getStringExtra(ACCOUNT_ID);
		final String feedId = intent.getStringExtra(FEED_ID);
		if (mAccountId == null || feedId == null || mDbMgr == null) {
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.error_occurred),
					Toast.LENGTH_SHORT).show();
			finish();
			
			return false;
		}
		
		final int type = intent.getIntExtra(SUBSCRIPTION_TYPE, 1);
		mUserInfo = mDbMgr.getUserAccount(mAccountId);
		mIsFromAtomView = intent.getBooleanExtra(IS_FROM_ATOMVIEW, false);
		mFromWidget = intent.getBooleanExtra(FROM_WIDGET, false);
		
		if (feedId.equals("saved") == true) {
			mIsSavedAtomList = true;
			mHasOldestItems = true;
		}
		mSubscription = mDbMgr.getSubscription(mUserInfo.getEmail(), feedId, type);
		
		if (feedId.equals("saved") ||
				feedId.equals("starred")) {
			mSubscription.setContinuation("");
			mRssApi.getNextAtomListNow(mUserInfo, mSubscription);
		}
		
		return true;
	}

	/**
	 * A server reset of the list rebuilds every page.
	 */
	private void restartSlideView() {
		updateCursor(CURSOR_NEW);
	}

	/**
	 * New atoms arrived: the cursor is reloaded and pages are added after the current ones.
	 */
	private void cacheNewSlides() {
		updateCursor(CURSOR_INVALIDATED);
	}

	/**
	 * Reloads the cursor in batches of partial results. Example: on a phone the second message 27
	 * makes mRequestNextAtomCount 2, so the cursor reloads; a tablet waits for 4. After an error,
	 * any counted batch triggers a reload.
	 */
	private void checkCacheSlides(boolean errOccured) {
		if (!isFinishing()) {
			if (errOccured && mRequestNextAtomCount > 0) {
				updateCursor(CURSOR_INVALIDATED);
			} else if (!errOccured) {
				if (mIsTabletUI && mRequestNextAtomCount >= 4) {
					updateCursor(CURSOR_INVALIDATED);
				} else if (!mIsTabletUI && mRequestNextAtomCount >= 2) {
					updateCursor(CURSOR_INVALIDATED);
				}
			}
		}
	}

	/**
	 * Reloads only when no task runs and task handling is not held. Otherwise the request is
	 * stored in mCursorStatus, where a pending CURSOR_NEW is never downgraded, and updateStatus or
	 * onConfigurationChanged replays it later. Returns true only when the reload happened.
	 */
	private boolean updateCursor(int cursorStatus) {
		boolean updated = true;
		if (cursorStatus != CURSOR_NO_UPDATED && mSubscription != null) {
			if (mCurrentStatus == STATUS_IDLE
					&& mThreadStatus == THREAD_RUN) {

				mCursorStatus = CURSOR_NO_UPDATED;
				// The old cursor is closed before the query. The new one reaches the template
				// manager before it becomes mCursor, and an empty result shows the error and
				// finishes.
				synchronized (mLock) {
					if (mCursor != null) {
						mCursor.close();
						mCursor = null;
					}
					Cursor c = mDbMgr.getAtomListCursor(mUserInfo.getEmail(),
							mSubscription.getFeedId());
					if (c == null || c.getCount() == 0) {
						if (c != null) {
							c.close();
						}
						handleErrorMsg(NO_ITEM_ERROR);
						finish();
						return false;
					}

					mRssTemplateManager.updateAllCursor(c);
					mCursor = c;
					mRequestNextAtomCount = 0;
				}

				if (cursorStatus == CURSOR_NEW) {
					resetAllViews(true);
				} else if (cursorStatus == CURSOR_INVALIDATED) {
					cacheSlideViews(mViewSwitcher.getCurrentScreen());
				}
			} else {
				if (mCursorStatus != CURSOR_NEW) {
					mCursorStatus = cursorStatus;
				}
				updated = false;
			}
		} else {
			updated = false;
		}
		return updated;
	}

	/**
	 * Asks the server for more atoms when the current page is within MAX_HEAD_CACHE pages of the
	 * last cached one. Example: slide 5 gives 5 + 2 + 1 = 8 > 7 cached pages; with last cached
	 * index 20 and 30 rows, 30 < 35 starts a fetch. No fetch starts while one is outstanding or
	 * when no older items exist.
	 */
	private void checkNumOfCachedAtoms() {
		int count = 0;
		synchronized (mLock) {
			if (mCursor == null || mCursor.isClosed()) {
				return;
			}

			count = mCursor.getCount();
		}
		int slideViewIndex = getSlideViewIndex(mViewSwitcher
				.getCurrentScreen());
		if ((slideViewIndex + MAX_HEAD_CACHE) + 1 > mRssTemplateManager.getCachedSlideViewCount()) {
			int lastIndex = mRssTemplateManager.getLastCachedIndex();
			if (mRequestNextAtomsItems == false
					&& mHasOldestItems == false
					&& count < lastIndex + CACHE_THRESHOLD) {
				mRssApi.getNextAtomList(mUserInfo, mSubscription);
				setRequestNextSlideViewFlag(true);
				mRequestNextAtomCount = 0;
			}
		}
	}

	/**
	 * If a task is running or rotation holds entries, the reset is deferred by setting
	 * STATUS_RESET_ALL_VIEW; updateStatus calls this again when the task ends. That call proceeds,
	 * because STATUS_RESET_ALL_VIEW with THREAD_RUN passes the check, and it clears every page and
	 * starts a fresh INIT_SLIDE_VIEW task.
	 */
	private void resetAllViews(boolean resetAtomCount) {
		stopMedia(ALL_MEDIA);
		if (mCurrentStatus != STATUS_IDLE && mCurrentStatus != STATUS_RESET_ALL_VIEW || mThreadStatus != THREAD_RUN) {
			mCurrentStatus = STATUS_RESET_ALL_VIEW;
		} else {
			mCurrentStatus = STATUS_SYNCING;
			mRssTemplateManager.resetTemplate();
			mViewSwitcher.setCurrentScreen2(0);
			mViewSwitcher.removeAllViews();
			new RequestNextAtomTask().execute(INIT_SLIDE_VIEW, 0, 0);
		}
	}

	/**
	 * The video controller and podcast player are created first because the template manager takes
	 * them. The last constructor flag is true only on extra-high-density screens.
	 */
	private void initView(RSSSizeUtil sizeUtil) {
		mIsScreenPortrait = Util.isPortrait();
		initVideoView();
		initPodCastView();
		mRssTemplateManager = new RssSlideTemplateManager(
				this,
				mHandler, 
				mCursor,
				mIsTabletUI, 
				mSharedVideoController, 
				mMiniPodPlayer,
				mIsScreenPortrait, 
				sizeUtil.getDensity() == DisplayMetrics.DENSITY_XHIGH);

		setContentView(R.layout.slide_view_root_layout);

		// The on-screen back button is hidden when the device has a back key.
		if (NewsAce.HasBackKey()) {
			findViewById(R.id.back_btn).setVisibility(View.GONE);
		}
		
		if (Util.isHoverFunctionSupported()) {
			initHoverBubbleView();
		}
		mHeaderTextView = (TextView) findViewById(R.id.rss_view_headerview);
		// A long press on the header deletes this feed's stored atoms and closes the activity.
		mHeaderTextView.setLongClickable(true);
		mHeaderTextView.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				mDbMgr.clearFeed(mUserInfo.getEmail(), mSubscription.getFeedId());
				finish();
				return false;
			}
		});

		mFooterTextView = (TextView) findViewById(R.id.rss_view_footerview);
		mHeaderDateTimeView = (TextView) findViewById(R.id.rss_view_headerview_datetime);
		
		mProgressBar = (ProgressBar) findViewById(R.id.rss_view_headerview_progress);
		mProgressBar.setVisibility(View.GONE);

		mViewSwitcher = (RSSViewSwitcher) findViewById(R.id.rss_view_switcher);
		mFooterArrowLeft = (ImageButton) findViewById(R.id.rss_view_footer_arrow_left);
		mFooterArrowRight = (ImageButton) findViewById(R.id.rss_view_footer_arrow_right);

		mFooterArrowLeft.setOnClickListener(this);
		mFooterArrowRight.setOnClickListener(this);

		mPortraitVideoRoot = (RelativeLayout) findViewById(R.id.rssViewPortraitVideoRoot);
		mPortraitVideoRoot.setOnClickListener(this);
		mPortraitVideoContainer = (RelativeLayout) findViewById(R.id.rssViewPortraitVideoContainer);
		mPortraitVideoStop = (Button) findViewById(R.id.rssViewPortraitVideoStop);
		mPortraitVideoStop.setOnClickListener(this);

		// The shared video controller starts hidden in the header container; playVideoPortraitMode
		// moves it into the portrait overlay.
		LinearLayout ll = (LinearLayout) findViewById(R.id.rss_view_header_container);
		ll.addView(mSharedVideoController);
		mSharedVideoController.setVisibility(View.GONE);

		// Marks a task as running before the first one is started, so status goes from STATUS_IDLE
		// to STATUS_SYNCING.
		updateStatus(true);
		// Coming back from the atom view when activities are finished on leaving: the saved page
		// counts are restored and the task rebuilds pages starting at the saved slide.
		if (mIsFromAtomView && NewsAce.isFinishActivity()) {
			int slideIndex = loadPreviousStatus();
			new RequestNextAtomTask().execute(RESTORE_SLIDE_VIEW, 0, slideIndex);
		} else {
			new RequestNextAtomTask().execute(INIT_SLIDE_VIEW, 0, 0);
		}

		updateHeaderView();

		mHeaderTextView.setTextSize(sizeUtil.getAtomDateTextSize());
		mFooterTextView.setTextSize(sizeUtil.getAtomFootHeadTextSize());
		mHeaderDateTimeView.setTextSize(sizeUtil.getAtomFootHeadTextSize());

		// The footer arrows are sized to one line of footer text.
		int textviewHeight = mFooterTextView.getLineHeight();
		mFooterArrowLeft.getLayoutParams().height = textviewHeight;
		mFooterArrowRight.getLayoutParams().height = textviewHeight;

		updateDateAndPageView();
		mViewSwitcher.setOnScreenSwitchListener(new OnScreenSwitchListener() {

			@Override
			public void onScreenSwitchedExpected(final int screen) {
				return;
			}

			// After a swipe settles: drain held entries, top up the cache, refresh the footer and
			// media, schedule autoplay video, stop the previous page's timer and GIF cache, start
			// the new page's timer, and update MediaMgr.
			@Override
			public void onScreenSwitched(final int screen) {
				mIsScrolling = false;
				checkTaskList();
				cacheSlideViews(screen);
				
				updateDateAndPageView();
				startMedia(IMAGE_MEDIA);
				
				if (Preferences.getAutoVideoPlay() == Preferences.ENABLE_VIDEO_AUTO_PLAY) {
					startVideo();
				}
				
				if (mViewSwitcher.getPreviousView() != null && mViewSwitcher.getPreviousView().getTag() != null) {
					((RssSlideView) mViewSwitcher.getPreviousView().getTag()).stopMediaChangeTimer();
					((RssSlideView) mViewSwitcher.getPreviousView().getTag()).removeGifImageCache();
				}
				
				if (mViewSwitcher.getCurrentView() != null && mViewSwitcher.getCurrentView().getTag() != null) {
					((RssSlideView) mViewSwitcher.getCurrentView().getTag()).startMediaChangeTimer();
				}
				
				setCurrentAtomListForUpdate();
			}

			@Override
			public void onScreenNotSwitched() {
				mIsScrolling = false;
				startMedia(IMAGE_MEDIA);

			}

			// Any movement stops all media on the current page; onScreenNotSwitched restarts
			// images if the swipe snaps back.
			@Override
			public void onScreenMoveStarted() {
				mIsScrolling = true;
				stopMedia(ALL_MEDIA);
			}
		});
		
		mVideoAnimView = (ImageView) findViewById(R.id.video_animation_view);
		mVideoAnimViewContainer = (FrameLayout) findViewById(R.id.video_animation_view_container);
	}

	private void startVideo() {
		startVideo(false);
	}

	/**
	 * Cancels any pending autoplay and schedules mVideoRun one second later, unless full-screen
	 * web video is playing.
	 */
	private void startVideo(boolean currentSlideItem) {
		mVideoHandler.removeCallbacks(mVideoRun);
		if (WebVideoFullScreen.getPlayStatus() == false) {
			mCurrentSlideItemForVideo = currentSlideItem;
			mVideoHandler.postDelayed(mVideoRun, 1000);
		}
	}

	/**
	 * Adds the next page if fewer than 3 are attached or fewer than 2 follow the current one, and
	 * the template manager has room after the last. Otherwise it adds the previous page if the
	 * current one is the first child and slide 0 is not attached. Example: 4 children, current 2:
	 * 4 - 2 - 1 = 1 < 2, so the next page is added.
	 */
	private void cacheSlideViews(final int currentIndex) {
		int currentScreenIndex = mViewSwitcher.getCurrentScreen();
		int action = 0;
		if (mViewSwitcher.getChildCount() < MAX_TAIL_CACHE + MAX_HEAD_CACHE
				|| (mViewSwitcher.getChildCount() - currentScreenIndex
						- 1) < MAX_HEAD_CACHE) {
			int slideIndex = getSlideViewIndex(mViewSwitcher.getChildCount() - 1);
			if (mRssTemplateManager.hasSpaceToAddAtomAt(slideIndex)) {
				action = ADD_NEXT_SLIDE_VIEW;
			}
		}

		if (action == 0
				&& currentScreenIndex < MAX_TAIL_CACHE
				&& getSlideViewIndex(0) > 0) {
			action = ADD_PREV_SLIDE_VIEW;
		}

		// updateStatus(true) turns STATUS_IDLE into STATUS_SYNCING and starts the task here. If a
		// task already runs, the state becomes STATUS_REQUEST_SYNCING and updateStatus
		// re-evaluates when that task ends.
		if (action != 0) {
			updateStatus(true);
			if (mCurrentStatus == STATUS_SYNCING) {
				new RequestNextAtomTask().execute(action, currentIndex,
						getSlideViewIndex(currentIndex));
			}
		} else if (mCurrentStatus == STATUS_IDLE) {
			checkNumOfCachedAtoms();
		}
	}

	private void addToTaskList(final int type, final int index) {
		// Entries that arrive once the activity is finishing are dropped.
		if (isFinishing() == false && mTaskList != null) {
			synchronized (mLock) {
				mTaskList.add(new TaskClass(type, index));
			}
		}
	}

	/**
	 * While rotation holds entries, this only notes that entries are waiting. Otherwise it applies
	 * them in arrival order under mLock; any task they start posts its own entries later.
	 */
	private void checkTaskList() {
		synchronized (mLock) {
			if (isFinishing() || mCursor == null || mCursor.isClosed() || mTaskList == null) {
				return;
			}
		}

		if (mThreadStatus == THREAD_NO_RUN
				|| mThreadStatus == THREAD_NO_RUN_NEED_TO_CHECK) {
			mThreadStatus = THREAD_NO_RUN_NEED_TO_CHECK;
			return;
		}

		synchronized (mLock) {
			while (mTaskList.size() > 0) {
				final TaskClass tc = mTaskList.remove(0);
				addOrUpdateView(tc.mTaskType, tc.mTaskIndex);
			}
		}
	}

	/**
	 * index is a slide index, or -1 for THREAD_IS_DONE. A page that is not prepared yet sends
	 * control back to cacheSlideViews. After each entry the footer and date are refreshed.
	 */
	private void addOrUpdateView(final int type, final int index) {
		if (isFinishing() == false) {
			final int currentIndex = mViewSwitcher.getCurrentScreen();
			View v;
			View prevView;
			switch (type) {
			case INIT_SLIDE_VIEW:
			case ADD_NEXT_SLIDE_VIEW:
			case RESTORE_SLIDE_VIEW:
				v = mRssTemplateManager.getCachedSlideViewAt(index);
				if (v == null) {
					cacheSlideViews(currentIndex);
					return;
				} else if (v.getParent() == null) {
					mViewSwitcher.addView(v);
				}
				// The first initial page becomes the current screen and starts its media and
				// autoplay video.
				if (type == INIT_SLIDE_VIEW && index == 0) {
					mViewSwitcher.setCurrentScreen2(0);
					if (Preferences.getAutoVideoPlay() == Preferences.ENABLE_VIDEO_AUTO_PLAY) {
						startVideo();
					}
					startMedia(IMAGE_MEDIA);
					((RssSlideView) mViewSwitcher.getCurrentView().getTag()).startMediaChangeTimer();
				} 

				// Adding after the current page trims pages more than MAX_TAIL_CACHE before it;
				// adding before trims pages beyond the four-child window at the end.
				removeViews(currentIndex, true);
				break;

			case ADD_PREV_SLIDE_VIEW:
				prevView = mRssTemplateManager.getCachedSlideViewAt(index);
				if (prevView == null) {
					cacheSlideViews(currentIndex);
					return;
				} else if (prevView.getParent() == null) {
					mViewSwitcher.addView(prevView, 0);
				}
				removeViews(currentIndex, false);
				break;

			// The worker finished: a rotation that waited for it gets its views validated now, and
			// the loading flag is cleared, which through updateStatus(false) may start queued
			// work.
			case THREAD_IS_DONE:
				if (mThreadStatus == THREAD_WAIT_FINISH) {
					validateViews();
					mThreadStatus = THREAD_RUN;
				}
				setLoadingSlideViewFlag(false);
				break;

			case CHECK_CACHED_VIEWS:
				cacheSlideViews(currentIndex);
				break;
				
			case REQUEST_MORE_ITEMS:
				checkNumOfCachedAtoms();
				break;

			default:
				break;
			}
			
			updateDateAndPageView();
		}
	}

	/**
	 * Example with removePrev: current view 3 gives deleteCount 3 - 1 = 2, so children 0 and 1 go
	 * and the current screen becomes 1. Without removePrev, the last child is removed until at
	 * most four remain.
	 */
	private void removeViews(final int currentViewIndex, final boolean removePrev) {
		synchronized (mLock) {
			if (removePrev == true) {
				int deleteCount = currentViewIndex - MAX_TAIL_CACHE;
				int newPos = currentViewIndex;
				if (deleteCount > 0) {
					newPos = currentViewIndex - deleteCount;
				}
				while (deleteCount-- > 0) {
					removeView(0);
				}

				if (newPos != currentViewIndex) {
					mViewSwitcher.setCurrentScreen2((newPos > 0) ? newPos : 0);
				}
			} else {
				final int maxCount = MAX_HEAD_CACHE + MAX_TAIL_CACHE + 1;
				while (maxCount < mViewSwitcher.getChildCount()) {
					removeView(mViewSwitcher.getChildCount() - 1);
				}
			}
		}
	}

	/**
	 * The slide index is read before the tag is cleared; the template manager releases that slide
	 * before the view is detached.
	 */
	private void removeView(int index) {
		int slideViewIndex = getSlideViewIndex(index);
		mRssTemplateManager.releaseView(slideViewIndex);
		mViewSwitcher.getChildAt(index).setTag(null);
		mViewSwitcher.removeViewAt(index);
	}

	/**
	 * Message codes that mHandler handles for timed media rotation on an item and for playing a
	 * Media object in the portrait overlay.
	 */
	public static final int MSG_MEDIA_CHANGE_TIMER = 10000;
	public static final int MSG_MEDIA_PLAY_PORTRAIT = 10001;

	/**
	 * NO_ITEM_ERROR and codes 29 to 31 show the same long error toast; any other code shows
	 * nothing.
	 */
	private void handleErrorMsg(final int errCode) {
		switch (errCode) {
		case NO_ITEM_ERROR:
			Toast.makeText(getBaseContext(), R.string.error, Toast.LENGTH_LONG)
					.show();
			break;
		case 29:
		case 30:
		case 31:
			Toast.makeText(getBaseContext(), R.string.error, Toast.LENGTH_LONG)
					.show();
			break;
		default:
			break;
		}
	}

	/**
	 * Starred and saved lists get a fixed title and a 20x20 icon, and starred also sets
	 * mIsStarredList. A feed id starting with "http" uses the subscription title and a favicon
	 * loaded by FavIconLoader, returning before the icon code. Every other id gets the folder
	 * icon.
	 */
	private void updateHeaderView() {
		mFeedName = "";	
		int i = 0;
		Drawable d = null;
		
		if (NewsAce.isPro()) {
		}

		String feedId = mSubscription.getFeedId();
		
		if (feedId.equals("starred")) {
			mFeedName = getString(R.string.starred);
			i = R.drawable.icon_star2;
			mIsStarredList = true;
		} else if (feedId.equals("saved")) {
			mFeedName = getString(R.string.view_it_later);
			i = R.drawable.icon_viewitlater2;
		} else {
			if (feedId.startsWith("http")) {
				mFeedName = mSubscription.getTitle();
				mHeaderTextView.setText(mFeedName);
				FavIconLoader.getInstance().displayImage(mHandler, mSubscription.getFeedId(),
						mHeaderTextView, FavIconLoader.FAVICON_POSITION_LEFT);
				return;
			}
			i = R.drawable.icon_folder2;
		}

		if (i != 0) {
			d = getResources().getDrawable(i);
		}
		if (d != null) {
			d.setBounds(0, 0, 20, 20);
			mHeaderTextView.setCompoundDrawables(d, null, null, null);
		}

		mHeaderTextView.setText(mFeedName);
	}

	private void updateDateAndPageView() {
		updateDateAndPageView(false);
	}

	/**
	 * The footer shows page n of m, one-based. Example: slide index 4 with 12 cached pages reads 5
	 * of 12, and index -1 or a count of 0 shows 1. The left arrow hides on the first attached
	 * child, the right arrow on the last. The date of the page's first item is converted from
	 * milliseconds to seconds; a missing date clears the text, and saved and starred lists never
	 * touch it.
	 */
	private void updateDateAndPageView(boolean updateDateOnly) {
		final int viewIndex = mViewSwitcher.getCurrentScreen();
		final int index = getSlideViewIndex(viewIndex);
		if (updateDateOnly == false) {
			mFooterTextView.setText(getString(
					R.string.slide_view_footer,
					(index >= 0) ? index + 1 : 1,
							(mRssTemplateManager.getCachedSlideViewCount() > 0) ? mRssTemplateManager.getCachedSlideViewCount()
									: 1));

			mFooterArrowLeft.setVisibility((viewIndex <= 0) ? View.INVISIBLE
					: View.VISIBLE);
			mFooterArrowRight
			.setVisibility((viewIndex < mViewSwitcher.getChildCount() - 1) ? View.VISIBLE
					: View.INVISIBLE);
		}
		
		if (!mIsSavedAtomList && !mIsStarredList) {
			String dateTime = null;
			if (index >= 0) {
				long date = mRssTemplateManager.getFirstItemDatetime(index);
				if (date > 0) {
					dateTime = Util.getDateTimeString(date / 1000L);
				}
			}

			// set date text and time
			mHeaderDateTimeView.setText(dateTime);
		}
	}

	/**
	 * One VideoController shared by all pages, filling its parent and hidden until used.
	 */
	private void initVideoView() {
		mSharedVideoController = new VideoController(this);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		mSharedVideoController.setLayoutParams(lp);
		mSharedVideoController.setTag(VIDEO_CONTROLLER_TAG);
		mSharedVideoController.setVisibility(View.GONE);
	}

	/**
	 * One mini podcast player shared by all pages, inflated without a parent and hidden.
	 */
	private void initPodCastView() {
		mMiniPodPlayer = (MiniPodCastPlayer) View.inflate(this, R.layout.mini_podcast, null);
		mMiniPodPlayer.initView(RssSlideViewActivity.class);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		mMiniPodPlayer.setLayoutParams(lp);
		mMiniPodPlayer.setTag(PODCASTPLAYER_TAG);
		mMiniPodPlayer.setVisibility(View.GONE);
	}

	/**
	 * Inflated from its stub only on devices with hover support; elsewhere mHoverBubbleLayout
	 * stays null.
	 */
	private void initHoverBubbleView() {
		ViewStub viewStub = (ViewStub) findViewById(R.id.slide_item_media_option);
		mHoverBubbleLayout = (RssSlideViewBubbleMenuLayout) viewStub.inflate();
		mHoverBubbleLayout.setVisibility(View.GONE);
		mHoverBubbleLayout.initMenu();
	}

	public void showHoverBubbleView(RssSlideViewItem slideItemView,
			View hoveringView, int hoveringViewType) {
		if (!mIsScrolling) {
			mHoverBubbleLayout.showBubble(slideItemView, hoveringView, hoveringViewType);
		}
	}

	public void hideHoverBubbleView() {
		mHoverBubbleLayout.setVisibility(false);
	}

	/**
	 * Passes the slide range of the attached pages, from first to last child, so only visible or
	 * cached pages are refreshed.
	 */
	private void updateAtomView(String atomId) {
		if (mViewSwitcher.getChildCount() > 0) {
			int firstCachedSlideIndex = getSlideViewIndex(0);
			int lastCachedSlideIndex = getSlideViewIndex(mViewSwitcher.getChildCount() - 1);
			mRssTemplateManager.updateAtomViewWithId(atomId, firstCachedSlideIndex, lastCachedSlideIndex);
		}
	}

	/**
	 * Does nothing once finishing or when the cursor is closed. A false value ends the task
	 * through updateStatus(false), which may start the next one. The progress bar is updated only
	 * when status is back to STATUS_IDLE.
	 */
	private void setLoadingSlideViewFlag(boolean isLoading) {
		synchronized (mLock) {
			if (isFinishing() || mCursor == null || mCursor.isClosed()) {
				return;
			}
		}
		if (isLoading == false) {
			updateStatus(false);
		}

		if (mCurrentStatus == STATUS_IDLE) {
			updateProgressVisible();
		}
	}

	private void setRequestNextSlideViewFlag(boolean isRequestNextSlideView) {
		mRequestNextAtomsItems = isRequestNextSlideView;
		
		updateProgressVisible();
	}
	
	/**
	 * The progress bar shows while a task runs or a server fetch is outstanding.
	 */
	private void updateProgressVisible() {
		if (mCurrentStatus == STATUS_IDLE && !mRequestNextAtomsItems) {
			mProgressBar.setVisibility(View.GONE);
		} else {
			mProgressBar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * While rotation holds entries, a finished task is only recorded in mJobFinishedWhileRotating.
	 * Otherwise a waiting rotation is released and the status advances: STATUS_IDLE to
	 * STATUS_SYNCING to STATUS_REQUEST_SYNCING when starting. On finishing, STATUS_SYNCING goes to
	 * idle, and STATUS_REQUEST_SYNCING repeats the cacheSlideViews decision.
	 */
	private void updateStatus(boolean isRunning) {
		if (!isFinishing() && mCursor != null && !mCursor.isClosed()) {
			if ((mThreadStatus == THREAD_NO_RUN) || (mThreadStatus == THREAD_NO_RUN_NEED_TO_CHECK)) {
				if (isRunning == false) {
					mJobFinishedWhileRotating = true;
				}
			} else {
				if (mThreadStatus == THREAD_WAIT_FINISH) {
					mThreadStatus = THREAD_RUN;
				}

				switch (mCurrentStatus) {
				case STATUS_IDLE:
					mCurrentStatus = (isRunning) ? STATUS_SYNCING : STATUS_IDLE;
					break;
				case STATUS_SYNCING:
					mCurrentStatus = (isRunning) ? STATUS_REQUEST_SYNCING : STATUS_IDLE;
					break;
				case STATUS_REQUEST_SYNCING:
					if (isRunning == false) {
						int currentScreenIndex = mViewSwitcher.getCurrentScreen();
						int action = 0;
						int size = mViewSwitcher.getChildCount();
						if (mViewSwitcher.getChildCount() < MAX_TAIL_CACHE + MAX_HEAD_CACHE
								|| (mViewSwitcher.getChildCount() - currentScreenIndex - 1) < MAX_HEAD_CACHE) {
							int slideIndex = getSlideViewIndex(size - 1);
							if (mRssTemplateManager.hasSpaceToAddAtomAt(slideIndex)) {
								action = ADD_NEXT_SLIDE_VIEW;
							}
						}

						if (action == 0
								&& currentScreenIndex < MAX_TAIL_CACHE
								&& getSlideViewIndex(0) > 0) {
							action = ADD_PREV_SLIDE_VIEW;
						}

						// The follow-up task keeps STATUS_REQUEST_SYNCING, so its own end
						// re-evaluates again; status becomes idle only when nothing is left to
						// add.
						if (action != 0) {
							new RequestNextAtomTask().execute(action,
									currentScreenIndex,
									getSlideViewIndex(currentScreenIndex));
						} else {
							mCurrentStatus = STATUS_IDLE;
						}
					}
					break;
				case STATUS_RESET_ALL_VIEW:
					resetAllViews(true);
					break;
				default:
					break;
				}

				// Back to idle: a pending cursor reload runs and the need for more atoms is
				// checked.
				if (mCurrentStatus == STATUS_IDLE) {
					updateCursor(mCursorStatus);
					checkNumOfCachedAtoms();
				}
			}
		} else {
			// Finishing or with no usable cursor, status is forced to idle so nothing new starts.
			mCurrentStatus = STATUS_IDLE;
		}
	}

	/**
	 * Returns -1 when no child exists at that position or its tag is not an RssSlideView.
	 */
	private int getSlideViewIndex(final int viewIndex) {
		int slideIndex = -1;
		View v = mViewSwitcher.getChildAt(viewIndex);
		if (v != null && v.getTag() != null && v.getTag() instanceof RssSlideView) {
			slideIndex = ((RssSlideView) v.getTag()).getSlideViewIndex();
		}

		return slideIndex;
	}

	/**
	 * commit writes synchronously, so the state is stored before startAtomWebActivity finishes the
	 * activity.
	 */
	private void saveCurrentStatus() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		JSONArray arr = new JSONArray();

		int[] temp = mRssTemplateManager.getPageAtomCount();
		if (temp != null && temp.length > 0) {
			for (int index = 0; index < temp.length; index++) {
				arr.put(temp[index]);
			}
		}

		Editor editor = prefs.edit();
		editor.putString(PAGE_ARRAY, arr.toString());
		editor.putInt(CURRENT_PAGE, getSlideViewIndex(mViewSwitcher.getCurrentScreen()));
		editor.commit();

	}

	/**
	 * Returns the saved slide index, or 0. Stored page counts go to the template manager before
	 * the RESTORE_SLIDE_VIEW task uses them; malformed JSON is only logged, leaving the counts
	 * unrestored while the saved index is still returned.
	 */
	private int loadPreviousStatus() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String array = prefs.getString(PAGE_ARRAY, "");
		if (TextUtils.isEmpty(array) == false) {
			JSONArray arr;
			try {
				arr = new JSONArray(prefs.getString(PAGE_ARRAY, "[]"));
				int count = arr.length();
	
				if (count > 0) {
					int[] temp = new int[count];
					for (int index = 0; index < count; index++) {
						temp[index] = arr.getInt(index);
					}

					mRssTemplateManager.updatePageAtom(temp);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return prefs.getInt(CURRENT_PAGE, 0);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			finish();
			break;
			
		case R.id.rssViewPortraitVideoStop:
			stopPortraitVideo();
			break;

		case R.id.rss_view_footer_arrow_left:
		case R.id.rss_view_footer_arrow_right:
			final int viewIndex = mViewSwitcher.getCurrentScreen();

			// Arrow taps act only once the previous scroll has finished, and stop all media before
			// snapping one page.
			if (mViewSwitcher != null && mViewSwitcher.isScrollFinished() == true) {
				stopMedia(ALL_MEDIA);
				if (v.getId() == R.id.rss_view_footer_arrow_left
						&& viewIndex > 0) {
					mViewSwitcher.snapToScreen(viewIndex - 1);
				} else if (v.getId() == R.id.rss_view_footer_arrow_right
						&& viewIndex < mViewSwitcher.getChildCount() - 1) {
					mViewSwitcher.snapToScreen(viewIndex + 1);
				}
			}
			break;
		default:
			// Any other clicked view tagged with an RssSlideViewItem opens that item's atom.
			Object objTag = v.getTag();
			if (objTag != null && objTag instanceof RssSlideViewItem) {
				startAtomWebActivity(
						((RssSlideViewItem) objTag).getAtom().getId(),
						((RssSlideViewItem) objTag).getAtom());
			}

			break;
		}
	}

	/**
	 * Blocked during full-screen video and after one launch until the next resume. When
	 * NewsAce.isFinishActivity() is true, page state is saved and this activity finishes; onPause
	 * then skips the main screen, because mCanStartActivity is already false.
	 */
	public void startAtomWebActivity(String atomId, Atom atom) {
		if (mCanStartActivity && !isFullScreenVideo) {
			mCanStartActivity = false;

			stopMedia(MULTI_MEDIA);
			if (mDownloadProg != null) {
				mDownloadProg.show();
			}

			Intent intent = new Intent(this, RSSAtomWebActivity.class);
			intent.putExtra(RSSAtomWebActivity.ATOM_ID, atomId);
			intent.putExtra(RSSAtomWebActivity.FEED_ID,
					mSubscription.getFeedId());
			intent.putExtra(RSSAtomWebActivity.USER_ID,
					mSubscription.getAccountId());
			intent.putExtra(RSSAtomWebActivity.SUBSCRIPTION_TYPE,
					mSubscription.getType());
			mIsEnteredAtomView = true;

			startActivityForResult(intent, RC_ATOM_VIEW_ACTIVITY);
			if (NewsAce.isFinishActivity()) {
				saveCurrentStatus();
				finish();
			}
		}
	}

	/**
	 * Media may play only while resumed, without full-screen video, and while no other activity is
	 * being opened.
	 */
	public boolean canPlayMedia() {
		return mCanPlayMedia && !isFullScreenVideo && mCanStartActivity;
	}

	/**
	 * Acts only on the current page. The autoplay flag is consumed after each attempt that passes
	 * the checks.
	 */
	private void startMedia(int codeValue) {
		if (canPlayMedia() && mViewSwitcher.getChildCount() > 0
				&& mViewSwitcher.getChildAt(mViewSwitcher.getCurrentScreen()) != null) {
			final Object tag = mViewSwitcher.getChildAt(
					mViewSwitcher.getCurrentScreen()).getTag();
			if (tag != null && tag instanceof RssSlideView) {
				switch (codeValue) {
				case IMAGE_MEDIA:
					((RssSlideView) tag).startGifImage();
					break;

				case VIDEO_MEDIA:
					mVideoHandler.removeCallbacks(mVideoRun);
					((RssSlideView) tag).startVideo(mCurrentSlideItemForVideo);
					break;

				case ALL_MEDIA:
					mVideoHandler.removeCallbacks(mVideoRun);
					((RssSlideView) tag).startGifImage();
					((RssSlideView) tag).startVideo(mCurrentSlideItemForVideo);
					break;

				default:
					break;
				}
			}
			mCurrentSlideItemForVideo = false;
		}
	}

	/**
	 * Unlike startMedia, this does not check canPlayMedia. MULTI_MEDIA stops video and podcast but
	 * leaves animated GIFs running.
	 */
	public void stopMedia(int codeValue) {
		if (mViewSwitcher.getChildCount() > 0
				&& mViewSwitcher.getChildAt(mViewSwitcher.getCurrentScreen()) != null) {
			final Object tag = mViewSwitcher.getChildAt(
					mViewSwitcher.getCurrentScreen()).getTag();
			if (tag != null && tag instanceof RssSlideView) {
				switch (codeValue) {
				case ALL_MEDIA:
					stopVideo((RssSlideView) tag);
					stopPodCast((RssSlideView) tag);
					((RssSlideView) tag).stopAnimatedGifImage();
					break;
					
				case IMAGE_MEDIA:
					((RssSlideView) tag).stopAnimatedGifImage();
					break;

				case VIDEO_MEDIA:
					stopVideo((RssSlideView) tag);
					break;

				case MULTI_MEDIA:
					stopVideo((RssSlideView) tag);
					stopPodCast((RssSlideView) tag);
					break;

				default:
					break;
				}
			}
		}
	}

	/**
	 * Cancels pending autoplay; the shared controller is stopped only while it is attached to a
	 * parent.
	 */
	private void stopVideo(RssSlideView view) {
		mVideoHandler.removeCallbacks(mVideoRun);
		view.stopAndHideVideo();
		if (mSharedVideoController != null && mSharedVideoController.isPlaying()) {
			if (mSharedVideoController.getParent() != null) {
				mSharedVideoController.stopVideo();
			}

		}
	}
	
	private void stopPodCast(RssSlideView view) {
		view.hidePodCastPlayer();
		if(mMiniPodPlayer != null){
			mMiniPodPlayer.stopPodCast();
		}
	}

	/**
	 * One queued worker result: a task type and a slide index, or -1 for THREAD_IS_DONE.
	 */
	class TaskClass {
		public int mTaskType;
		public int mTaskIndex;

		public TaskClass(int taskType, int taskIndex) {
			mTaskType = taskType;
			mTaskIndex = taskIndex;
		}
	}

	private void startMainActivity() {
		if (mDownloadProg != null) {
			mDownloadProg.show();
		}

		Intent intent = new Intent(this, MainScreenActivity.class);
		// The main screen gets the account email so it can open the same account.
		intent.putExtra(MainScreenActivity.ACCOUNT_EMAIL_FROM_SLIDE_ACTIVITY, mUserInfo.getEmail());
		startActivity(intent);
	}

	/**
	 * Parameters are task type, view index and slide index. Work runs on a worker thread, results
	 * are queued through publishProgress, and the main thread applies them.
	 */
	private class RequestNextAtomTask extends AsyncTask<Integer, Integer, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			setLoadingSlideViewFlag(true);
		}

		@Override
		protected Void doInBackground(Integer... params) {
			// Prepares a Looper for the worker thread if it has none.
			if (Looper.myLooper() == null) {
				Looper.prepare();
			}
			synchronized (mLock) {
				if (isFinishing() || mCursor == null || mCursor.isClosed()) {
					return null;
				}
			}

			switch (params[0]) {
			case INIT_SLIDE_VIEW:
			case ADD_NEXT_SLIDE_VIEW:
			case RESTORE_SLIDE_VIEW:
				{
					int cachedViewIndex = 0;
					if (params[0] == ADD_NEXT_SLIDE_VIEW || params[0] == RESTORE_SLIDE_VIEW) {
						cachedViewIndex = params[2];
					}

					while (!isFinishing()
							&& mThreadStatus == THREAD_RUN
							&& cachedViewIndex <= params[2] + MAX_HEAD_CACHE) {
						// The cursor is checked and read under mLock, so onDestroy() cannot close
						// it while a slide is built from it.
						synchronized (mLock) {
							if (mCursor == null || mCursor.isClosed()) {
								break;
							}
							// Reaching the last cached page while it still has empty space fills
							// that page instead of preparing new ones.
							if (ADD_NEXT_SLIDE_VIEW == params[0]
									&& mRssTemplateManager.getCachedSlideViewCount() - 1 == cachedViewIndex
									&& mRssTemplateManager.hasLastSlideEmptyView()) {
								updateLastView();
								return null;
							}

							cachedViewIndex = mRssTemplateManager.prepareNextSlide(cachedViewIndex);
						}
						if (cachedViewIndex < 0) {
							break;
						}

						publishProgress(params[0], cachedViewIndex);
						cachedViewIndex++;
						// RESTORE stops at the end of the cached pages and then queues
						// CHECK_CACHED_VIEWS so the window is topped up.
						if (params[0] == RESTORE_SLIDE_VIEW
								&& cachedViewIndex == mRssTemplateManager.getCachedSlideViewCount()) {
							break;
						}
					} 
					
					if (params[0] == RESTORE_SLIDE_VIEW) {
						publishProgress(CHECK_CACHED_VIEWS, cachedViewIndex);
					}
				}
				break;

			case ADD_PREV_SLIDE_VIEW:
				// Prepares pages before the first attached one while the starting view index is
				// below MAX_TAIL_CACHE. Example: first attached slide 5 from view 0 prepares slide
				// 4, and then the index reaches 1 and the loop ends.
				int cacheIndex = getSlideViewIndex(0) - 1;
				int currentViewIndex = params[1];
				while (!isFinishing() && mThreadStatus == THREAD_RUN
						&& currentViewIndex < MAX_TAIL_CACHE
						&& cacheIndex >= 0) {
					synchronized (mLock) {
						if (mCursor == null || mCursor.isClosed()) {
							break;
						}
					}
					mRssTemplateManager.preparePrevSlide(cacheIndex);
					publishProgress(params[0], cacheIndex);
					currentViewIndex++;
					cacheIndex--;
				}
				break;
			}

			return null;
		}

		/**
		 * Three outcomes: a new page was created, so it is attached and the cache checked; the
		 * last page still has space, so more atoms are requested; or the space is full, so the
		 * cache is checked. The middle case downgrades STATUS_REQUEST_SYNCING so no follow-up task
		 * starts.
		 */
		private void updateLastView() {
			boolean isNewView = mRssTemplateManager.fillLastSlideEmptyView();
			final int lastUpdatedIndex = mRssTemplateManager
					.getCachedSlideViewCount() - 1;
			if (isNewView) {
				publishProgress(ADD_NEXT_SLIDE_VIEW, lastUpdatedIndex);
				publishProgress(CHECK_CACHED_VIEWS, lastUpdatedIndex);
			} else if (mRssTemplateManager.hasLastSlideEmptyView()) {
				if (mCurrentStatus == STATUS_REQUEST_SYNCING) {
					mCurrentStatus = STATUS_SYNCING;
				}
				publishProgress(REQUEST_MORE_ITEMS, lastUpdatedIndex);
			} else {
				publishProgress(CHECK_CACHED_VIEWS, lastUpdatedIndex);
			}

		}

		/**
		 * Runs on the main thread, so entries queue and drain in order with the UI.
		 */
		@Override
		protected void onProgressUpdate(Integer... progress) {
			addToTaskList(progress[0], progress[1]);
			checkTaskList();
		}

		/**
		 * Finished and cancelled tasks both queue the THREAD_IS_DONE entry, which ends the task's
		 * status.
		 */
		@Override
		protected void onPostExecute(Void params) {
			addToTaskList(THREAD_IS_DONE, -1);
			checkTaskList();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			addToTaskList(THREAD_IS_DONE, -1);
			checkTaskList();
		}
	};

	public Bitmap getAdBitmap() {
		return mAdBmp;
	}

	/**
	 * Returns the atom ids of the current page, skipping ad items, or null when there is no
	 * current page or it has no tag.
	 */
	private ArrayList<String> getCurrentSlideAtomList() {
		ArrayList<String> ret;
		if (mViewSwitcher == null || mViewSwitcher.getCurrentView() == null) {
			ret = null;
		} else  {
			ret = new ArrayList<String>();
			RssSlideView sv = (RssSlideView) mViewSwitcher.getCurrentView().getTag();
			if (sv == null) {
				ret = null;
			} else {
				ArrayList<RssSlideViewItem> list = sv.getSlideItemList();
				for (RssSlideViewItem item : list) {
					if (!item.isAdSlide()) {
						ret.add(item.getAtom().getId());
					}
				}
			}
		}

		return ret;
	}

	public boolean isRecommended() {
		return mSubscription != null
				&& mSubscription.getType() == Subscription.TYPE_RECOMMEND;
	}

	/**
	 * Bit flag tested in the settings result code.
	 */
	private static final int RESULT_TEXT_SIZE_CHANGED = 0x2;

	/**
	 * Applies the current font size to the header, footer and date, then to every attached page.
	 */
	private void updateTextSize() {
		mHeaderTextView.setTextSize(mSizeUtil.getAtomFootHeadTextSize());
		mFooterTextView.setTextSize(mSizeUtil.getAtomFootHeadTextSize());
		mHeaderDateTimeView.setTextSize(mSizeUtil.getAtomFootHeadTextSize());

		int size = mViewSwitcher.getChildCount();
		for (int i = 0; i < size; i++) {
			View v = mViewSwitcher.getChildAt(i);
			if (v == null) {
				break;
			}
			Object tag = v.getTag();
			if (tag != null && tag instanceof RssSlideView) {
				((RssSlideView) tag).updateTextSize();
			}
		}
	}

	/**
	 * Locks or unlocks the screen orientation.
	 * 
	 * @param status
	 *            flags for screen locked or unlocked
	 */
	public void updateScreenStatus(int status) {
		// Locking pins the current rotation and unlocking clears the request; a repeated status is
		// a no-op.
		if (mScreenStatus != status) {
			if (status == SCREEN_LOCKED) {
				setRequestedOrientation(Util.getScreenRotation());
				mScreenStatus = SCREEN_LOCKED;
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				mScreenStatus = SCREEN_UNLOCKED;
			}
		}
	}

	/**
	 * Star states are refreshed only on devices with hover support.
	 */
	private void updateStarStatus() {
		if (Util.isHoverFunctionSupported()) {
			mRssTemplateManager.updateStar();
		}
	}

	/**
	 * If the current account or locale differs from this activity's, it sets result 4, finishes
	 * and returns true.
	 */
	private boolean checkNeedNewMainLayout() {
		if (mUserInfo.getEmail().equalsIgnoreCase(Preferences.getCurrentAccount()) == false
				|| mLocale.equals(Preferences.getLocaleCode()) == false) {
			setResult(4);
			finish();
			return true;
		}

		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key cancels pending autoplay, blocks atom launches until resume and opens
		// settings.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (mVideoHandler != null && mVideoRun != null) {
				mVideoHandler.removeCallbacks(mVideoRun);
			}
			
			mCanStartActivity = false;
			Intent intent = new Intent(this, com.alvoro.newsace.ui.Preferences.class);
			startActivityForResult(intent, Preferences.RC_SETTING);
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case RC_ATOM_VIEW_ACTIVITY:
			// A successful atom view result closes this activity too.
			if (resultCode == RESULT_OK) {
				finish();
			}
			break;
		case Preferences.RC_SETTING:
			if (checkNeedNewMainLayout() == false) {
				// Text is updated only when the settings result has the text-size bit set and no
				// new main layout is needed.
				if ((resultCode & RESULT_TEXT_SIZE_CHANGED) != 0) {
					updateTextSize();
				}
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	/**
	 * MediaMgr gets the current feed and the on-screen atom ids, or null when no page is shown.
	 */
	private void setCurrentAtomListForUpdate() {
		ArrayList<String> atomList = getCurrentSlideAtomList();
		if (mSubscription != null) {
			MediaMgr.getInstance().setCurrentFeedId(mSubscription.getFeedId());
		}
		
		MediaMgr.getInstance().setCurrentAtomList(atomList);
	}

	/**
	 * Hits only the bottom 35% band of a visible, ready web video controller. Example: top 100,
	 * height 400 gives bottom 500 and band top 500 - 140 = 360, so y from 360 to 500 inside the
	 * width counts.
	 */
	public boolean isVideoControllerTouch(float x, float y) {
		if (mSharedVideoController != null
				&& mSharedVideoController.isWebVideoAndReady()
				&& mSharedVideoController.getVisibility() == View.VISIBLE) {
			int loc[] = new int[2];
			mSharedVideoController.getLocationOnScreen(loc);
			int bottomy = loc[1] + mSharedVideoController.getMeasuredHeight();
			int leftx = loc[0];
			int rightx = leftx + mSharedVideoController.getMeasuredWidth();
			float touchTop = bottomy - mSharedVideoController.getMeasuredHeight() * FLASH_CONTROL_AREA_RATIO;
			return ((x > leftx && x < rightx) && (y <= bottomy && y >= touchTop));
		}
		
		return false;
	}
	
	/**
	 * Hits only the upper half of the visible podcast player. Example: top 800, height 200 accepts
	 * y from 800 to 900.
	 */
	public boolean isPodCastControllerTouch(float x, float y) {
		if (mMiniPodPlayer != null
				&& mMiniPodPlayer.getVisibility() == View.VISIBLE) {
			int[] location = new int[2];
			mMiniPodPlayer.getLocationOnScreen(location);
			int viewX = location[0];
			int viewY = location[1];
			int footViewX = viewX + mMiniPodPlayer.getWidth();
			int footViewY = viewY + (mMiniPodPlayer.getHeight() / 2);
	
			return !(x < viewX || x > footViewX || y < viewY || y > footViewY);
		}
		
		return false;
	}

	/**
	 * Registered in onCreate and unregistered in onDestroy.
	 */
	private void initReceiver() {
		/**
		 * If screen is unlocked during playing video,
		 * VideoController restart media player
		 * */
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
	
	/**
	 * Detect unlocked screen and execute media
	 */
	private class ScreenReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Unlocking the keyguard resumes the video controller, which onResume skips while
			// locked.
			if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
				if (mSharedVideoController != null) {
					mSharedVideoController.onResume();
				}
			}
		}
	}
	/**
	 * The controller is detached from its current parent first, since a view can have only one
	 * parent, then shown in the portrait overlay and started with the media.
	 */
	private void playVideoPortraitMode(Media videoMedia) {
		if (mSharedVideoController != null) {
			{
				ViewParent parent = mSharedVideoController.getParent();
				if (parent != null) {
					((ViewGroup)parent).removeView(mSharedVideoController);
				}
			}
			mPortraitVideoRoot.setVisibility(View.VISIBLE);
			mPortraitVideoContainer.addView(mSharedVideoController, 0);
			mSharedVideoController.setVisibility(View.VISIBLE);
			mSharedVideoController.startVideoWithMedia(videoMedia);
		}
	}
	
	/**
	 * Set from outside; onResume resets it. While true, media start and atom launches are blocked.
	 */
	private boolean isFullScreenVideo = false;
	public void setIsFullScreenVideo(boolean isFullScreen) {
		isFullScreenVideo = isFullScreen;
	}
	public boolean isFullScreenVideo() {
		return isFullScreenVideo;
	}
	
	/**
	 * removeAllViews detaches the controller; the next playVideoPortraitMode adds it again.
	 */
	private void stopPortraitVideo() {
		mSharedVideoController.stopVideo();
		mPortraitVideoRoot.setVisibility(View.GONE);
		mPortraitVideoContainer.removeAllViews();
	}
	
	@Override
	public void onBackPressed() {
		// Back first closes the portrait video overlay and only then leaves the activity.
		if (mPortraitVideoRoot.getVisibility() == View.VISIBLE) {
			stopPortraitVideo();
		} else {
			super.onBackPressed();
		}
	}
	
	/**
	 * The thumbnail's offset is summed up the parent chain until the page inside the switcher is
	 * reached. Its drawing cache is scaled to screen width, for example 240x135 on a 1080 screen
	 * giving ratio 4.5 and height 607, and centered vertically. Over 500 ms it grows from the
	 * thumbnail's spot, then the overlay hides and the video plays; without a snapshot it plays at
	 * once.
	 */
	public void startVideoAnimation(final ViewGroup thumbContainer, final Media media) {
		mVideoAnimViewContainer.setVisibility(View.VISIBLE);
		int left = thumbContainer.getLeft();
		int top = thumbContainer.getTop();
		
		// Set initial animation position and size
		ViewParent parent = thumbContainer.getParent();
		while (parent != null && parent instanceof ViewGroup) {
			left += ((ViewGroup)parent).getLeft();
			top += ((ViewGroup)parent).getTop();
			parent = parent.getParent();
			if (parent.getParent() instanceof RSSViewSwitcher) {
				break;
			}
		}
		thumbContainer.setDrawingCacheEnabled(true);
		Bitmap thumbnail = thumbContainer.getDrawingCache();
		if (thumbnail == null) {
			mVideoAnimViewContainer.setVisibility(View.GONE);
			playVideoPortraitMode(media);
			return;
		}
		float thumbWidth = thumbnail.getWidth();
		float thumbHeight = thumbnail.getHeight();
		mVideoAnimView.setImageBitmap(thumbnail);
		
		int screenWidth = Util.getScreenWidth();
		float ratio = screenWidth/thumbWidth;
		int animViewHeight = (int) (thumbHeight * ratio);
		int animViewWidth = screenWidth;
		RelativeLayout.LayoutParams rlp = (android.widget.RelativeLayout.LayoutParams) mPortraitVideoContainer.getLayoutParams();
		rlp.width = screenWidth;
		// The portrait video container is sized to screen width times NewsAce.mVideoRatio.
		rlp.height = (int) (screenWidth * NewsAce.mVideoRatio);
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mVideoAnimView.getLayoutParams();
		lp.width = animViewWidth;
		lp.height = animViewHeight;
		lp.topMargin = (Util.getScreenHeight() - animViewHeight) / 2;
		
		int animStartX = left;
		int animStartY = (int) (top - ((Util.getScreenHeight() - thumbHeight * ratio) / 2));
		
		AnimationSet animSet = new AnimationSet(true);
		animSet.setDuration(VIDEO_ANIMATION_DURATION);
		TranslateAnimation ta = new TranslateAnimation(Animation.ABSOLUTE, animStartX*ratio, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, animStartY*ratio, Animation.ABSOLUTE, 0);
		ScaleAnimation sa = new ScaleAnimation(1/ratio, 1, 1/ratio, 1, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
		animSet.addAnimation(ta);
		animSet.addAnimation(sa);
		animSet.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				mVideoAnimViewContainer.setVisibility(View.GONE);
				playVideoPortraitMode(media);
			}
		});
		mVideoAnimView.startAnimation(animSet);
	}
	public static UserInfo getUserInfo() {
		return mUserInfo;
	}
	
	public static String getFeedName() {
		return mFeedName;
	}

	/**
	 * Gives other code the same monitor that guards the cursor here.
	 */
	public LockClass getLock() {
		return mLock;
	}
	
	public void updateStarImageOnBubble() {
		if (mHoverBubbleLayout != null) {
			mHoverBubbleLayout.updateStarImage();
		}
	}
	
	public void updateSaveImageOnBubble() {
		if (mHoverBubbleLayout != null) {
			mHoverBubbleLayout.updateSaveImage();
		}
	}
	
	public Subscription getSubscription() {
		return mSubscription;
	}

	/**
	 * Runs only when the gesture preference is not disabled. The listener starts on the main
	 * looper if the hand primitive is available; otherwise, or on any exception, both gesture
	 * fields end up null.
	 */
	private void initGesture() {
		if (Preferences.getUseGesture() != Preferences.DISABLE_GESTURE) {
			mGesture = new Sgesture();
			try {
				mGesture.initialize(this);
				if (mGesture.isFeatureEnabled(Sgesture.TYPE_HAND_PRIMITIVE)) {
					mSgestureHand = new SgestureHand(Looper.getMainLooper(),
							mGesture);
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

	private void deinitGesture() {
		// Stops the hand listener before the gesture fields are cleared; onResume and onDestroy
		// both call this.
		if (mSgestureHand != null) {
			mSgestureHand.stop();
			mSgestureHand = null;
		}
		mGesture = null;
	}

	private SgestureHand.ChangeListener changeHandListener = new SgestureHand.ChangeListener() {
		@Override
		public void onChanged(SgestureHand.Info info) {
			// Direction 1 moves to the next page when one exists; direction 3 moves back unless
			// the first page is showing.
			int dir = Util
					.getGestureDirectionByScreenOrientation(info.getAngle());
			if ((dir == 1)
					&& mViewSwitcher.hasNextScreen()) {
				mViewSwitcher.snapToScreen(mViewSwitcher.getCurrentScreen() + 1);
			} else if ((dir == 3)
					&& mViewSwitcher.getCurrentScreen() > 0) {
				mViewSwitcher.snapToScreen(mViewSwitcher.getCurrentScreen() - 1);
			}
		}
	};
	
	/**
	 * Any change under system settings refreshes the shared video controller's volume bar.
	 */
	class SettingsContentObserver extends ContentObserver {
		public SettingsContentObserver(Handler handler) {
			super(handler);
		}

		@Override
		public boolean deliverSelfNotifications() {
			return super.deliverSelfNotifications();

		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			if (mSharedVideoController != null) {
				mSharedVideoController.updateVolumeBar();
			}
		}
	}
}
