/*
 * Builds the launcher's shelves and keeps them in step with drags, dialogs, RssApi messages and
 * the results of the screens it starts. initMainLayout sets the content view and wires the
 * buttons, lists, drop zones and the scroll layout; updateShelves then reads the subscriptions
 * from DbMgr into mRecommendList, mUserList and mUserCells and rebuilds both tables, and most
 * changes here end by calling it. Recommended feeds fill cells in list order, while user feeds
 * keep their stored table index. Adding and deleting feeds goes to the server in ShelfTask
 * subclasses; folder changes only touch DbMgr and Preferences.
 */
package com.alvoro.newsace.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.alvoro.newsace.NewsAce;
import com.alvoro.newsace.R;
import com.alvoro.newsace.data.Subscription;
import com.alvoro.newsace.data.Tag;
import com.alvoro.newsace.data.UserInfo;
import com.alvoro.newsace.dragarea.DragArea;
import com.alvoro.newsace.trans.DbMgr;
import com.alvoro.newsace.trans.RssApi;
import com.alvoro.newsace.trans.RssApiMessage;
import com.flurry.android.FlurryAgent;
import com.mobclix.android.sdk.Mobclix;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * The launcher screen: shelves of the recommended feeds of one category, of the user's feeds and
 * of the current folder, side by side in a MainScreenScrollLayout. Tiles open the slide view and
 * can be dragged to copy, move, delete or file feeds.
 */
