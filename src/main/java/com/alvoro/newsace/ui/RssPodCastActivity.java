/*
 * Plays the podcast episodes of one subscribed feed on a full-screen page with an episode list,
 * transport buttons, a seek bar and a volume bar. onCreate reads the feed id, feed type and
 * account from the intent, loads the user and subscription from DbMgr, then builds a layout whose
 * list is backed by a database cursor. Picking a row prepares a MediaPlayer asynchronously, either
 * from a downloaded file or from a stream, and onPrepared starts it. While resumed, RssApi result
 * messages reach mHandler, which refreshes the cursor, reports errors or stops further paging;
 * scrolling near the list end asks RssApi for more items. The status-bar notification and the
 * call-state listener are switched on and off together with playback, so a phone call pauses the
 * episode and it resumes afterwards.
 */
package com.alvoro.newsace.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Layout;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.mobclix.android.sdk.Mobclix;
import com.mobclix.android.sdk.MobclixAdView;
import com.mobclix.android.sdk.MobclixAdViewListener;
import com.mobclix.android.sdk.MobclixMMABannerXLAdView;
import com.alvoro.newsace.NewsAce;
import com.alvoro.newsace.R;
import com.alvoro.newsace.data.Media;
import com.alvoro.newsace.data.Subscription;
import com.alvoro.newsace.data.UserInfo;
import com.alvoro.newsace.trans.DbMgr;
import com.alvoro.newsace.trans.RssApi;
import com.alvoro.newsace.trans.RssApiMessage;
import com.alvoro.newsace.ui.RssPodCastListAdapter.PodCastItemInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Each new MediaPlayer reports prepared, completion and buffering events here, and both seek bars
 * and the transport buttons call back into this class; onClick and the SeekBar callbacks tell the
 * sources apart by view id.
 */
