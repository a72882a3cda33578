/*
 * Hosts one inline video at a time, either as a VideoView with an inflated RssVideoController bar
 * and a loading spinner, or as a WebVideoView that loads a path after a 500 ms delay.
 * startVideoWithMedia picks the route from the media type, whether the path is a direct video URL,
 * and whether a flash player is present. mVideoMode and mPath record the chosen route and source,
 * and startVideoNow, the touch handlers and playVideoInFullScreen read them later. onPause stores
 * the VideoView position in mTime, and the prepared listener seeks back to it; stopVideo resets it
 * to 0.
 */
package com.alvoro.newsace.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.alvoro.newsace.NewsAce;
import com.alvoro.newsace.R;
import com.alvoro.newsace.data.Media;

public class VideoController extends FrameLayout implements OnVideoControlListener
{
	/**
	 * Values held by mVideoMode; the web and video routes each set theirs when they build their
	 * view.
	 */
	public static final int MODE_NO_VIDEO = 0;
	public static final int MODE_VIDEOVIEW_VIDEO = 1;
	public static final int MODE_WEBVIDEO_VIDEO = 2;
	/**
	 * Tags let findViewWithTag tell which kind of child is attached, so switching routes can clear
	 * the other kind first.
	 */
	private static final String VIDEOVIEW_TAG = "video";
	private static final String WEBVIEW_TAG = "web";
	/**
	 * Largest gap in ms between two ACTION_DOWN events in onInterceptTouchEvent that still counts
	 * as a double tap.
	 */
	private static long THRESHOLD_DOUBLE_CLICK = 650;
	private int mVideoMode = MODE_NO_VIDEO;
	private VideoView mVideoView;
	private RssVideoController mVideoViewController;
	private Context mContext;
	/**
	 * Changes only when setFlashVisibility finds a child in the web view.
	 */
	private boolean mIsFlashVisible = true;

	public VideoController(Context context) {
		super(context);
		init(context);
	}
	
