/*
 * Serves as both the settings screen and an app-wide static store of preference values kept in the
 * default SharedPreferences. The static getters and setters resolve those preferences through the
 * Context passed to init, so init must run before any of them. The activity loads the preference
 * XML, removes entries the device or build does not support, fills summaries on resume, and
 * refreshes them through the change listener whenever a key is written. Clicks open custom list
 * dialogs that write ints directly, and the static mDialogOpened flag stops a second dialog from
 * opening until a close message clears it. A chain of dialogs edits download schedules (list,
 * editor, feed picker) around one ScheduleData and saves it through DbMgr; the changes that matter
 * to the caller come back as a bitmask through setResult.
 */
package com.alvoro.newsace.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.flurry.android.FlurryAgent;
import com.alvoro.newsace.NewsAce;
import com.alvoro.newsace.R;
import com.alvoro.newsace.data.ScheduleData;
import com.alvoro.newsace.data.ScheduleFeedInfo;
import com.alvoro.newsace.data.Tag;
import com.alvoro.newsace.data.UserInfo;
import com.alvoro.newsace.trans.DbMgr;
import com.alvoro.newsace.trans.MediaMgr;
import com.alvoro.newsace.trans.RssApi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

/**
 * Implements the shared-preference listener itself so that onResume can register the activity and
 * every written key is sent to mySetSummary.
 */