public class MainScreenActivity extends Activity implements OnMainDragItemActionListener,
		OnDragReachedActionListener, FeedCopyDropZone.OnFeedCopyDropListener,
		MainScreenScrollLayout.OnScreenSwitchListener {

	/**
	 * Extra carrying the account to show; onCreate and onNewIntent read it.
	 */
	public static final String ACCOUNT_EMAIL_FROM_SLIDE_ACTIVITY = "account_email_from_slide_activity";
	/**
	 * Request codes told apart in onActivityResult.
	 */
	public static final int RC_SLIDE_VIEW = 4000;
	public static final int RC_ADD_FEED = 4001;

	// user shelf slots of the ad build
	private static final int RECOMMEND_FEED_COUNT = 12;

	private DbMgr mDbMgr;
	private RssApi mRssApi;
	private UserInfo mUserInfo;
	// false for the local account used without signing in
	private boolean mHasAccount = false;
	private LogoLoader mLogoLoader;
	private SoundManager mSoundManager;
	private boolean mIsTabletUI = false;
	/**
	 * Tiles per shelf row: 4 with the tablet layout, 3 with the phone one; set in initMainLayout
	 * before any table is filled.
	 */
	private int mColumns = 3;
	/**
	 * Height of each tile, the column width times 4/3, also used as the scroll step when a drag
	 * reaches an edge.
	 */
	private int mCellHeight;

	private DragArea mDragArea;
	private MainScreenScrollLayout mScrollLayout;
	private ShelfScrollView mRecommendScrollView;
	private ShelfScrollView mUserScrollView;
	private TableLayout mRecommendTable;
	private TableLayout mUserTable;
	private ListView mCategoryListView;
	private ListView mFolderListView;
	private TextView mFolderTitle;
	private TextView mRecommendTitle;
	private FeedCopyDropZone mFeedDropbox;
	private FeedCopyDropZone mFolderDropbox;

	private final ArrayList<String> mTagNames = new ArrayList<String>();
	private ArrayList<Subscription> mRecommendList = new ArrayList<Subscription>();
	private ArrayList<Subscription> mUserList = new ArrayList<Subscription>();
	private ArrayList<Subscription> mFolderFeedList = new ArrayList<Subscription>();
	/**
	 * User shelf by cell: index i is row i / mColumns, column i % mColumns, and null is an empty
	 * drop cell. Drops read it to find the tile at the target cell.
	 */
	private Subscription[] mUserCells = new Subscription[0];
	/**
	 * Feed ids already asked for articles, so requestNewArticles asks at most once per feed until
	 * reloadMain clears the set.
	 */
	private final HashSet<String> mRequestedFeeds = new HashSet<String>();

	/**
	 * Locale the catalogue was loaded for; a different locale after the settings screen reloads
	 * everything.
	 */
	private String mLocale = null;

	/**
	 * Number of user shelf slots in the ad build. Read from the feed-add tabs' background tasks.
	 */
	public static int getRecommendFeedCount() {
		return RECOMMEND_FEED_COUNT;
	}

	/**
	 * Registered with RssApi only between onResume and onPause, so no rebuild happens while the
	 * screen is in the background.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// feed list replaced, page done; a running drag keeps its tiles
			case 26:
			case 28:
				// Only messages whose payload is an RssApiMessage trigger a rebuild.
				if (msg.obj instanceof RssApiMessage && !mDragArea.isDragging()) {
					updateShelves();
				}
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		mDbMgr = DbMgr.getInstance();
		mRssApi = RssApi.getInstance();
		mLogoLoader = new LogoLoader(getApplicationContext());

		if (NewsAce.isAd()) {
			// Ad setup runs only in the ad build and is paired with the call in onStop.
			Mobclix.onCreate(this);
		}

		mSoundManager = new SoundManager();
		// Sounds are registered once here; onResume turns playback on or off from the preference
		// each time the screen returns.
		mSoundManager.initSounds(this);
		mSoundManager.addSound(SoundManager.SOUND_OPEN_BOOK_SHELF, R.raw.sliding_door_open_2);
		mSoundManager.addSound(SoundManager.SOUND_SLIDE_BOOK_SHELF, R.raw.cabinet_wood);

		// Null when started from the launcher; loadAccount then falls back to the stored account.
		String email = getIntent().getStringExtra(ACCOUNT_EMAIL_FROM_SLIDE_ACTIVITY);
		loadAccount(email);
		// The layout reads mHasAccount and mUserInfo, so the account must be loaded first.
		initMainLayout();

		NewsAce.mIsSCanvasSupported = SPenChecker.isSPenAvailable(this);
		checkFlashPlayer();

		// first run: sign in or choose to go on without an account
		if (TextUtils.isEmpty(Preferences.getCurrentAccount()) && !Preferences.getWithoutAccount()) {
			Intent intent = new Intent(this, LoginActivity.class);
			intent.putExtra("hide_list", "");
			intent.putExtra("show_saved", true);
			// The answer arrives in onActivityResult, which reloads the screen on RESULT_OK or
			// finishes the activity when still no choice exists.
			startActivityForResult(intent, Preferences.RC_ADD_ACCOUNT);
		}

		// Runs even while the login screen is up; until it finishes the shelves show what
		// initMainLayout read from the database.
		initRecommendList();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		String email = intent.getStringExtra(ACCOUNT_EMAIL_FROM_SLIDE_ACTIVITY);
		// An intent without the account extra leaves the current screen as it is.
		if (!TextUtils.isEmpty(email)) {
			loadAccount(email);
			initMainLayout();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		if (NewsAce.isUseStat()) {
			// The statistics session starts only when NewsAce.isUseStat() is true and ends in
			// onStop.
			FlurryAgent.onStartSession(this, NewsAce.mFlurryAgentKey);
			FlurryAgent.setContinueSessionMillis(NewsAce.mFlurryContMills);
			FlurryAgent.onPageView();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mSoundManager.setPlaySoundEnabled(Preferences.getSoundEffectPlay() == Preferences.ENABLE_SOUND_EFFECT_PLAY);
		// From here RssApi messages reach mHandler until onPause removes it.
		mRssApi.addHandler(mHandler);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mRssApi.removeHandler(mHandler);
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (NewsAce.isAd()) {
			Mobclix.onStop(this);
		}
		if (NewsAce.isUseStat()) {
			FlurryAgent.onEndSession(this);
		}
	}

	@Override
	public void onBackPressed() {
		// From a side or user screen, back returns to the recommended shelf; only there does it
		// offer to quit.
		if (mScrollLayout.getScreenMode() != MainScreenScrollLayout.SCREEN_RECOMMEND) {
			mScrollLayout.switchScreen(MainScreenScrollLayout.SCREEN_RECOMMEND);
			return;
		}
		new AlertDialog.Builder(this)
			.setTitle(R.string.exit_title)
			.setMessage(R.string.exit_message)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			})
			.setNegativeButton(R.string.no, null)
			.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case Preferences.RC_ADD_ACCOUNT:
			// A chosen account rebuilds the whole screen for it.
			if (resultCode == RESULT_OK) {
				reloadMain();
			} else if (TextUtils.isEmpty(Preferences.getCurrentAccount()) && !Preferences.getWithoutAccount()) {
				// no choice was made
				finish();
			}
			break;
		case Preferences.RC_SETTING:
			int viewMode = (mIsTabletUI ? Preferences.VIEW_MODE_TABLET : Preferences.VIEW_MODE_PHONE);
			// Rebuilds everything when the result bits carry LOGIN_MODE_CHANGED, the phone or
			// tablet mode differs from the one in use, the account differs (ignoring case) or the
			// locale changed; other settings leave the shelves alone.
			if ((resultCode & Preferences.LOGIN_MODE_CHANGED) != 0
					|| viewMode != Preferences.getViewMode()
					|| !mUserInfo.getEmail().equalsIgnoreCase(LoginActivity.getAccountEmail())
					|| !TextUtils.equals(mLocale, Preferences.getLocaleCode())) {
				reloadMain();
			}
			break;
		case RC_SLIDE_VIEW:
			// Result code 4 from the slide view reloads the whole screen; any other result only
			// rebuilds the shelves.
			if (resultCode == 4) {
				reloadMain();
			} else {
				updateShelves();
			}
			break;
		case RC_ADD_FEED:
			// The shelves are rebuilt only when the add screen reports that content changed.
			if (resultCode == RESULT_OK && data != null && data.getBooleanExtra(RssAddFeedTabActivity.INTENT_KEY_CONTENT_CHANGED, false)) {
				updateShelves();
			}
			break;
		}
	}

	/**
	 * The given account, else the stored one, else the local account used without signing in.
	 */
	private void loadAccount(String email) {
		if (TextUtils.isEmpty(email)) {
			email = LoginActivity.getAccountEmail();
		}
		// The local account key means no sign-in, which hides the user shelf, the add button and
		// the favorites.
		mHasAccount = !email.equals(LoginActivity.WITHOUT_ACCOUNT_EMAIL);
		mUserInfo = mDbMgr.getUserAccount(email);
		// An account unknown to DbMgr gets a bare UserInfo; only the local account is written to
		// the database here.
		if (mUserInfo == null) {
			mUserInfo = new UserInfo(null, null, null, email, null);
			if (!mHasAccount) {
				mDbMgr.updateUserAccount(mUserInfo);
			}
		}
	}

	private void reloadMain() {
		// Cleared so that the feeds of the reloaded account are asked for articles again.
		mRequestedFeeds.clear();
		loadAccount(null);
		initMainLayout();
		initRecommendList();
	}

	/**
	 * Loads the catalogue and the server notice in the background, as the locale change in
	 * Preferences does, then fills the shelves.
	 */
	private void initRecommendList() {
		mLocale = Preferences.getLocaleCode();
		final Activity activity = this;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Both database calls run on this worker thread; the UI work below is posted back
				// to the main thread.
				boolean[] isRecommendListInit = mDbMgr.initRecommendList(activity);
				final ArrayList<String> result = mDbMgr.initNotification(activity, null, isRecommendListInit);

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The activity may have finished while the thread ran, and its views must
						// not be rebuilt then.
						if (isFinishing()) {
							return;
						}
						updateShelves();
						if (result != null) {
							// The first two entries of the result are handed to the sync message.
							Util.showSyncMessage(activity, result.get(0), result.get(1));
						}
					}
				});
			}
		}).start();
	}

	private void initMainLayout() {
		mIsTabletUI = (Preferences.getViewMode() == Preferences.VIEW_MODE_TABLET);
		mColumns = mIsTabletUI ? 4 : 3;
		// setContentView replaces every view, so each view field below is looked up again and each
		// listener set again on every call.
		setContentView(mIsTabletUI ? R.layout.main_screen_layout : R.layout.main_screen_layout_phone);

		int width = getResources().getDisplayMetrics().widthPixels;
		// Example on a 1080-pixel-wide screen: the side panes get 432; three columns give tiles
		// 1080 / 3 * 4 / 3 = 480 high, four columns 270 * 4 / 3 = 360.
		int sideWidth = width * 2 / 5;
		mCellHeight = width / mColumns * 4 / 3;

		mDragArea = (DragArea) findViewById(R.id.drag_area);
		mDragArea.setOnDragReachedActionListener(this);
		mScrollLayout = (MainScreenScrollLayout) findViewById(R.id.scrollLinearLayout);
		setWidth(R.id.tagdlg_list_layout, sideWidth);
		setWidth(R.id.recommendLayout, width);
		setWidth(R.id.userLayout, width);
		setWidth(R.id.folderdlg_list_layout, sideWidth);
		mScrollLayout.setScrollWidth(sideWidth, width);
		mScrollLayout.setOnScreenSwitchListener(this);
		// Posted so the switch runs after this method returns rather than while the layout is
		// still being built.
		mScrollLayout.post(new Runnable() {
			@Override
			public void run() {
				mScrollLayout.switchScreenFast(MainScreenScrollLayout.SCREEN_RECOMMEND);
			}
		});

		mRecommendScrollView = (ShelfScrollView) findViewById(R.id.recommendScrollView);
		mUserScrollView = (ShelfScrollView) findViewById(R.id.userScrollView);
		mRecommendTable = (TableLayout) findViewById(R.id.recommendTableLayout);
		mUserTable = (TableLayout) findViewById(R.id.userTableLayout);
		mRecommendTitle = (TextView) findViewById(R.id.textview_recommend);
		mFolderTitle = (TextView) findViewById(R.id.folderTitleTextView);

		mFeedDropbox = (FeedCopyDropZone) findViewById(R.id.feed_dropbox_view);
		mFolderDropbox = (FeedCopyDropZone) findViewById(R.id.feed_dropbox_folder_view);
		mFeedDropbox.setOnFeedCopyDropListener(this);
		mFolderDropbox.setOnFeedCopyDropListener(this);
		mFolderDropbox.setType(FeedCopyDropZone.TYPE_USER_FOLDER);
		mFolderDropbox.setDragAreaForFolder(mDragArea);
		setDropboxes(MainScreenScrollLayout.SCREEN_RECOMMEND);

		((TextView) findViewById(R.id.titleCoverTitle)).setText(mHasAccount ? mUserInfo.getEmail() : "");
		findViewById(R.id.titleCoverSettingBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainScreenActivity.this, Preferences.class);
				intent.putExtra(Preferences.ENABLE_USER_INFO_UPDATE, true);
				startActivityForResult(intent, Preferences.RC_SETTING);
			}
		});
		findViewById(R.id.titleCoverRefreshBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refreshFeeds();
			}
		});
		View addButton = findViewById(R.id.main_top_navibtn_right);
		// Adding feeds needs an account, so the button is hidden for the local one.
		addButton.setVisibility(mHasAccount ? View.VISIBLE : View.GONE);
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainScreenActivity.this, RssAddFeedTabActivity.class);
				intent.putExtra("user_account_email", mUserInfo.getEmail());
				startActivityForResult(intent, RC_ADD_FEED);
			}
		});

		findViewById(R.id.main_navi_category).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mScrollLayout.switchScreen(mScrollLayout.isCategoryShown() ? MainScreenScrollLayout.SCREEN_RECOMMEND : MainScreenScrollLayout.SCREEN_CATEGORY);
			}
		});
		View toUser = findViewById(R.id.recommend_title_right_arrow);
		toUser.setVisibility(mHasAccount ? View.VISIBLE : View.INVISIBLE);
		toUser.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mScrollLayout.switchScreen(MainScreenScrollLayout.SCREEN_USER_FEED);
			}
		});
		findViewById(R.id.main_navi_left).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mScrollLayout.switchScreen(MainScreenScrollLayout.SCREEN_RECOMMEND);
			}
		});

		mCategoryListView = (ListView) findViewById(R.id.tagdlg_listview);
		mCategoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Categories are stored wrapped in '~' as tags are; position indexes mTagNames,
				// which holds only the categories that have feeds, in the same order as the list
				// labels.
				Preferences.setCurrentRecommendTag(mUserInfo, "~" + mTagNames.get(position) + "~");
				updateShelves();
				mScrollLayout.switchScreen(MainScreenScrollLayout.SCREEN_RECOMMEND);
			}
		});

		mFolderListView = (ListView) findViewById(R.id.folderdlg_listview);
		mFolderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openFeed(mFolderFeedList.get(position));
			}
		});
		mFolderTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String folder = Preferences.getCurrentUserFolder(mUserInfo);
				// The default folder is not a real folder subscription, so it cannot be opened or
				// edited.
				if (!folder.equals(Tag.FOLDER_DEFUALT)) {
					openFeed(newFolder(folder));
				}
			}
		});
		mFolderTitle.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				String folder = Preferences.getCurrentUserFolder(mUserInfo);
				if (!folder.equals(Tag.FOLDER_DEFUALT)) {
					showFolderEditDialog(folder);
				}
				return true;
			}
		});
		findViewById(R.id.addFolderTextView).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showFolderNameDialog(null);
			}
		});

		findViewById(R.id.favLayout).setVisibility(mHasAccount ? View.VISIBLE : View.GONE);
		// what the database holds until the catalogue is refreshed
		updateShelves();
	}

	private void setWidth(int id, int width) {
		View v = findViewById(id);
		ViewGroup.LayoutParams lp = v.getLayoutParams();
		lp.width = width;
		v.setLayoutParams(lp);
	}

	private void addFavorite(int containerId, String feedId, String title, int maskRes) {
		final Subscription s = new Subscription(mUserInfo.getEmail());
		s.setFeedId(feedId);
		s.setTitle(title);
		s.setType(Subscription.TYPE_FOLDER);
		// Table index -1 marks a tile outside both shelf tables.
		MainDraggableItem item = new MainDraggableItem(this, mUserInfo, s, -1, mLogoLoader);
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openFeed(s);
			}
		});
		ViewGroup container = (ViewGroup) findViewById(containerId);
		// Emptied first because updateShelves calls this on every rebuild.
		container.removeAllViews();
		container.addView(new FavoriteItemView(this, item, maskRes));
	}

	/**
	 * Re-reads the category list, the recommended feeds of the current category, the user's feeds
	 * and the current folder, and rebuilds the shelves and the saved and starred tiles.
	 */
	private void updateShelves() {
		if (mHasAccount) {
			addFavorite(R.id.save_item_layout, Subscription.SAVED, getString(R.string.view_it_later), R.drawable.newpaper_mask);
			addFavorite(R.id.star_item_layout, Subscription.STARRED, getString(R.string.starred), R.drawable.starred_paper_mask30);
		}
		String currentTag = Preferences.getCurrentRecommendTag(mUserInfo);
		mTagNames.clear();
		ArrayList<String> labels = new ArrayList<String>();
		// Only categories with at least one recommended feed get a row; labels holds their
		// localized names in the same order as mTagNames.
		for (String name : mDbMgr.getRecommendTagNameList()) {
			if (mDbMgr.hasRecommendSubscriptionWithTag(mUserInfo, name)) {
				mTagNames.add(name);
				labels.add(Util.getLocaleStrForTagName(name));
			}
		}
		// the stored category is gone with the catalogue of another locale
		if (!mTagNames.isEmpty() && !mTagNames.contains(currentTag.substring(1, currentTag.length() - 1))) {
			// Falls back to the first listed category and stores it, so the title and the feed
			// filter below use it.
			currentTag = "~" + mTagNames.get(0) + "~";
			Preferences.setCurrentRecommendTag(mUserInfo, currentTag);
		}
		mCategoryListView.setAdapter(new ArrayAdapter<String>(this, R.layout.tagdlg_list_item, R.id.tagdlg_list_item_name, labels));
		// The stored tag has the form "~name~"; substring(1, length - 1) strips the two markers.
		mRecommendTitle.setText(Util.getLocaleStrForTagName(currentTag.substring(1, currentTag.length() - 1)));

		mRecommendList = new ArrayList<Subscription>();
		mUserList = new ArrayList<Subscription>();
		ArrayList<Subscription> subList = mDbMgr.getSubscriptionListByTag(mUserInfo, null);
		if (subList != null) {
			for (Subscription s : subList) {
				String title = s.getTitle();
				// Feeds titled " 0" to " 3" and photo feeds are left off both shelves.
				if (title.equals(" 0") || title.equals(" 1") || title.equals(" 2") || title.equals(" 3")
						|| s.getType() == Subscription.TYPE_PHOTO) {
					continue;
				}
				if (s.getType() == Subscription.TYPE_RECOMMEND) {
					// A recommended feed belongs to the current category when its tag string
					// contains "~category~".
					if (s.getTagAsString().contains(currentTag)) {
						mRecommendList.add(s);
					}
				} else if (s.isAddedSubscription()) {
					// Only feeds marked as added by the user go to the user shelf; other
					// non-recommended subscriptions are skipped.
					mUserList.add(s);
				}
			}
		}

		// recommended feeds keep the catalogue order
		int count = Math.max(mColumns * 2, (mRecommendList.size() + mColumns - 1) / mColumns * mColumns);
		// Example with 3 columns and 7 feeds: count = max(6, 9) = 9, giving 7 tiles and 2 empty
		// drop cells; with no feeds there are still two empty rows.
		Subscription[] recommendCells = mRecommendList.toArray(new Subscription[count]);
		fillTable(mRecommendTable, recommendCells, FeedDropZoneView.ZONE_TYPE_RECOMMEND_FEED);
		if (!mHasAccount) {
			// Without an account the user table is emptied.
			mUserCells = new Subscription[0];
		} else {
			// mColumns is passed as the number of free cells, so the shelf always has that many
			// extra empty cells to drop on.
			mUserCells = placeInCells(mUserList, mColumns);
		}
		fillTable(mUserTable, mUserCells, FeedDropZoneView.ZONE_TYPE_USER_FEED);
		updateFolder();
		// Runs last because it reads the lists just rebuilt.
		requestNewArticles();
	}

	/**
	 * Asks RssApi once for the articles of each shelf feed that has none yet; its messages update
	 * the tiles.
	 */
	private void requestNewArticles() {
		ArrayList<Subscription> feeds = new ArrayList<Subscription>(mRecommendList);
		feeds.addAll(mUserList);
		for (Subscription s : feeds) {
			// mRequestedFeeds.add returns false for a feed already asked, which skips the database
			// lookup; folders are never requested.
			if (s.getType() != Subscription.TYPE_FOLDER && mRequestedFeeds.add(s.getFeedId())
					&& mDbMgr.getLatestSubscriptionTitle(mUserInfo.getEmail(), s.getFeedId()) == null) {
				mRssApi.getNextAtomList(mUserInfo, s);
			}
		}
	}

	/**
	 * Puts each subscription in the cell of its table index, or in the first free cell when it has
	 * none or the cell is taken. freeCells more cells are left to drop on.
	 */
	private Subscription[] placeInCells(ArrayList<Subscription> list, int freeCells) {
		// Example with 3 columns, freeCells 3 and feeds with indexes 0, 1, 7 and -1: max is 7,
		// count = (7 + 1 + 3 + 2) / 3 * 3 = 12; three feeds keep cells 0, 1 and 7, and the one
		// without an index takes cell 2.
		int max = list.size() - 1;
		for (Subscription s : list) {
			max = Math.max(max, s.getTableIndex());
		}
		int count = ((max + 1 + freeCells + mColumns - 1) / mColumns) * mColumns;
		count = Math.max(count, mColumns * 2);
		Subscription[] cells = new Subscription[count];
		ArrayList<Subscription> rest = new ArrayList<Subscription>();
		for (Subscription s : list) {
			int index = s.getTableIndex();
			// A negative index, or one whose cell is already taken, sends the feed to rest.
			if (index >= 0 && index < count && cells[index] == null) {
				cells[index] = s;
			} else {
				rest.add(s);
			}
		}
		int next = 0;
		for (Subscription s : rest) {
			// Cannot run past the end: count is at least list.size() plus freeCells, so a free
			// cell always remains.
			while (cells[next] != null) {
				next++;
			}
			cells[next] = s;
		}
		return cells;
	}

	private void fillTable(TableLayout table, Subscription[] cells, int zoneType) {
		table.removeAllViews();
		TableRow row = null;
		for (int i = 0; i < cells.length; i++) {
			// Every mColumns cells start a new shelf row; callers pass arrays whose length is a
			// multiple of mColumns, so rows are always full.
			if (i % mColumns == 0) {
				row = new TableRow(this);
				row.setBackgroundResource(R.drawable.main_shelf);
				table.addView(row, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
			}
			if (cells[i] == null) {
				// An empty cell becomes a drop zone of this shelf's type, so drops on it arrive in
				// onDragItemDroppedOnSpace.
				FeedDropZoneView space = new FeedDropZoneView(this, zoneType, mCellHeight);
				space.setOnDragItemDropListener(this);
				space.setDragArea(mDragArea);
				row.addView(space);
			} else {
				final Subscription s = cells[i];
				// The cell index i becomes the tile's table index, which its drags report as
				// item_index.
				MainDraggableItem item = new MainDraggableItem(this, mUserInfo, s, i, mLogoLoader);
				// Width 0 with weight 1 splits each row evenly among its cells.
				TableRow.LayoutParams lp = new TableRow.LayoutParams(0, mCellHeight);
				lp.weight = 1;
				item.setLayoutParams(lp);
				item.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (s.getType() == Subscription.TYPE_FOLDER) {
							// A folder tile makes its folder the current one and slides to the
							// folder screen instead of opening a feed.
							Preferences.setCurrentUserFolder(mUserInfo, s.getTitle());
							updateFolder();
							mScrollLayout.switchScreen(MainScreenScrollLayout.SCREEN_USER_FOLDER);
						} else {
							openFeed(s);
						}
					}
				});
				if (mHasAccount) {
					// With an account, tiles of both shelves can be dragged, but only user shelf
					// tiles get this activity as drop listener; recommended tiles get null and
					// take no drops.
					item.setDragArea(mDragArea, zoneType == FeedDropZoneView.ZONE_TYPE_USER_FEED ? this : null, mColumns);
				}
				row.addView(item);
			}
		}
	}

	private void updateFolder() {
		String folder = Preferences.getCurrentUserFolder(mUserInfo);
		mFolderTitle.setText(folder);
		mFolderFeedList = new ArrayList<Subscription>();
		for (Subscription s : mUserList) {
			// The default folder lists every user feed; another folder lists the feeds for which
			// indexOf finds "~folder~".
			if (s.getType() != Subscription.TYPE_FOLDER
					&& (folder.equals(Tag.FOLDER_DEFUALT) || s.indexOf("~" + folder + "~") >= 0)) {
				mFolderFeedList.add(s);
			}
		}
		mFolderListView.setAdapter(new FeedListAdapter(this, mFolderFeedList, false));
	}

	private Subscription newFolder(String name) {
		Subscription folder = new Subscription(mUserInfo.getEmail());
		// A folder's feed id and tag are both "~name~", which is how findSubscription finds a
		// folder by its name.
		folder.setFeedId("~" + name + "~");
		folder.setTitle(name);
		folder.setTag("~" + name + "~");
		folder.setType(Subscription.TYPE_FOLDER);
		folder.setIsAddedSubscription(true);
		return folder;
	}

	private void openFeed(Subscription s) {
		Intent intent;
		// Podcast feeds open the podcast screen; everything else, folders included, opens the
		// slide view.
		if (s.getPodcastType() == Subscription.PODCAST_TRUE) {
			intent = new Intent(this, RssPodCastActivity.class);
			intent.putExtra(RssPodCastActivity.POD_CAST_FEED_ID, s.getFeedId());
			intent.putExtra(RssPodCastActivity.POD_CAST_FEED_TYPE, s.getType());
			intent.putExtra(RssPodCastActivity.POD_CAST_USER_ACCOUNT, mUserInfo.getEmail());
		} else {
			intent = new Intent(this, RssSlideViewActivity.class);
			intent.putExtra(RssSlideViewActivity.ACCOUNT_ID, mUserInfo.getEmail());
			intent.putExtra(RssSlideViewActivity.FEED_ID, s.getFeedId());
			intent.putExtra(RssSlideViewActivity.SUBSCRIPTION_TYPE, s.getType());
		}
		startActivityForResult(intent, RC_SLIDE_VIEW);
	}

	private void refreshFeeds() {
		Toast.makeText(this, R.string.sync_is_started, Toast.LENGTH_SHORT).show();
		ArrayList<Subscription> feeds = new ArrayList<Subscription>(mRecommendList);
		feeds.addAll(mUserList);
		for (Subscription s : feeds) {
			if (s.getType() != Subscription.TYPE_FOLDER) {
				s.setContinuation("");
				mRssApi.getNextAtomList(mUserInfo, s);
			}
		}
	}

	private Subscription findSubscription(ArrayList<Subscription> list, String feedId) {
		for (Subscription s : list) {
			if (s.getFeedId().equals(feedId)) {
				return s;
			}
		}
		return null;
	}

	private int getFirstFreeCell() {
		for (int i = 0; i < mUserCells.length; i++) {
			if (mUserCells[i] == null) {
				return i;
			}
		}
		// When all cells are taken this returns the array length; placeInCells then grows the grid
		// so that index fits.
		return mUserCells.length;
	}

	/**
	 * Copies a recommended feed to the user shelf, within the shelf limit of the ad build.
	 */
	private void copyFeed(String feedId) {
		Subscription from = findSubscription(mRecommendList, feedId);
		// Only a feed from the current recommended list can be copied, and only with an account.
		if (from == null || !mHasAccount) {
			return;
		}
		if (findSubscription(mUserList, feedId) != null) {
			Toast.makeText(this, R.string.already_subscribing, Toast.LENGTH_SHORT).show();
			return;
		}
		int feedCount = mDbMgr.getUserFeedCount(mUserInfo);
		// On tablet sizes one more feed is counted, so with a limit of 12 the ad build stops at 11
		// user feeds.
		if (Util.isTabletSize()) {
			feedCount++;
		}
		if (NewsAce.isAd() && feedCount >= getRecommendFeedCount()) {
			Toast.makeText(this, getString(R.string.userfeed_limit_msg_format, getRecommendFeedCount()), Toast.LENGTH_LONG).show();
			return;
		}

		Subscription s = new Subscription(mUserInfo.getEmail());
		s.setFeedId(from.getFeedId());
		s.setTitle(from.getTitle());
		s.setContinuation("");
		s.setType(Subscription.TYPE_FEED);
		s.setPodcastType(from.getPodcastType());
		s.setIsNewSubscription(true);
		s.setIsAddedSubscription(true);
		// The new tile goes to the first free cell of the user shelf.
		s.setTableIndex(getFirstFreeCell());
		new CopyFeedTask().execute(s);
	}

	/**
	 * A change of the user's subscriptions run off the UI thread; its result is told with the
	 * message for success or failure, then the shelves are rebuilt.
	 */
	private abstract class ShelfTask extends AsyncTask<Subscription, Void, Boolean> {
		private final int mSucceededMsg;
		private final int mFailedMsg;

		ShelfTask(int succeededMsg, int failedMsg) {
			mSucceededMsg = succeededMsg;
			mFailedMsg = failedMsg;
		}

		@Override
		protected void onPostExecute(Boolean ret) {
			// Runs on the UI thread; the shelves are rebuilt after success and failure alike.
			Toast.makeText(MainScreenActivity.this, ret ? mSucceededMsg : mFailedMsg, Toast.LENGTH_SHORT).show();
			updateShelves();
		}
	}

	private class CopyFeedTask extends ShelfTask {
		CopyFeedTask() {
			super(R.string.succeeded_to_add_shelf, R.string.failed_to_add_feed);
		}

		@Override
		protected Boolean doInBackground(Subscription... params) {
			// The database is changed only after the server accepts the new subscription.
			boolean ret = mRssApi.addSubscription(mUserInfo, params[0]);
			if (ret) {
				mDbMgr.updateSubscription(mUserInfo, params[0]);
				mRssApi.getNextAtomListNow(mUserInfo, params[0]);
			}
			return ret;
		}
	}

	private class DeleteFeedTask extends ShelfTask {
		DeleteFeedTask() {
			super(R.string.successed_to_delete, R.string.feed_delete_failed);
		}

		@Override
		protected Boolean doInBackground(Subscription... params) {
			boolean ret = mRssApi.removeSubscription(mUserInfo, params[0]);
			if (ret) {
				mDbMgr.deleteSubscription(mUserInfo, params[0]);
			}
			return ret;
		}
	}

	private void deleteSubscription(final Subscription s) {
		// Deleting a folder is only confirmed and done locally by deleteFolder, without a server
		// call.
		if (s.getType() == Subscription.TYPE_FOLDER) {
			new AlertDialog.Builder(this)
				.setMessage(getString(R.string.remove_folder_msg, s.getTitle()))
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						deleteFolder(s.getTitle());
					}
				})
				.setNegativeButton(R.string.no, null)
				.show();
			return;
		}
		// With the alert turned off the feed is deleted at once.
		if (Preferences.getDonotShowFeedDeleteAlert()) {
			new DeleteFeedTask().execute(s);
			return;
		}

		final Dialog dialog = new Dialog(this, R.style.transDialogStyle);
		View v = LayoutInflater.from(this).inflate(R.layout.feed_and_folder_delete_dialog_layout, null);
		dialog.setContentView(v);
		((TextView) v.findViewById(R.id.delete_confirm_message)).setText(getString(R.string.do_you_want_to_delete) + "\n" + s.getTitle());
		final CheckBox donotShow = (CheckBox) v.findViewById(R.id.donot_show_again);
		v.findViewById(R.id.delete_dialog_option_btn1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The checkbox is saved only when the delete is confirmed; cancelling leaves the
				// preference unchanged.
				Preferences.setDonotShowFeedDeleteAlert(donotShow.isChecked());
				dialog.dismiss();
				new DeleteFeedTask().execute(s);
			}
		});
		v.findViewById(R.id.delete_dialog_option_btn2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Asks for the name of a new folder, or of the renamed folder oldName. A new folder becomes the
	 * current one and takes feedToFile if given.
	 */
	private void showFolderNameDialog(final String feedToFile) {
		View v = LayoutInflater.from(this).inflate(R.layout.tag_name_dialog, null);
		final EditText edit = (EditText) v.findViewById(R.id.tag_name_edittext);
		new AlertDialog.Builder(this)
			.setTitle(R.string.add_folder)
			.setView(v)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					String name = edit.getText().toString().trim();
					if (TextUtils.isEmpty(name)) {
						return;
					}
					// isFolderNameTaken shows its own message; the dialog closes either way and
					// nothing is saved.
					if (isFolderNameTaken(name)) {
						return;
					}
					Subscription folder = newFolder(name);
					// The folder tile takes the first free cell of the user shelf.
					folder.setTableIndex(getFirstFreeCell());
					mDbMgr.updateSubscription(mUserInfo, folder);
					Preferences.setCurrentUserFolder(mUserInfo, name);
					// The feed is filed after the folder is saved and made current; fileFeed
					// ignores ids not on the user shelf.
					if (feedToFile != null) {
						fileFeed(feedToFile, name);
					}
					updateShelves();
				}
			})
			.setNegativeButton(R.string.cancel, null)
			.show();
	}

	private void showFolderEditDialog(final String folder) {
		View v = LayoutInflater.from(this).inflate(R.layout.user_folder_tag_edit_dialog, null);
		final EditText edit = (EditText) v.findViewById(R.id.folder_name_edit_text);
		edit.setText(folder);
		final AlertDialog dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.rename_folder_title)
			.setView(v)
			.create();
		v.findViewById(R.id.rename_delete_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String name = edit.getText().toString().trim();
				dialog.dismiss();
				// An empty or unchanged name leaves the folder as it is.
				if (TextUtils.isEmpty(name) || name.equals(folder)) {
					return;
				}
				if (isFolderNameTaken(name)) {
					return;
				}
				renameFolder(folder, name);
			}
		});
		v.findViewById(R.id.buttonDelete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				deleteFolder(folder);
			}
		});
		dialog.show();
	}

	/**
	 * True, after telling the user, when a folder of that name exists or the name is the default
	 * folder's.
	 */
	private boolean isFolderNameTaken(String name) {
		// Folders are found by their "~name~" feed id, so any name that would match an existing
		// folder is refused.
		if (findSubscription(mUserList, "~" + name + "~") != null || name.equals(Tag.FOLDER_DEFUALT)) {
			Toast.makeText(this, R.string.same_folder_exists_msg, Toast.LENGTH_SHORT).show();
			return true;
		}
		return false;
	}

	private void fileFeed(String feedId, String folder) {
		Subscription s = findSubscription(mUserList, feedId);
		// Nothing to do when the feed is not on the user shelf, is itself a folder, or is already
		// in the folder.
		if (s == null || s.getType() == Subscription.TYPE_FOLDER || s.indexOf("~" + folder + "~") >= 0) {
			return;
		}
		Tag tag = new Tag("~" + folder + "~", folder, "", mUserInfo.getEmail());
		s.addTag(tag);
		mDbMgr.updateSubscription(mUserInfo, s);
	}

	private void renameFolder(String oldName, String newName) {
		// The folder's feed id holds its name, so the old folder subscription is deleted and a new
		// one is stored in the same cell; then every feed tagged with the old name gets the new
		// tag.
		Subscription old = findSubscription(mUserList, "~" + oldName + "~");
		Subscription folder = newFolder(newName);
		if (old != null) {
			folder.setTableIndex(old.getTableIndex());
			mDbMgr.deleteSubscription(mUserInfo, old);
		}
		mDbMgr.updateSubscription(mUserInfo, folder);
		for (Subscription s : mUserList) {
			if (s.getType() != Subscription.TYPE_FOLDER && s.indexOf("~" + oldName + "~") >= 0) {
				s.removeTag("~" + oldName + "~");
				s.addTag(new Tag("~" + newName + "~", newName, "", mUserInfo.getEmail()));
				mDbMgr.updateSubscription(mUserInfo, s);
			}
		}
		Preferences.setCurrentUserFolder(mUserInfo, newName);
		updateShelves();
	}

	/**
	 * Removes the folder; its feeds stay on the shelf.
	 */
	private void deleteFolder(String name) {
		// Only the folder subscription is deleted; each feed in it just loses the folder tag.
		Subscription folder = findSubscription(mUserList, "~" + name + "~");
		if (folder != null) {
			mDbMgr.deleteSubscription(mUserInfo, folder);
		}
		for (Subscription s : mUserList) {
			if (s.getType() != Subscription.TYPE_FOLDER && s.indexOf("~" + name + "~") >= 0) {
				s.removeTag("~" + name + "~");
				mDbMgr.updateSubscription(mUserInfo, s);
			}
		}
		// A deleted current folder is replaced by the default one, so the folder screen never
		// names a folder that is gone.
		if (name.equals(Preferences.getCurrentUserFolder(mUserInfo))) {
			Preferences.setCurrentUserFolder(mUserInfo, Tag.FOLDER_DEFUALT);
		}
		updateShelves();
	}

	private void setDropboxes(int screen) {
		// The user feed screen and the folder screen both count as user screens.
		boolean userScreen = (screen == MainScreenScrollLayout.SCREEN_USER_FEED || screen == MainScreenScrollLayout.SCREEN_USER_FOLDER);
		mFeedDropbox.setType(userScreen ? FeedCopyDropZone.TYPE_USER_FEED : FeedCopyDropZone.TYPE_RECOMMEND_FEED);
		mFeedDropbox.setDragArea(mDragArea);
		// The copy zone shows only with an account; the folder zone shows only on user screens.
		mFeedDropbox.setVisibility(mHasAccount ? View.VISIBLE : View.GONE);
		mFolderDropbox.setVisibility(userScreen ? View.VISIBLE : View.GONE);
	}

	// MainScreenScrollLayout.OnScreenSwitchListener

	@Override
	public void onScreenSwitched(int screen, boolean sameScreen, boolean switchAdapterView) {
		// A switch back to the screen already shown changes neither the drop zones nor the sounds.
		if (sameScreen) {
			return;
		}
		setDropboxes(screen);
		if (screen == MainScreenScrollLayout.SCREEN_CATEGORY || screen == MainScreenScrollLayout.SCREEN_USER_FOLDER) {
			mSoundManager.playSound(SoundManager.SOUND_OPEN_BOOK_SHELF);
		}
	}

	@Override
	public void onScreenMoveStarted() {
	}

	@Override
	public void playSlideBookShelfSound(int moveDistance) {
		mSoundManager.playSound(SoundManager.SOUND_SLIDE_BOOK_SHELF);
	}

	@Override
	public void stopSlideBookShelfSound() {
		mSoundManager.stopSound(SoundManager.SOUND_SLIDE_BOOK_SHELF);
	}

	// OnMainDragItemActionListener

	@Override
	public void onDragItemDroppedOnSpace(String feedId, int fromIndex, int itemType, int zoneType) {
		// Drops on empty cells of the recommended shelf are ignored.
		if (zoneType != FeedDropZoneView.ZONE_TYPE_USER_FEED) {
			return;
		}
		// A recommended tile dropped on an empty user cell is copied to the user shelf.
		if (itemType == Subscription.TYPE_RECOMMEND) {
			copyFeed(feedId);
			return;
		}
		// a tile of the user shelf moves to the first free cell
		Subscription s = findSubscription(mUserList, feedId);
		if (s != null) {
			// The target cell is not used: the tile moves to the first free cell, which may be
			// another empty cell than the one it was dropped on.
			s.setTableIndex(getFirstFreeCell());
			mDbMgr.updateSubscription(mUserInfo, s);
			updateShelves();
		}
	}

	@Override
	public void onDragItemDropped(String feedId, int fromRow, int fromCol, int row, int col) {
		Subscription from = findSubscription(mUserList, feedId);
		if (from == null) {
			// a recommended feed dropped on the user shelf
			copyFeed(feedId);
			return;
		}
		// Example with 3 columns: a drag from (0, 2) to (1, 1) gives indexes 2 and 4; the two
		// tiles swap cells, or the dragged one just moves when cell 4 is empty.
		int fromIndex = fromRow * mColumns + fromCol;
		int toIndex = row * mColumns + col;
		// A drop on the tile's own cell, or beyond the grid, changes nothing.
		if (fromIndex == toIndex || toIndex >= mUserCells.length) {
			return;
		}
		Subscription to = mUserCells[toIndex];
		from.setTableIndex(toIndex);
		mDbMgr.updateSubscription(mUserInfo, from);
		if (to != null) {
			to.setTableIndex(fromIndex);
			mDbMgr.updateSubscription(mUserInfo, to);
		}
		updateShelves();
	}

	@Override
	public void onDragItemDeletedFromTable(int row, int col) {
	}

	// FeedCopyDropZone.OnFeedCopyDropListener

	@Override
	public void onFeedCopy(String feedId) {
		copyFeed(feedId);
	}

	@Override
	public void onFeedDelete(String feedId, int tableIndex, int itemType) {
		Subscription s = findSubscription(mUserList, feedId);
		if (s != null) {
			deleteSubscription(s);
		}
	}

	@Override
	public void onFeedCopyToFolder(String feedId) {
		String folder = Preferences.getCurrentUserFolder(mUserInfo);
		if (folder.equals(Tag.FOLDER_DEFUALT)) {
			// no folder chosen yet: make one for the feed
			showFolderNameDialog(feedId);
			return;
		}
		fileFeed(feedId, folder);
		updateShelves();
	}

	// OnDragReachedActionListener

	@Override
	public void onDragReachedUp() {
		// A drag held at the top or bottom edge scrolls the shown shelf by one tile height.
		getCurrentShelf().smoothScrollBy(0, -mCellHeight);
	}

	@Override
	public void onDragReachedDown() {
		getCurrentShelf().smoothScrollBy(0, mCellHeight);
	}

	@Override
	public void onDragReachedLeft() {
		// Dragging past the left edge of the user shelf slides back to the recommended shelf.
		if (mScrollLayout.getScreenMode() == MainScreenScrollLayout.SCREEN_USER_FEED) {
			mScrollLayout.switchScreen(MainScreenScrollLayout.SCREEN_RECOMMEND);
		}
	}

	@Override
	public void onDragReachedRight() {
		// Dragging past the right edge of the recommended shelf slides to the user shelf, but only
		// with an account.
		if (mScrollLayout.getScreenMode() == MainScreenScrollLayout.SCREEN_RECOMMEND && mHasAccount) {
			mScrollLayout.switchScreen(MainScreenScrollLayout.SCREEN_USER_FEED);
		}
	}

	private ShelfScrollView getCurrentShelf() {
		// Any screen other than the recommended shelf scrolls the user shelf.
		return mScrollLayout.isRecommendFeedShowing() ? mRecommendScrollView : mUserScrollView;
	}

	/**
	 * Offers the Flash player once unless the user asked not to be asked again.
	 */
	private void checkFlashPlayer() {
		boolean hasFlash = true;
		try {
			// A missing package throws NameNotFoundException, which marks the player as absent.
			getPackageManager().getPackageInfo("com.adobe.flashplayer", 0);
		} catch (PackageManager.NameNotFoundException e) {
			hasFlash = false;
		}
		NewsAce.setHasFlashplyer(hasFlash);
		// No dialog when the player is installed or the user has turned the alert off.
		if (hasFlash || Preferences.getFlashAlert()) {
			return;
		}

		final Dialog dialog = new Dialog(this, R.style.transDialogStyle);
		dialog.setContentView(R.layout.flash_warning_dialog);
		final CheckBox donotShow = (CheckBox) dialog.findViewById(R.id.do_not_show_checkbox);
		dialog.findViewById(R.id.pref_btn_install).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Preferences.setFlashAlert(donotShow.isChecked());
				dialog.dismiss();
				int status = FlashController.getInstallAPKStatus(MainScreenActivity.this);
				// The installer type depends on whether getInstallAPKStatus returns 1.
				new FlashController(MainScreenActivity.this, status == 1 ? FlashController.UNKNOWN_APK : FlashController.ONLY_GOOGLE_APK).installFlash();
			}
		});
		dialog.findViewById(R.id.pref_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Preferences.setFlashAlert(donotShow.isChecked());
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	// video

	/**
	 * MainScreenScrollLayout asks this before it takes a move. The main screen holds no inline
	 * video controller, so no touch belongs to one.
	 */
	public boolean isVideoControllerTouch(float x, float y) {
		return false;
	}

	/**
	 * VideoController calls this before a full-screen player starts; nothing plays inline here.
	 */
	public void stopVideo() {
	}

	/**
	 * VideoController calls this when it starts a full-screen player; the main screen keeps no
	 * video state.
	 */
	public void setIsFullScreenVideo(boolean isFullScreen) {
	}
}