	public VideoController(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public VideoController(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init (context);
	}
	
	private void init(Context context) {
		mContext = context;
		this.setBackgroundColor(context.getResources().getColor(android.R.color.white));
		// -1 means no index assigned until setVideoIndex is called.
		mVideoIndex = -1;
	}
	private int mVideoIndex;
	
	public void startVideoNoVolumeControl(Media media) {
		startVideoWithMedia(media, false, false);
	}
	
	public void startVideoWithMedia(Media media) {
		startVideoWithMedia(media, false, true);
	}
	
	public void startVideoWithMedia(Media media, boolean forceMeasure, boolean showVolumeControl) {
		// The slide activity locks its screen status before either route starts; stopVideo unlocks
		// it.
		if(mContext instanceof RssSlideViewActivity) {
			((RssSlideViewActivity)mContext).updateScreenStatus(RssSlideViewActivity.SCREEN_LOCKED);
		}
		
		// Plain video media or direct video URLs go to the video view.
		if(media.getType() == Media.MEDIA_PODCAST_VIDEO || Util.isVideoUrl(media.getLocalPath())) {
			startVideoView(media.getLocalPath(), showVolumeControl, media.getType());
		} else {
			// Without a flash player, a non-YouTube path is resolved to a direct link; a non-empty
			// link plays in the VideoView, while YouTube paths or failed lookups fall back to the
			// web view.
			if (!NewsAce.hasFlashplayer())
			{
				String url = null;
				if(!YTUtil.isYoutubeUrl(media.getLocalPath()))
				{
					url = Util.getVideoDirectLink(media.getLocalPath());
				}
				if(!TextUtils.isEmpty(url)) {
					startVideoView(url, showVolumeControl, media.getType());
				} else {
					startWebVideoView(media.getLocalPath(), forceMeasure);
				}
			} else {
				startWebVideoView(media.getLocalPath(), forceMeasure);
			}	
		}	
	}
	
	private WebVideoView mWebVideoView;
	private ProgressBar mProgressBar;
	/**
	 * A VideoView child is cleared first so only one kind of player is attached; an existing web
	 * view is reused.
	 */
	private void startWebVideoView(String path, boolean forceMeasure) {
		View v = this.findViewWithTag(VIDEOVIEW_TAG);
		if(v != null) {
			this.removeAllViews();
			mVideoView = null;
		}
		
		// Construction is retried after each OutOfMemoryError with a gc request, and the loop only
		// exits once a WebVideoView exists.
		while(mWebVideoView==null){
			try{
				mWebVideoView = new WebVideoView(mContext);
				LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				mWebVideoView.setLayoutParams(lp);
				mWebVideoView.setTag(WEBVIEW_TAG);
				addView(mWebVideoView);
			}catch(OutOfMemoryError e){
				e.printStackTrace();
				System.gc();
			}
		}
		
		// Measures and lays out the web view at this view's current size now instead of waiting
		// for the next layout pass.
		if(forceMeasure) {
			mWebVideoView.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
			mWebVideoView.layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
		}
		mVideoMode = MODE_WEBVIDEO_VIDEO;
		// startVideo only posts a delayed runnable, so mPath assigned just after is already set
		// when startVideoNow reads it 500 ms later.
		startVideo();
		mPath = path;
		
		mWebVideoView.requestFocus();
	}
	
	/**
	 * True whenever the mode is not web video, so callers only wait on web pages that report
	 * readiness.
	 */
	public boolean isWebVideoAndReady() {
		return (mVideoMode != MODE_WEBVIDEO_VIDEO || (mWebVideoView != null && mWebVideoView.isVideoReady()));
	}

	/**
	 * Without a flash player in landscape, plays the video full screen; otherwise plays it in a video view.
	 */
	private void startVideoView(String path, boolean showVolumeControl,
      int mediaType) {
		// Landscape without a flash player hands off to a full-screen activity; no inline view is
		// built and mVideoMode and mPath keep their old values.
		if (!NewsAce.hasFlashplayer() && !Util.IsScreenPortrait()) {
			playVideoInFullScreen(path, mediaType);
		} else {
			View webView = this.findViewWithTag(WEBVIEW_TAG);
			if (webView != null) {
				this.removeAllViews();
				mWebVideoView = null;
			}
			// Playback is stopped before the references are dropped, then the VideoView,
			// controller and spinner are all rebuilt for this path.
			if (mVideoView != null) {
				mVideoView.stopPlayback();
			}

			mVideoView = null;
			mVideoViewController = null;
			mProgressBar = null;
			this.removeAllViews();
			RelativeLayout relativeLayout = new RelativeLayout(mContext);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			relativeLayout.setLayoutParams(lp);

			if (mVideoView == null) {
				mVideoView = new VideoView(mContext);
				mVideoView.setTag(VIDEOVIEW_TAG);
				lp = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT);
				lp.addRule(RelativeLayout.CENTER_IN_PARENT);
				mVideoView.setLayoutParams(lp);
				mVideoView.setDrawingCacheEnabled(true);
			}

			mVideoView.setVideoURI(Uri.parse(path));
			mVideoView.requestFocus();

			mVideoView
					.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						@Override
						public void onPrepared(MediaPlayer mp) {
							// When the controller is not paused, the player seeks to the position
							// saved by onPause (if above 0) and starts; otherwise only the pause
							// icon is shown.
							if (!mVideoViewController.isPaused()) {
								Log.i("VideoController", "mTime: " + mTime);
								if (mTime > 0) {
									mVideoView.seekTo(mTime);
								}
								
								mVideoViewController.start();
							} else
								mVideoViewController.pauseVideoIconOnly();
							
							// Update the play button status to be play.
							mVideoViewController.setPlayBtn(true);
							// Enable the progress slider controller.
							mVideoViewController.enableProgress(true);
							if(mProgressBar != null) {
								mProgressBar.setVisibility(View.GONE);
							}

							// Clearing showControl lets hideControlAni hide the bar once
							// AUTO_HIDE_TIMEOUT passes.
							showControl = false;
							mAnimationHandler
									.removeCallbacks(hideControlAni);
							mAnimationHandler.postDelayed(
									hideControlAni, AUTO_HIDE_TIMEOUT);
						}
					});