public class RssPodCastActivity extends Activity implements MediaPlayer.OnPreparedListener, OnSeekBarChangeListener, View.OnClickListener, OnBufferingUpdateListener, 
		MediaPlayer.OnCompletionListener
{

	/**
	 * More items are requested once the last visible row is within this many rows of the adapter's
	 * end; see cacheMoreItems.
	 */
	private static final int CACHE_TRESHOLD = 10;
	/**
	 * Status while no player exists; stopAudio sets it back after releasing the player.
	 */
	private static final int MEDIA_UNKNOWN = -1;
	/**
	 * Intent extra keys; onCreate finishes at once if the feed id or the account is empty, and the
	 * feed type defaults to Subscription.TYPE_FEED.
	 */
	public static final String POD_CAST_FEED_ID = "podCastFeedId";
	public static final String POD_CAST_FEED_TYPE = "podCastFeedType";
	public static final String POD_CAST_USER_ACCOUNT = "podCastUserAccount";
	/**
	 * Milliseconds between seek bar refreshes while audio plays.
	 */
	private static final int UPDATE_PROGRESS_PERIOD = 1000;
	/**
	 * Rewind and forward jump by this many milliseconds (10 seconds).
	 */
	public static final int MEDIA_SKIP_TIME = 10000;
	
	
	/**
	 * PREPARING is set after prepareAsync, PLAYING in onPrepared or resumeAudio, PAUSED by
	 * pauseAudio and PLAYED by onCompletion; onClick ignores the transport buttons while
	 * PREPARING.
	 */
	private static final int MEDIA_PREPARING = 1;
	private static final int MEDIA_PLAYING = 2;
	private static final int MEDIA_PAUSED = 3;
	private static final int MEDIA_PLAYED = 4;


	
	private MediaPlayer mMediaPlayer;
	private SeekBar mSeekBar;
	private SeekBar mVolumeBar;
	private TextView mFeedView;
	private ImageButton mStartPauseButton;
	private ImageButton mRewindButton;
	private ImageButton mForwardButton;
	private ProgressBar mProgress;
	private int mMediaStatus = MEDIA_UNKNOWN; 
	/**
	 * Only ever carries UpdateProgressRunnable; it is created on the main thread, so the seek bar
	 * is updated there.
	 */
	private Handler mProgressHandler = new Handler();
	private DbMgr mDbMgr = null;
	private Subscription mSubscription;
	private UserInfo mUserInfo;
	private RssApi mRssApi;
	/**
	 * Rebuilt by initListView on every layout change; stays null when the feed has no items.
	 */
	private RssPodCastListAdapter mListAdapter = null;
	/**
	 * True while the user drags the seek bar, so updateProgress does not move the thumb under the
	 * finger.
	 */
	private boolean mIsProgressbarMoving = false;
	private ListView mFeedListView;
	/**
	 * Guards against a second RssApi paging request while one is still outstanding.
	 */
	private boolean mRequestNextAtomsItems = false;
	/**
	 * Set once message 31 arrives; after that cacheMoreItems never asks for more items.
	 */
	private boolean mHasOldestItems = false;
	private int mScrollState = OnScrollListener.SCROLL_STATE_IDLE;
	private ProgressBar mFeedLoadingProgress;
	/**
	 * Title and link of the selected episode, kept so the play button can start it again after the
	 * player has been released.
	 */
	private String mPodTitle;
	private String mPodCastPath;
	/**
	 * -1 means no visibility has been recorded yet; otherwise initView re-applies the recorded
	 * value to the new layout's spinner.
	 */
	private int mCurrentProgressVisibility = -1;
	AudioManager mAudioManager;
	private String mLocale = null;
	private int mLogoW = 0;
	private int mLogoH = 0;
	/**
	 * Set only when a call pauses playback; every explicit start, stop, resume or completion
	 * clears it, so the call listener resumes only what the call interrupted.
	 */
	private boolean mResumePodCastAfterCall = false;
	private TelephonyManager mTelephonyMgr;
	private PhoneStateListener mPhoneListener;
	private SettingsContentObserver mSettingsContentObserver;
	/**
	 * Cached lazily by consumeVolumeKeyEvent; -1 means not fetched yet.
	 */
	private int mAudioMaxVolume = -1;
	private MobclixMMABannerXLAdView adView;
	private Bitmap mAdBannerBitmap = null;
	private NotificationClass mNotification;
	private String mFeedId;
	/**
	 * Kept in step with the adapter; both onResume and message 60 push a changed value to the
	 * adapter and redraw the list.
	 */
	private boolean mIsNetworkAvailable;
	// Set once the main screen is started, so a screen that starts it before finishing does not
	// start it again in onPause.
	private boolean mMainActivityStarted = false;
	
	/**
	 * Receives RssApi messages on the main thread. Messages for another feed are ignored, and each
	 * paging result clears the request flag so that scrolling can fetch again.
	 */
	Callback mCallBack = new Callback()
	{
		
		@Override
		public boolean handleMessage(Message msg)
		{
			// Returning false while finishing hands the message to the Handler's own
			// handleMessage, which this plain Handler does not override.
			if(isFinishing())
			{
				return false;
			}
			
			
			boolean bMsgHandled = true;
			// network status change
			if(msg.what == 60)
			{
				// Message 60 carries the current network availability as a Boolean in obj and
				// needs no feed check.
				boolean currentNetworkAvaility = (Boolean)msg.obj;
				if(mIsNetworkAvailable != currentNetworkAvaility)
				{
					mIsNetworkAvailable = currentNetworkAvaility;
					mListAdapter.updateNetworkAvaility(mIsNetworkAvailable);
					mListAdapter.notifyDataSetChanged();
				}
				
				return true;
			}
			
			// Every other message needs an RssApiMessage payload and a loaded subscription.
			if(msg.obj == null || !(msg.obj instanceof RssApiMessage) || mSubscription == null)
			{
				return false;
			}
			
			RssApiMessage rssApiMsg = (RssApiMessage) msg.obj;
			String feedId = rssApiMsg.getFeedId();
			// An empty feed id is accepted for any feed; a non-empty one must match this screen's
			// feed.
			if(!TextUtils.isEmpty(feedId) && !feedId.equals(mSubscription.getFeedId()))
			{
				return false;
			}
			
			switch(msg.what)
			{
				// New items are stored in the database, so the cursor is re-queried and the
				// loading spinner is hidden.
				case 26:
				case 28:
					updateCursor();
					setRequestNextSlideViewFlag(false);
					break;
				// Both codes show the error toast for RssApi's last error code and free the
				// request flag so paging can be tried again.
				case 29:
				case 30:
					handleErrorMsg(mRssApi.getLastErrCode());
					setRequestNextSlideViewFlag(false);
					break;
				// No older items remain, so cacheMoreItems stops requesting.
				case 31:
					mHasOldestItems = true;
					setRequestNextSlideViewFlag(false);
					break;
				// Only redraws the rows from the existing cursor.
				case 32:
				case 61:
					mListAdapter.notifyDataSetChanged();
					break;
				default:
					break;
			}
			return bMsgHandled;
		}
	};
	
	
	/**
	 * Must stay below mCallBack: field initializers run in textual order, so placing it earlier
	 * would pass a null callback to the Handler.
	 */
	Handler mHandler = new Handler(mCallBack);
	private int mPreviewWidth;
	private RelativeLayout mPreviewLayout;
	private TextView mPreviewTextView;
	private ImageView mPreviewNotchUp;
	private ImageView mPreviewNotchRight;
	private int mPreviewTopPaddingLandscape;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature must be requested before any content view is set, so this precedes
        // setContentView below.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		
		mFeedId = this.getIntent().getStringExtra(POD_CAST_FEED_ID);
		int feedType = this.getIntent().getIntExtra(POD_CAST_FEED_TYPE, Subscription.TYPE_FEED);
		String userAccount = this.getIntent().getStringExtra(POD_CAST_USER_ACCOUNT);

		
		// onDestroy still runs after this early finish; stopAudio and the unregister helpers check
		// for the null fields this leaves behind.
		if(TextUtils.isEmpty(mFeedId) || TextUtils.isEmpty(userAccount))
		{
			finish();
			return;
		}

		mIsNetworkAvailable = Util.isNetworkAvailable();
		mDbMgr = DbMgr.getInstance();
		mRssApi = RssApi.getInstance();
		mUserInfo = mDbMgr.getUserAccount(userAccount);
		mSubscription = mDbMgr.getSubscription(userAccount, mFeedId, feedType);
        
		// The static banner bitmap is loaded only on ad builds where isKindle or isNook is true;
		// updateAdViewState shows it in place of the live banner.
		if (NewsAce.isAd() && (NewsAce.isKindle() || NewsAce.isNook()))
		{
			Mobclix.onCreate(this);
			
			try
			{
				InputStream is = getApplicationContext().getAssets().open("default_ad_small.png");
		        mAdBannerBitmap = BitmapFactory.decodeStream(is);
		        is.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}		


        // Needs mFeedId, mDbMgr, mUserInfo and mSubscription to be set first. If the feed has no
        // items, getCursor calls finish and the list is not built.
        setContentView();
		mNotification = new NotificationClass( this,  RssPodCastActivity.class );
        mLocale = Preferences.getLocaleCode();
 		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Stays disabled until onPrepared knows the duration.
		mSeekBar.setEnabled(false);
		// The Handler is created on the main thread, so onChange refreshes the volume bar on the
		// UI thread; onDestroy unregisters the observer.
		mSettingsContentObserver = new SettingsContentObserver( new Handler() );
        getContentResolver().registerContentObserver(
                Settings.System.CONTENT_URI, true,
                mSettingsContentObserver );	
        
        // Only creates the call listener; notifyOnStatusBar registers it once playback starts.
        initPhoneState();
    }
    
    @Override
    protected void onNewIntent(Intent intent)
    {
    	super.onNewIntent(intent);
    }
    
	@Override
	protected void onStart()
	{
		super.onStart();
		// Also records GONE in mCurrentProgressVisibility, so a later rebuild keeps the spinner
		// hidden.
		updateProgressVisibility(View.GONE);
		
        if (NewsAce.isUseStat())
        {
        	// Statistics sessions run from onStart to onStop, and only when NewsAce.isUseStat() is
        	// true.
        	FlurryAgent.onStartSession(this, NewsAce.mFlurryAgentKey);
        	FlurryAgent.setContinueSessionMillis(10000);
        	FlurryAgent.onPageView();
        }
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		Mobclix.onStop(this);

		if (NewsAce.isUseStat())
			FlurryAgent.onEndSession(this);
	}
    
	@Override
	protected void onResume()
	{
		super.onResume();
		// RssApi results reach mCallBack only between here and onPause, which removes the handler.
		mRssApi.addHandler(mHandler);
		updateVolumeBar();
		// The network may have changed while the screen was in the background, so the adapter is
		// refreshed if it differs.
		boolean currentNetworkAvaility = Util.isNetworkAvailable();
		if(mIsNetworkAvailable != currentNetworkAvaility)
		{
			mIsNetworkAvailable = currentNetworkAvaility;
			mListAdapter.updateNetworkAvaility(mIsNetworkAvailable);
			mListAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		mRssApi.removeHandler(mHandler);
		
		// When leaving for good, the main screen is opened once; mMainActivityStarted stops a
		// second start if onActivityResult already opened it.
		if(isFinishing()){
			startMainActivity();
		}
	}

    @Override
    protected void onDestroy()
    {
    	// Passing true clears the notification even when no player exists.
    	stopAudio(true);
    	mDbMgr = null;
    	mRssApi = null;
    	mUserInfo = null;
    	mSubscription = null;
    	mNotification = null;
        mLocale = null;
        if (mAdBannerBitmap != null) {
        	mAdBannerBitmap.recycle();
        	mAdBannerBitmap = null;
        }
        
        if(mSettingsContentObserver != null)
        {
        	getContentResolver().unregisterContentObserver(mSettingsContentObserver);
        }
        
    	super.onDestroy();
    }
    

    
	@Override
    public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		// Orientation changes re-inflate the portrait or landscape layout; initView rebinds the
		// views and keeps the player, cursor and selection.
		setContentView();
    }
	
	/**
	 * Hides or fills the banner slot of the current layout. It is called from initView, so it runs
	 * again after each layout rebuild.
	 */
	public void updateAdViewState()
	{
		if(!(NewsAce.isAd() && !NewsAce.isNook() && !NewsAce.isKindle()))
		{
			// This branch never loads a live ad: the banner view is removed, and on ad builds
			// where isNook or isKindle is true a static image takes its place.
			adView = (MobclixMMABannerXLAdView)findViewById(R.id.banner_adview);
			if (adView != null) {
				ViewGroup viewParent = (ViewGroup) adView.getParent();	
				viewParent.removeView(adView);

				
				//实在没办法啊，只好把Nook Ad都放到这里来判断
				if (NewsAce.isAd() && (NewsAce.isNook() || NewsAce.isKindle())) {
					// The static image is 320 by 50 pixels, centred at the bottom, with a 20 pixel
					// left margin in landscape.
					ImageView imageView = new ImageView(this);
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					                                                                 320, 50);
					lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
					lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					imageView.setLayoutParams(lp);
					if ((NewsAce.isKindle() || NewsAce.isNook()) && Util.isPortrait() == false) {
						lp.leftMargin = 20;
					}
					imageView.setImageBitmap(mAdBannerBitmap);

					// A tap opens a store details page: a platform shop action with a product
					// extra when isNook(), otherwise a market URI.
					imageView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (NewsAce.isNook()) {
								Intent i = new Intent();
								i.setAction("com.bn.sdk.shop.details");
								i.putExtra("product_details_ean", "2940043905192");
								startActivity(i);
							}
							else {
								Intent i = new Intent(Intent.ACTION_VIEW, Uri
									.parse("market://details?id=com.alvoro.newsace.pro"));
								startActivity(i);
							}
						}

					});
					viewParent.addView(imageView);
				}			
			}
		}
		else
		{
			// The previous ad request is cancelled because a rebuilt layout fetches a new banner.
			if(adView != null)
			{
				adView.cancelAd();
			}
			
			adView = (MobclixMMABannerXLAdView)findViewById(R.id.banner_adview);
			adView.getAd();
			// The banner is shown only after a successful load and hidden after a failed one.
			adView.addMobclixAdViewListener(new MobclixAdViewListener() {

					@Override
					public void onCustomAdTouchThrough(MobclixAdView view, String str) {

					}

					@Override
					public void onAdClick(MobclixAdView view) {

					}

					@Override
					public String keywords() {
						return null;
					}

					@Override
					public String query() {
						return null;
					}

					@Override
					public void onSuccessfulLoad(MobclixAdView view) {
						if(adView != null)
					    	adView.setVisibility(View.VISIBLE);
					}

					@Override
					public void onFailedLoad(MobclixAdView view, int errorId) {
						if(adView != null)
							adView.setVisibility(View.GONE);
					}

					@Override
					public boolean onOpenAllocationLoad(MobclixAdView adView,
							int openAllocationId) {
						// Returns true only for allocation id -10100; -750 and every other id
						// return false.
						if (openAllocationId == -750) {
							return false;
						}

						return openAllocationId == -10100;
					}
				});

		}
	}
	
	
    /**
     * Picks the portrait layout, or in landscape the tablet or phone layout, inflates it, passes
     * the feed id to the logo view, and then rebinds every view field through initView.
     */
    private void setContentView()
    {
    	int layoutId;
    	
		if (Util.isPortrait())
		{
			layoutId = R.layout.podcast_p_layout;
		}
		else if ( Util.isTabletSize())
		{
			layoutId = R.layout.podcast_l_layout_tablet;
		}
		else
		{
			layoutId = R.layout.podcast_l_layout;
		}

		setContentView( layoutId );
		PodCastLogoView logo = (PodCastLogoView) findViewById(R.id.podcast_logo);
		logo.setFeed(mFeedId);
		
		initView();

    }

    /**
     * Each view field is detached from the old layout's listener before it is rebound, so a
     * rebuilt layout leaves no callbacks on views that are gone. Order matters: mFeedView must
     * exist before initListView sets the title, and updateVolumeBarMax creates mAudioManager
     * before updateVolumeBar reads it.
     */
    private void initView()
    {
    	changeRootBgImage();
    	
    	if(mRewindButton != null)
    	{
    		mRewindButton.setOnClickListener(null);
    		mRewindButton = null;
    	}
    	mRewindButton = (ImageButton)findViewById(R.id.podcast_btn_rewind);
    	mRewindButton.setOnClickListener(this);

    	if(mForwardButton != null)
    	{
    		mForwardButton.setOnClickListener(null);
    		mForwardButton = null;
    	}
    	mForwardButton = (ImageButton)findViewById(R.id.podcast_btn_forward);
    	mForwardButton.setOnClickListener(this);

    	
    	
    	if(mVolumeBar != null)
    	{
    		mVolumeBar.setOnSeekBarChangeListener(null);
    		mVolumeBar = null;
    	}
    	mVolumeBar = (SeekBar)findViewById(R.id.podcast_volumevar);
    	mVolumeBar.setOnSeekBarChangeListener(this);

    	
    	
		if(mSeekBar != null)
		{
			mSeekBar.setOnSeekBarChangeListener(null);
			mSeekBar = null;
		}
    	mSeekBar = (SeekBar)findViewById(R.id.podcast_seekbar);
		mSeekBar.setOnSeekBarChangeListener(this);


		if(mProgress != null)
    	{
			mProgress = null;
    	}
		// mProgress and mFeedLoadingProgress below use the same view id, so preparing audio and
		// paging toggle the same spinner.
		mProgress = (ProgressBar)findViewById(R.id.podcast_progressBar);
    	
    	

    	if(mStartPauseButton != null)
    	{
    		mStartPauseButton.setOnClickListener(null);
    		mStartPauseButton = null;
    	}
    	mStartPauseButton = (ImageButton)findViewById(R.id.podcast_btn_play);
		mStartPauseButton.setOnClickListener(this);
		

    	
    	if(mFeedView != null)
    	{
    		mFeedView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
    		mFeedView = null;
    	}
		mFeedView = (TextView)findViewById(R.id.podcast_soundtitle);
		
		
    	if(mFeedLoadingProgress != null)
    	{
    		mFeedLoadingProgress = null;
    	}
		mFeedLoadingProgress = (ProgressBar)findViewById(R.id.podcast_progressBar);
		
		initListView();		
		
		updateViewSize();
		updateVolumeBarMax(true);
		updateVolumeBar();
		// After a rebuild, the play button shows pause only while the player is actually playing.
		this.updatePlayButtonState(mMediaPlayer != null && mMediaPlayer.isPlaying());
		if(mCurrentProgressVisibility != -1)
			updateProgressVisibility(mCurrentProgressVisibility);
		// The seek bar counts seconds: a 300000 ms episode gives a maximum of 300. Durations of
		// 1000 ms or less leave the maximum unchanged.
		if(mMediaPlayer != null && mMediaPlayer.getDuration() > 1000)
			mSeekBar.setMax(mMediaPlayer.getDuration() / 1000);
		// With a hardware back key the on-screen back button is hidden; otherwise in portrait the
		// controller gets 100 pixels of right padding.
		if(NewsAce.HasBackKey())
		{
			//if has hardware key, make the image button disappeared.
			findViewById(R.id.back_btn).setVisibility(View.GONE);
		}
		else
		{
			if(Util.IsScreenPortrait())
			{
				//if this screen is portrait, move the layout further from the right side, so that it will not overlay
				//with the button of android softkeys
				findViewById(R.id.podcast_controller).setPadding(0, 0, 100, 0);
			}
		}
		
		updateAdViewState();
		
		// hover preview
		mPreviewLayout = (RelativeLayout)findViewById(R.id.atom_preview_layout);
		mPreviewTextView = (TextView) findViewById(R.id.atom_preview_text);
		mPreviewNotchUp = (ImageView) findViewById(R.id.atom_preview_notch_up);
		mPreviewNotchRight = (ImageView)findViewById(R.id.atom_preview_notch_right);

		mPreviewTextView.setVerticalScrollBarEnabled(true);
		mPreviewTextView.setMovementMethod(new ScrollingMovementMethod());
		// The preview is three quarters of the screen's shorter side wide: a 480 by 800 display
		// gives 480 * 3 / 4 = 360 pixels.
		if (mPreviewLayout != null) {
			FrameLayout.LayoutParams previewLp = (FrameLayout.LayoutParams) mPreviewLayout
					.getLayoutParams();

			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			int shortLength = Math.min(dm.widthPixels, dm.heightPixels);


			mPreviewWidth = shortLength * 3 / 4;
			previewLp.width = mPreviewWidth;
			previewLp.height = FrameLayout.LayoutParams.WRAP_CONTENT;

			mPreviewTopPaddingLandscape = 50;
		}
    }

	private void changeRootBgImage() {
		findViewById(R.id.root).setBackgroundResource(Util.isPortrait() ? R.drawable.dlg_bg : R.drawable.dlg_bg_l);
	}

	/**
	 * On a rebuild it takes over the old adapter's cursor and selected item, so rotating neither
	 * re-queries nor loses the selection. It queries only when there is no adapter yet.
	 */
	private void initListView() 
	{
		Cursor c = null;
		PodCastItemInfo info = null;
		if(mFeedListView != null)
		{
			mFeedListView.setOnScrollListener(null);
			mFeedListView.setOnItemClickListener(null);
			mFeedListView.setAdapter(null);
			mFeedListView = null;
		}
		
		if(mListAdapter != null)
		{
	    	info = mListAdapter.getSelectedAtomInfo();
			c = mListAdapter.getCursor();
			mListAdapter = null;
		}
		
		if(c == null)
		{
			c = getCursor();
		}
		
		// With no items, mFeedListView and mListAdapter stay null and the list gets no listeners.
		if(c != null && c.getCount() > 0)
		{
			mFeedListView =  (ListView)findViewById(R.id.podcast_list);
	    	mFeedListView.setOnScrollListener(new OnScrollListener()
			{
				
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState)
				{
					// IDLE falls through into TOUCH_SCROLL; if the first cacheMoreItems call sends
					// a request, the second finds mRequestNextAtomsItems set and does nothing.
					// Flinging never triggers paging.
					mScrollState = scrollState;
					switch( mScrollState )
					{
					case OnScrollListener.SCROLL_STATE_IDLE:
						cacheMoreItems();
					case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
						cacheMoreItems();
						break;
					default:
						break;
					}
				}
				
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
						int totalItemCount)
				{
				}
			});

	    	
	    	mFeedListView.setOnItemClickListener(new OnItemClickListener()
	    	{

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id)
				{
					handleItemViewClick(view, position);
				}
	    		
			});
	    	
			// The adapter gets the carried-over selection and the network state; it decides which
			// row is selected.
			mListAdapter = new RssPodCastListAdapter(this, c, false, info, mIsNetworkAvailable);
	    	mFeedListView.setAdapter( mListAdapter );
	    	
	    	// Restores the title and link from the adapter's selection, so the play button can
	    	// start that episode before any row is tapped.
	    	info = mListAdapter.getSelectedAtomInfo();
	    	if( info != null )
	    	{
	    		mFeedListView.setSelection( mListAdapter.getSelectedAtomInfo().getCursorIndex() );
	    		mPodCastPath = info.getAlternativeLink();
				mPodTitle = info.getAtomTitle();
				mFeedView.setText(mPodTitle);
	    	}
	    	
	    	
	    	// Checks right away, in case the first page is already short enough to need more
	    	// items.
	    	this.cacheMoreItems();
		}
	}

	/**
	 * Returns only a non-empty cursor; for a missing or empty result it closes the cursor,
	 * finishes the screen and returns null.
	 */
	private Cursor getCursor() 
	{
		Cursor cursor = mDbMgr.getAtomListCursorForList(mUserInfo.getEmail(), mSubscription.getFeedId());
		if(cursor == null || cursor.getCount() == 0)
		{
			finish();
			if(cursor != null)
				cursor.close();
			cursor = null;
		}
		return cursor;
	}
	
	/**
	 * changeCursor swaps in the new cursor; if the feed became empty, the adapter receives null
	 * while the screen finishes.
	 */
	private void updateCursor()
	{
		Cursor c = getCursor();
		if(mListAdapter != null)
		{
			mListAdapter.changeCursor(c);
		}
	}
	
	/**
	 * The row view's tag holds its PodCastItemInfo; a tap starts that episode and marks it
	 * selected in the adapter.
	 */
	private void handleItemViewClick(View view, int position)
	{
    	Object tag = view.getTag();
    	if(tag != null && tag instanceof PodCastItemInfo)
		{
    		PodCastItemInfo info = (PodCastItemInfo)tag;
			startAudio(info.getAlternativeLink(), info.getAtomTitle());
			mListAdapter.setSelectedAtomId(info);
			mListAdapter.notifyDataSetChanged();
		}
	}
	
	private void updateViewSize()
	{
        RSSSizeUtil util = RSSSizeUtil.getInstance();
        mFeedView.setTextSize(util.getSubscriptionHeaderTextSize());
	}
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Menu opens the settings screen for a result, handled in onActivityResult under
		// Preferences.RC_SETTING.
		if (keyCode == KeyEvent.KEYCODE_MENU) 
		{
			startActivityForResult(new Intent(this, Preferences.class), Preferences.RC_SETTING);
			return true;
		}
		else if (Util.isHoneyCombOS())
		{
			// On HoneyComb builds the volume keys change the music stream here, and returning true
			// keeps the system from handling them too; onKeyUp swallows the matching key-up
			// events.
			switch( keyCode )
			{
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				consumeVolumeKeyEvent(keyCode);
				updateVolumeBar();
				return true;
			default:
				break;
			}
		}
		// Elsewhere the system changes the volume in super.onKeyDown, and the bar is then re-read
		// to match.
		boolean ret = super.onKeyDown(keyCode, event);
		switch( keyCode )
		{
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			updateVolumeBar();
			break;
		default:
			break;
		}
		
		return ret;
	}

	/**
	 * Raises only below the maximum and lowers only above 0. FLAG_REMOVE_SOUND_AND_VIBRATE
	 * suppresses the key feedback. mAudioManager was created by initView.
	 */
	private void consumeVolumeKeyEvent(int keyCode) {
		if (mAudioMaxVolume < 0) {
			mAudioMaxVolume = mAudioManager
					.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		}
		int currentVolume = mAudioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);
		if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP && mAudioMaxVolume > currentVolume)) {
			mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_RAISE, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
		} else if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && currentVolume > 0)) {
			mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_LOWER, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode)
		{
		case Preferences.RC_SETTING:
			// A different account or locale returns to the main screen and closes this one;
			// otherwise resultCode is a bit set, and only the font-size bit leads to resizing the
			// title.
			if(!mUserInfo.getEmail().equalsIgnoreCase(Preferences.getCurrentAccount()) || !mLocale.equals(Preferences.getLocaleCode()))
			{
				mUserInfo = mDbMgr.getUserAccount(Preferences.getCurrentAccount());
				startMainActivity();
				finish();
			}
			else if((resultCode & Preferences.FONT_SIZE_CHANGED) != 0)
			{
				updateViewSize();
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	/**
	 * Runs only when NewsAce.isFinishActivity() is true and at most once per screen, passing the
	 * user's email to the main screen.
	 */
	private void startMainActivity()
    {
    	if(NewsAce.isFinishActivity() && !mMainActivityStarted)
    	{
	    	mMainActivityStarted = true;
	    	Intent intent = new Intent(RssPodCastActivity.this, MainScreenActivity.class);
	    	intent.putExtra("account_email_from_slide_activity", mUserInfo.getEmail());
	    	startActivity(intent);
    	}
    }
	
	
	/**
	 * TimerTask.run executes on the Timer's own thread, so the scroll step is posted to the UI
	 * thread before it touches the view.
	 */
	private class textScrollTimer extends TimerTask {

		@Override
		public void run() {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					scrollTextView();

				}

			});

		}

	}

	private void updatePlayButtonState(boolean isPlaying)
	{
		mStartPauseButton.setImageResource(isPlaying ? R.drawable.podcast_pause_selector : R.drawable.podcast_play_selector);
	}

	/**
	 * Any previous player is released first. The data source is a downloaded file if one exists,
	 * otherwise the stream link; preparation is asynchronous, and onPrepared starts playback.
	 */
	private void startAudio(String alternativeLink, String atomTitle)
	{
		mResumePodCastAfterCall = false;
		
		if(mMediaPlayer != null)
		{
			stopAudio(false);
		}
		
		mPodCastPath = alternativeLink;
		mPodTitle = atomTitle;
		
		mMediaPlayer = new MediaPlayer();
		try
		{
			mSeekBar.setEnabled(false);

			// Downloaded files are played through a content URI built from the text after the last
			// slash: a local path a/b/ep1.mp3 becomes ep1.mp3. The buffer bar is shown as full at
			// once.
			Media m = DbMgr.getInstance().getMedia(alternativeLink);
			if (m != null && m.getState() == Media.MEDIA_STATE_DOWNLOAD)
			{
				String fileName = m.getLocalPath()
						.substring(m.getLocalPath().lastIndexOf('/') + 1);
				Uri uri = Uri.parse("content://com.alvoro.newsace/"
						+ fileName);
				mMediaPlayer.setDataSource(this, uri);

				updateBufferSeekBar(100);
			}
			else
			{
				// Streaming needs a network; stopAudio releases the new player and puts the button
				// back to play.
				if (mIsNetworkAvailable == false)
				{
					Toast.makeText(getApplicationContext(), R.string.no_network_no_podcast,
							Toast.LENGTH_LONG).show();
					stopAudio(false);
					return;
				}
				mMediaPlayer.setDataSource(this, Uri.parse(mPodCastPath));
			}

			updateProgressVisibility(View.VISIBLE);
			
			mMediaPlayer.setOnPreparedListener(this);
			mMediaPlayer.setOnCompletionListener(this);
			mMediaPlayer.setOnBufferingUpdateListener(this);
			// prepareAsync returns at once, and the status stays PREPARING until onPrepared. The
			// notification and call listener are switched on already during preparation.
			mMediaPlayer.prepareAsync();
            mMediaStatus = MEDIA_PREPARING;
            mFeedView.setText(mPodTitle); 
            notifyOnStatusBar();
		}
		catch (IllegalArgumentException e)
		{
			// Each failure to set up the player releases it through stopAudio, leaving
			// mMediaPlayer null.
			e.printStackTrace();
			stopAudio(false);
		}
		catch (SecurityException e)
		{
			e.printStackTrace();
			stopAudio(false);
		}
		catch (IllegalStateException e)
		{
			e.printStackTrace();
			stopAudio(false);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			stopAudio(false);
		}
		
		// A player that could not be set up was released above and the button stays on play.
		if(mMediaPlayer != null)
			updatePlayButtonState(true);
	}

	/**
	 * Releases the player in any state, stopping it first if it is playing, and resets status,
	 * notification, call listener, buffer bar and button. When no player exists, the notification
	 * is cleared only if forceClearNoti is true.
	 */
	private void stopAudio(boolean forceClearNoti)
	{
		mResumePodCastAfterCall = false;
		if(mMediaPlayer != null)
		{ 
			if(mMediaPlayer.isPlaying())
			{
				mMediaPlayer.stop();
			} 
			 
            mMediaPlayer.release();
            mMediaPlayer = null;
            mMediaStatus = MEDIA_UNKNOWN;
            cancelNotifyOnStatusBar();
			updateBufferSeekBar(0);		
			updatePlayButtonState(false);
		}
		else if( forceClearNoti )
		{
			cancelNotifyOnStatusBar();
		}
	}
	
	private void startOrPauseAudio()
	{
		// With no player, the last selected episode is started again, but only if both its link
		// and title are known.
		if(mMediaPlayer == null)
		{
			if(!TextUtils.isEmpty(mPodCastPath) && !TextUtils.isEmpty(mPodTitle))
				startAudio(mPodCastPath, mPodTitle);
		}
		else if(mMediaPlayer != null)
		{
			if(mMediaPlayer.isPlaying())
			{
				pauseAudio();
			}
			else
			{
				resumeAudio();
			}
		}
	}
	
	/**
	 * A completed player still exists, and MediaPlayer.start in that state plays from the
	 * beginning. onCompletion cancelled the notification and call listener, so they are posted
	 * again here.
	 */
	private void resumeAudio()
	{
		mResumePodCastAfterCall = false;
		if(mMediaPlayer != null && !mMediaPlayer.isPlaying())
		{
			if(mMediaStatus == MEDIA_PLAYED)
			{
				notifyOnStatusBar();
			}
			mMediaPlayer.start();
			// Restarts the seek bar refresh loop, which stops on its own while paused.
			updateProgress(false);
			updatePlayButtonState(true);
			mMediaStatus = MEDIA_PLAYING;
		}
	}
	
	/**
	 * Posts the notification only when there is a title, but always starts listening for calls.
	 */
	private void notifyOnStatusBar()
	{
		if (!TextUtils.isEmpty(mPodTitle)) {
			mNotification.sendNotification(mPodTitle);
		}
		registerPhoneState();
	}
	
	/**
	 * mNotification is null after onDestroy clears it, hence the check.
	 */
	private void cancelNotifyOnStatusBar()
	{
		if (mNotification != null) {
			mNotification.cancelNotification();
		}
		unRegisterPhoneState();
	}
	
	/**
	 * Only a playing player is paused; the refresh loop ends at its next tick because isPlaying is
	 * false.
	 */
	private void pauseAudio()
	{
		if(mMediaPlayer != null && mMediaPlayer.isPlaying())
		{
			mMediaPlayer.pause();
			updatePlayButtonState(false);
			mMediaStatus = MEDIA_PAUSED;
		}
	}
	
	/**
	 * Reschedules itself through updateProgress while audio plays.
	 */
	private Runnable UpdateProgressRunnable = new Runnable() {

		@Override
		public void run() {
			updateProgress(false);			
		}

	};

	/**
	 * Pending refreshes are removed first, so at most one loop runs, however often this is called.
	 * While the user drags, the thumb is left alone but the loop keeps going.
	 */
	private void updateProgress(boolean forceUpdateToEnd) {
		mProgressHandler.removeCallbacks(UpdateProgressRunnable);
		if(mSeekBar != null && mMediaPlayer != null)
		{
			if(!mIsProgressbarMoving)
			{
				// onCompletion forces the thumb to the end, since the last reported position can
				// fall short of the duration.
				if(forceUpdateToEnd)
					mSeekBar.setProgress(mSeekBar.getMax());
				else
					mSeekBar.setProgress(mMediaPlayer.getCurrentPosition() / 1000);
			}
			
			// Reposting only while playing ends the loop on pause, stop or completion.
			if(mMediaPlayer.isPlaying())
			{
				mProgressHandler.postDelayed(UpdateProgressRunnable, UPDATE_PROGRESS_PERIOD);
			}
		}
	}
	
	
	/**
	 * Not allowed without a player or after completion. From 5000 ms, 5000 - 10000 = -5000 is
	 * clamped to 0; at position 0 nothing happens.
	 */
	private void rewind() {
		if(mMediaPlayer != null && mMediaStatus != MEDIA_UNKNOWN && mMediaStatus != MEDIA_PLAYED)
		{
			int currentPos = mMediaPlayer.getCurrentPosition();
			if(currentPos > 0)
			{
				int newPos = currentPos - MEDIA_SKIP_TIME;
				if(newPos < 0)
					newPos = 0;
				mMediaPlayer.seekTo(newPos);
				// While paused the refresh loop is not running, so the thumb is moved once here.
				if(mMediaStatus == MEDIA_PAUSED)
				{
					updateProgress(false);
				}
			}
		}
	}
	
	/**
	 * Jumps ahead but never past the end: at 295000 ms of a 300000 ms episode, 305000 is clamped
	 * to 300000. Already at the end, nothing happens.
	 */
	private void forward() {
		if(mMediaPlayer != null && mMediaStatus != MEDIA_UNKNOWN && mMediaStatus != MEDIA_PLAYED)
		{
			int currentPos = mMediaPlayer.getCurrentPosition();
			int maxPos = mMediaPlayer.getDuration();
			if(currentPos > 0 && currentPos < maxPos)
			{
				int newPos = currentPos + MEDIA_SKIP_TIME;
				if(newPos > maxPos)
					newPos = maxPos;
				mMediaPlayer.seekTo(newPos);
				if(mMediaStatus == MEDIA_PAUSED)
				{
					updateProgress(false);
				}
			}
		}
	}
	
	/**
	 * Converts a buffer percentage into seek bar units: 50 percent of a 300 maximum gives 150.
	 * Zero always clears the bar; other values are skipped while the maximum is 0.
	 */
	private void updateBufferSeekBar(int percent)
	{
		if(mSeekBar != null)
		{
			if(percent == 0)
			{
				mSeekBar.setSecondaryProgress(0);
			}
			else
			{
				if(mSeekBar.getMax() > 0)
				{
					int progress = (int)(percent / 100f * mSeekBar.getMax());
					mSeekBar.setSecondaryProgress(progress);
				}
			}
			
		}
	}

    /**
     * Every error code shows the same generic error toast.
     */
    private void handleErrorMsg( int errorCode )
    {
		switch(errorCode)
		{
		case 29:
		case 30:
		case 31:
			Toast.makeText(getBaseContext(), R.string.error, Toast.LENGTH_LONG).show();
			break;
		default:
			Toast.makeText(getBaseContext(), R.string.error, Toast.LENGTH_LONG).show();
			break;
		}
    }
    
	/**
	 * Requests the next page only when no request is pending, older items remain, a list exists
	 * and the last visible row is near the end: with 50 rows, positions above 50 - 10 = 40
	 * qualify.
	 */
	private void cacheMoreItems()
	{
		if(!mRequestNextAtomsItems && 
				!mHasOldestItems &&
				mFeedListView != null &&
				mListAdapter != null &&
				mFeedListView.getLastVisiblePosition() > mListAdapter.getCount() - CACHE_TRESHOLD)
		{
			setRequestNextSlideViewFlag(true);
			mRssApi.getNextAtomList( mUserInfo, mSubscription );
		}
	}

	/**
	 * Keeps the pending flag and the loading spinner in step.
	 */
	private void setRequestNextSlideViewFlag(boolean request)
	{
		mRequestNextAtomsItems = request;
		if(mFeedLoadingProgress != null)
		{
			mFeedLoadingProgress.setVisibility(request ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Creates the AudioManager on first use and sets the bar's range to the music stream's
	 * maximum; forceLayout re-applies the range to a newly inflated bar.
	 */
	private void updateVolumeBarMax(boolean forceLayout)
	{
		if(forceLayout || mAudioManager == null)
		{
			if(mAudioManager == null)
				mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			mVolumeBar.setMax(mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		}
	}

	private void updateVolumeBar()
	{
		updateVolumeBarMax(false);
		int currentVolme = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		mVolumeBar.setProgress(currentVolme);
	}

	/**
	 * The bar's position is used directly as the stream volume index; flags 0 show no system
	 * volume panel.
	 */
	private void setVolume()
	{
		updateVolumeBarMax(false);
		if(mVolumeBar != null)
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mVolumeBar.getProgress(), 0);
	}

	/**
	 * Records the value so initView can re-apply it to the spinner of a rebuilt layout.
	 */
	private void updateProgressVisibility(int visibility)
	{
		mCurrentProgressVisibility = visibility;
		mProgress.setVisibility(visibility);
	}

	/**
	 * Ringing or an answered call pauses a playing episode and sets mResumePodCastAfterCall; when
	 * the line goes idle, playback resumes only if that flag is still set.
	 */
	private void initPhoneState()
	{
		mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE); 
		mPhoneListener = new PhoneStateListener()
		{
			
			@Override
			public void onCallStateChanged(int state, String incomingNumber)
			{
				switch(state)
				{
				case TelephonyManager.CALL_STATE_IDLE:
					if(mResumePodCastAfterCall)
					{
						resumeAudio();
					}
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:
				case TelephonyManager.CALL_STATE_RINGING:
					if(mMediaPlayer != null && mMediaPlayer.isPlaying())
					{
						pauseAudio();
						mResumePodCastAfterCall = true;
					}
					break;
				}
			}
		};
	}
	
	/**
	 * Called with each notification, so calls are watched only while an episode is active.
	 */
	private void registerPhoneState()
	{
        if ( mTelephonyMgr != null && mPhoneListener != null)
        {
        	mTelephonyMgr.listen(mPhoneListener,PhoneStateListener.LISTEN_CALL_STATE);
        }
	}
	
	/**
	 * LISTEN_NONE stops all callbacks to the listener.
	 */
	private void unRegisterPhoneState()
	{
		if ( mTelephonyMgr != null && mPhoneListener != null)
        {
        	mTelephonyMgr.listen(mPhoneListener,PhoneStateListener.LISTEN_NONE); 
        }
	}

	/* mediaplayer callbacks */
	@Override
	public void onPrepared(MediaPlayer mp)
	{
		// Starts playback as soon as preparation ends, enables seeking and sets the seek bar
		// maximum to the duration in seconds.
		mMediaStatus = MEDIA_PLAYING;
 
		mp.start();  
		
		mSeekBar.setEnabled(true);
		mIsProgressbarMoving = false;
		mSeekBar.setMax(mMediaPlayer.getDuration() / 1000);
		
		updateProgressVisibility(View.GONE);
		updateProgress(false);
		updatePlayButtonState(true);
	}
	
	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent)
	{
		// The player reports buffering in percent, which updateBufferSeekBar scales to the seek
		// bar.
		updateBufferSeekBar(percent);
	}
	

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		// The player is kept, so play can restart the episode; PLAYED blocks rewind and forward
		// until then.
		mResumePodCastAfterCall = false;
		updatePlayButtonState(false); 
		cancelNotifyOnStatusBar();
		mMediaStatus = MEDIA_PLAYED;
		updateProgress(true);
	}

	/* SeekBar callbacks */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		// Only user moves of the volume bar change the volume while dragging; seek bar moves take
		// effect in onStopTrackingTouch.
		switch(seekBar.getId())
		{
		case R.id.podcast_volumevar:
			if(fromUser)
			{
				setVolume();
			}
			break;
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
		switch(seekBar.getId())
		{
		case R.id.podcast_seekbar:
			// Stops updateProgress from moving the thumb until the finger lifts.
			mIsProgressbarMoving = true;
			break;
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
		switch(seekBar.getId())
		{
		case R.id.podcast_seekbar:
			if(mMediaPlayer != null && seekBar.getProgress() != mMediaPlayer.getCurrentPosition())
			{
				// Progress is in seconds and seekTo takes milliseconds: progress 42 seeks to
				// 42000.
				mMediaPlayer.seekTo(seekBar.getProgress() * 1000);
			}
			mIsProgressbarMoving = false;
			break;
		case R.id.podcast_volumevar:
			setVolume();
			break;
		}
	}


	/**
	 * Swallows volume key-ups on HoneyComb builds to match onKeyDown; elsewhere the bar is
	 * refreshed after the system has applied up, down or mute.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if(Util.isHoneyCombOS()){
			switch( keyCode )
			{
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				return true;
			default:
				break;
			}	
		}
		
		boolean ret = super.onKeyUp(keyCode, event);
		switch(keyCode){
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_VOLUME_MUTE:
			updateVolumeBar();
			break;
		}
		return ret;
	}

	
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.back_btn:
			finish();
			break;
		case R.id.pod_cast_list_item_detail_icon:
			// The detail icon carries the item's atom id as a tag keyed by
			// R.layout.podcast_p_layout and its list position under
			// R.layout.pod_cast_list_item_view; the list scrolls there only when the adapter
			// reports that the detail target changed.
			if (v.getTag(R.layout.podcast_p_layout) != null) {
				String atomId = (String) v.getTag(R.layout.podcast_p_layout);
				if(!TextUtils.isEmpty(atomId) && mListAdapter != null)
				{
					boolean updated = mListAdapter.updateAtomIdForDetailContent(atomId);
					mListAdapter.notifyDataSetChanged();
					if(updated && v.getTag(R.layout.pod_cast_list_item_view) != null)
					{
						mFeedListView.setSelection(((Integer)v.getTag(R.layout.pod_cast_list_item_view)).intValue());
					}
				}
			}
			break;
		case R.id.podcast_btn_rewind:
			// Rewind, play and forward are ignored while the player is still preparing.
			if( mMediaStatus != MEDIA_PREPARING )
				rewind();
			break;
		case R.id.podcast_btn_play:
			if( mMediaStatus != MEDIA_PREPARING )
				startOrPauseAudio();
			break;
		case R.id.podcast_btn_forward:
			if( mMediaStatus != MEDIA_PREPARING )
				forward();
			break;
		}
	}
	
	/**
	 * Called for changes anywhere under the system settings, including volume changes made outside
	 * this screen, and re-reads the music volume into the bar.
	 */
	public class SettingsContentObserver extends ContentObserver {  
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
  
    		updateVolumeBar();
        }  
    }

	public String getFeedId() {
		return mSubscription.getFeedId();
	}

	private PodCastItemInfo mLastHoverEnteredItemInfo = null;
	/**
	 * The hovered view's tag must hold a PodCastItemInfo; the item is remembered, its preview
	 * shown, and then positioned next to the view.
	 */
	public void onHoverEntered(View v)
	{
		PodCastItemInfo info = (PodCastItemInfo) v.getTag();
		if (info != null) {
			mLastHoverEnteredItemInfo = info;
			showAtomPreview();
			setPreviewLocation(v);
		}
	}

	public void onHoverExited(View v)
	{
		PodCastItemInfo info = (PodCastItemInfo) v.getTag();
		// Hides the preview only if the exit is for the item last entered, so a late exit from an
		// earlier row does not hide the current preview.
		if (info != null && info.getAtomId().equals(mLastHoverEnteredItemInfo.getAtomId())) {
			//Remove preview view
		    mPreviewLayout.setVisibility(View.GONE);
		    initOrDeinitTimer(false);
		}
	}


	/**
	 * Shows the preview only for items with non-empty content, and starts the auto-scroll timer
	 * from the top.
	 */
	public void showAtomPreview()
	{
		if ((mPreviewLayout != null) && (mLastHoverEnteredItemInfo != null)
				&& (TextUtils.isEmpty(mLastHoverEnteredItemInfo
						.getAtomContent()) == false)) {
			mPreviewLayout.setVisibility(View.VISIBLE);
			mPreviewTextView.setText(mLastHoverEnteredItemInfo
					.getAtomContent());
			initOrDeinitTimer(true);
		}
	}


	/**
	 * Positions the preview only while it is visible. On a landscape phone it sits to the left of
	 * the row at full height with a right-pointing notch at the row's top; otherwise it opens
	 * below the row with an upward notch.
	 */
	public void setPreviewLocation(View listItemView)
	{
		if ((mPreviewLayout != null)
				&& (mPreviewLayout.getVisibility() == View.VISIBLE)) {
			FrameLayout.LayoutParams previewLp = (FrameLayout.LayoutParams) mPreviewLayout
					.getLayoutParams();
			FrameLayout.LayoutParams previewTextLp = (FrameLayout.LayoutParams) mPreviewTextView
					.getLayoutParams();
			int[] loc = new int[2];
			listItemView.getLocationOnScreen(loc);
			int items_left = loc[0];
			int items_top = loc[1];
			int items_bottom = loc[1] + listItemView.getHeight();
			if ((Util.isPortrait() == false) && Util.isTabletSize() == false) { 
				//Landscape mode
				int paddingTop = mPreviewTopPaddingLandscape;
				mPreviewLayout.setPadding(0, paddingTop, 0, 0);
				// The preview's right edge reaches 10 pixels into the row: a row at x 500 with a
				// 360 pixel preview gives a left margin of 150.
				previewLp.leftMargin = items_left - mPreviewWidth + 10;
				previewLp.height = FrameLayout.LayoutParams.MATCH_PARENT;
				previewTextLp.height = FrameLayout.LayoutParams.MATCH_PARENT;
				RelativeLayout.LayoutParams notchLp = (RelativeLayout.LayoutParams) mPreviewNotchRight
						.getLayoutParams();
				notchLp.topMargin = items_top - paddingTop;
				mPreviewNotchUp.setVisibility(View.GONE);
				mPreviewNotchRight.setVisibility(View.VISIBLE);
			} else { // portrait mode or tablet.
				// The preview's top overlaps the row's bottom by 25 pixels.
				int paddingTop = items_bottom - 25;
				mPreviewLayout.setPadding(0, paddingTop, 0, 0);
				previewLp.leftMargin = items_left + 10;
				previewLp.height = FrameLayout.LayoutParams.WRAP_CONTENT;
				previewTextLp.height = FrameLayout.LayoutParams.WRAP_CONTENT;
				RelativeLayout.LayoutParams notchLp = (RelativeLayout.LayoutParams) mPreviewNotchUp
						.getLayoutParams();
				notchLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
				mPreviewNotchUp.setVisibility(View.VISIBLE);
				mPreviewNotchRight.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * The timer waits 2000 ms, then scrolls the preview text by 2 pixels every 50 ms.
	 */
	private Timer mScrollTimer = null;
	private final static int TEXT_SCROLL_PERIOD = 50;
	private final static int TEXT_SCROLL_DELAY = 2000;
	private final static int TEXT_SCROLL_STEP = 2;
	/**
	 * Synchronized, and it always cancels the old timer before making a new one, so at most one
	 * scroll timer runs; passing false only stops scrolling.
	 */
	private synchronized void initOrDeinitTimer(boolean initTimer)
	{
		if (mScrollTimer != null) {
			mScrollTimer.cancel();
			mScrollTimer = null;
		}
		if (initTimer) {
			mScrollTimer = new Timer();
			mScrollTimer.schedule(new textScrollTimer(), TEXT_SCROLL_DELAY,
					TEXT_SCROLL_PERIOD);
			mPreviewTextView.scrollTo(0, 0);
		}
	}
	
	/**
	 * Scrolls by at most TEXT_SCROLL_STEP toward the last line's bottom and stops there: last line
	 * bottom 600, scroll 100 and height 400 leave 100 pixels, so it moves 2; with 1 pixel left it
	 * moves 1.
	 */
	private void scrollTextView() {
		if (mPreviewTextView.getVisibility() == View.VISIBLE) {
			Layout layout = mPreviewTextView.getLayout();
			if (layout != null) {
				int scrollDelta = layout.getLineBottom(mPreviewTextView
						.getLineCount() - 1)
						- mPreviewTextView.getScrollY()
						- mPreviewTextView.getHeight();
				if (scrollDelta > 0) {
					if (scrollDelta > TEXT_SCROLL_STEP) {
						mPreviewTextView.scrollBy(0, TEXT_SCROLL_STEP);
					} else {
						mPreviewTextView.scrollBy(0, scrollDelta);
					}
				}
			}
		}
	}
    
}