public class Preferences extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Holds the current account string; getCurrentAccount and the schedule code treat an empty
	 * string as no account being signed in.
	 */
	public static final String PREF_ACCOUNT_ID = "pref_account_id";
	public static final String PREF_FONT_SIZE = "pref_key_font_size";
	public static final String PREF_NOTIFICATION = "pref_key_notification";
	public static final String PREF_EXPIRATION = "pref_key_delete_old_post";
	public static final String PREF_DOWNLOAD_IMAGE = "pref_key_download_images";
	public static final String PREF_VIDEO_AUTO_PLAY = "pref_key_video_auto_play";
	public static final String PREF_MARKET_URL = "market_url";
	public static final String PREF_FLASHPLAYER_IC_URL = "flashplayer_ic_url";
	public static final String PREF_FLASHPLAYER_HC_URL = "flashplayer_hc_url";
	public static final String PREF_FLASH_ALERT = "pref_key_flash_alert";
	public static final String PREF_NETWORK_USE_ALERT = "pref_key_network_use_alert";
	public static final String PREF_FEED_DELETE_ALERT = "pref_key_feed_delete_alert";
	public static final String PREF_FOLDER_DELETE_ALERT = "pref_key_folder_delete_alert";
	public static final String PREF_XMOBILE_VERSION = "xMobileVer";
	public static final String PREF_LOCALE_ID = "pref_key_locale_id";
	/**
	 * These two are prefixes: a user's email is appended to form a per-user key, so each account
	 * keeps its own recommend tag and folder.
	 */
	public static final String PREF_CUR_RECOMMEND_TAG = "recommend_tag_";
	public static final String PREF_CUR_USER_FOLDER = "user_folder_";
	public static final String PREF_WITHOUT_ACCOUNT = "pref_key_without_account";
	/**
	 * These also end in an underscore so a suffix can be appended to form a full key; this class
	 * appends nothing to them itself.
	 */
	public static final String PREF_LAST_NOTIFICATION_VERSION = "notification_version_";
	public static final String PREF_LAST_RECOMMEND_JSON_VERSION = "recommend_json_version_";
	public static final String PREF_CL_CITYSTR = "pref_key_cl_citystr";
	public static final String PREF_CL_CITYURL = "pref_key_cl_cityurl";
	public static final String PREF_CL_CATEGORY = "pref_key_cl_category";
	public static final String PREF_WIDGET_REFRESH_INTERVAL = "pref_key_widget_refresh_interval";
	public static final String PREF_SCHEDULE_DOWNLOAD = "pref_key_schedule_download";
	public static final String PREF_GOOGLE_IMPORTABLE = "pref_key_google_importable";
	public static final String PREF_GOOGLE_IMPORT_ALERT = "pref_key_google_import_alert";
	public static final String PREF_CONTACT_EMAIL= "contact_email";
    /**
     * Format strings that take a widget id through %d; for widget 7 the first gives
     * "LastUpdateByWidgetId_7".
     */
    public static final String PREF_LASTUPDATE_BY_WIDGET_ID_FORMAT = "LastUpdateByWidgetId_%d";
	public static final String PREF_SUBSCRIPTION_BY_WIDGET_ID_FORMAT = "SubscriptionIdByWidgetId_%d";
	public static final String PREF_USE_GESTURE = "pref_use_gesture";
	public static final String PREF_NOTE_MODE_HELP_VIEWED = "pref_note_mode_help_viewed";
	public static final String PREF_NOTE_MODE = "pref_note_mode";
	public static final String PREF_PHOTO_SEARCH = "pref_photo_search";
	public static final String PREF_SOUND_EFFECT = "pref_key_sound_effect";
	public static final String PREF_API_VER = "pref_api_ver";
	public static final String PREF_VIEW_MODE = "pref_key_view_mode";
	public static final String PREF_HELP = "pref_key_help";
	public static final String PREF_SHARE_IMAGE_QUALITY = "pref_key_share_image_quality";
	public static final String PREF_SHOW_SHARE_IMAGE_QUALITY_DIALOG = "pref_show_share_image_quality_dialog";
	/**
	 * Intent extra read in onCreate; when it is false, onResume removes the account, locale and
	 * view-mode entries from the screen.
	 */
	public static final String ENABLE_USER_INFO_UPDATE = "enableUserInfoUpdate";

	/**
	 * Keys for a tri-state support status stored as an int (UNKNOWN 0 by default, TRUE 1, FALSE
	 * -1) and a separate boolean enabled flag.
	 */
	public static final String SCANVAS_SUPPORT_STATUS = "scanvas_support_status";
	public static final String SCANVAS_SUPPORT_CHECK_COUNT = "scanvas_support_check_count";
	public static final String SCANVAS_ENABLED_STATUS = "scanvas_enabled_status";

	/**
	 * Request code for LoginActivity; onActivityResult acts only on this code.
	 */
	public static final int RC_ADD_ACCOUNT = 3000;
	public static final int RC_SETTING = 3001;
	

	public static final String PREF_ABOUT = "pref_key_about";
	public static final String PREF_AUTOSYNC_INTERVAL = "pref_key_auto_sync_interval";
 
	/**
	 * The numeric values below are what get stored as ints. changeListPrefSummary and the list
	 * dialogs match them against the resource int arrays, so a stored value has to appear in the
	 * matching array.
	 */
	public static final int FONT_SIZE_SMALL = 0;
	public static final int FONT_SIZE_MEDIUM = 1;
	public static final int FONT_SIZE_LARGE = 2;
	public static final int SYNC_INTERVAL_20_MIN = 20;
	public static final int SYNC_INTERVAL_40_MIN = 40;
	public static final int SYNC_INTERVAL_1_HOUR = 60;
	public static final int DELETE_A_DAY_OLD_POST = 1;
	public static final int DELETE_3_DAYS_OLD_POST = 3;
	public static final int DELETE_A_WEEK_OLD_POST = 7;
	public static final int DOWNLOAD_DEFAULT = 2;
	public static final int VIDEO_AUTO_PLAY_DEFAULT = 2;
	/**
	 * For these on/off options 2 means enabled and 1 means disabled, so a stored 0 matches
	 * neither.
	 */
	public static final int ENABLE_VIDEO_AUTO_PLAY = 2;
	public static final int DISABLE_VIDEO_AUTO_PLAY = 1;
	public static final int ENABLE_GESTURE = 2;
	public static final int DISABLE_GESTURE = 1;
	public static final int ENABLE_PHOTO_SEARCH = 2;
	public static final int DISABLE_PHOTO_SEARCH = 1;
	public static final int ENABLE_SOUND_EFFECT_PLAY = 2;
	public static final int DISABLE_SOUND_EFFECT_PLAY = 1;
	public static final int GESTURE_DEFAULT = DISABLE_GESTURE;
	public static final int PHOTO_SEARCH_DEFAULT = ENABLE_PHOTO_SEARCH;
	/**
	 * Note mode uses 0 (off), 1 (pen only) and 2 (finger). getNoteMode uses the default of 2 only
	 * when hover is supported and uses 0 otherwise.
	 */
	public static final int NOTE_MODE_DEFAULT = 2;
	public static final int DISABLE_NOTE_MODE = 0;
	public static final int NOTE_MODE_ONLY_PEN = 1;
	public static final int NOTE_MODE_USE_FINGER = 2;
	public static final int ENABLE_MEDIA_DOWNLOAD = 2;
	public static final int DISABLE_MEDIA_DOWNLOAD = 1;
	public static final int FLASH_PLUGIN_DEFAULT = 2;
	public static final int FONT_SIZE_DEFAULT = 1;
	public static final int SOUND_EFFECT_PLAY_DEFAULT = 1;
	public static final int WIDGET_REFRESH_DEFAULT = 10;
	public static final int WIDGET_REFRESH_5SEC = 5;
	public static final int WIDGET_REFRESH_10SEC = 10;
	public static final int WIDGET_REFRESH_15SEC = 15;
	public static final int WIDGET_REFRESH_20SEC = 20;
	/**
	 * The Message.what value that mDialogCloseHandler treats as a request to clear mDialogOpened.
	 */
	public static final int DIALOG_CLOSE_AND_PERMIT_NEW_DIALOG = 1;
	public static final int MEDIA_DOWNLOAD_WIFI_MODE = 3;
	public static final int ENABLE_FLASH_PLUGIN = 2;
	public static final int DISABLE_FLASH_PLUGIN = 1;
	public static final int FLASH_PLUGIN_NOT_INSTALLED = 3;
	public static final int SYNC_INTERVAL_DEFAULT = SYNC_INTERVAL_1_HOUR;
	public static final int FEED_EXPIRATION_DEFAULT = 7;
	/**
	 * Constants for the tri-state support status stored under SCANVAS_SUPPORT_STATUS.
	 */
	public static final int SCANVAS_SUPPORT_MAX_CHECK_COUNT = 3;
	public static final int SCANVAS_SUPPORT_UNKNOWN = 0;
	public static final int SCANVAS_SUPPORT_TRUE = 1;
	public static final int SCANVAS_SUPPORT_FALSE = -1;
	public static final int VIEW_MODE_DEFAULT = 0;
	public static final int SHARE_IMAGE_QUALITY_DEFAULT = 30;
	public static final int VIEW_MODE_PHONE = 0;
	public static final int VIEW_MODE_TABLET = 1;

	/**
	 * Bit flags OR-ed into mResult and returned through setResult. If both font size and login
	 * mode changed, the result is 0x02 | 0x04 = 6.
	 */
	public static final int FONT_SIZE_CHANGED = 0x02;
	public static final int LOGIN_MODE_CHANGED = 0x04;
	public static final int VIEW_MODE_CHANGED = 0x08;
	
	/**
	 * Set only by init. Every static helper casts it to ContextWrapper and uses its base context,
	 * so it must be non-null and a ContextWrapper such as an Activity or Application.
	 */
	private static Context mContext = null;
	/**
	 * The live activity instance; the locale-change thread and the feed rows cast it to Activity.
	 */
	private static Context mPreferenceContext = null;
	/**
	 * Static gate on onPreferenceTreeClick. A click sets it; it is cleared by the close message,
	 * by dismiss listeners, by early-exit paths, and on every onResume.
	 */
	private static boolean mDialogOpened = false;
	/**
	 * Font size as it was at onCreate; mySetSummary compares against it to decide whether
	 * FONT_SIZE_CHANGED is set.
	 */
	private int mCurrentFontSize;
	/**
	 * Accumulated result bitmask built from the *_CHANGED flags.
	 */
	private int mResult = 0;
	/**
	 * The without-account state captured at creation; onActivityResult compares against it to
	 * detect a login mode switch.
	 */
	private boolean mIsWithoutAccount = false;
	/**
	 * Created lazily by showScheduleDownloadDialog and shared with ScheduleFeedList and
	 * addFeedToLayout, so the schedule editor must open before any feed row is drawn.
	 */
	private LogoLoader mLogoLoader = null;
	private boolean mShowUserInfoMenus = false;
	/**
	 * Built once and then reused, so the help text is the one fetched the first time the dialog
	 * was created.
	 */
	private Dialog mOpmlImportDialog = null;

	/**
	 * Receives the cancel and dismiss messages of the preference and schedule-list dialogs; only
	 * what == 1 clears the gate, and every other code is ignored.
	 */
	public static Handler mDialogCloseHandler = new Handler() {
		public void handleMessage(Message message) {
			switch (message.what) {
			case DIALOG_CLOSE_AND_PERMIT_NEW_DIALOG:
				mDialogOpened = false;
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Written by the locale-change worker thread and read on the UI thread; entries 0 and 1 are
	 * passed to Util.showSyncMessage.
	 */
	private ArrayList<String> mInitRecommendListResult = null;

	
	/**
	 * Ends the analytics session opened in onStart, under the same NewsAce.isUseStat condition.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (NewsAce.isUseStat()) {
			FlurryAgent.onEndSession(this);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (NewsAce.isUseStat()) {
			FlurryAgent.onStartSession(this, NewsAce.mFlurryAgentKey);
			// Allows 10 * 1000 = 10000 ms between pages before the analytics library starts a new
			// session.
			FlurryAgent.setContinueSessionMillis(10 * 1000);
			FlurryAgent.onPageView();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is added, so this comes before
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		mPreferenceContext = this;
		// Reads through mContext, so init must already have been called by this point.
		mIsWithoutAccount = getWithoutAccount();

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Clears FORCE_NOT_FULLSCREEN so that it cannot override the FULLSCREEN flag added just
		// above.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);	
		setContentView(R.layout.settings);
    	// Looks up R.id.root, so it can only run after setContentView.
    	changeRootBgImage();
    	
		if (NewsAce.HasBackKey()) {
			findViewById(R.id.back_btn).setVisibility(View.GONE);
		}

		// Must run before the removals below, because findPreference returns nothing until the XML
		// is loaded.
		addPreferencesFromResource(R.xml.preferences);

		// Remove widget_refresh_interval option, if it is not pro
		if (!NewsAce.isPro() || NewsAce.isKindle() || NewsAce.isNook() || NewsAce.isBB()) {
			Preference removePref = findPreference(PREF_WIDGET_REFRESH_INTERVAL);
			getPreferenceScreen().removePreference(removePref);
		}

		// Remove schedule_download option, if it is not pro
		if (!NewsAce.isPro()) {
			Preference removePref = findPreference(PREF_SCHEDULE_DOWNLOAD);
			getPreferenceScreen().removePreference(removePref);			
		}
		
		// Remove photo search option, if it is not pro
		if (!NewsAce.isPro() || !NewsAce.isUsePhotoSearch()) {
			Preference removePref = findPreference(PREF_PHOTO_SEARCH);
			getPreferenceScreen().removePreference(removePref);			
		}
		
		// The view-mode choice is kept only on phone-tablet sized screens.
		if (!Util.isPhoneTabletSize()) {
			Preference removePref = findPreference(PREF_VIEW_MODE);
			getPreferenceScreen().removePreference(removePref);			
		}
		
		// Remove gesture options, if it is not supported device
		if (!Util.isGestureSupported()) {
			Preference removePref = findPreference(PREF_USE_GESTURE);
			getPreferenceScreen().removePreference(removePref);			
		}
		
		// Without hover support, gesture use is written as disabled in the stored prefs and the
		// note-mode entry is dropped.
		if (!Util.isHoverFunctionSupported()) {
			setUseGesture(DISABLE_GESTURE);
			Preference removePref = findPreference(PREF_NOTE_MODE);
			getPreferenceScreen().removePreference(removePref);			
		}

		mCurrentFontSize = getFontSize();
		Intent intent = getIntent();
		// Defaults to false, which hides the account, locale and view-mode entries in onResume.
		mShowUserInfoMenus = intent.getBooleanExtra(ENABLE_USER_INFO_UPDATE, false);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The user-info summaries are filled only when those entries are kept; otherwise the block
		// at the end of this method removes them.
		if (mShowUserInfoMenus) {
			mySetSummary(PREF_ACCOUNT_ID);
			mySetSummary(PREF_LOCALE_ID);

			if (Util.isPhoneTabletSize()) {
				mySetSummary(PREF_VIEW_MODE);						
			}
		}
		
		mySetSummary(PREF_FONT_SIZE);
		mySetSummary(PREF_DOWNLOAD_IMAGE);
		mySetSummary(PREF_EXPIRATION);
		mySetSummary(PREF_SOUND_EFFECT);		
		// Uses the same conditions as the removals in onCreate, so mySetSummary never targets a
		// preference that is no longer on the screen.
		if (NewsAce.isPro()) {
			if (!NewsAce.isKindle() && !NewsAce.isNook() && !NewsAce.isBB()) {
				mySetSummary(PREF_WIDGET_REFRESH_INTERVAL);												 
			}
			mySetSummary(PREF_SCHEDULE_DOWNLOAD);			
			if (NewsAce.isUsePhotoSearch()) {
				mySetSummary(PREF_PHOTO_SEARCH);			
			}
		}
		
		if (Util.isGestureSupported()) {
			mySetSummary(PREF_USE_GESTURE);
		}
		if (Util.isHoverFunctionSupported()) {
			mySetSummary(PREF_NOTE_MODE);
		}
		// The video option is removed here instead of in onCreate; the null check covers later
		// resumes, when it is already gone.
		if (NewsAce.hasFlashplayer()) {
			mySetSummary(PREF_VIDEO_AUTO_PLAY);
		} else {
			Preference removePref = findPreference(PREF_VIDEO_AUTO_PLAY);
			if (removePref != null) {
				getPreferenceScreen().removePreference(removePref);	
			}
		}
		
		mySetSummary(PREF_SHARE_IMAGE_QUALITY);
		mySetSummary(PREF_ABOUT);
		// Registered only after the summaries are filled; from here on, each written key updates
		// its own summary until onPause unregisters the listener.
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
		
		// Resets the gate on every resume, so a click is accepted again after returning from an
		// activity that the click launched.
		mDialogOpened = false;
		
		// Runs after the summary calls, which skipped these keys when mShowUserInfoMenus is false,
		// so nothing dereferences the removed entries.
		if (!mShowUserInfoMenus) {
			Preference removePref = findPreference(PREF_ACCOUNT_ID);
			if (removePref != null) {
				getPreferenceScreen().removePreference(removePref);	
			}
			
			removePref = findPreference(PREF_LOCALE_ID);
			if (removePref != null) {
				getPreferenceScreen().removePreference(removePref);	
			}
			
			if (Util.isPhoneTabletSize()) {
				removePref = findPreference(PREF_VIEW_MODE);
				if (removePref != null) {
					getPreferenceScreen().removePreference(removePref);	
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the registration in onResume, so no summaries are updated while the screen is
		// not in front.
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.gc();
	}

	/**
	 * Must be called with a ContextWrapper before any static getter or setter; until then mContext
	 * is null.
	 */
	public static void init(Context context) {
		mContext = context;
	}

	/**
	 * Each helper fetches the default SharedPreferences afresh through mContext. The setters use
	 * commit, which writes synchronously before returning.
	 */
	private static boolean getPrefBoolean(String key, boolean defaultVal) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(((ContextWrapper) mContext).getBaseContext());
		return prefs.getBoolean(key, defaultVal);
	}

	private static void setPrefBoolean(String key, boolean value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(((ContextWrapper) mContext).getBaseContext());
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	private static int getPrefInt(String key, int defaultVal) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(((ContextWrapper) mContext).getBaseContext());
		return prefs.getInt(key, defaultVal);
	}

	private static void setPrefInt(String key, int value) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(((ContextWrapper) mContext)
						.getBaseContext());
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	private static long getPrefLong(String key, long defaultVal) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(((ContextWrapper) mContext).getBaseContext());
		return prefs.getLong(key, defaultVal);
	}

	private static void setPrefLong(String key, long value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(((ContextWrapper) mContext).getBaseContext());
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(key, value);
		editor.commit();		
	}

	private static String getPrefString(String key, String defaultVal) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(((ContextWrapper) mContext).getBaseContext());
		return prefs.getString(key, defaultVal);
	}

	private static void setPrefString(String key, String value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(((ContextWrapper) mContext).getBaseContext());
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, value);
		editor.commit();
	}

	public static boolean getNotificationEnabled() {
		return getPrefBoolean(PREF_NOTIFICATION, false);
	}
	
	public static int getFontSize() {
		return getPrefInt(PREF_FONT_SIZE, FONT_SIZE_DEFAULT);
	}
	
	/**
	 * This key is a literal rather than one of the constants above.
	 */
	public static boolean getSavingPassword() {
		return getPrefBoolean("pref_key_save_password", false);
	}
	
	public static int getDownloadImages() {
		return getPrefInt(PREF_DOWNLOAD_IMAGE, DOWNLOAD_DEFAULT);
	}
	
	public static int getExpiration() {
		return getPrefInt(PREF_EXPIRATION,FEED_EXPIRATION_DEFAULT);
	}
	
	public static int getWidgetRefreshInterval() {
		return getPrefInt(PREF_WIDGET_REFRESH_INTERVAL, WIDGET_REFRESH_DEFAULT);
	}
	
	public static void setWidgetRefreshInterval(int interval) {
		setPrefInt(PREF_WIDGET_REFRESH_INTERVAL, interval);
	}
	
	public static int getUsePhotoSearch() {
		return getPrefInt(PREF_PHOTO_SEARCH, PHOTO_SEARCH_DEFAULT);
	}
	
	public static void setUsePhotoSearch(int value) {
		setPrefInt(PREF_PHOTO_SEARCH, value);
	}
	
	public static int getUseGesture() {
		if (Util.isGestureSupported()) {
		}
		// Returns the stored value or GESTURE_DEFAULT, which is DISABLE_GESTURE (1).
		return getPrefInt(PREF_USE_GESTURE, GESTURE_DEFAULT);
	}
	
	public static void setUseGesture(int value) {
		setPrefInt(PREF_USE_GESTURE, value);
	}
	
	/**
	 * A stored value always wins; the default is 2 when hover is supported and 0 when it is not.
	 */
	public static int getNoteMode() {
		int deafultValue = NOTE_MODE_DEFAULT;
		if (!Util.isHoverFunctionSupported()) {
			deafultValue = DISABLE_NOTE_MODE;
		}
		return getPrefInt(PREF_NOTE_MODE, deafultValue);
	}
	
	public static void setNoteMode(int value) {
		setPrefInt(PREF_NOTE_MODE, value);
	}
	
	public static boolean getNoteModeHelpViewed() {
		return getPrefBoolean(PREF_NOTE_MODE_HELP_VIEWED, false);
	}
	
	public static void setNoteModeHelpViewed(boolean value) {
		setPrefBoolean(PREF_NOTE_MODE_HELP_VIEWED, value);
	}
	
	/**
	 * With no flash player this always reports disabled (1), whatever is stored.
	 */
	public static int getAutoVideoPlay() {
		if (!NewsAce.hasFlashplayer()) {
			return DISABLE_VIDEO_AUTO_PLAY;
		}
		return getPrefInt(PREF_VIDEO_AUTO_PLAY, VIDEO_AUTO_PLAY_DEFAULT);
	}
	
	public static int getSoundEffectPlay() {
		return getPrefInt(PREF_SOUND_EFFECT, SOUND_EFFECT_PLAY_DEFAULT);
	}
	
	/**
	 * Uses -1 as the "never stored" sentinel. On the first call it picks tablet (1) for tablet or
	 * phone-tablet screens and phone (0) otherwise, then persists that choice so later calls read
	 * it back.
	 */
	public static int getViewMode() {
		int viewMode = getPrefInt(PREF_VIEW_MODE, -1);
		if (viewMode == -1) {
			if ((Util.isTabletSize()) || Util.isPhoneTabletSize()) {
				viewMode = VIEW_MODE_TABLET;
			} else {
				viewMode = VIEW_MODE_PHONE;
			}
			setViewMode(viewMode);
		}
		return viewMode;
	}
	
	public static void setViewMode(int mode) {
		setPrefInt(Preferences.PREF_VIEW_MODE, mode);
	}	
	
	public static int getShareImageQuality() {
		return getPrefInt(PREF_SHARE_IMAGE_QUALITY, SHARE_IMAGE_QUALITY_DEFAULT);
	}
	
	public static String getCurrentAccount() {
		return getPrefString(PREF_ACCOUNT_ID, "");
	}
	
	public static boolean getNetworkUseAlert() {
		return getPrefBoolean(PREF_NETWORK_USE_ALERT, false);
	}
	
	public static void setNetworkUseAlert(boolean value) {
		setPrefBoolean(PREF_NETWORK_USE_ALERT, value);
	}

	public static boolean getDonotShowFeedDeleteAlert() {
		return getPrefBoolean(PREF_FEED_DELETE_ALERT, false);
	}	
	
	public static void setDonotShowFeedDeleteAlert(boolean value) {
		setPrefBoolean(PREF_FEED_DELETE_ALERT, value);
	}	
	
	public static boolean getDonotShowFolderDeleteAlert() {
		return getPrefBoolean(PREF_FOLDER_DELETE_ALERT, true);
	}	
	
	public static void setDonotShowFolderDeleteAlert(boolean value) {
		setPrefBoolean(PREF_FOLDER_DELETE_ALERT, value);
	}	
	
	public static boolean getFlashAlert() {
		return getPrefBoolean(PREF_FLASH_ALERT, false);
	}
	
	public static void setFlashAlert(boolean value) {
		setPrefBoolean(PREF_FLASH_ALERT, value);
		
	}
	
	public static String getMarketUrl() {
		return getPrefString(PREF_MARKET_URL, "");
	}

	/**
	 * Devices at or below API level 13 (HONEYCOMB_MR2) read the HC URL key; newer ones read the IC
	 * key. Both default to an empty string.
	 */
	public static String getFlashPlayerUrl() {
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2) {
			return getPrefString(PREF_FLASHPLAYER_HC_URL, "");
		} else {
			return getPrefString(PREF_FLASHPLAYER_IC_URL, "");
		}
	}
	
	public static int getXMobileVer() {
		return getPrefInt(PREF_XMOBILE_VERSION, 0);
	}

	public static void setXMobileVer(int ver) {
		setPrefInt(PREF_XMOBILE_VERSION, ver);
	}

	/**
	 * With no stored id (-1), the default locale's country code is lowercased, mapped to an id
	 * through DbMgr and persisted, then turned back into a code. For example, a country of "US" is
	 * looked up as "us".
	 */
	public static String getLocaleCode() {
		int localeId = getPrefInt(Preferences.PREF_LOCALE_ID, -1);
		if (localeId == -1) {
	    	String locale = Locale.getDefault().getCountry().toLowerCase();		
			localeId = DbMgr.getInstance().getlocaleIdByCode(locale);
			setLocaleId(localeId);
			return DbMgr.getInstance().getlocaleCodeById(localeId);
		} else {
			return DbMgr.getInstance().getlocaleCodeById(localeId);
		}				
	}

	/**
	 * Defaults to 0 rather than -1, so until getLocaleCode has stored an id this returns 0.
	 */
	public static int getLocaleId() {
		return getPrefInt(Preferences.PREF_LOCALE_ID, 0);
	}

	public static void setLocaleId(int id) {
		setPrefInt(PREF_LOCALE_ID, id);
	}

	/**
	 * Returns null for a null user. An empty stored tag is replaced with "~video~" and written
	 * back, so later reads return the stored value.
	 */
	public static String getCurrentRecommendTag(UserInfo userInfo) {
		if (userInfo == null) {
			return null;
		}
		String ret = getPrefString(PREF_CUR_RECOMMEND_TAG + userInfo.getEmail(), "");
		if (TextUtils.isEmpty(ret)) {
			ret = "~video~";
			setCurrentRecommendTag(userInfo, ret);
		}
		return ret;
	}

	/**
	 * The default already supplies Tag.FOLDER_DEFUALT; the empty check covers an empty string that
	 * was explicitly stored.
	 */
	public static String getCurrentUserFolder(UserInfo userInfo) {
		if (userInfo == null) {
			return null;
		}
		String ret = getPrefString(PREF_CUR_USER_FOLDER + userInfo.getEmail(), Tag.FOLDER_DEFUALT);
		if (TextUtils.isEmpty(ret)) {
			ret = Tag.FOLDER_DEFUALT;
			setCurrentUserFolder(userInfo, ret);
		}		
		return ret;
	}
	
	/**
	 * Dereferences userInfo, so callers must pass a non-null user.
	 */
	public static void setCurrentRecommendTag(UserInfo userInfo, String tag) {
		setPrefString(PREF_CUR_RECOMMEND_TAG + userInfo.getEmail(), tag);
	}

	public static void setCurrentUserFolder(UserInfo userInfo, String folder) {
		setPrefString(PREF_CUR_USER_FOLDER + userInfo.getEmail(), folder);
	}
	
	public static boolean getWithoutAccount() {
		return getPrefBoolean(PREF_WITHOUT_ACCOUNT, false);
	}
	
	/**
	 * Writes the flag first and then has NewsAce refresh its state, so the refresh sees the new
	 * value.
	 */
	public static void setWithoutAccount(boolean isWithoutAccount) {
		setPrefBoolean(PREF_WITHOUT_ACCOUNT, isWithoutAccount);
		NewsAce.refreshWithoutAccount();
	}

	/**
	 * The two CL strings default to null and the category defaults to -1 when nothing has been
	 * stored.
	 */
	public static String getCLCityStr() {
		return getPrefString(PREF_CL_CITYSTR, null);
	}
	
	public static void setCLCityStr(String cityStr) {
		setPrefString(PREF_CL_CITYSTR, cityStr);
	}

	public static String getCLCityUrl() {
		return getPrefString(PREF_CL_CITYURL, null);
	}
	
	public static void setCLCityUrl(String cityUrl) {
		setPrefString(PREF_CL_CITYURL, cityUrl);
	}
	
	public static int getCLCategory() {
		return getPrefInt(PREF_CL_CATEGORY, -1);
	}
	
	public static void setCLCategory(int category) {
		setPrefInt(PREF_CL_CATEGORY, category);
	}
	
	
	public static boolean getGoogleImportAlert() {
		return getPrefBoolean(PREF_GOOGLE_IMPORT_ALERT, false);
	}
	
	public static void setGoogleImportAlert(boolean value) {
		setPrefBoolean(PREF_GOOGLE_IMPORT_ALERT, value);
	}
	
	public static boolean getGoogleImportable() {
		return getPrefBoolean(PREF_GOOGLE_IMPORTABLE, false);
	}
	
	public static void setGoogleImportable(boolean value) {
		setPrefBoolean(PREF_GOOGLE_IMPORTABLE, value);
	}

	/**
	 * Maps the boolean to SCANVAS_SUPPORT_TRUE (1) or FALSE (-1); UNKNOWN (0) is only ever the
	 * read default.
	 */
	private static void setSCanvasSupportStatus(boolean support) {
		setPrefInt(SCANVAS_SUPPORT_STATUS, support ? SCANVAS_SUPPORT_TRUE : SCANVAS_SUPPORT_FALSE);
	}
	
	private static int getSCanvasSupportStatus() {
		return getPrefInt(SCANVAS_SUPPORT_STATUS, SCANVAS_SUPPORT_UNKNOWN);
	}
	
	private static void setSCanvasEnabledStatus(boolean enabled) {
		setPrefBoolean(SCANVAS_ENABLED_STATUS, enabled);
	}
	
	private static boolean getSCanvasEnabledStatus() {
		return getPrefBoolean(SCANVAS_ENABLED_STATUS, false);
	}
	
	/**
	 * Dispatches on the key and ignores keys it does not recognize. It is called from onResume and
	 * for every changed key, and each branch calls setSummary on findPreference, so the key must
	 * still be on the screen.
	 */
	private void mySetSummary(final String key) {
		if (key.equals(Preferences.PREF_ACCOUNT_ID)) {
			changeAccountPrefSummary();
		} else if (key.equals(Preferences.PREF_LOCALE_ID)) {
			// If the locale name is not available yet, the locale helper is initialised on a
			// background thread and the summary is set back on the UI thread.
			String locale = DbMgr.getInstance().getlocaleNameById(getLocaleId());
			if (TextUtils.isEmpty(locale)) {
				new Thread(new Runnable() {					
					@Override
					public void run() {
						DbMgr.getInstance().initLocaleHelper();						
						final String locale = DbMgr.getInstance().getlocaleNameById(getLocaleId());
						runOnUiThread(new Runnable() {							
							@Override
							public void run() {
								getPreferenceScreen().findPreference(key).setSummary(locale);								
							}
						});
					}
				}).start();
			} else {
				getPreferenceScreen().findPreference(key).setSummary(locale);				
			}
		} else if (key.equals(PREF_FONT_SIZE)) {
			// Refreshes the summary and the text scale, then sets or clears the bit against the
			// onCreate baseline. With a baseline of 1, choosing 2 sets 0x02; going back to 1
			// clears it again.
			changeListPrefSummary(key, R.array.font_size_entries, R.array.font_size_values, FONT_SIZE_DEFAULT);
			int newFontSize = getFontSize();

			RSSSizeUtil.getInstance().updateScale();

			if (mCurrentFontSize != newFontSize) {
				mResult |= FONT_SIZE_CHANGED;
			} else {
				mResult &= ~FONT_SIZE_CHANGED;
			}
			// Called on every pass, so the bitmask returned always reflects the latest comparison.
			setResult(mResult);
		} else if (key.equals(PREF_EXPIRATION)) {
			changeListPrefSummary(key, R.array.delete_old_post_entries, R.array.delete_old_post_values, FEED_EXPIRATION_DEFAULT);
			// Recomputes DbMgr's old-post deletion time; this also happens on each resume, because
			// onResume refreshes this key.
			DbMgr.getInstance().setDeleteOldPostTime();
		} else if (key.equals(PREF_DOWNLOAD_IMAGE)) {
			changeListPrefSummary(key, R.array.download_images_entries, R.array.download_images_values, DOWNLOAD_DEFAULT);
		} else if (key.equals(PREF_NOTIFICATION)) {
		} else if (key.equals(PREF_WIDGET_REFRESH_INTERVAL)) {
			changeListPrefSummary(key, R.array.widget_refresh_interval_entries, R.array.widget_refresh_interval_values, WIDGET_REFRESH_DEFAULT);
		} else if (key.equals(PREF_PHOTO_SEARCH)) {
			changeListPrefSummary(key, R.array.photo_search_entries, R.array.photo_search_values, PHOTO_SEARCH_DEFAULT);
		} else if (key.equals(PREF_USE_GESTURE)) {
			changeListPrefSummary(key, R.array.gesture_entries, R.array.gesture_values, GESTURE_DEFAULT);
		} else if (key.equals(PREF_NOTE_MODE)) {
			changeListPrefSummary(key, R.array.note_mode_entries, R.array.note_mode_values, NOTE_MODE_DEFAULT);
		} else if (key.equals(PREF_SCHEDULE_DOWNLOAD)) {
			changeSchedulePrefSummary();
		} else if (key.equals(PREF_VIDEO_AUTO_PLAY)) {
			changeListPrefSummary(key, R.array.auto_video_play_entries, R.array.auto_video_play_values, VIDEO_AUTO_PLAY_DEFAULT);			
		} else if (key.equals(PREF_ABOUT)) {
			// Shows the app name and version string rather than a stored value.
			getPreferenceScreen().findPreference(key).setSummary(getString(R.string.app_name) + " " + Util.getVersionString());	
		} else if (key.equals(PREF_SOUND_EFFECT)) {
			changeListPrefSummary(key, R.array.sound_effect_entries, R.array.sound_effect_values, SOUND_EFFECT_PLAY_DEFAULT);
		} else if (key.equals(PREF_VIEW_MODE)) {
			changeListPrefSummary(key, R.array.view_mode_entries, R.array.view_mode_values, VIEW_MODE_DEFAULT);
		} else if (key.equals(PREF_SHARE_IMAGE_QUALITY)) {
			changeListPrefSummary(key, R.array.share_image_quality_entries, R.array.share_image_quality_values, SHARE_IMAGE_QUALITY_DEFAULT);			
		} 
	}	
	
	/**
	 * Fires for any key written while the screen is resumed, including writes made by the static
	 * setters and by the list dialogs.
	 */
	public void onSharedPreferenceChanged(
			SharedPreferences preference, String key) {
		mySetSummary(key);
	}

	/**
	 * The without-account state takes precedence over any stored account; an empty account shows
	 * the select-account prompt.
	 */
	private void changeAccountPrefSummary() {
		String currentAccount = PreferenceManager.getDefaultSharedPreferences(this).getString(Preferences.PREF_ACCOUNT_ID, "");
		
		if (NewsAce.isWithoutAccount()) {
			getPreferenceScreen().findPreference(PREF_ACCOUNT_ID).setSummary(R.string.login_without_account_btn_text);
		} else if (TextUtils.isEmpty(currentAccount)) {
			getPreferenceScreen().findPreference(PREF_ACCOUNT_ID).setSummary(R.string.select_account);
		} else {
			getPreferenceScreen().findPreference(PREF_ACCOUNT_ID).setSummary(currentAccount);
		}
	}
	
	/**
	 * Finds the index of the stored int in the value array and shows the label at the same index,
	 * so both arrays must line up. If the values were {5, 10, 15, 20} and 15 were stored, idx
	 * would be 2. A value found in neither array leaves idx at lists.length, and the lookup throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private void changeListPrefSummary(String preference, int strArrResId, int valArrResId, int defVal) {
		String[] lists = getResources().getStringArray(strArrResId);
		int[] valLists = getResources().getIntArray(valArrResId);
		int curVal = PreferenceManager.getDefaultSharedPreferences(this)
				.getInt(preference, defVal);
		int idx;
		for (idx = 0; idx < lists.length; idx++) {
			if (curVal == valLists[idx]) {
				break;
			}
		}

		getPreferenceScreen().findPreference(preference).setSummary(lists[idx]);
	}
	
	/**
	 * Does nothing without an account. Otherwise it shows either a no-schedule message or the name
	 * and time of the next alarm from DbMgr.
	 */
	private void changeSchedulePrefSummary() {
		String currentAccount = getPrefString(PREF_ACCOUNT_ID, "");
		if (!TextUtils.isEmpty(currentAccount)) {
			ScheduleData nextSd = DbMgr.getInstance().getNextScheduleData(currentAccount);
			String scheduleSummary;
			if (nextSd == null) {
				scheduleSummary = getString(R.string.there_is_no_schedule_alarm);
			} else {
				scheduleSummary = String.format(getString(R.string.next_alamr_scheduled_at), nextSd.getName(), ScheduleData.getTimeToString(nextSd.getNextAlarmTime()));
			}
			getPreferenceScreen().findPreference(PREF_SCHEDULE_DOWNLOAD).setSummary(scheduleSummary);
		}
	}

	
	/**
	 * Returns true to consume the click. The gate is set before dispatch, and each branch either
	 * opens something whose close clears it or clears it on an early exit. Branches that start an
	 * activity leave it set until onResume resets it.
	 */
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		if (mDialogOpened) {
			return true;
		}
		
		mDialogOpened = true;
		if (preference == findPreference(PREF_ACCOUNT_ID)) {
			// The current account goes to LoginActivity under "hide_list".
			String currentAccount = getPrefString(PREF_ACCOUNT_ID, "");
		    Intent intent = new Intent(this, LoginActivity.class);
		    intent.putExtra("hide_list", currentAccount);
		    intent.putExtra("show_saved", true);
			// Clear NEW_TASK so the result comes back to this activity
			intent.setFlags(intent.getFlags() & ~Intent.FLAG_ACTIVITY_NEW_TASK);
		    startActivityForResult(intent, RC_ADD_ACCOUNT);
		} else if (preference == findPreference(PREF_LOCALE_ID)) {
			Cursor c = null;
			try {
				c = DbMgr.getInstance().getLocaleCursor();
				// A missing or empty cursor reopens the gate and consumes the click without
				// showing a dialog.
				if (c == null || !c.moveToFirst() || c.getCount() == 0) {
					mDialogOpened = false;
					return true;
				}
				
				// Fills two parallel arrays from the "Name" and "Id" columns so the dialog can
				// show a name and store the matching id.
				int i = 0;
				int count = c.getCount();
				String[] lists = new String[count];
				int[] listVals = new int[count];
				
				while (!c.isAfterLast()) {
					lists[i] = new String(c.getString(c.getColumnIndex("Name")));
					listVals[i] = c.getInt(c.getColumnIndex("Id"));
					c.moveToNext();
					i++;
				}
				
				showListPreferenceDialog(PREF_LOCALE_ID, R.string.pref_locale_title, lists, listVals, getLocaleId());
			} catch (Exception e) {
				e.printStackTrace();
				mDialogOpened = false;
				return true;
			} finally {
				if (c!= null) {
					c.close();
				}
			}
			
		} else if (preference == findPreference(PREF_FONT_SIZE)) {
			showListPreferenceDialog(PREF_FONT_SIZE, R.string.pref_font_size_title, R.array.font_size_entries,
					R.array.font_size_values, getFontSize());			
		} else if (preference == findPreference(PREF_EXPIRATION)) {
			showListPreferenceDialog(PREF_EXPIRATION, R.string.pref_delete_old_post_title, R.array.delete_old_post_entries, 
					R.array.delete_old_post_values, getExpiration());
		} else if (preference == findPreference(PREF_DOWNLOAD_IMAGE)) {
			showListPreferenceDialog(PREF_DOWNLOAD_IMAGE, R.string.pref_load_images_title, R.array.download_images_entries, 
					R.array.download_images_values, getDownloadImages());
		} else if (preference == findPreference(PREF_WIDGET_REFRESH_INTERVAL)) {
			showListPreferenceDialog(PREF_WIDGET_REFRESH_INTERVAL, R.string.pref_widget_refresh_title, R.array.widget_refresh_interval_entries, 
					R.array.widget_refresh_interval_values, getWidgetRefreshInterval());
		} else if (preference == findPreference(PREF_VIEW_MODE)) {
			showListPreferenceDialog(PREF_VIEW_MODE, R.string.pref_view_mode_title, R.array.view_mode_entries,
					R.array.view_mode_values, getViewMode());
		}  else if (preference == findPreference(PREF_ABOUT)) {
		    	// Built from the static mContext rather than this activity.
		    	Intent intent = new Intent(mContext, PreferenceDialog.class);
		    	startActivity(intent);
		} else if (preference == findPreference(PREF_SCHEDULE_DOWNLOAD)) {
			showScheduleListDialog();
		} else if (preference == findPreference(PREF_VIDEO_AUTO_PLAY)) {
			showListPreferenceDialog(PREF_VIDEO_AUTO_PLAY, R.string.video_auto_play, R.array.auto_video_play_entries, R.array.auto_video_play_values, getAutoVideoPlay());
		} else if (preference == findPreference(PREF_GOOGLE_IMPORTABLE)) {
			showOpmlImportHelp();
		} else if (preference == findPreference(PREF_HELP)) {
			Intent webBrowserIntent = new Intent(this, RSSWebBrowser.class);
			webBrowserIntent.putExtra("url", "http://help.example");
			webBrowserIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(webBrowserIntent);
		} else if (preference == findPreference(PREF_SOUND_EFFECT)) {
			showListPreferenceDialog(PREF_SOUND_EFFECT, R.string.sound_effect, R.array.sound_effect_entries, R.array.sound_effect_values, getSoundEffectPlay());
		} else if (preference == findPreference(PREF_SHARE_IMAGE_QUALITY)) {
			showListPreferenceDialog(PREF_SHARE_IMAGE_QUALITY, R.string.share_image_quality, R.array.share_image_quality_entries, R.array.share_image_quality_values, getShareImageQuality());			
		} else if (preference == findPreference(PREF_PHOTO_SEARCH)) {
			showListPreferenceDialog(PREF_PHOTO_SEARCH, R.string.pref_photo_search_title, R.array.photo_search_entries,
					R.array.photo_search_values, getUsePhotoSearch());			
		} else if (preference == findPreference(PREF_USE_GESTURE)) {
			showListPreferenceDialog(PREF_USE_GESTURE, R.string.pref_gesture_title, R.array.gesture_entries,
					R.array.gesture_values, getUseGesture());			
		} else if (preference == findPreference(PREF_NOTE_MODE)) {
			showListPreferenceDialog(PREF_NOTE_MODE, R.string.pref_note_mode_title, R.array.note_mode_entries,
					R.array.note_mode_values, getNoteMode());			
		} else {
			// Unhandled preferences reopen the gate and fall back to the default
			// PreferenceActivity handling.
			mDialogOpened = false;
				return super.onPreferenceTreeClick(preferenceScreen, preference);
			}
		
		return true;
	}
	
	/**
	 * After a successful login, refreshes the account summary and sets or clears
	 * LOGIN_MODE_CHANGED depending on whether the without-account state differs from the one
	 * captured at onCreate.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case RC_ADD_ACCOUNT:
			if (resultCode == RESULT_OK) {
				mySetSummary(Preferences.PREF_ACCOUNT_ID);
				if (mIsWithoutAccount != getWithoutAccount()) {
					mResult |= LOGIN_MODE_CHANGED;
				} else {
					mResult &= ~LOGIN_MODE_CHANGED;
				}
				setResult(mResult);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Resolves the label and value arrays from resources, then delegates to the array overload.
	 */
	private void showListPreferenceDialog(final String preference, int titleStringResId, int listsStrArrId, int listsIntArrId, int curVal) {
		String[] lists = getResources().getStringArray(listsStrArrId);
		int[] listVals = getResources().getIntArray(listsIntArrId);
		showListPreferenceDialog(preference, titleStringResId, lists, listVals, curVal);
	}
	
	/**
	 * A chosen row is written with setPrefInt only if it differs from the stored value; that write
	 * triggers the change listener, which updates the summary. Choosing the download-images option
	 * also starts a media download, and choosing the locale schedules the locale-change runnable.
	 */
	private void showListPreferenceDialog(final String preference, int titleStringResId, 
			String[] lists, final int[] listVals, int curVal) {
		final Dialog dialog = new Dialog(this, R.style.transDialogStyle); 
		View v = LayoutInflater.from(this).inflate(R.layout.pref_dialog, null);
		dialog.setContentView(v);

		TextView titleTextView = (TextView) v.findViewById(R.id.pref_titleTextView);
		String titleStr = getString(titleStringResId);
		titleTextView.setText(titleStr);

		ListView listview = (ListView) v.findViewById(R.id.pref_listview);
		PrefListAdapter prefListAdapter = new PrefListAdapter(lists, listVals, curVal, this);
		listview.setAdapter(prefListAdapter);
		listview.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
		listview.setCacheColorHint(getResources().getColor(R.color.color_transparent));
		listview.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The -1 default means a key that was never stored is always written, even when
				// the row matches the default shown.
				int prevVal = getPrefInt(preference, -1);
				if (prevVal != listVals[position]) {
					setPrefInt(preference, listVals[position]);
					if (preference.equals(PREF_DOWNLOAD_IMAGE)) {
						MediaMgr.getInstance().runMediaDownload();
					}
					if (preference.equals(PREF_LOCALE_ID)) {
						// Runs mLocaleChangeRunnable on this thread 100 ms after the selection.
						new Handler().postDelayed(mLocaleChangeRunnable, 100);
					}
				}
				dialog.dismiss();
			}
		});
		
		// cancel
		Button cancelBtn = (Button) v.findViewById(R.id.pref_btn);
		cancelBtn.setText(R.string.cancel);
		cancelBtn.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View v) {
				dialog.dismiss();		
			}
		});

		// Cancel and dismiss both deliver what == 1 to mDialogCloseHandler. A dismiss after a row
		// click therefore reopens the gate just as the cancel button does.
		Message cancelMessage = Message.obtain(mDialogCloseHandler);
		cancelMessage.what = DIALOG_CLOSE_AND_PERMIT_NEW_DIALOG;

		dialog.setCancelMessage(cancelMessage);
		dialog.setDismissMessage(cancelMessage);	
		dialog.show();
	}
	
	public void onClick(View v) {
		// Only the back button finishes the activity; other clicked views are ignored.
		if (v.getId() == R.id.back_btn) {
			finish();
		}
	}
	
	/**
	 * Stores "ids,account,localeCode" under a key for each widget, using "none" for the account in
	 * without-account mode. Ids "a" with no account and locale "us" give "a,none,us" under
	 * "SubscriptionIdByWidgetId_7" for widget 7. getLocaleCode may also persist a locale id.
	 */
	public static void setSubscriptionIdByWidgetId(String subscriptionIds, int widgetId) {
		String val = String.format("%s,%s,%s", subscriptionIds, getWithoutAccount() ? "none" : getCurrentAccount(), getLocaleCode());
		setPrefString(String.format(PREF_SUBSCRIPTION_BY_WIDGET_ID_FORMAT, widgetId), val);
	}
	
	public static String getSubscriptionIdByWidgetId(int widgetId) {
		return getPrefString(String.format(PREF_SUBSCRIPTION_BY_WIDGET_ID_FORMAT, widgetId), "");
	}
	
	public static void setLastUpdateByWidgetId(int widgetId, long lastUpdateMsec) {
		setPrefLong(String.format(PREF_LASTUPDATE_BY_WIDGET_ID_FORMAT, widgetId), lastUpdateMsec);
	}
	
	/**
	 * Returns 0 for a widget that has never been updated.
	 */
	public static long getLastUpdateByWidgetId(int widgetId) {
		return getPrefLong(String.format(PREF_LASTUPDATE_BY_WIDGET_ID_FORMAT, widgetId), 0);
	}
	
	public static void setApiVer(int apiVer) {
		setPrefInt(PREF_API_VER, apiVer);
	}
	
	public static int getApiVer() {
		return getPrefInt(PREF_API_VER, 0);
	}
	
	/**
	 * Needs a signed-in account; without one it shows a toast and reopens the gate. Each row
	 * carries its ScheduleData as the view tag; tapping a row opens the editor for it, and Add
	 * opens the editor for a new schedule.
	 */
	private void showScheduleListDialog() {
		String currentAccount = getPrefString(PREF_ACCOUNT_ID, "");
		if (TextUtils.isEmpty(currentAccount)) {
			Toast.makeText(mContext, R.string.error_no_login_info, Toast.LENGTH_SHORT).show();
			mDialogOpened = false;
			return;
		}
		
		final Dialog dialog = new Dialog(this, R.style.transDialogStyle);
		View v = LayoutInflater.from(this).inflate(R.layout.schedule_list_dialog, null);
		ListView listView = (ListView)v.findViewById(R.id.schedule_listview);
		listView.setCacheColorHint(mContext.getResources().getColor(R.color.color_transparent));
		Button addButton = (Button)v.findViewById(R.id.buttonAdd);
		Button cancelButton = (Button)v.findViewById(R.id.buttonCancel);
		
		ArrayList<ScheduleData> list = DbMgr.getInstance().getScheduleList(currentAccount);
		// A null list hides the list view, but the add and cancel buttons still work.
		if (list != null) {
			ScheduleListAdapter adapter = new ScheduleListAdapter(list);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The tag is the ScheduleData that ScheduleListAdapter.getView attaches to
					// each row.
					ScheduleData sd = (ScheduleData)view.getTag();
					showScheduleDownloadDialog(sd);
					// Dismissing the list sends the close message that reopens the gate while the
					// editor stays open; the editor is opened directly and does not pass through
					// the gate.
					dialog.dismiss();
				}
			});
		} else {
			listView.setVisibility(View.GONE);
		}
		
		addButton.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View paramView) {
				showScheduleDownloadDialog(null);
				dialog.dismiss();
			}
		});
		
		cancelButton.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		dialog.setContentView(v);
		Message cancelMessage = Message.obtain(mDialogCloseHandler);
		cancelMessage.what = DIALOG_CLOSE_AND_PERMIT_NEW_DIALOG;
		dialog.setCancelMessage(cancelMessage);
		dialog.setDismissMessage(cancelMessage);
		dialog.show();
	}
	
	/**
	 * Edits either a new schedule (data null) or an existing one, keeping all state in sd, which
	 * the listeners capture. Its dismiss listener reopens the schedule list, so saving or
	 * cancelling always returns to the list.
	 */
	private void showScheduleDownloadDialog(final ScheduleData data) {
		if (mLogoLoader == null) {
			mLogoLoader = new LogoLoader(getApplicationContext());
		}
		
		Dialog dialog = new Dialog(this, R.style.transDialogStyle);
		LayoutInflater inflater = LayoutInflater.from(this);
		View v = inflater.inflate(R.layout.schedule_download_dialog, null);
		
		final EditText nameEditText = (EditText)v.findViewById(R.id.schedule_title_input);
		
		final LinearLayout timeContainer = (LinearLayout)v.findViewById(R.id.add_time_layout);
		final Button addTimeButton = (Button)v.findViewById(R.id.time_add_item_button);
		
		final Button addFeedButton = (Button)v.findViewById(R.id.add_feed_button);
		final LinearLayout feedContainer = (LinearLayout)v.findViewById(R.id.add_feed_layout);
		
		final CheckBox isWifiOnly = (CheckBox)v.findViewById(R.id.checkBoxWiFi);
		final CheckBox isChargingOnly = (CheckBox)v.findViewById(R.id.checkBoxCharging);		
		
		final CheckBox isSelectAll = (CheckBox)v.findViewById(R.id.all_feed_select_checkbox);
			
		final ScheduleData sd;
		
		if (data == null) {
			// A new schedule is seeded with the current time as minutes since midnight, with the
			// minute rounded by CustomTimePickerDialog; 14:23 becomes 14 * 60 plus the rounded
			// minute.
			sd = new ScheduleData();
			Time tempNow = new Time();  
			tempNow.set(System.currentTimeMillis());
			int hour = tempNow.hour;
			int min = CustomTimePickerDialog.getRoundedMinute(tempNow.minute);
			sd.addTime(hour * 60 + min);			
			// The feed section starts hidden for a new schedule; unchecking select-all shows it
			// and opens the picker.
			addFeedButton.setVisibility(View.GONE);
			feedContainer.setVisibility(View.GONE);
		} else {
			sd = data;
			nameEditText.setText(sd.getName());
			nameEditText.setSelection(nameEditText.getText().toString().length());
			
			if (sd.getFeedSize() > 0) {
				ArrayList<ScheduleFeedInfo> list = sd.getFeeds();
				for (ScheduleFeedInfo fi : list) {
					// Rows for an existing schedule are passed the activity so that recommended
					// feeds can load their logos.
					addFeedToLayout((Activity)mPreferenceContext, sd, fi, feedContainer);
				}				
			}
			
			isWifiOnly.setChecked(sd.getIsWifiOnly());
			isChargingOnly.setChecked(sd.getIsChargingOnly());
			isSelectAll.setChecked(sd.getIsSelectAll());
			
			// When select-all is on, the per-feed controls stay hidden.
			if (sd.getIsSelectAll()) {
				feedContainer.setVisibility(View.GONE);
				addFeedButton.setVisibility(View.GONE);
			}
		}
			
		// Times are minutes since midnight, so 570 is drawn as hour 570 / 60 = 9 and minute 570 %
		// 60 = 30.
		if (sd.getTimeSize() > 0) {
			for (Integer time : sd.getTimes()) {
				addTimeToLayout(time.intValue() / 60, time.intValue() % 60, 
						sd, timeContainer);
			}
		}
		
		// Only what == 0 carrying a HashMap is used: a non-empty map replaces sd's feeds and the
		// feed rows, in the sorted order of ScheduleFeedInfo. The close messages from the feed
		// picker (what == 1) reach this handler and are ignored.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 0:
					if (!(msg.obj instanceof HashMap<?, ?>)) {
						break;
					}
					@SuppressWarnings("unchecked")
					HashMap<String, ScheduleFeedInfo> map = (HashMap<String, ScheduleFeedInfo>)msg.obj;
					if (map.size() > 0) {
						// Unchecking select-all makes the feed section visible for the new rows.
						isSelectAll.setChecked(false);
						feedContainer.removeAllViews();
						sd.clearFeedList();
						ArrayList<ScheduleFeedInfo> list = new ArrayList<ScheduleFeedInfo>(map.values());
						Collections.sort(list);
						for (ScheduleFeedInfo fi : list) {
							sd.addFeed(fi.getId(), fi.getTitle(), fi.getFeedType());
							addFeedToLayout(sd, fi, feedContainer);
						}
					}
					break;
				default :
					break;
				}
			}
		};
		
		// Passing a null row means a picked time is added rather than replacing an existing one.
		final TimePickerDialog.OnTimeSetListener timeSetListener = getTimesetListener(sd, timeContainer, null);
		addTimeButton.setOnClickListener(new OnClickListener() {					
			@Override
			public void onClick(View v) {
				Time now = new Time();  
				now.set(System.currentTimeMillis());
				int hour = now.hour;
				int min = now.minute;
				CustomTimePickerDialog dialog = new CustomTimePickerDialog(Preferences.this, timeSetListener, hour, min, false);
				dialog.show();				
			}
		});
		
		addFeedButton.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View paramView) {
				showScheduleFeedListDialog(sd.getFeeds(), handler);
			}
		});
		
		// Toggles the feed section. Unchecking with no feeds chosen opens the feed picker
		// immediately.
		isSelectAll.setOnCheckedChangeListener(new OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(CompoundButton paramCompoundButton,
					boolean checked) {
				addFeedButton.setVisibility(checked ? View.GONE : View.VISIBLE);
				feedContainer.setVisibility(checked ? View.GONE : View.VISIBLE);
				if (!checked) {
					if (sd != null && sd.getFeedSize() == 0) {
						showScheduleFeedListDialog(sd.getFeeds(), handler);
					}
				}
			}
		});

		final Dialog dialog1 = dialog;		
		Button savelBtn = (Button)v.findViewById(R.id.buttonSave);
		savelBtn.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Checks, in order: a non-empty trimmed name, a unique title for unsaved
				// schedules, at least one time, and select-all or at least one feed. Each failure
				// shows an error dialog whose OK button returns to the field or picker at fault.
				String name = nameEditText.getText().toString().trim();
				if (TextUtils.isEmpty(name)) {
					showErrorDialog(R.string.enter_schedule_title, new DialogInterface.OnClickListener() {						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							nameEditText.requestFocus();
							// Waits 500 ms after focusing the field before showing the keypad.
							new Handler().postDelayed(new Runnable() {								
								@Override
								public void run() {
									Util.showKeypad(Preferences.this, true);
								}
							}, 500);
						}
					});
				} else if (sd.getId() == -1 && DbMgr.getInstance().hasScheduleTitle(name)) {
					showErrorDialog(R.string.same_title_exist_edit_title, new DialogInterface.OnClickListener() {						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							nameEditText.requestFocus();
							nameEditText.setSelection(0, nameEditText.getText().toString().length());
							new Handler().postDelayed(new Runnable() {								
								@Override
								public void run() {
									Util.showKeypad(Preferences.this, true);
								}
							}, 500);							
						}
					});					
				} else if (sd.getTimeSize() == 0) {
					showErrorDialog(R.string.enter_schedule_time, new DialogInterface.OnClickListener() {						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Time now = new Time();  
							now.set(System.currentTimeMillis());
							int hour = now.hour;
							int min = now.minute;
							CustomTimePickerDialog timeDialog = new CustomTimePickerDialog(Preferences.this, timeSetListener, hour, min, false);
							timeDialog.show();							
						}
					});
				} else {
					// The select-all state is copied into sd before the feed check, so the check
					// uses the box as it is now.
					sd.setIsSelectAll(isSelectAll.isChecked());					
					if (!sd.getIsSelectAll() && sd.getFeedSize() == 0) {
						showErrorDialog(R.string.select_feeds_to_schedule, new DialogInterface.OnClickListener() {							
							@Override
							public void onClick(DialogInterface paramDialogInterface, int paramInt) {
								showScheduleFeedListDialog(sd.getFeeds(), handler);
							}
						});						
					} else {
						// The schedule is tied to the account that is current when Save is
						// pressed.
						String currentAccount = getPrefString(PREF_ACCOUNT_ID, "");
						sd.setEmail(currentAccount);
						sd.setName(name);
						sd.setIsWifiOnly(isWifiOnly.isChecked());
						sd.setIsChargingOnly(isChargingOnly.isChecked());
						
						// The schedule is saved before the alarm is scheduled and before it is
						// marked on by sd.getId(). Then the summary is refreshed and the dismiss
						// reopens the list.
						DbMgr.getInstance().saveScheduleInfo(sd);
						sd.scheduleAlarm(mContext);		
						DbMgr.getInstance().setScheduleOnOff(sd.getId(), true);
						changeSchedulePrefSummary();
						dialog1.dismiss();
					}
				}
			}
		});
		
		Button cancelBtn = (Button)v.findViewById(R.id.buttonCancel);
		cancelBtn.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				dialog1.dismiss();
			}
		});
		
		dialog.setContentView(v);
		// Any dismiss reopens the list, whether it came from Save, Cancel or the back key.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				showScheduleListDialog();
			}
		});		
		dialog.show();
	}
	
	/**
	 * ScheduleFeedList drives the category and feed lists, starting from the current feeds. OK
	 * sends its update map as what == 0 to the editor's handler, while Cancel only dismisses.
	 */
	private void showScheduleFeedListDialog(ArrayList<ScheduleFeedInfo> feeds, final Handler handler) {
		final Dialog dialog = new Dialog(this, R.style.transDialogStyle);
		View v = LayoutInflater.from(this).inflate(R.layout.schedule_feed_list_dialog, null);
		final ScheduleFeedList feedList = new ScheduleFeedList(this, (ListView)v.findViewById(R.id.schedule_list_category), (ListView)v.findViewById(R.id.schedule_list_feed), feeds, mLogoLoader);
		v.findViewById(R.id.schedule_list_dialog_ok).setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Dismisses first, then posts the map; the handler runs it later on the UI thread.
				Message.obtain(handler, 0, feedList.getUpdateList()).sendToTarget();
			}
		});
		
		v.findViewById(R.id.schedule_list_dialog_cancel).setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		dialog.setContentView(v);
		Message cancelMessage = Message.obtain(handler);
		cancelMessage.what = DIALOG_CLOSE_AND_PERMIT_NEW_DIALOG;
		dialog.setCancelMessage(cancelMessage);
		dialog.setDismissMessage(cancelMessage);
		dialog.show();
	}
	
	/**
	 * Adds one removable time row tagged with its minutes since midnight. The hour is shown on a
	 * 12-hour clock: 0 becomes 12 AM, 12 stays 12 PM and 13 becomes 1 PM, so 13:05 reads "01 : 05
	 * PM".
	 */
	private void addTimeToLayout(final int hourOfDay, final int minute,
			final ScheduleData sd, final ViewGroup timeContainer) {
		final int newTime = hourOfDay * 60 + minute;		
		final View addView = View.inflate(mContext, R.layout.schedule_add_item_layout, null);
		addView.findViewById(R.id.add_item_textview).setVisibility(View.GONE);
		addView.setTag(Integer.valueOf(newTime));
		
		int hourString = hourOfDay;
		String ampm;
		if (hourString >= 12) {
			hourString = (hourString == 12) ? hourString : (hourString-12);
			ampm = "PM";
		} else {
			hourString = (hourString < 1) ? 12 : hourString;
			ampm = "AM";
		}
				
		final Button timeButton = (Button) addView.findViewById(R.id.add_item_time_button);
		timeButton.setVisibility(View.VISIBLE);		
		timeButton.setText(String.format("%02d : %02d %s", hourString, minute, ampm));
		timeButton.setBackgroundResource(R.drawable.pref_button_selector);
		
		// This row's own listener makes a picked time replace this row's time instead of adding a
		// second one.
		final TimePickerDialog.OnTimeSetListener timeSetListener = 
				getTimesetListener(sd, timeContainer, addView);
		timeButton.setOnClickListener(new OnClickListener() {					
			@Override
			public void onClick(View v) {
				CustomTimePickerDialog dialog = new CustomTimePickerDialog(Preferences.this, timeSetListener,
						hourOfDay, minute, false);
				dialog.show();
			}
		});
		
		final Button button = (Button)addView.findViewById(R.id.add_item_button);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				timeContainer.removeView(addView);
				// The tag holds the minute value, so the removal matches the stored time.
				sd.removeTime((Integer)addView.getTag());
			}
		});
					
		timeContainer.addView(addView);
	}
	
	/**
	 * Ignores a time that is already in the schedule. Otherwise it adds the new time, removes the
	 * edited row's old time when there is one, and rebuilds every row from sd.getTimes(). Editing
	 * 8:00 (480) to 9:30 (570) adds 570, removes 480 and redraws.
	 */
	private final TimePickerDialog.OnTimeSetListener getTimesetListener(final ScheduleData sd, final ViewGroup timeContainer,
			final View addView) {
		return new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay,
					int minute) {
				int newTime = hourOfDay * 60 + minute;
				if (!sd.hasTime(newTime)) {
					sd.addTime(newTime);
					
					if (addView != null && addView.getTag() != null) {
						sd.removeTime((Integer)addView.getTag());
					}
					
					timeContainer.removeAllViews();
					for (int time : sd.getTimes()) {
						addTimeToLayout(time / 60, time % 60, sd, timeContainer);
					}
				}
			}
		};
	}
	
	/**
	 * Supplies a null activity; the recommended-feed branch passes it straight to displayLogo.
	 */
	private void addFeedToLayout(final ScheduleData sd, final ScheduleFeedInfo fi, final ViewGroup feedContainer) {
		addFeedToLayout(null, sd, fi, feedContainer);
	}
	
	private void addFeedToLayout(final Activity activity, final ScheduleData sd, final ScheduleFeedInfo fi, final ViewGroup feedContainer) {
		final View addView = View.inflate(mContext, R.layout.schedule_add_item_layout_2, null);
		// The feed id stored as the tag is what sd.removeFeed receives when the row's button is
		// tapped.
		addView.setTag(fi.getId());
		
		final TextView timeTextView = (TextView) addView.findViewById(R.id.add_item_textview);
		timeTextView.setMaxLines(2);
		timeTextView.setText(fi.getTitle());
		
		final ImageView logo = (ImageView) addView.findViewById(R.id.logo);
		logo.setVisibility(View.VISIBLE);
		
		// Folders and user feeds get an icon beside the title; the recommended type loads a logo
		// through mLogoLoader, which must already exist.
		switch (fi.getFeedType()) {
		case ScheduleFeedInfo.SCHEDULE_FEED_TYPE_USER_FOLDER:
			logo.setVisibility(View.GONE);
			timeTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_folder2, 0, 0, 0);
			break;
		case ScheduleFeedInfo.SCHEDULE_FEED_TYPE_USER_FEED:
			logo.setVisibility(View.VISIBLE);
			timeTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_feed2, 0, 0, 0);
			break;
		case ScheduleFeedInfo.SCHEDULE_FEED_TYPE_RECOMMEND:
			mLogoLoader.displayLogo(activity, logo, DbMgr.getInstance().getLogoRes(fi.getId()), null, 2);			
			break;
		}
		
		logo.requestLayout();

		final Button button = (Button)addView.findViewById(R.id.add_item_button);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				feedContainer.removeView(addView);
				sd.removeFeed((String)addView.getTag());
			}
		});
					
		feedContainer.addView(addView);
	}
	
	private void showErrorDialog(int resId, DialogInterface.OnClickListener listener) {
	    AlertDialog.Builder b = new AlertDialog.Builder(this);
	    b.setTitle(R.string.error);
	    b.setMessage(resId);
	    b.setPositiveButton(R.string.ok, listener);
	    b.show();

	}	
	
	public static void setShowShareQualityDialog(boolean value) {
		setPrefBoolean(PREF_SHOW_SHARE_IMAGE_QUALITY_DIALOG, value);
	}
	
	/**
	 * Defaults to true, so the share-quality dialog shows until it is switched off.
	 */
	public static boolean getShowShareQualityDialog() {
		return getPrefBoolean(PREF_SHOW_SHARE_IMAGE_QUALITY_DIALOG, true);
	}
	
	/**
	 * Adapter over the schedule list. Each row gets its ScheduleData as the view tag, which the
	 * list's item click reads back.
	 */
	private class ScheduleListAdapter extends BaseAdapter {
		private ArrayList<ScheduleData> mList;
		public ScheduleListAdapter(ArrayList<ScheduleData> list) {
			mList = list;
		}
		
		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; the item click relies on the view tag instead.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			if (convertView == null) {
				view = View.inflate(mContext, R.layout.schedule_listview_item, null);
			} else {
				view = convertView;
			}
			final ScheduleData sd = mList.get(position);
			
			TextView nameTextView = (TextView)view.findViewById(R.id.schedule_name);
			TextView timeTextView = (TextView)view.findViewById(R.id.schedule_time);
			TextView listTextView = (TextView)view.findViewById(R.id.schedule_list);
			
			nameTextView.setText(sd.getName());
			
			ArrayList<Integer> times = sd.getTimes();
			ArrayList<ScheduleFeedInfo> feeds = sd.getFeeds();
			
			StringBuilder timesStr = new StringBuilder();
			StringBuilder feedsStr = new StringBuilder();
			
			// Builds a line such as "Times: 8:05 AM, 1:30 PM" using the same 12-hour rule; 485
			// minutes gives 8:05 AM.
			if (times != null && times.size() > 0) {
				if (timeTextView.getVisibility() == View.GONE) {
					timeTextView.setVisibility(View.VISIBLE);					
				}
				
				for (int i = 0; i < times.size(); i++) {
					int time = times.get(i);
					int hour = time / 60;
					int minutes = time % 60;
					int hourString = hour;
					String ampm;
					if (hourString >= 12) {
						hourString = (hourString == 12) ? hourString : (hourString-12);
						ampm = "PM";
					} else {
						hourString = (hourString < 1) ? 12 : hourString;
						ampm = "AM";
					}
					String timeFormat = "%d:%02d " + ampm;
					if (i == 0) {
						timesStr.append("Times: " + String.format(timeFormat, hourString, minutes));
					} else {
						timesStr.append(", " + String.format(timeFormat, hourString, minutes));
					}
				}				
			} else {
				timeTextView.setVisibility(View.GONE);
			}
			
			// Select-all takes precedence over the individual feed titles.
			if (sd.getIsSelectAll()) {
				if (listTextView.getVisibility() == View.GONE) {
					listTextView.setVisibility(View.VISIBLE);
				}
				feedsStr.append("Feeds: " + "All");
			} else 	if (feeds != null && feeds.size() > 0) {
				if (listTextView.getVisibility() == View.GONE) {
					listTextView.setVisibility(View.VISIBLE);					
				}
				
				for (int i = 0; i < feeds.size(); i++) {
					if (i == 0) {
						feedsStr.append("Feeds: " + feeds.get(i).getTitle());
					} else {
						feedsStr.append(", " + feeds.get(i).getTitle());
					}
				}
			} else {
				listTextView.setVisibility(View.GONE);
			}
			
			timeTextView.setText(timesStr.toString());
			listTextView.setText(feedsStr.toString());
			
			// The toggle writes the on/off state to DbMgr, then schedules or removes the alarm and
			// refreshes the summary.
			final ToggleButton onOffBtn = (ToggleButton)view.findViewById(R.id.schedule_on_off_button);
			onOffBtn.setChecked(sd.getIsOn());
			onOffBtn.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {
					boolean isChecked = onOffBtn.isChecked();
					DbMgr.getInstance().setScheduleOnOff(sd.getId(), isChecked);
					if (isChecked) {
						sd.scheduleAlarm(mContext);						
					} else {
						sd.removeAlarm(mContext);
					}
					changeSchedulePrefSummary();
				}
			});
			
			final Button deleteBtn = (Button)view.findViewById(R.id.schedule_delete_btn);
			deleteBtn.setOnClickListener(new OnClickListener() {			
				@Override
				public void onClick(View paramView) {
					showScheduleDeleteConfirmDialog(sd);
				}
			});			
			
			// Inner buttons are made non-focusable so that ListView can still deliver the row
			// click.
			onOffBtn.setFocusable(false);
		    onOffBtn.setFocusableInTouchMode(false);		
		    
			deleteBtn.setFocusable(false);
		    deleteBtn.setFocusableInTouchMode(false);			
			view.setTag(sd);
			
			return view;
		}
		
		/**
		 * On confirm, deletes the schedule from the database and from the backing list, redraws,
		 * and refreshes the summary.
		 */
		private void showScheduleDeleteConfirmDialog(final ScheduleData sd) {
			final Dialog dialog = new Dialog(Preferences.this, R.style.transDialogStyle);
			View v = LayoutInflater.from(Preferences.this).inflate(R.layout.schedule_delete_confirm_dialog, null);
			TextView message = (TextView)v.findViewById(R.id.message);
			Button okBtn = (Button)v.findViewById(R.id.okBtn);
			Button cancelBtn = (Button)v.findViewById(R.id.cancelBtn);
			
			String messageText = getResources().getString(R.string.delete_schedule_message);
			message.setText(String.format(messageText, sd.getName()));					
			
			okBtn.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {					
					// Skips the delete when the backing list is empty.
					if (mList.size() > 0) {
						DbMgr.getInstance().deleteSchedule(sd.getId());
						mList.remove(sd);
						notifyDataSetChanged();
						dialog.dismiss();
						
						changeSchedulePrefSummary();
					}
				}
			});
			
			cancelBtn.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			
			dialog.setContentView(v);

			okBtn.setFocusable(false);
		    cancelBtn.setFocusableInTouchMode(false);		
		    
			okBtn.setFocusable(false);
		    cancelBtn.setFocusableInTouchMode(false);
		    
			dialog.show();			
		}
	}	
	
	/**
	 * Swaps in the background that matches the new orientation.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		changeRootBgImage();
	}	
	
	private void changeRootBgImage() {
		findViewById(R.id.root).setBackgroundResource(Util.isPortrait() ? R.drawable.dlg_bg : R.drawable.dlg_bg_l);
	}
	
	/**
	 * Fetches the HTML help through Util on the calling thread. Empty content shows a toast and
	 * reopens the gate; otherwise the cached dialog is shown and its dismiss reopens the gate.
	 */
	private void showOpmlImportHelp() {
		String helpContents = Util.getImportHelpFromServer();
		if (TextUtils.isEmpty(helpContents)) {
			Toast.makeText(this, R.string.error_occurred, Toast.LENGTH_LONG).show();
			mDialogOpened = false;
			return;
		}
		
		if (mOpmlImportDialog == null) {
			mOpmlImportDialog = new Dialog(this, R.style.transDialogStyle); 
			View v = LayoutInflater.from(this).inflate(R.layout.opmlimport_dialog, null);
			mOpmlImportDialog.setContentView(v);
		
			TextView helpText = (TextView) v.findViewById(R.id.textView);
			helpText.setText(Html.fromHtml(helpContents));
			
			Button btn_close  = (Button) v.findViewById(R.id.pref_btn_close);		
			btn_close.setPadding(30, 0, 30, 0);
			btn_close.setBackgroundDrawable(getResources().getDrawable(R.drawable.pref_button_selector));		
			btn_close.setOnClickListener(new OnClickListener() {		
				@Override
				public void onClick(View v) {
					mOpmlImportDialog.dismiss();			
				}
			});
			
			mOpmlImportDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {			
				@Override
				public void onDismiss(DialogInterface dialog) {
					mDialogOpened = false;
				}
			});
		}
		
		// Any exception thrown by show is caught and ignored.
		try {
			mOpmlImportDialog.show();
		} catch (Exception e) {
			
		}
	}

	/**
	 * Shows a progress dialog, then on a worker thread stops the RssApi thread, runs DbMgr's
	 * locale change, and rebuilds the recommend list and notifications. It returns to the UI
	 * thread to close the progress dialog and, when there is a result, show the sync message.
	 */
	private Runnable mLocaleChangeRunnable = new Runnable() {
		@Override
		public void run() {
			final Dialog loadDialog = Util.getProgressDialog(mPreferenceContext, R.string.loading, R.drawable.dialog_background);
			loadDialog.show();

			Thread localeChangeThread = new Thread(new Runnable() {
				@Override
				public void run() {
					RssApi.getInstance().stopThread();
					DbMgr.getInstance().localeChangedProc();

                	boolean[] isRecommendListInit = DbMgr.getInstance().initRecommendList((Activity) mPreferenceContext);
                	mInitRecommendListResult = DbMgr.getInstance().initNotification((Activity) mPreferenceContext, null, isRecommendListInit);

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							loadDialog.dismiss();
							if (mInitRecommendListResult != null) {
								Util.showSyncMessage((Activity)mPreferenceContext, mInitRecommendListResult.get(0), mInitRecommendListResult.get(1));
							}
						}
					});
				}
			});
			localeChangeThread.start();
		}
	};
}