			mVideoView
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							// At the end of playback the button returns to its play state and the
							// seek bar jumps to its maximum.
							mVideoViewController.setPlayBtn(false);
							mVideoViewController.updateSeekBarToMax();
						}
					});

			mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer mp,
							int what, int extra) {
						// Returning false leaves VideoView's own error handling in place; the flag
						// is what isError reports.
						mVideoViewError = true;
						if (mVideoViewController != null) {
							mVideoViewController.updatePlayBtn(false);
						}
						return false;
					}
				});

			if (mVideoViewController == null) {
				// The controller is aligned to the bottom, drives this VideoView, reports to this
				// object, and shows its volume layout only when showVolumeControl is true.
				mVideoViewController = (RssVideoController) View.inflate(mContext,R.layout.video_control_layout, null);
				lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
				lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				mVideoViewController.setVideoControlListener(this);
				mVideoViewController.setLayoutParams(lp);
				mVideoViewController.setVideoView(mVideoView);
				mVideoViewController.setViews();
				mVideoViewController.findViewById(R.id.vol_layout).setVisibility(showVolumeControl ? View.VISIBLE : View.GONE);
			}

			if(mProgressBar==null){
				mProgressBar = new ProgressBar(mContext);
				lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
				lp.addRule(RelativeLayout.CENTER_IN_PARENT);
				mProgressBar.setLayoutParams(lp);
				mProgressBar.setIndeterminate(true);
				mProgressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.indetermine_progressbar));
			}else{
				mProgressBar.setVisibility(View.VISIBLE);
			}

			// The spinner is added last, so it draws above the video and the control bar until the
			// prepared listener hides it.
			if (this.findViewWithTag(VIDEOVIEW_TAG) == null) {

				relativeLayout.addView(mVideoView);
				relativeLayout.addView(mVideoViewController);
				relativeLayout.addView(mProgressBar);
				relativeLayout.setBackgroundColor(Color.BLACK);

				this.addView(relativeLayout);

			}

			mVideoMode = MODE_VIDEOVIEW_VIDEO;
			mPath = path;
		}
  }
	
	/**
	 * Cancels any pending delayed web start, blanks both players, clears the saved position and
	 * unlocks the slide activity's screen.
	 */
	public void stopVideo() {
		mVideoHandler.removeCallbacks(mVideoRun);
		
		if(mWebVideoView != null) {
			mWebVideoView.loadPath("");
		}
		if(mVideoView != null) {
			mVideoView.setVideoURI(null);
			mVideoView.stopPlayback();
		}
		mTime = 0;
		
		if(mContext instanceof RssSlideViewActivity) {
			((RssSlideViewActivity)mContext).updateScreenStatus(RssSlideViewActivity.SCREEN_UNLOCKED);
		}
	}
	
	private boolean mVideoViewError = false;
	public boolean isError() {
		return mVideoViewError;
	}
	
	public boolean isPlaying() {
		// With no controller, as in web mode, the video counts as playing.
		return (mVideoViewController == null) || !mVideoViewController.isPaused();
	}
	
	public void pause() {
		stopVideo();
	}
	
	/**
	 * Sets the given size as layout params, measures and lays out exactly at it, then sets new
	 * params and measures again.
	 */
	public void forceUpdateLayout(int width, int height) {
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
		VideoController.this.setLayoutParams(lp);
		VideoController.this.measure(
				MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), 
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		VideoController.this.layout(0, 0, width, height);
		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(width, height);
		VideoController.this.setLayoutParams(lp2);
		VideoController.this.measure(
				MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), 
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}
	
	/**
	 * Bound to the main looper so mVideoRun runs on the UI thread whoever calls startVideo.
	 */
	private Handler mVideoHandler = new Handler(Looper.getMainLooper());
	private Runnable mVideoRun = new Runnable() {
		@Override
		public void run() {
			startVideoNow();
		}
	};
	
	public void startVideo() {
		// Skipped while the web full-screen activity reports playing; removing first keeps one
		// pending start, so calls within 500 ms restart the delay.
		if(!WebVideoFullScreen.getPlayStatus()){
			mVideoHandler.removeCallbacks(mVideoRun);
			mVideoHandler.postDelayed(mVideoRun, 500);
		}
		
 }
	
	private void startVideoNow() {
		// Only web mode starts here; VideoView playback starts from its prepared listener.
		switch(mVideoMode) {
		case MODE_WEBVIDEO_VIDEO:
			mWebVideoView.requestFocus();
			mWebVideoView.setSize(getMeasuredWidth(),getMeasuredHeight());
			mWebVideoView.loadPath(mPath);
			break;
		}
	}
	
	public void setVideoIndex(int index) {
		mVideoIndex = index;
	}
	
	public int getVideoIndex() {
		return mVideoIndex;
	}

	protected void onPause(boolean isStartAnother) {
    // Web mode pauses the web view; otherwise the controller pauses, the spinner shows, and the
    // position goes into mTime for the next prepare.
    if (mWebVideoView != null) {
		mWebVideoView.callHiddenWebViewMethodPause();
	} else if (mVideoView != null && mVideoViewController != null) {
		mVideoViewController.pause();
		mProgressBar.setVisibility(View.VISIBLE);
		mTime = mVideoViewController.getCurrentPosition();
	}
  }

	private int mTime = 0;
	private long mLastTouch = -1;
	protected void onResume() {
    if (mWebVideoView != null) {
		mWebVideoView.callHiddenWebViewMethodResume();
    } else if (mVideoView != null && mVideoViewController != null) {
      // The spinner and controller are built together in startVideoView, so mProgressBar is set
      // whenever this branch runs.
      mVideoViewController.start();
      if (mProgressBar.getVisibility() == View.VISIBLE) {
        mProgressBar.setVisibility(View.GONE);
      }
    }
  }
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Without a flash player in web mode, a touch inside the bottom-right 100 px square is
			// kept from the web view; on an 800x480 view a tap at (750, 400) is intercepted.
			if(!NewsAce.hasFlashplayer() && mVideoMode == MODE_WEBVIDEO_VIDEO) {
				int curX = (int)event.getX();
				int curY = (int)event.getY();
				if (curX >= (getMeasuredWidth() - 100) && curY >= (getMeasuredHeight() - 100))
					return true;
			}
			long now = System.currentTimeMillis();
			// With a flash player, a second down within 650 ms opens full screen and leaves
			// mLastTouch unchanged; otherwise the time is recorded.
			if (now - mLastTouch < THRESHOLD_DOUBLE_CLICK && NewsAce.hasFlashplayer()) {
				playVideoInFullScreen(this.mPath, -1);
				return false;
			} else {
				mLastTouch = now;
			}
		}
		return super.onInterceptTouchEvent(event);
	}
	
	public void playVideoInFullScreen(String path,int mediaType)
	{
		// An empty path does nothing; without a flash player the choice of activity rests on the
		// path, and with one it rests on the current mode.
		if(!TextUtils.isEmpty(path))
		{
			if (!NewsAce.hasFlashplayer())
			{
				String url = null;
				// Podcast video is passed through as is, YouTube leaves url null so the web
				// full-screen activity is used, and other paths are resolved to a direct link.
				if(mediaType == Media.MEDIA_PODCAST_VIDEO)
				{
					url = path;
				}
				else if(!YTUtil.isYoutubeUrl(path))
				{
					url = Util.getVideoDirectLink(path);
				}
				Intent intent = null;
				if(!TextUtils.isEmpty(url))
				{
					intent = new Intent(getContext(), RssFullScreenVideoView.class);
					intent.putExtra(RssFullScreenVideoView.VIDEO_PATH, url);
				}
				else
				{
					intent = new Intent(getContext(), WebVideoFullScreen.class);
					intent.putExtra(WebVideoFullScreen.WEB_FS_PATH, path);
				}
				getContext().startActivity(intent);
			}
			else if (mVideoMode == MODE_WEBVIDEO_VIDEO)
			{
				// The web position is read before the host activity stops its media and is passed
				// as PLAYED_TIME.
				int playedTime = 0;
				if (mWebVideoView!=null)
					playedTime = mWebVideoView.getPlayedTime();
				
				Context context = getContext();
				if(context instanceof RssSlideViewActivity)
				{
					((RssSlideViewActivity)context).stopMedia(RssSlideViewActivity.MULTI_MEDIA);
				}
				else if(context instanceof MainScreenActivity)
				{
					((MainScreenActivity)context).stopVideo();
				}
				else if(context instanceof RSSAtomWebActivity)
				{
					// When the web activity is already full screen, returns without launching a
					// second activity.
					if(((RSSAtomWebActivity) getContext()).isFullScreenVideo())
					{
						return;
					}
					((RSSAtomWebActivity) context).stopPlayingVideo();
					((RSSAtomWebActivity) getContext()).setIsFullScreenVideo(true);
				}
				// Marks web full screen as playing, which makes startVideo skip its delayed start.
				WebVideoFullScreen.setPlayStatus(true);
				Intent intent = new Intent(getContext(), WebVideoFullScreen.class);
				intent.putExtra(WebVideoFullScreen.WEB_FS_PATH, path);
				intent.putExtra(WebVideoFullScreen.PLAYED_TIME, playedTime);
				getContext().startActivity(intent);
			}
			else if(mVideoMode == MODE_VIDEOVIEW_VIDEO && mVideoView!=null && mVideoViewController!=null)
			{	
				if (getContext() instanceof RssSlideViewActivity) {
					((RssSlideViewActivity)getContext()).setIsFullScreenVideo(true);
					((RssSlideViewActivity)getContext()).stopMedia(RssSlideViewActivity.MULTI_MEDIA);
				} else if(getContext() instanceof MainScreenActivity) {
					((MainScreenActivity)getContext()).setIsFullScreenVideo(true);
					((MainScreenActivity)getContext()).stopVideo();
				} else if(getContext() instanceof RSSAtomWebActivity) {
					if(((RSSAtomWebActivity) getContext()).isFullScreenVideo())
					{
						return;
					}
					((RSSAtomWebActivity) getContext()).stopPlayingVideo();
					((RSSAtomWebActivity) getContext()).setIsFullScreenVideo(true);
				}
				// Current position and duration are passed so the full-screen player continues
				// from the same point.
				Intent intent = new Intent(getContext(), RssFullScreenVideoView.class);
				intent.putExtra(RssFullScreenVideoView.VIDEO_PATH, path);
				intent.putExtra(RssFullScreenVideoView.PLAY_TIME, mVideoView.getCurrentPosition());
				intent.putExtra(RssFullScreenVideoView.VIDEO_DURATION, mVideoView.getDuration());
				getContext().startActivity(intent);
			}
		}
	}

	private final int AUTO_HIDE_TIMEOUT = 3000;
	/**
	 * Created without a looper argument, so it runs on the thread that constructs this view.
	 */
	private Handler mAnimationHandler = new Handler();
	/**
	 * hideControlAni hides the bar only while this is false; touches that reveal the bar set it
	 * true.
	 */
	private boolean showControl = true;
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		// Returns false when no controller exists, as in web mode, so the touch is not consumed;
		// otherwise every event is consumed.
		if (mVideoViewController == null)
			return false;
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			try {
				// Toggle playback on touch down.
				if (isPlaying() && mVideoViewController != null && mVideoViewController.isShown()) {
					mVideoViewController.pause();
				} else {
					mVideoViewController.start();
				}
			} catch (Exception e) {
				// Touch handling errors are ignored.
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_MOVE:
			try {
				if (mVideoViewController == null)
					return true;
				// Show the hidden controls, or schedule hiding the visible ones.
				if(mVideoViewController.getVisibility() == View.GONE){
					showControl = true;
					
					this.mAnimationHandler.removeCallbacks(hideControlAni);
					
					if(mVideoViewController.getVisibility() == View.GONE &&!mVideoViewController.isAnimating()) {
						mVideoViewController.startShowAnimation();
						mVideoView.requestFocus();
					}
				}
				else{
					showControl = false;
					
					this.mAnimationHandler.removeCallbacks(hideControlAni);
					if(!mVideoViewController.isAnimating()){
						this.mAnimationHandler.postDelayed(hideControlAni, AUTO_HIDE_TIMEOUT);
					}
				}
			} catch (Exception e) {
				// Touch handling errors are ignored.
			}
			break;
		default:
			break;
		}
		return true;
	}
	
	public void setFlashVisibility(boolean isHide) {
		// Acts only when the web view has a child; the first child is shown or hidden and the flag
		// follows.
		if(mWebVideoView != null && mWebVideoView.getChildCount() > 0) {
			mWebVideoView.getChildAt(0).setVisibility(isHide ? View.GONE : View.VISIBLE);
			mIsFlashVisible = !isHide;
		}
	}
	
	public boolean isFlashVisible() {
		return mIsFlashVisible;
	}
	
	private String mPath;
	private Runnable hideControlAni = new Runnable() {
		
		@Override
		public void run() {
			// Hides only when both views exist and no touch has asked to keep the bar shown since
			// this was posted.
			if(mVideoViewController!=null
					&& mVideoView!=null
					&& !showControl){
				mVideoViewController.startHideAnimation();
				mVideoView.requestFocus();
			}			
		}
	};

	public void updateVolumeBar() {
		if (mVideoViewController != null)
      mVideoViewController.updateVolumeBar();
	}
	
	@Override
	public void onVideoControlChanged(int action) {
			// Any action other than playing, paused or bar hidden restarts the 3000 ms hide timer.
			if (action!=CONTROL_PLAYING &&
					action!=CONTROL_PAUSED &&
					action!=CONTROLBAR_HIDE) {
				showControl = false;
				this.mAnimationHandler.removeCallbacks(hideControlAni);
				this.mAnimationHandler.postDelayed(hideControlAni, AUTO_HIDE_TIMEOUT);
			}
	}
	
	public boolean isControllerShowing() {
		return mVideoViewController != null && mVideoViewController.getVisibility() == View.VISIBLE;
	}

	public int getVideoMode() {
		return mVideoMode;
	}

	public int getVideoPos() {
		// -1 when no VideoView exists or it is not playing.
		int pos = -1;
		if (mVideoView != null && mVideoView.isPlaying())
			pos = mVideoView.getCurrentPosition();
		return pos;
	}

	public void playVideoAtPos(int pos) {
		if (mVideoView != null) {
			// Seeks first so resume continues from the requested position.
			mVideoView.seekTo(pos);
			mVideoView.resume();
		}
	}

}
