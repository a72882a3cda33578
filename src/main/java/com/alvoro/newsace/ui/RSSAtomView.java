/*
 * Shows one feed article inside a LinearLayout and drives its media and note overlay. It builds a
 * scroll view that holds a header, a column of video thumbnails with play buttons (or a podcast
 * player for audio links) and a web view with the article HTML. It also runs a simulated
 * load-progress bar. videoMode reads the Atom that setAtom stored as the view tag and the header
 * from initHeader, and builds nothing until the view has a parent; it posts the web view creation
 * 250 ms later. Playback calls go through startMedia, pauseMedia and stopMedia, which use mMode to
 * reach either the VideoController or the MiniPodCastPlayer, and the inner CustomScrollView pauses
 * or resumes the video as it scrolls. Note drawing is handed to a shared NoteDrawView whose
 * bitmaps, keyed by vertical offset, are mirrored in a NoteListRelativeLayout overlay and can be
 * flattened with the web view into a share image.
 */
package com.alvoro.newsace.ui;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.alvoro.newsace.NewsAce;
import com.alvoro.newsace.R;
import com.alvoro.newsace.data.Atom;
import com.alvoro.newsace.data.Media;
import com.alvoro.newsace.trans.DbMgr;

import java.io.File;
import java.net.URI;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class RSSAtomView extends LinearLayout implements RSSAtomWebView.ProgressBarListener, View.OnClickListener {
	/**
	 * Values of mMode, which startMedia, pauseMedia and stopMedia switch on; initPodCast is the
	 * only place in this class that sets MODE_PODCAST.
	 */
	public static final int MODE_NORMAL = 1;
	public static final int MODE_PODCAST = 2;
	
	/**
	 * Values of mCurrentMode: WEB loads the article link directly, and SIMPLE renders cached or
	 * stored content; initWebView treats any value other than WEB as simple.
	 */
	public static final int RSSATOMVIEW_MODE_WEB = 1;
	public static final int RSSATOMVIEW_MODE_SIMPLE = 0;
	public static final int RSSATOMVIEW_MODE_UNSPECIFIED = -1;

	public static final int WEBVIEW_REFRESH_IMAGE = 0;
	public static final int WEBVIEW_IMAGE_INVALID = 1;
	public static final int WEBVIEW_RELOAD = 2;

	/**
	 * Fixed view ids. Each video layout gets VIDEO_PLAYER_LAYOUT_ID times its index, so the first
	 * video is 4, the second 8 and the third 12, and a lookup by VIDEO_PLAYER_LAYOUT_ID finds only
	 * the first video (or the podcast container). Every play button shares id 3, which onClick
	 * switches on.
	 */
	private static final int VIDEO_PLAY_BUTN_ID = 3;
	private static final int VIDEO_PLAYER_LAYOUT_ID = 4;
	private static final int VIDEO_CONTROLLER_ID = 5;
	private static final int VIDEO_CONTENT_ID = 6;
	private static final int VIDEO_SCROLL_ID = 7;
	private static final int PODCAST_PLAYER_ID = 9;

	private static final int AUTO_HIDE_DELAY = 0;
	public static final int SCROLL_TO_POSITION = 8;

    /**
     * Formats the article date in the share image header; one static instance is shared by every
     * view.
     */
    public static final SimpleDateFormat SHARE_DATE_FORMAT = new SimpleDateFormat("MMM dd,yyyy HH:mm");
	private String mAtomId;
	private String mFeedId;
	private String mTagId;
	private int mTotalPage;
	private int mCurrentPage;
	private int mTemplateId;
	private boolean mIsStar;
	private boolean mIsSaved;
	private int mTotalCount;
	private Context mContext;
	private CustomScrollView mScrollView;
	private NoteListRelativeLayout mNoteListContainer;
	private LinearLayout mInScrollLayout;
	private RelativeLayout mVideoContainer;
	private RSSAtomWebView mWebview;
	private ProgressBar mProBar;
	private MiniPodCastPlayer mMiniPodCastPlayer;
	private View mHeaderView;
	private int mPageType;

	// video view items
	private ImageView mThumb;
	private ImageView playButton;
	private VideoController mVideoController;
	private ViewGroup mCurrentVideoLayout;
	private LinearLayout mVideoContainerLayout;
	private int height;
	private int width;

	/**
	 * Starts as RSSATOMVIEW_MODE_SIMPLE in init and changes only through setViewMode, which then
	 * reloads the web view.
	 */
	private int mCurrentMode;
	/**
	 * Gate read by startVideoController, start and isVideoPlayable; setCanPlayVideo is the only
	 * writer after construction.
	 */
	private boolean mCanPlayVideo = true;
	private boolean mHasVideo;
	private boolean mHasPodCast = false;
	private int mMode = MODE_NORMAL;

	private NoteDrawView mSharedNoteDrawView = null;
	private int mOldWebViewHeight = 0;
	private boolean mHasSavedToViewItLater = false;
	/**
	 * Remembers a focus request so that a web view created later by initWebView gets the focus
	 * too.
	 */
	private boolean mNeedFocus = false;
	/**
	 * Set when initListBitmaps runs before videoMode has built the scroll view; videoMode then
	 * replays initListBitmaps once its layout is attached.
	 */
	private boolean mNeedInitBitmapList = false;
	/**
	 * Next video index: reset to 1 in videoMode, used as the id multiplier for video layouts, and
	 * above 1 it lengthens the reload delay in reloadWebView.
	 */
	private int mVideoCount = 0;
	/**
	 * URLs of videos that already have a thumbnail layout, so addVideo never adds the same URL
	 * twice; videoMode clears it before rebuilding.
	 */
	private ArrayList<String> mAddedVideoList = new ArrayList<String>();
	/**
	 * Image paths used as video thumbnails. The progress thread hides the page elements named by
	 * their last path segment, and updateAtomView skips these paths.
	 */
	private ArrayList<String> mAddedImageAsThumb = new ArrayList<String>();

	private ProgressUpdateThread mProgressTimerThread;
	private float mDownY;
	/**
	 * Scroll fraction from calculateProgression; scrollToYPosition jumps to the top and resets it
	 * when it is positive.
	 */
	private float mProgression = 0.f;

	public RSSAtomView(Context context) {
		super(context);
		init(context);
	}

	/**
	 * XML attributes are read before init, so attribute values are in place before the view is
	 * used.
	 */
	public RSSAtomView(Context context, AttributeSet attrs) {
		super(context, attrs);
		attrProc(context, attrs);
		init(context);
	}

	public RSSAtomView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		attrProc(context, attrs);
		init(context);
	}

	/**
	 * Missing attributes fall back to null ids, 0 for counts and false for the star flag; mIsSaved
	 * is always false here. The TypedArray must be recycled after reading.
	 */
	private void attrProc(Context context, AttributeSet attrs) {
		TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.RSSAtomView);

		mAtomId = typedArray.getString(R.styleable.RSSAtomView_atomId);
		mFeedId = typedArray.getString(R.styleable.RSSAtomView_feedId);
		mTagId = typedArray.getString(R.styleable.RSSAtomView_tagId);
		mTotalPage = typedArray.getInt(R.styleable.RSSAtomView_totalPage, 0);
		mCurrentPage = typedArray.getInt(R.styleable.RSSAtomView_currentPage, 0);
		mTemplateId = typedArray.getInt(R.styleable.RSSAtomView_templateId, 0);
		mIsStar = typedArray.getBoolean(R.styleable.RSSAtomView_starred, false);
		mIsSaved = false;
		typedArray.recycle();
	}

	public String getAtomId() {
		return mAtomId;
	}

	public String getFeedId() {
		return mFeedId;
	}

	public String getTagId() {
		return mTagId;
	}

	public int getTotalPage() {
		return mTotalPage;
	}

	public int getCurrentPage() {
		return mCurrentPage;
	}

	public int getTemplateId() {
		return mTemplateId;
	}

	/**
	 * Queries the database on every call; nothing is cached.
	 */
	public String getOriginalTitle() {
		return DbMgr.getInstance().getOriginalTitle(mAtomId);
	}

	public boolean isStar() {
		return mIsStar;
	}

	public boolean isSaved() {
		return mIsSaved;
	}

	public int getTotal() {
		return mTotalCount;
	}

	/**
	 * The Atom is stored as the view tag, and videoMode, addVideo, isEnhanced and others cast
	 * getTag() back to Atom, so this must run before them. initWebViewForSimpleMode later replaces
	 * the tag with the database copy.
	 */
	public void setAtom(Atom atom) {
		setTag(atom);
		mAtomId = atom.getId();
		setHasVideo();
	}

	public void setFeedId(String feedId) {
		mFeedId = feedId;
	}

	public void setTagId(String tagId) {
		mTagId = tagId;
	}

	public void setTotalPage(int totalPage) {
		mTotalPage = totalPage;
	}

	public void setCurrentPage(int currentPage) {
		mCurrentPage = currentPage;
	}

	public void setTemplateId(int templateId) {
		mTemplateId = templateId;
	}

	public void setStar(boolean isStar) {
		mIsStar = isStar;
	}

	public void setSaved(boolean isSaved) {
		mIsSaved = isSaved;
	}

	public void setTotalCount(int count) {
		mTotalCount = count;
	}

	/**
	 * Shared by all constructors; it runs after attrProc, so mCurrentMode always starts as simple.
	 */
	private void init(Context context) {
		mContext = context;
		mCurrentMode = RSSATOMVIEW_MODE_SIMPLE;
	}

	/**
	 * Inflates the header only once, so repeated calls reuse the same view. updateTitleTextColor,
	 * setRecommColor and videoMode all read mHeaderView and need this to have run.
	 */
	public void initHeader() {
		if (mHeaderView == null) {
			mHeaderView = View.inflate(mContext,
					R.layout.atom_web_base_header_layout, null);
		}

		if (isInEditMode()) {
		}
	}

	public void setPageType(int type) {
		mPageType = type;
	}

	public int getPageType() {
		return mPageType;
	}

	/**
	 * Looks up the read state in the database, then applies the matching color.
	 */
	public void updateTitleTextColor() {
		boolean bRead = DbMgr.getInstance().isAtomRead(mAtomId);
		updateTitleTextColor(bRead);
	}

	public void updateTitleTextColor(boolean isRead) {
		TextView title = (TextView) mHeaderView.findViewById(R.id.title);
		title.setTextColor(isRead ? mContext.getResources().getColor(
				R.color.slide_view_item_read_title_color) : mContext
				.getResources().getColor(
						R.color.slide_view_item_unread_title_color));
	}

	public void setRecommColor() {
		TextView title = (TextView) mHeaderView.findViewById(R.id.title);
		title.setTextColor(mContext.getResources().getColor(
				R.color.recommend_text));
	}

	/**
	 * Scans the media list and stops at the first video-like entry. For example, [image, flash
	 * video] sets both flags. mHasVideo is reset on every call, but mHasPodCast is only ever set
	 * to true here.
	 */
	private void setHasVideo() {
		mHasVideo = false;
		Atom atom = (Atom) getTag();
		ArrayList<Media> list = atom.getMediaList();
		for (int i = 0; i < list.size(); i++) {
			Media m = list.get(i);
			if (m.getType() == Media.MEDIA_VIDEO || m.getType() == Media.MEDIA_PODCAST_VIDEO
					|| m.getType() == Media.MEDIA_FLASH_VIDEO) {
				mHasVideo = true;
				if (m.getType() == Media.MEDIA_PODCAST_VIDEO || m.getType() == Media.MEDIA_FLASH_VIDEO) {
					mHasPodCast = true;
				}
				break;
			}
		}
	}

	public boolean getHasVideo() {
		return mHasVideo;
	}

	public boolean getHasPodCast() {
		return mHasPodCast;
	}

	/**
	 * Builds the article layout. It returns early on its second and later calls, for audio links
	 * (via initPodCast), and when the view has no parent. Otherwise it adds the header and one
	 * thumbnail layout per video to a new scroll view, and creates the web view 250 ms later.
	 */
	public void videoMode() {
		if (mVideoContainer == null) {
			mVideoContainer = (RelativeLayout) findViewById(R.id.video_view_container);
		}

		if (mWebContainer == null) {
			mWebContainer = (LinearLayout) findViewById(R.id.web_view_container);
		}

		if (mVideoContainer.getVisibility() == View.GONE) {
			mVideoContainer.setVisibility(View.VISIBLE);
		}

		if (mAddedVideoList != null) {
			mAddedVideoList.clear();
		}

		// A View can have only one parent, so the old web view is detached before any new layout
		// could take it.
		if (mWebview != null) {
			if (mWebview.getParent() != null) {
				((ViewGroup) mWebview.getParent()).removeView(mWebview);
			}
		}

		// Once the scroll view is attached the layout already exists, so later calls stop here
		// instead of adding a second copy.
		if (mScrollView != null && mScrollView.getParent() != null) {
			return;
		}
		
		// An alternate type such as "audio/mpeg" contains "audio", and with a non-empty link the
		// article is shown as a podcast instead. getAlternateType must not return null here.
		Atom atom = (Atom) getTag();
		String url = atom.getAlternateLink();
		if((atom.getAlternateType().toLowerCase().contains("audio") || atom.getAlternateType().toLowerCase().contains("mp3"))&&!TextUtils.isEmpty(url)) {
			initPodCast(url, atom.getTitle());
			return;
		} 

		if (mProBar == null) {
			mProBar = (ProgressBar) mHeaderView.findViewById(R.id.progress_bar);
		}

		mProBar.setVisibility(View.GONE);
		
		ArrayList<Media> mediaList;
		mediaList = atom.getMediaList();

		// Without a parent nothing is built and mScrollView keeps its old value, so
		// initListBitmaps keeps deferring.
		if (getParent() == null) {
			return;
		}

		// big scroll
		mScrollView = new CustomScrollView(mContext);
		mScrollView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT));
		mScrollView.setId(VIDEO_SCROLL_ID);
		mScrollView.setFocusable(false);
		mScrollView.setFocusableInTouchMode(false);

		// Side padding scales with density: 240 gives 240 / 160 * 10 = 15 px.
		int padding = (int) (Util.getDensity() / 160.0 * 10);
		// inner main layout
		mInScrollLayout = new LinearLayout(mContext);
		mInScrollLayout.setLayoutParams(new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		mInScrollLayout.setOrientation(LinearLayout.VERTICAL);
		mInScrollLayout.setGravity(Gravity.LEFT);
		mInScrollLayout.setPadding(padding, 0, padding, 0);
		mInScrollLayout.setFocusable(false);
		mInScrollLayout.setFocusableInTouchMode(false);

		mInScrollLayout.addView(mHeaderView);

		// inner layout for video
		mVideoContainerLayout = new LinearLayout(mContext);
		mVideoContainerLayout.setLayoutParams(new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		mVideoContainerLayout.setOrientation(LinearLayout.VERTICAL);
		mVideoContainerLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		mVideoContainerLayout.setVisibility(View.GONE);
		mVideoContainerLayout.setFocusable(false);
		mVideoContainerLayout.setFocusableInTouchMode(false);

		mInScrollLayout.addView(mVideoContainerLayout);

		// Portrait uses 93% of the screen width; landscape uses 92% of the screen height.
		width = (int) (Util.isPortrait() ? Util.getScreenWidth() * 0.93
				: Util.getScreenHeight() * 0.92);

		// Integer division: a width of 500 gives 560 / 500 = 1, so height = 500 * 0.55 = 275. A
		// width of 1200 gives 1200 / 560 = 2, so height = 2400 * 0.55 = 1320.
		float rate = 1;
		if (560 > width) {
			rate = 560 / width;
		} else if (560 < width) {
			rate = width / 560;
		}

		height = (int) (width * rate);
		height = (int) (height * 0.55);

		mVideoCount = 1;

		for (int i = 0; i < mediaList.size() && mediaList.size() > 0; i++) {
			Media m = mediaList.get(i);
			if (m.getType() == Media.MEDIA_VIDEO || m.getType() == Media.MEDIA_PODCAST_VIDEO
					|| m.getType() == Media.MEDIA_FLASH_VIDEO) {
				mAddedVideoList.add(m.getUrl());
				if (mVideoContainerLayout.getVisibility() == View.GONE) {
					mVideoContainerLayout.setVisibility(View.VISIBLE);
				}
				RelativeLayout videoLayout = new RelativeLayout(mContext);
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
				lp.setMargins(0, 25, 0, 0);
				videoLayout.setFocusable(false);
				videoLayout.setFocusableInTouchMode(false);
				videoLayout.setLayoutParams(lp);

				// With no thumbnail path, the first image in the article's media is used as the
				// thumbnail, and its path is recorded so the progress thread hides that image in
				// the page.
				if (m.getThumbPath() == null) {
					ArrayList<Media> atomMediaList;
					atomMediaList = (ArrayList<Media>) (atom.getMediaList())
							.clone();
					for (int j = 0; j < atomMediaList.size(); j++) {
						Media localMedia = mediaList.get(j);
						if (localMedia.getType() == Media.MEDIA_IMAGE) {
							mThumb = new ImageView(mContext);
							LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
									width, height);
							mThumb.setLayoutParams(lp2);
							mThumb.setFocusable(false);
							mThumb.setFocusableInTouchMode(false);
							mThumb.setImageURI(Uri.parse(localMedia
									.getLocalPath()));
							mThumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
							videoLayout.addView(mThumb);
							mAddedImageAsThumb.add(localMedia.getLocalPath());
							break;
						}
					}
				} else {
					mThumb = new ImageView(mContext);
					mThumb.setLayoutParams(lp);
					mThumb.setFocusable(false);
					mThumb.setFocusableInTouchMode(false);
					try {
						mThumb.setImageURI(Uri.parse(m.getThumbPath()));
					} catch (Exception e) {
						System.gc();
					}
					videoLayout.addView(mThumb);
					mAddedImageAsThumb.add(m.getThumbPath());
				}

				// startVideoController reads this Media back from the tag of the layout it plays.
				videoLayout.setTag(m);

				videoLayout.setId(VIDEO_PLAYER_LAYOUT_ID * mVideoCount);

				mVideoContainerLayout.addView(videoLayout);

				// video play button
				playButton = new ImageView(mContext);
				RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
				playButton.setLayoutParams(lp2);
				playButton.setImageResource(R.drawable.play_button);
				playButton.setOnClickListener(this);
				playButton.setScaleType(ImageView.ScaleType.CENTER);
				playButton.setId(VIDEO_PLAY_BUTN_ID);
				videoLayout.addView(playButton);
				playButton.setFocusable(false);
				playButton.setFocusableInTouchMode(false);

				mVideoCount++;
			}
		}

		// The Handler is bound to the calling thread, here the UI thread. After the delay the web
		// view goes into the inner layout, and that layout goes into the already attached scroll
		// view.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				initWebView(mCurrentMode);
				mInScrollLayout.addView(mWebview);
				mScrollView.addView(mInScrollLayout);
			}

		}, 250);

		// Attaching now makes mScrollView.getParent() non-null, which is what stops later
		// videoMode calls early.
		mVideoContainer.addView(mScrollView);
		if (mNeedInitBitmapList) {
			mNeedInitBitmapList = false;
			initListBitmaps();
		}
	}

	public View getHeaderView() {
		return mHeaderView;
	}

	/**
	 * Acts only when a different note view arrives: it loads this atom's saved canvas and builds
	 * the overlay list. Without an atom id only the field is updated.
	 */
	public void updateNoteDrawView(NoteDrawView noteView) {
		if(mSharedNoteDrawView == null || mSharedNoteDrawView != noteView) {
			mSharedNoteDrawView = noteView;
			
			if(!TextUtils.isEmpty(mAtomId)) {
				mSharedNoteDrawView.loadSCvansBitmap(mAtomId);
				initListBitmaps();
			}
		}
	}
	
	/**
	 * Unlike updateNoteDrawView, this always clears the note view's bitmaps before loading this
	 * atom's canvas, sets up the pen and asks for web view focus. A null argument only clears the
	 * field.
	 */
	public void addNoteView(NoteDrawView noteView) {
		mSharedNoteDrawView = noteView;
		if (mSharedNoteDrawView != null) {
			mSharedNoteDrawView.resetBitmaps();
			if(!TextUtils.isEmpty(mAtomId)) {
				mSharedNoteDrawView.loadSCvansBitmap(mAtomId);
			}
			
			mSharedNoteDrawView.initPen();
			initListBitmaps();
			focusOnWebview();
		}
	}

	/**
	 * Creates the overlay once, and only when a note view exists. The scroll offset passed to it
	 * is clamped at 0 so a negative overscroll never shifts the overlay.
	 */
	private void initListBitmaps() {
		if(mVideoContainer == null || mScrollView == null) {
			mNeedInitBitmapList = true;
			return;
		}
		
		if (mNoteListContainer == null && mSharedNoteDrawView != null) {
			mNoteListContainer = new NoteListRelativeLayout(mContext);
			mNoteListContainer.setLayoutParams(new LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			mVideoContainer.addView(mNoteListContainer);
			if(mSharedNoteDrawView.getHashMap() != null) {
				updateListView();
				int scrollY = mScrollView.getScrollY();
				mNoteListContainer.updateScroll(scrollY < 0 ? 0 : scrollY);
				mNoteListContainer.setVisibility(true, true);
			}
		}
	}

	public void updateListView() {
		if (mNoteListContainer != null && mSharedNoteDrawView != null) {
			HashMap<Integer, Bitmap> list = mSharedNoteDrawView.getHashMap();
			mNoteListContainer.updateHashMap(list);
		}
	}

	/**
	 * The canvas is saved under the atom id before its cached bitmaps are freed and the canvas is
	 * cleared; the reverse order would save an empty canvas.
	 */
	public void removeNoteView() {
		if (mSharedNoteDrawView != null) {
			if(!TextUtils.isEmpty(mAtomId)) {
				mSharedNoteDrawView.saveSCanvasBitmap(mAtomId);
			}
			
			mSharedNoteDrawView.deinitCachedBitmaps();
			mSharedNoteDrawView.clearSCanvasView();
			mSharedNoteDrawView = null;
		}

		if(mNoteListContainer != null) {
			mNoteListContainer.removeAllViews();
			mNoteListContainer = null;
		}
		
		removeFocusOnWebview();
	}

	/**
	 * Resumes only when the controller reports its flash surface visible.
	 */
	public void resumeVideoController() {
		if (mVideoController != null) {
			if (mVideoController.isFlashVisible()) {
				mVideoController.onResume();
			}
		}
	}
	
	public void startMedia(ViewGroup parent) {
		switch(mMode) {
		case MODE_NORMAL:
			startVideoController(parent);
			break;
		case MODE_PODCAST:
			startPodCastPlayer(parent);
			break;
		}
	}

	public void pauseMedia(boolean lostFocus) {
		switch(mMode) {
		case MODE_NORMAL:
			pauseVideoController(lostFocus);
			break;
		case MODE_PODCAST:
			pausePodCastPlayer();
			break;
		}
	}

	/**
	 * Both stop helpers do nothing when mCurrentVideoLayout is null.
	 */
	public void stopMedia() {
		switch(mMode) {
		case MODE_NORMAL:
			stopVideoController(mCurrentVideoLayout);
			break;
		case MODE_PODCAST:
			stopPodCastPlayer(mCurrentVideoLayout);
			break;
		}
	}
	
	/**
	 * Playback flow: with no network, it shows a toast once, tracked by a static flag on the
	 * activity. When playing is disabled it does nothing. If the same layout is already playing,
	 * it scrolls to it, shows the controller and resumes. Otherwise it picks the layout, creates
	 * the controller lazily, and either plays full screen or embeds the controller over the
	 * thumbnail.
	 */
	public void startVideoController(ViewGroup parent) {
		if (!Util.isNetworkAvailable()) {
			if (RSSAtomWebActivity.mIsToastShown == false) {
				Toast.makeText(
						mContext,
						((Activity) mContext).getResources().getString(
								R.string.error_no_network_str),
						Toast.LENGTH_LONG).show();
				RSSAtomWebActivity.mIsToastShown = true;
			}
		} else {
			if (!mCanPlayVideo) {
				return;
			}
			
			// Scroll target: the first video scrolls to 0 so the header stays visible; any other
			// video scrolls to 20 px above its top.
			if (mVideoController != null && mVideoController.isPlaying() && mCurrentVideoLayout == parent && mCurrentVideoLayout != null) {
				mScrollView.scrollTo(
						mCurrentVideoLayout.getLeft(),
						mVideoContainerLayout.getChildAt(0) == mCurrentVideoLayout ? 0 : mCurrentVideoLayout.getTop() - 20);
				
				mVideoController.setFlashVisibility(false);
				mVideoController.setVisibility(View.VISIBLE);
				
				if(mThumb != null) {
					mThumb.setVisibility(View.GONE);	
				}
				
				if(playButton != null) {
					playButton.setVisibility(View.GONE);
				}
				
				resumeVideoController();
				return;
			} 
			
			if (parent != null) {
				mCurrentVideoLayout = parent;
			} else if (mCurrentVideoLayout == null && parent == null) {
				// With no parent given and nothing current, the id lookup finds the first video
				// layout (id 4) or the podcast container.
				mCurrentVideoLayout = (ViewGroup) findViewById(VIDEO_PLAYER_LAYOUT_ID);
			}

			if (mCurrentVideoLayout != null) {
				// The scroll view is looked up again by id, and it scrolls only once its inner
				// layout has children.
				mScrollView = (CustomScrollView) findViewById(VIDEO_SCROLL_ID);
				if(((ViewGroup)mScrollView.getChildAt(0)).getChildCount() > 0) {
					mScrollView.scrollTo(
							mCurrentVideoLayout.getLeft(),
							mVideoContainerLayout.getChildAt(0) == mCurrentVideoLayout ? 0 : mCurrentVideoLayout.getTop() - 20);
				}
				
				// The controller is created once and reused across videos until
				// stopVideoController drops it; its side padding matches the container's.
				if (mVideoController == null) { // initialize
					// video controller
					mVideoController = new VideoController(mContext);
					mVideoController.setId(VIDEO_CONTROLLER_ID);

					LayoutParams lp3 = new LinearLayout.LayoutParams(
							LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
					mVideoController.setLayoutParams(lp3);
					mVideoController.setPadding(
							mVideoContainer.getPaddingLeft(), 0,
							mVideoContainer.getPaddingRight(), 0);
				}

				if (!NewsAce.hasFlashplayer()) {
					Media media = (Media) mCurrentVideoLayout.getTag();
					
					// Without a flash player, the activity is locked to its current orientation
					// and the media's local file is played full screen; this needs mContext to be
					// an RSSAtomWebActivity.
					if(Util.isPortrait()) {
						((RSSAtomWebActivity)mContext).setRequestedOrientation(
                                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					} else {
						((RSSAtomWebActivity)mContext).setRequestedOrientation(
                                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					}
					mVideoController.playVideoInFullScreen(media.getLocalPath(), media.getType());
				} else {
					// The controller is detached from the previous video layout, added to this one
					// and brought in front of the thumbnail and play button.
					if (mVideoController.getParent() != null) {
						((ViewGroup) mVideoController.getParent())
								.removeView(mVideoController);
					}

					mCurrentVideoLayout.addView(mVideoController);
					mCurrentVideoLayout.bringChildToFront(mVideoController);
					mVideoController
							.startVideoWithMedia((Media) mCurrentVideoLayout
									.getTag());
					mVideoController.setFlashVisibility(false);
					
					if(mThumb != null) {
						mThumb.setVisibility(View.GONE);
					}
					
					if(playButton != null) {
						playButton.setVisibility(View.GONE);
					}
				}
			}
		}
	}

	/**
	 * Losing focus also hides the controller. In every case the thumbnail and play button come
	 * back so the user can restart playback.
	 */
	public void pauseVideoController(boolean lostFocus) {
		if (mVideoController != null) {
			mVideoController.onPause(lostFocus);
			
			if (lostFocus) {
				mVideoController.setVisibility(View.GONE);
			}
			
			if (mThumb != null) {
				mThumb.setVisibility(View.VISIBLE);
			}

			if (playButton != null) {
				playButton.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Clears the controller and current layout, so the next start builds a fresh controller and
	 * looks the layout up again.
	 */
	private void stopVideoController(ViewGroup videoContainer) {
		if (videoContainer != null && mVideoController != null) {
			mVideoController.stopVideo();

			videoContainer.removeView(mVideoController);
			mVideoController = null;
			mCurrentVideoLayout = null;

			if (mThumb != null) {
				mThumb.setVisibility(View.VISIBLE);
			}

			if (playButton != null) {
				playButton.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Podcast layout: a FrameLayout with id 4, tagged with PodCastInfo, sits between the header
	 * and the web view. Unlike videoMode, the web view is created at once and the player starts
	 * immediately. mMode is switched even when the parent check returns early.
	 */
	private void initPodCast(String podCastPath, String podCastTitle) {
		mMode = MODE_PODCAST;

		if (mProBar == null) {
			mProBar = (ProgressBar) mHeaderView.findViewById(R.id.progress_bar);
		}

		mProBar.setVisibility(View.GONE);

		if (getParent() == null) {
			return;
		}

		// big scroll
		mScrollView = new CustomScrollView(mContext);
		mScrollView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		mScrollView.setId(VIDEO_SCROLL_ID);

		// inner main layout
		mInScrollLayout = new LinearLayout(mContext);
		mInScrollLayout.setOrientation(LinearLayout.VERTICAL);
		mInScrollLayout.setGravity(Gravity.CENTER_HORIZONTAL);

		mInScrollLayout.addView(mHeaderView);

		FrameLayout viewContainer;
		viewContainer = new FrameLayout(mContext);
		LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		viewContainer.setPadding(25, 15, 25, 25);
		viewContainer.setLayoutParams(lp);

		PodCastInfo info = new PodCastInfo(podCastPath, podCastTitle);
		viewContainer.setTag(info);
		viewContainer.setId(VIDEO_PLAYER_LAYOUT_ID);

		mInScrollLayout.addView(viewContainer);

		initWebView(mCurrentMode);
		mInScrollLayout.addView(mWebview);
		mScrollView.addView(mInScrollLayout);

		mVideoContainer.addView(mScrollView);
		startPodCastPlayer(viewContainer);
	}

	/**
	 * Uses the same network toast and same-layout guards as startVideoController. Only a layout
	 * tagged with PodCastInfo and a non-empty path gets the player, which is inflated once with a
	 * white background and moved to the current layout.
	 */
	public void startPodCastPlayer(ViewGroup parent) {
		if (!Util.isNetworkAvailable()) {
			if (RSSAtomWebActivity.mIsToastShown == false) {
				Toast.makeText(mContext, ((Activity) mContext).getResources().getString(R.string.error_no_network_str), Toast.LENGTH_LONG).show();
				RSSAtomWebActivity.mIsToastShown = true;
			}
		} else {
			if (mMiniPodCastPlayer != null && mMiniPodCastPlayer.isPodCastPlaying() && mCurrentVideoLayout == parent && mCurrentVideoLayout != null) {
				return;
			}

			if (parent != null) {
				mCurrentVideoLayout = parent;
			} else if (mCurrentVideoLayout == null && parent == null) {
				mCurrentVideoLayout = (ViewGroup) findViewById(VIDEO_PLAYER_LAYOUT_ID);
			}

			if (mCurrentVideoLayout != null && mCurrentVideoLayout.getTag() != null && mCurrentVideoLayout.getTag() instanceof PodCastInfo) {
				PodCastInfo info = (PodCastInfo) mCurrentVideoLayout.getTag();
				if (!TextUtils.isEmpty(info.mPodCastPath)) {
					if (mMiniPodCastPlayer == null) {
						mMiniPodCastPlayer = (MiniPodCastPlayer) View.inflate(mContext, R.layout.mini_podcast, null);
						mMiniPodCastPlayer.initView(RSSAtomWebActivity.class);
						RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
						mMiniPodCastPlayer.setLayoutParams(lp);
						mMiniPodCastPlayer.setBackgroundColor(mContext.getResources().getColor(android.R.color.white));
					}
					if (mMiniPodCastPlayer.getParent() != null) {
						((ViewGroup) mMiniPodCastPlayer.getParent()).removeView(mMiniPodCastPlayer);
					}
					mCurrentVideoLayout.addView(mMiniPodCastPlayer);
					mMiniPodCastPlayer.setPodCastInfo(info.mPodCastPath, info.mPodCastTitle);
				}
			}
		}
	}

	public void pausePodCastPlayer() {
		if (mMiniPodCastPlayer != null) {
			mMiniPodCastPlayer.pauseAudio();
		}
	}

	/**
	 * Nulling the player makes the next start inflate a new one.
	 */
	private void stopPodCastPlayer(ViewGroup videoContainer) {
		if (videoContainer != null && mMiniPodCastPlayer != null) {
			mMiniPodCastPlayer.stopPodCast();
			videoContainer.removeView(mMiniPodCastPlayer);
			mMiniPodCastPlayer = null;
		}
	}
	
	public int getMode() {
		return mMode;
	}

	/**
	 * Stops the video and then removes every child of the video container, scroll view included.
	 */
	@SuppressWarnings("unused")
	public void resetViews() {
		if (mVideoController != null) {
			mVideoController.stopVideo();
			mVideoContainer.removeAllViews();
			mVideoController = null;
		}
	}

	public void stop() {		
		stopMedia();
	}

	/**
	 * Restarts media in the last used layout; startMedia handles a null layout by looking one up.
	 */
	public void start() {
		if (mCanPlayVideo) {
			startMedia(mCurrentVideoLayout);
		}
	}

	/**
	 * Focus requested before this web view existed is applied now.
	 */
	private void initWebView(int mode) {
		if (mode == RSSATOMVIEW_MODE_WEB) {
			initWebViewForWebMode();
		} else {
			initWebViewForSimpleMode();
		}
		
		if(mNeedFocus) {
			focusOnWebview();
		}
	}

	/**
	 * Reloads the atom from the database and replaces the view tag with it. In landscape the web
	 * view gets a fixed width (screen height without bar minus 20 dp) when note bitmaps are in
	 * memory or saved note files exist for this atom; otherwise it fills the parent.
	 */
	private void initWebViewForSimpleMode() {
		Atom atom = DbMgr.getInstance().getAtom(mAtomId);
		setTag(atom);
		mOldWebViewHeight = 0;
		mWebview = new RSSAtomWebView(mContext, atom);
		boolean needEnlargeWebView = false;
		
		if(!Util.isPortrait() && mSharedNoteDrawView != null && mSharedNoteDrawView.getHashMap() != null && mSharedNoteDrawView.getHashMap().size() > 0) {
			//big image may exist
			needEnlargeWebView = true;
		} else if(!Util.isPortrait() && mSharedNoteDrawView == null && !TextUtils.isEmpty(mAtomId)) {
			String atomId = Util.getAtomNameOnly(mAtomId);
			if(atomId!= null) {
				File[] files = Util.getSCanvasBitmapFileList(atomId);
				if(files != null && files.length > 0) {
					needEnlargeWebView = true;
				}
			}
		}
		
		if(needEnlargeWebView) {
			 int paddig = Util.getPxFromDp(20);
			 mWebview.setLayoutParams(new LayoutParams(
					 Util.getScreenHeightNoBar() - paddig, LayoutParams.FILL_PARENT));
		} else {
			mWebview.setLayoutParams(new LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		}
		
		
		mWebview.setProgressBarListener(this);
		mWebview.getSettings().setJavaScriptEnabled(true);
		mWebview.setFocusable(false);
		mWebview.setFocusableInTouchMode(false);
		mWebview.setCurrentMode(mCurrentMode);
		mWebview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		mWebview.getSettings().setBuiltInZoomControls(false);
		mWebview.getSettings().setSupportZoom(false);
		mWebview.setViewPortFontSize();
		setProgressBar();

		// A cached HTML file for the atom is loaded as a file URL when it exists; otherwise the
		// page is built from the stored plain content.
		String filename = Util.getAtomHtmlCacheFileName(atom.getId());
		File file = new File(filename);
		
		if(!file.exists()) {
			filename = null;
		}

		if (TextUtils.isEmpty(filename)) {
			// The host of the alternate link is the base URL for relative links; URI.create throws
			// IllegalArgumentException on a malformed link.
			String host = URI.create(atom.getAlternateLink()).getHost();

			// In String.format, "%%" becomes a literal "%". Tablets get 180% body text and phones
			// 240%. Both templates define the hide(id) script that the progress thread and
			// updateAtomView call.
			StringBuffer data = new StringBuffer(String.format(
					Util.isTabletSize() ? "<head>\n<style type=\"text/css\">"+
							"body {line-height:1.70;} "+
							"body {font-size:180%%} "+
							"table {font-size:90%%} "+
							"h1 {font-size:140%%} "+
							"h2 {font-size:130%%} "+
							"h3 {font-size:125%%} "+
							"h4 {font-size:120%%}"+
							"h5 {font-size:115%%}"+
							"h6 {font-size:110%%}"+
							"div {word-wrap: break-word;position:static;}"+
							"</style>"+
							"<font color=\"#333333\" face=\"verdana\">\n"+
							"<script type='text/javascript'>function hide(id){var img = document.getElementById(id); if ((img != null) && (img.style != null)) img.style.display = 'none';}</script></head>"+
							"<body><div>\n"+
							"<p align=\"left\">\n"
							: 
							"<head>\n<style type=\"text/css\">"+
							"body {line-height:1.70;} "+
							"body {font-size:240%%} "+
							"table {font-size:90%%} "+
							"h1 {font-size:135%%} "+
							"h2 {font-size:130%%} "+
							"h3 {font-size:125%%} "+
							"h4 {font-size:120%%}"+
							"h5 {font-size:115%%}"+
							"h6 {font-size:110%%}"+
							"div {word-wrap: break-word;position:static;}"+
							"</style>"+
							"<font face=\"verdana\">\n"+
							"<script type='text/javascript'>function hide(id){var img = document.getElementById(id); if ((img != null) && (img.style != null)) img.style.display = 'none';}</script></head>"+
							"<body><div>\n"+
							"<p align=\"left\">\n",

					host));
			data.append(atom.getPlainContent());
			data.append("\n</div></body>");
			mWebview.loadDataWithBaseURL(host, data.toString(), "text/html", "UTF-8", "");
		} else {
			Util.validateImageLink(filename);
			mWebview.setUrl("file://" + filename);
		}
	}

	/**
	 * Web mode loads the article link itself with zoom and a wide viewport enabled. The context
	 * menu is registered only when the pro flag is set.
	 */
	private void initWebViewForWebMode() {
		Atom atom = (Atom) getTag();
		mOldWebViewHeight = 0;
		mWebview = new RSSAtomWebView(mContext, atom);
		mWebview.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT));

		mWebview.setProgressBarListener(this);
		mWebview.getSettings().setJavaScriptEnabled(true);
		mWebview.setFocusable(false);
		mWebview.setFocusableInTouchMode(false);
		mWebview.setCurrentMode(mCurrentMode);
		mWebview.setPlugin(true);
		mWebview.getSettings().setBuiltInZoomControls(true);
		mWebview.getSettings().setSupportZoom(true);
		mWebview.getSettings().setUseWideViewPort(true);
		mWebview.getSettings().setLoadWithOverviewMode(false);
		setProgressBar();
		mWebview.loadUrl(((Atom) getTag()).getAlternateLink());
		if (NewsAce.isPro()) {
			((Activity)mContext).registerForContextMenu(mWebview);
		}
	}

	/**
	 * Restarts the simulated progress at 5. A running timer thread is stopped first so that only
	 * one thread advances the bar.
	 */
	public void setProgressBar() {
		if (mProBar == null) {
			mProBar = (ProgressBar) findViewById(R.id.progress_bar);
		}

		mProBar.setVisibility(View.VISIBLE);
		mProBar.setProgress(5);

		if (mProgressTimerThread != null
				&& mProgressTimerThread.isAlive() == true) {
			mProgressTimerThread.stopThread();
			mProgressTimerThread = null;
		}

		mProgressTimerThread = new ProgressUpdateThread();
		mProgressTimerThread.start();
	}

	/**
	 * Fed by the web view's progress listener. A rising value makes a hidden bar visible again
	 * before the value is set.
	 */
	public void updateProgressBar(int progress) {
		if (mProBar == null) {
			setProgressBar();
		}

		if (mProBar.getProgress() < progress) {
			if (mProBar.getVisibility() == View.INVISIBLE) {
				mProBar.setVisibility(View.VISIBLE);
			}
		}
		mProBar.setProgress(progress);
	}

	/**
	 * Simulates loading: it adds 1 per second until 60, then only sleeps. When real progress from
	 * updateProgressBar reaches 90, it posts one UI task and exits. Starting at 5 with no real
	 * updates, the bar reaches 60 after 55 s.
	 */
	class ProgressUpdateThread extends Thread {
		private boolean stop = false;

		@Override
		public void run() {
			while (!stop && mProBar != null) {
				if (mProBar.getProgress() < 60) {
					mProBar.setProgress(mProBar.getProgress() + 1);
				} else {
					if (mProBar.getProgress() >= 90) {
						((RSSAtomWebActivity) mContext)
								.runOnUiThread(new Runnable() {
									public void run() {
										if (mWebview == null) {
											return;
										}

										synchronized (mWebview) {
											for (int i = 0; i < mAddedImageAsThumb.size(); i++) {
												// The element id is the last path segment: a path
												// ending in "/cache/abc" gives "abc".
												int pos = mAddedImageAsThumb.get(i)
														.lastIndexOf("/");
												String imageId = mAddedImageAsThumb.get(
														i).substring(pos + 1);
												mWebview.loadUrl("javascript:hide("
														+ imageId + ")");
												// Share icons are hidden only where hover is
												// supported.
												if (Util
														.isHoverFunctionSupported()) {
													mWebview.loadUrl("javascript:hide('share_icon_"
															+ imageId + "')");
												}
											}
											
											if(mProBar != null) {
												mProBar.setVisibility(View.INVISIBLE);
											}
											
											scrollToYPosition();
										}
									}
								});
						// The thread posts the finishing task once and ends.
						return;
					}
				}

				try {
					sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * The flag is checked only at the top of the loop, so the thread can run on for up to one
		 * 1 s sleep.
		 */
		public void stopThread() {
			stop = true;
		}

	}

	/**
	 * Set in videoMode by id; reloadWebView uses it without a null check, so videoMode must run
	 * first.
	 */
	private LinearLayout mWebContainer;

	/**
	 * Ignored during full-screen video. Unlike the start methods, the no-network toast here shows
	 * on every tap. Otherwise the current media is stopped and playback starts in the tapped
	 * button's parent layout.
	 */
	public void onClick(View v) {
		if (!((RSSAtomWebActivity)mContext).isFullScreenVideo()) {
			int id = v.getId();
			switch (id) {
			case VIDEO_PLAY_BUTN_ID:
				if (!Util.isNetworkAvailable()) {
					Toast.makeText(
							mContext,
							((Activity) mContext).getResources().getString(
									R.string.error_no_network_str),
							Toast.LENGTH_LONG).show();
				} else {
					stopMedia();
					setCanPlayVideo(true, false);
					startMedia((ViewGroup) v.getParent());
				}
				break;
			default:
			}
		}
	}

	public int getCurrentMode() {
		return mCurrentMode;
	}

	/**
	 * Disabling pauses the media, then either stops the controller (when the pause icon is wanted)
	 * or only pauses it. Enabling just restores the flash surface.
	 */
	public void setCanPlayVideo(boolean bEnable, boolean bShowPauseIcon) {
		mCanPlayVideo = bEnable;

		if (!bEnable) {
			pauseMedia(false);

			if (bShowPauseIcon) {
				stopVideoController(mCurrentVideoLayout);
			} else {
				pauseVideoController(false);
			}
		} else {
			if (mVideoController != null) {
				mVideoController.setFlashVisibility(false);
			}
		}
	}

	public boolean canPlayVideo() {
		return mCanPlayVideo;
	}

	/**
	 * Clears images only in direct FrameLayout children of the inner scroll layout, one level
	 * deep.
	 */
	public void release() {
		if (mScrollView == null || mScrollView.getChildCount() <= 0) {
			return;
		}

		ViewGroup vg = (ViewGroup) mScrollView.getChildAt(0);

		for (int i = 0; i < vg.getChildCount(); i++) {
			View v = vg.getChildAt(i);
			if (v instanceof FrameLayout) {
				for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) {
					View img = ((ViewGroup) v).getChildAt(k);
					if (img instanceof ImageView) {
						((ImageView) img).setImageResource(0);
					}
				}// for
			}
		}// for
	}

	public RSSAtomWebView getWebView() {
		return this.mWebview;
	}

	public void setTitleFontSize(int fontSize) {
		RSSSizeUtil utils = RSSSizeUtil.getInstance();
		TextView title = (TextView) findViewById(R.id.title);
		// The size comes from RSSSizeUtil rather than from the argument.
		title.setTextSize(utils.getAtomTitleTextSize());
	}

	public void hideVideoControl(boolean hide) {
		if (mVideoController != null) {
			mVideoController.setFlashVisibility(hide);
			mVideoController.setVisibility(hide ? View.GONE : View.VISIBLE);
		}

	}

	/**
	 * All three must hold: the video is fully in view, the activity is not sliding, and playing is
	 * enabled.
	 */
	public boolean isVideoPlayable(int headerTop) {
		if (isVideoVisible(headerTop) && !((RSSAtomWebActivity) mContext).isSliding() && mCanPlayVideo) {
			return true;
		}

		return false;
	}

	/**
	 * Uses the scroll view's current offset as the top of the visible area.
	 */
	public boolean isVideoVisible() {
		return mScrollView != null && isVideoVisible(mScrollView.getScrollY());
	}

	/**
	 * To make sure video only play when shown on the screen
	 */
	private boolean isVideoVisible(int headerTop) {
		// Visible means the layout lies wholly between headerTop and headerTop plus this view's
		// measured height. With headerTop 100 and height 800, a layout spanning 300–600 is
		// visible, but one spanning 50–600 is not.
		if (mCurrentVideoLayout == null
				|| mCurrentVideoLayout.getTop() < headerTop) {
			return false;
		}

		if ((mCurrentVideoLayout.getBottom() > (headerTop + getMeasuredHeight()))) {
			return false;
		}
		return true;
	}

	public void updateVolumeBar() {
		if (mVideoController != null) {
			mVideoController.updateVolumeBar();
		}
	}

	/**
	 * Rebuilds the web view for the current mode. It stops the timer thread and removes the old
	 * view. In web mode it keeps the existing view when the web container still has children.
	 * Otherwise it posts the new view 250 ms later (300 ms with several videos) and shows only the
	 * container for the mode.
	 */
	public void reloadWebView() {
		if (mWebview == null || mInScrollLayout == null) {
			return;
		}

		if (mProgressTimerThread != null) {
			mProgressTimerThread.stopThread();

			// Blocks the calling thread until the timer thread's run returns, which can take up to
			// one 1 s sleep.
			while (mProgressTimerThread.isAlive()) {
			}

			mProgressTimerThread = null;
		}

		switch (mCurrentMode) {
		case RSSATOMVIEW_MODE_SIMPLE:
			mInScrollLayout.removeView(mWebview);
			mWebContainer.removeView(mWebview);
			break;
		case RSSATOMVIEW_MODE_WEB:
			mInScrollLayout.removeView(mWebview);
			if(mWebContainer.getChildCount() > 0) {
				return;
			}
			break;
		}
		
		
		mWebview = null;

		Handler handler = new Handler();
		int delay = 250;

		if (mVideoCount > 1) { // there have multiple videos
			delay = 300;
		}

		handler.postDelayed(new Runnable() {
			public void run() {
				initWebView(mCurrentMode);
				// The new view is attached only if it has no parent, and only the container for
				// the current mode is left visible.
				if(mWebview.getParent() == null) {
					
					switch (mCurrentMode) {
					case RSSATOMVIEW_MODE_SIMPLE:
						mVideoContainer.setVisibility(View.VISIBLE);
						mWebContainer.setVisibility(View.GONE);
						mInScrollLayout.addView(mWebview);
						break;
					case RSSATOMVIEW_MODE_WEB:
						mVideoContainer.setVisibility(View.GONE);
						mWebContainer.setVisibility(View.VISIBLE);
						mWebContainer.addView(mWebview);
						break;
					}
				}
				
				
			}
		}, delay);
	}
	
	public void resetFont() {
		mWebview.setViewPortFontSize();
	}
	
	/**
	 * Removes the web view from the scroll layout and resets the sizes, but does not add the view
	 * back.
	 */
	public void resetScrollLayoutParam() {
		mInScrollLayout.removeView(mWebview);
		mWebview.setLayoutParams(new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		mScrollView.setLayoutParams(new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		mScrollView.requestLayout();
		mScrollView.invalidate();
	}
	
	/**
	 * Jumps to the top when a positive progression was recorded. 200 ms later it shows the web
	 * view, hides the bar and smooth-scrolls to 0, so the page always ends at its top.
	 */
	private void scrollToYPosition() {
		if(mScrollView == null || mWebview == null) {
			return;
		}
		
		if(mProgression > 0.f) {
			mScrollView.scrollTo(0, 0);
			mProgression = 0.0f;
		}
		
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				if(mWebview != null) {
					mWebview.setVisibility(View.VISIBLE);
				}
				
				if(mProBar != null) {
					mProBar.setVisibility(View.INVISIBLE);
				}
				
				mScrollView.smoothScrollTo(0, 0);
			}
		}, 200);
	}
	
	/**
	 * Fraction = (scrollY - top) / range: scrollY 500, top 0 and range 2000 give 0.25.
	 */
	public void calculateProgression() {
		if(mScrollView != null) {
			float positionTopView = mScrollView.getTop();
		    float contentHeight = mScrollView.computeVerticalScrollRange();
		    float currentScrollPosition = mScrollView.getScrollY();
		    float percentWebview = (currentScrollPosition - positionTopView) / contentHeight;
		    mProgression  = percentWebview;
		}
	}
	
	/**
	 * For a downloaded image that is not a video thumbnail, the page element is pointed at the
	 * content URL, with the current date appended so each load uses a distinct URL, and shown with
	 * its share icon. Paths containing "invalid" are ignored. Video types add any new video
	 * layouts instead.
	 */
	public void updateAtomView(String path, int type) {
		 if(type == Media.MEDIA_IMAGE && mWebview != null && !path.contains("invalid")) {
			if(!mAddedImageAsThumb.contains(path)) {
				int pos = path.lastIndexOf("/");
				String imageId = path.substring(pos + 1);
				mWebview.loadUrl("javascript:document.getElementById(\""+imageId+"\").src = \"content://com.alvoro.newsace/"+imageId +"\" + \"?\" + new Date();");
				mWebview.loadUrl("javascript:document.getElementById(\""+imageId+"\").style.display = \"block\"");
				mWebview.loadUrl("javascript:document.getElementById(\"share_icon_"+imageId+"\").style.display = \"block\"");
				
				int screenWidth = Math.min(Util.getScreenWidth(), Util.getScreenHeight());
				int imgWidth =  Util.getImageWidth(path);
				int initialScale = Util.getWebViewInitialScale();
				// An image 600 px wide at scale 100 needs 600 + 40 = 640 px; on a 480 px short
				// side that is too wide, so it is set to 100% width.
				if (((imgWidth * initialScale)/100 + 40) > screenWidth) {
					mWebview.loadUrl("javascript:document.getElementById(\""+imageId+"\").style.width = \"100%\"");
				} 
			} 
		} else if(type == Media.MEDIA_FLASH_VIDEO 
										|| type == Media.MEDIA_PODCAST_VIDEO 
										|| type == Media.MEDIA_VIDEO) {
			if (!path.contains("invalid")) {
				addVideo();
			}
		} 
	}
	
	/**
	 * Adds layouts for videos that appeared after videoMode, skipping URLs already added and
	 * continuing the id numbering from mVideoCount. It needs videoMode's layouts and does nothing
	 * without them. Thumbnails made here are neither recorded nor kept in mThumb or playButton.
	 */
	public void addVideo() {
		if(mScrollView == null || mInScrollLayout == null || mVideoContainerLayout == null) {
			return;
		}
		
		Atom atom = (Atom) getTag();
		ArrayList<Media> mediaList;
		mediaList = atom.getMediaList();
		RelativeLayout videoLayout;
		for (int i = 0; i < mediaList.size() && mediaList.size() > 0; i++) {
			Media m = mediaList.get(i);
			if (m.getType() == Media.MEDIA_VIDEO || m.getType() == Media.MEDIA_PODCAST_VIDEO
					|| m.getType() == Media.MEDIA_FLASH_VIDEO) {
				if(mVideoContainerLayout.getVisibility() == View.GONE) {
					mVideoContainerLayout.setVisibility(View.VISIBLE);
				}
				
				// The column is made visible before the duplicate check, so it shows even when
				// every video was already added.
				if(mAddedVideoList.contains(m.getUrl())) {
					continue;
				}
				
				mAddedVideoList.add(m.getUrl());
				videoLayout = new RelativeLayout(mContext);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width,
						height);
				lp.setMargins(0, 25, 0, 0);
				videoLayout.setLayoutParams(lp);

				if (m.getThumbPath() == null) {

					ArrayList<Media> atomMediaList;

					atomMediaList = atom.getMediaList();
					for (int j = 0; j < atomMediaList.size(); j++) {
						Media localMedia = mediaList.get(j);
						if (localMedia.getType() == Media.MEDIA_IMAGE) {
							ImageView thumb = new ImageView(mContext);
							RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
									LayoutParams.FILL_PARENT,
									LayoutParams.FILL_PARENT);
							thumb.setLayoutParams(lp2);
							thumb.setImageURI(Uri.parse(localMedia
									.getLocalPath()));
							thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
							videoLayout.addView(thumb);
							break;
						}
					}
				} else {
					ImageView thumb = new ImageView(mContext);
					thumb.setLayoutParams(lp);
					thumb.setImageURI(Uri.parse(m.getThumbPath()));
					videoLayout.addView(thumb);
				}

				videoLayout.setTag(m);
				videoLayout.setId(VIDEO_PLAYER_LAYOUT_ID * mVideoCount);
				mVideoContainerLayout.addView(videoLayout);

				ImageView playButton = new ImageView(mContext); // video
																		// play
																		// button
				RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
				playButton.setLayoutParams(lp2);
				playButton.setImageResource(R.drawable.play_button);
				playButton.setOnClickListener(this);
				playButton.setScaleType(ImageView.ScaleType.CENTER);
				playButton.setId(VIDEO_PLAY_BUTN_ID);
				videoLayout.addView(playButton);

				mVideoCount++;
			}
		}
	}

	public void updateAtomViewContent() {
		reloadWebView();
	}

	/**
	 * Reloads only on a real change; setting the same mode again does nothing.
	 */
	public void setViewMode(int mode) {
		if (mCurrentMode != mode) {
			mCurrentMode = mode;
			reloadWebView();
		}
	}

	public int getViewMode() {
		return mCurrentMode;
	}

	public boolean isEnhanced() {
		Atom atom = (Atom) getTag();
		return (atom.getEnhanceMode() == Atom.ATOM_ENHANCED_DONE) ? true : false;
	}

	/**
	 * Only a band in the bottom 30% of the video area counts, using the stored width and height
	 * rather than the controller's size. With the controller at y 200 and height 300, the band
	 * runs from 410 to 500.
	 */
	public boolean isVideoControllerTouch(float touchedX, float touchedY) {
		if (mVideoController != null && mVideoController.isWebVideoAndReady() && mVideoContainerLayout != null) {
			int[] loc = new int[2];
			mVideoController.getLocationOnScreen(loc);
			int bottomy = loc[1] + this.height;
			int leftx = loc[0];
			int rightx = loc[0] + this.width;
			float touchtop = bottomy - this.height * 0.3f;
			return (touchedX > leftx && touchedX < rightx)
					&& (touchedY <= bottomy && touchedY >= touchtop);
		}

		return false;
	}
	
	public boolean isVideoPlaying() {
		return mVideoController == null ? false : mVideoController.isPlaying();
	}
	
	/**
	 * Only the upper half of a visible player counts. A top of 1000 and height 120 accept y from
	 * 1000 to 1060, within the player's width.
	 */
	public boolean isPodCastControllerTouch(float touchedX, float touchedY) {
		boolean isPodCastControllerTouched = true;
		if(mMiniPodCastPlayer != null && mMiniPodCastPlayer.getVisibility() == View.VISIBLE) {
			int[] loc = new int[2];
			mMiniPodCastPlayer.getLocationOnScreen(loc);
			int leftX, rightX, top;
			leftX = loc[0];
			rightX = leftX + mMiniPodCastPlayer.getWidth();
			top = loc[1];
			
			int bottomLimit = top + mMiniPodCastPlayer.getHeight()/2;
			if (touchedX < leftX || touchedX > rightX || touchedY < top || touchedY > bottomLimit) {
				isPodCastControllerTouched = false;
			}
		} else {
			isPodCastControllerTouched = false;
		}
		return isPodCastControllerTouched;
	}

	/**
	 * Returns -1 when no controller exists.
	 */
	public int getVideoPos(){
		int ret;
		ret = -1;
		if (mVideoController != null){
			ret = mVideoController.getVideoPos();
		}
		return ret;
	}

	public void playVideoAtPos(int pos){
		if (mVideoController != null){
			mVideoController.playVideoAtPos(pos);	
		}	
	}

	public boolean isDrawingMode() {
		return mSharedNoteDrawView != null && mSharedNoteDrawView.getMode() == NoteDrawView.MODE_DRAW;
	}

	/**
	 * Entering draw mode hides the overlay list, then measures and lays out the note view by hand
	 * to the scroll view's size and redraws it at the current offset. Leaving draw mode syncs the
	 * overlay and may save the article automatically.
	 */
	public void setDrawMode(boolean drawMode) {
		if(mSharedNoteDrawView == null) { //may not be initialized
			return;
		}

		mSharedNoteDrawView.setMode(drawMode ? NoteDrawView.MODE_DRAW : NoteDrawView.MODE_VIEW);

		if(drawMode) { //into note drawing mode
			if(mNoteListContainer != null) {
				mNoteListContainer.setVisibility(false, false);
			}
			
			mSharedNoteDrawView.setVisibility(View.VISIBLE);
			int w = View.MeasureSpec.makeMeasureSpec(mScrollView.getWidth(),
					View.MeasureSpec.EXACTLY);
			int h = View.MeasureSpec.makeMeasureSpec(mScrollView.getHeight(),
					View.MeasureSpec.EXACTLY);
			mSharedNoteDrawView.measure(w, h);
			mSharedNoteDrawView.layout(0, 0,
					mSharedNoteDrawView.getMeasuredWidth(),
					mSharedNoteDrawView.getMeasuredHeight());
			mSharedNoteDrawView.redrawNoteView(mScrollView.getScrollY());

		} else { //exit note drawing mode to normal scroll mode
			// Visibility and the dirty flag are read before hideNoteView, which runs next.
			boolean wasVisible = mSharedNoteDrawView.getVisibility() == View.GONE ? false : true;
			boolean isSCanvasDirty = mSharedNoteDrawView.isSCanvasDirty();
			mSharedNoteDrawView.hideNoteView();
			if(mNoteListContainer != null) {
				mSharedNoteDrawView.clearSCanvasView();
				if(wasVisible && isSCanvasDirty) {
					updateListView(); //sync-up with canvas
				}
				
				if (isSCanvasDirty) {
					mNoteListContainer.updateScroll(mScrollView.getScrollY());
				}
				mNoteListContainer.setVisibility(true, isSCanvasDirty);
			}
			
			mSharedNoteDrawView.showSettingView(NoteDrawView.SETTING_VIEW_ERASER, false);

			if(((RSSAtomWebActivity)mContext).isScrollInEditMode()) {
				//don't auto-save in scroll (edit) mode
				return;
			}

			// Saves the article automatically at most once per view, and only when there are notes
			// to save and note bitmaps exist; the flag is set only if the activity reports
			// success.
			if(!mHasSavedToViewItLater && mSharedNoteDrawView.hasNoteToSave() && hasArticleNote()) { //save to Viewitlater automatically
				Atom atom = (Atom) getTag();
				if(((RSSAtomWebActivity)mContext).updateSave(true, atom)) {
					setSaved(true);
					mHasSavedToViewItLater = true;
				}
			}
		}
	}

	/**
	 * Called from onScrollChanged on every scroll step.
	 */
	private void updateNoteListScroll(int scrollY) {
		if (mNoteListContainer != null) {
			mNoteListContainer.updateScroll(scrollY);
			mNoteListContainer.updateImages(false);
		}
	}
	
	public boolean isDrawMode() {
		return mSharedNoteDrawView != null && mSharedNoteDrawView.getMode() == NoteDrawView.MODE_DRAW;
	}

	public boolean noteToolUndoProc() {
		boolean ret = false;
		if (mSharedNoteDrawView != null) {
			ret = mSharedNoteDrawView.undoProc();
		}
		return ret;
	}
	
	public void noteToolEraseProc() {
		if (mSharedNoteDrawView != null) {
			mSharedNoteDrawView.eraseProc();
		}
	}
	
	public void noteToolPenProc() {
		if (mSharedNoteDrawView != null) {
			mSharedNoteDrawView.penProc();
		}
	}
	
	public void notePenTypeChanged(int penStyle) {
		((RSSAtomWebActivity)mContext).notePenTypeChanged(penStyle);
	}
	
	/**
	 * Returns 0 when no note view is attached.
	 */
	public int getNoteCanvasMode() {
		return mSharedNoteDrawView == null ? 0 : mSharedNoteDrawView.getNoteCanvasMode() ;
	}

	/**
	 * Returns 10 when there is no note view or no stroke settings.
	 */
	public int getPenStrokeStyle() {
		if (mSharedNoteDrawView != null && mSharedNoteDrawView.getSettingStrokeInfo() != null) {
			return mSharedNoteDrawView.getSettingStrokeInfo().getStrokeStyle();
		}
		
		return 10;
	}

	public boolean hasArticleNote() {
		return mSharedNoteDrawView != null && mSharedNoteDrawView.getHashMap() != null && mSharedNoteDrawView.getHashMap().size() > 0;
	}

	/**
	 * Draws the web view below a share header and overlays each note bitmap at its key offset,
	 * then draws the header at the top. The result is saved as "Share_<quality>_<atom name>".
	 * Returns null when there are no notes or no bitmap. A header of 180 px over a 3000 px page at
	 * width 720 takes 720 × 3180 × 4 bytes, about 9.2 MB, freed after saving.
	 */
	public String saveArticleNoteToImage() {
		String fileName = null;
		// check if article has a note
		if (mSharedNoteDrawView != null && mSharedNoteDrawView.getHashMap() != null && mSharedNoteDrawView.getHashMap().size() > 0) {
			// get height and width of web view
			View view = mWebview;
			int measuredWidth = view.getMeasuredWidth();

			ViewGroup shareHead = (ViewGroup) View.inflate(mContext, R.layout.share_header_layout, null);

			// height is determined by contents
			ViewGroup.LayoutParams shareHeadparams = new ViewGroup.LayoutParams(measuredWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
			shareHead.setLayoutParams(shareHeadparams);

			ImageView newsaceLogo = (ImageView)shareHead.findViewById(R.id.share_header_logo);
			if (NewsAce.isPro()) {
				newsaceLogo.setImageResource(R.drawable.newsace_logo_pro);
			} else {
				newsaceLogo.setImageResource(R.drawable.newsace_logo);
			}
			
			Atom atom = (Atom) getTag();
			
			TextView feedInfoTextView = (TextView) shareHead.findViewById(R.id.share_feed_info);
			feedInfoTextView.setCompoundDrawablePadding(8);
			feedInfoTextView.setText(Util.getHostFromUrl(atom.getOriginUrl(), false));
			Handler handler = new Handler();
			FavIconLoader.getInstance().displayImage(handler, atom.getOriginUrl(), feedInfoTextView, FavIconLoader.FAVICON_POSITION_LEFT);
			
			TextView titleTextView = (TextView) shareHead.findViewById(R.id.share_title);
			titleTextView.setText(atom.getTitle());

			TextView authorTextView = (TextView) shareHead.findViewById(R.id.share_author);
			authorTextView.setText(atom.getAuthor());

			TextView dateTextView = (TextView) shareHead.findViewById(R.id.share_date);
			// The timestamp is in microseconds, so dividing by 1000 gives the milliseconds that
			// Date expects.
			Date date = new Date(atom.getTimeStampUsec() / 1000);
			String time = SHARE_DATE_FORMAT.format(date);
			dateTextView.setText(time);

			int tmpw = View.MeasureSpec.makeMeasureSpec(measuredWidth, View.MeasureSpec.EXACTLY);
			int tmph = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			shareHead.measure(tmpw, tmph);
			shareHead.layout(0, 0, shareHead.getMeasuredWidth(), shareHead.getMeasuredHeight());
			int shareHeadHeight = shareHead.getMeasuredHeight();
			int bitmapHeight = shareHeadHeight + view.getMeasuredHeight();

			Bitmap bitmap = Bitmap.createBitmap(measuredWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
			if (bitmap == null) {
				return fileName;
			}

			Canvas canvas = new Canvas(bitmap);
			canvas.save();
			// The translation shifts both the web view and the note bitmaps below the header;
			// restore undoes it so the header is drawn at 0.
			canvas.translate(0, shareHeadHeight);
			view.draw(canvas);
			// get the bitmap that has the drawings

			HashMap<Integer, Bitmap> drawBitmaps = mSharedNoteDrawView.getHashMap();
			if (drawBitmaps != null) {
				for(Map.Entry<Integer, Bitmap> noteBitmap : drawBitmaps.entrySet()) {
						int offsetY = noteBitmap.getKey();
						Bitmap subBitmap = noteBitmap.getValue();
						canvas.drawBitmap(subBitmap, 0, offsetY, null);
				}
			}

			canvas.restore();

			shareHead.draw(canvas);

			String path = null;
			int imageType = Preferences.getShareImageQuality();
			path = "Share_" + imageType + "_" + Util.getAtomNameOnly(mAtomId);
			
			fileName = Util.saveBitmapToShare(bitmap, path, imageType);
			
			bitmap.recycle();
			bitmap = null;
		}
		return fileName;
	}
	
	public boolean hasNoteView() {
		return mSharedNoteDrawView != null;
	}
	
	public void removeAllCachedListImageViews(HashMap<Integer, Bitmap> bitmaps) {
		if(mNoteListContainer != null) {
			mNoteListContainer.reset();
		}
	}
	
	public void scrollBy(int value) {
		if(mScrollView != null) {
			mScrollView.scrollBy(0, value);
		}
	}
	
	public void scrollPageUp() {
		if(mScrollView != null) {
			int scrollHeight = (int) (mScrollView.getHeight() * 0.95);
			mScrollView.smoothScrollBy(0, -scrollHeight);
		}
	}
	
	public void scrollPageDown() {
		if(mScrollView != null) {
			int scrollHeight = (int) (mScrollView.getHeight() * 0.95);
			mScrollView.smoothScrollBy(0, scrollHeight);
		}
	}
	
	public void focusOnWebview() {
		mNeedFocus = true;
		if(mWebview != null) {
			mWebview.updateFocus(true);
		}
	}
	
	public void removeFocusOnWebview() {
		mNeedFocus = false;
		if(mWebview != null) {
			mWebview.updateFocus(false);
		}
	}

	/**
	 * Redeclaring the protected scroll methods here makes them callable from the enclosing class,
	 * as calculateProgression does with computeVerticalScrollRange.
	 */
	public class CustomScrollView  extends ScrollView {

		
		public CustomScrollView(Context context) {
			super(context);
		}

		protected int computeVerticalScrollOffset() {
		    return super.computeVerticalScrollOffset();
		}
		 
		protected int computeVerticalScrollRange() {
		    return super.computeVerticalScrollRange();
		}
		
		protected int computeVerticalScrollExtent() {
		    return super.computeVerticalScrollExtent();
		}
		
		// size changes are only passed on in simple mode
		protected void onSizeChanged(int w, int h, int oldw, int oldh){
			// In simple mode a size change reaches the superclass only when the height is 0 or
			// less, or under twice the old height. With an old height of 800, 1500 is passed on
			// but 1700 is dropped; in web mode nothing is passed.
			if(mCurrentMode == RSSAtomView.RSSATOMVIEW_MODE_SIMPLE) {
				if(h <= 0) {
					super.onSizeChanged(w, h, oldw, oldh);
				} else if(h < oldh * 2) {
					super.onSizeChanged(w, h, oldw, oldh);
				}
			}
		}
		@Override
		public boolean onInterceptTouchEvent(MotionEvent ev) {
			// Multi-touch gestures are never intercepted, so they reach the children. Any
			// exception from the superclass is swallowed and treated as no intercept.
			if(ev.getPointerCount() > 1) {
				return false;
			}

			try {
				return super.onInterceptTouchEvent(ev);
			} catch (Exception e) {

			}

			return false;
		}

		public boolean onTouchEvent(MotionEvent ev) {
			// With a note view attached, lifting or cancelling a touch ends edit-mode scrolling
			// without scrolling, and in draw mode the scroll view ignores touches so strokes go to
			// the note view.
			if(mSharedNoteDrawView != null) {
				if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
					if(((RSSAtomWebActivity)mContext).isScrollInEditMode()) {
						((RSSAtomWebActivity)mContext).scrollInEditMode(false);
						return false;
					}
				}

				if(mSharedNoteDrawView.getMode() == NoteDrawView.MODE_DRAW) {
					return false;
				}
			}


			return super.onTouchEvent(ev);
		}

		@Override
		protected void onScrollChanged(int x, int y, int oldx, int oldy) {
			super.onScrollChanged(x, y, oldx, oldy);
			
			// The overlay and note canvas follow every scroll offset so drawings stay aligned with
			// the page.
			updateNoteListScroll(y);
			
			if(mSharedNoteDrawView != null) {
				mSharedNoteDrawView.updateOffset(y);
			}

			// hide or show the video depending on whether it is visible
			if (NewsAce.hasFlashplayer()) {
				if (mVideoController == null
						|| mCurrentVideoLayout == null
						|| mVideoController == null) {
					return;
				}

				// Below SDK 11 the controller switches between GONE and VISIBLE. From
				// ICE_CREAM_SANDWICH it uses INVISIBLE and swaps in the thumbnail and play button.
				// Versions in between change nothing here.
				if (!Util.isSDKAbove10()) {
					if (!isVideoPlayable(y)) {
						if (mVideoController.getVisibility() != View.GONE) {
							mVideoController.setFlashVisibility(true);
							mVideoController.setVisibility(View.GONE);
							pauseMedia(false);
						}
					} else {
						if (mVideoController.getVisibility() != View.VISIBLE) {
							mVideoController.setFlashVisibility(false);
							mVideoController.setVisibility(View.VISIBLE);
							resumeVideoController();
						}
						
						// re-layout after the video controller changes
						requestLayout();
					}
				} else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					if (!isVideoPlayable(y)) {
						if (mVideoController.getVisibility() != View.GONE) {
							pauseMedia(false);
							mVideoController.setFlashVisibility(true);
							mVideoController.setVisibility(View.INVISIBLE);
							if (mThumb != null) {
								mThumb.setVisibility(View.VISIBLE);
							}

							if (playButton != null) {
								playButton.setVisibility(View.VISIBLE);
							}
						}
					} else {
						if (mVideoController.getVisibility() != View.VISIBLE) {
							resumeVideoController();
							mVideoController.setFlashVisibility(false);
							mVideoController.setVisibility(View.VISIBLE);

							if (mThumb != null) {
								mThumb.setVisibility(View.GONE);
							}

							if (playButton != null) {
								playButton.setVisibility(View.GONE);
							}
						}
						
						// re-layout after the video controller changes
						requestLayout();
					}
				}
			}
		}
	}
	
	/**
	 * Tag object on the podcast container; the enclosing class reads its private fields directly,
	 * which Java allows.
	 */
	public class PodCastInfo {
		private String mPodCastPath;
		private String mPodCastTitle;
		
		public PodCastInfo(String podCastPath, String podCastTitle) {
			mPodCastPath = podCastPath;
			mPodCastTitle = podCastTitle;
		}
	}
}
