/*
 * Plays a video full screen from a path, start position and duration passed as intent extras. The
 * layout is built in code: a VideoView, a bottom RssVideoController bar, a central play/pause
 * button, a spinner and, on devices without a hardware back key, an on-screen back button. When
 * the video is prepared it seeks to the start position, keeps any paused state, and schedules the
 * controller to hide. Touches toggle playback and show or hide the controller, with showControl
 * and hideControlAni working together so that a pending hide is dropped once the user reopens the
 * bar. The controller reports its state back through onVideoControlChanged, and volume keys or any
 * system settings change refresh its volume bar.
 */
package com.alvoro.newsace.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.ContentObserver;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.flurry.android.FlurryAgent;
import com.alvoro.newsace.NewsAce;
import com.alvoro.newsace.R;

public class RssFullScreenVideoView extends Activity implements OnTouchListener, OnVideoControlListener {
	
	/**
	 * These are the intent extra keys. Play time is handed to seekTo, so it and the duration are
	 * in milliseconds.
	 */
	public static final String VIDEO_PATH = "video_path";
	public static final String PLAY_TIME = "play_time";
	public static final String VIDEO_DURATION = "video_duration";	
	
	private VideoView mVideoView;	
	private RssVideoController mController;
	private SettingsContentObserver mSettingsContentObserver; 
	
	private ImageButton mPlayButton;
	private ImageButton mBackButton;

	/**
	 * True while the controller should stay visible. hideControlAni checks it, so a hide that was
	 * already posted does nothing once the user has shown the bar again.
	 */
	private boolean showControl = true;
	
	private ProgressBar mProgressBar;
	private Handler mAnimationHandler = new Handler();
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Landscape is forced only on phone-size screens at FROYO or older.
		if(!Util.isTabletSize())
		{
			if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO)
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		// Watches all system settings, descendants included, so the volume bar follows outside
		// volume changes. It is unregistered in onDestroy.
		mSettingsContentObserver = new SettingsContentObserver( new Handler() );
		this.getContentResolver().registerContentObserver(
		        Settings.System.CONTENT_URI, true,
		        mSettingsContentObserver );
		initView();
		handleIntent();		 	
		
	}

	private void initView()
	{
		RelativeLayout relativeLayout = new RelativeLayout(this);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		relativeLayout.setLayoutParams(params);		
		setContentView(relativeLayout);
		relativeLayout.setOnTouchListener(this);
		relativeLayout.setBackgroundColor(Color.BLACK);
		
		mVideoView = new VideoView(this);
		RelativeLayout.LayoutParams videoParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		videoParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		mVideoView.setLayoutParams(videoParams);	
		
		// The controller needs the video view before setViews, and it reports its state changes to
		// this activity.
		mController = (RssVideoController) View.inflate(this, R.layout.video_control_layout, null);
		RelativeLayout.LayoutParams controllerparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		controllerparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);		
		mController.setLayoutParams(controllerparams);
		mController.setVideoView(mVideoView);	
		mController.setViews();
		mController.setVideoControlListener(this);
		
			
		
		mPlayButton = new ImageButton(this);
		RelativeLayout.LayoutParams buttonlayout = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT ,
				RelativeLayout.LayoutParams.WRAP_CONTENT );

		buttonlayout.addRule( RelativeLayout.CENTER_IN_PARENT );	
		mPlayButton.setLayoutParams( buttonlayout );
		// The central button stays hidden until the controller reports a pause.
		updatePlayButton(View.GONE);
		mPlayButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Playback is toggled through the controller so that its state and its callback
				// stay in step.
				if(mController.isPaused())
					mController.start();
				else
					mController.pause();
				
				
			}
		});	
		
		if(!NewsAce.HasBackKey())
		{
			mBackButton = new ImageButton(this);
			RelativeLayout.LayoutParams backbuttonLayout = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT ,
					RelativeLayout.LayoutParams.WRAP_CONTENT );

			backbuttonLayout.addRule( RelativeLayout.CENTER_HORIZONTAL );
			backbuttonLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			mBackButton.setLayoutParams( backbuttonLayout );
			mBackButton.setBackgroundResource(R.drawable.back_btn_selector);
			mBackButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
								
					mController.pause();
					RssFullScreenVideoView.this.finish();
				}
			});	
		}
		
		mProgressBar = new ProgressBar(this);
		RelativeLayout.LayoutParams progresslayout = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT ,
				RelativeLayout.LayoutParams.WRAP_CONTENT );
		progresslayout.addRule(RelativeLayout.CENTER_IN_PARENT);
		mProgressBar.setLayoutParams(progresslayout);
				
		// The order of addView sets the stacking: video at the bottom, then the controller, the
		// play button, the spinner and the back button on top.
		relativeLayout.addView(mVideoView);
		relativeLayout.addView(mController);
		relativeLayout.addView(mPlayButton);
		relativeLayout.addView(mProgressBar);		
		if(mBackButton != null)
			relativeLayout.addView(mBackButton);
		

		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		if(NewsAce.isUseStat())
		{
			FlurryAgent.onStartSession(this, NewsAce.mFlurryAgentKey);

			// Sessions resumed within 10000 ms continue rather than starting new ones.
			FlurryAgent.setContinueSessionMillis(10000);
			FlurryAgent.onPageView();  
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if(NewsAce.isUseStat())
		{			
			FlurryAgent.onEndSession(this);
		}

	}	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.getContentResolver().unregisterContentObserver(mSettingsContentObserver);
	}
	
	private void handleIntent()
	{
		Intent intent = getIntent();
		String videoPath = intent.getStringExtra(VIDEO_PATH);
		final int playTime = intent.getIntExtra(PLAY_TIME, 0);
		int videoDuration = intent.getIntExtra(VIDEO_DURATION, 0);
		// This gives the start position as a seek bar percentage: a play time of 30000 with a
		// duration of 120000 gives 0.25, which becomes 25.
		float currentPosition =  (float)playTime/videoDuration;
		currentPosition = currentPosition *100.0f;	
		
		mVideoView.setVideoURI(Uri.parse(videoPath));
		mController.updateSeekBarView((int)currentPosition);	
		
		mVideoView.setOnPreparedListener(new OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				if(mProgressBar != null)
					mProgressBar.setVisibility(View.GONE);
				// The start position is applied only once the player is prepared.
				mVideoView.seekTo(playTime);
				mVideoView.requestFocus();
				// A pause made before preparation is kept: only the icon is updated and playback
				// does not start.
				if(mController.isPaused())
					mController.pauseVideoIconOnly();
				else
					mController.start();
				mController.setPlayBtn (true);
				mController.enableProgress(true);		
				showControl = false;
				// The callback is removed before posting, so at most one hide is pending. The bar
				// hides after 2 s unless the user shows it again.
				mAnimationHandler.removeCallbacks(hideControlAni);
				mAnimationHandler.postDelayed(hideControlAni, 2000);
				
				
			}
		});
		
		mVideoView.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// When playback completes, the button returns to play and the seek bar is filled
				// to the end.
				mController.setPlayBtn (false);
				mController.updateSeekBarToMax();
					
			}
		});
				
	}

	private Runnable hideControlAni = new Runnable() {

		@Override
		public void run() {
			if(mController != null && mVideoView != null && !showControl) {
				mController.startHideAnimation();
				mVideoView.requestFocus();				
			}
		}
		
	};
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean ret =  super.onKeyUp(keyCode, event);
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_MUTE: {
            	// The system changes the volume in super.onKeyUp above, so the bar reads the new
            	// level here.
            	mController.updateVolumeBar();
            	break;
            	
            }
            
            default: break;
            
           
        }
        
        return ret;
	}

	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// A press toggles playback, a release toggles the controller, and a cancel or outside
		// touch schedules a hide.
		switch(event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
			{
				if(mController != null && mController.isPaused() || !mController.isShown())
					mController.start();
				else
					mController.pause();
				break;
			}
			case MotionEvent.ACTION_UP:
			{
				// A hidden bar is shown and any pending hide is cancelled. A visible bar is hidden
				// after 500 ms unless it is mid-animation.
				if(mController.getVisibility() == View.GONE)
				{
					showControl = true;
					mAnimationHandler.removeCallbacks(hideControlAni);
					
					if( mController.getVisibility() == View.GONE && ! mController.isAnimating())
					{
						mController.startShowAnimation();
						mVideoView.requestFocus();
					}
				}
				else
				{
					showControl = false;
					mAnimationHandler.removeCallbacks(hideControlAni);
					if(!mController.isAnimating())
					{
						mAnimationHandler.postDelayed(hideControlAni, 500);
					}			
				}							
				break;
			}
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:
			{
				showControl = false;
				mAnimationHandler.removeCallbacks(hideControlAni);
				if(!mController.isAnimating())
				{
					mAnimationHandler.postDelayed(hideControlAni, 500);
				}		
				break;
			}			
		}
		
		// Returning true for ACTION_DOWN is what delivers the ACTION_UP of the same gesture.
		return true;
	}
	
	@Override
	public void onVideoControlChanged (int controlState) 
	{

		if(controlState == CONTROL_PLAYING)
		{
			updatePlayButton (View.GONE);
		}
		else if(controlState == CONTROL_PAUSED)
		{
			updatePlayButton (View.VISIBLE);
		}
		else if(controlState == CONTROLBAR_HIDE)
		{	
			// When the bar hides, the central button stays on screen only while the video is
			// paused.
			updatePlayButton (mController.isPaused() ? View.VISIBLE : View.GONE);
		}
		else
		{

			// Any other state shows the button and schedules the bar to hide after 2 s.
			updatePlayButton (View.VISIBLE);
			updatePlayButton (View.VISIBLE);
			showControl = false;
			mAnimationHandler.removeCallbacks(hideControlAni);
			mAnimationHandler.postDelayed(hideControlAni, 2000);
		}
		
	}	
	
	private void updatePlayButton (int visiblity)
	{
		// The icon follows the controller: play while paused, pause while playing.
		mPlayButton.setBackgroundResource(mController.isPaused() ? R.drawable.play_button : R.drawable.pause_button);
		mPlayButton.setVisibility(visiblity);			
	}

	class SettingsContentObserver extends ContentObserver {
		
		public SettingsContentObserver(Handler handler) {
			super(handler);
		}
	
		@Override
	    public boolean deliverSelfNotifications() {
	        return super.deliverSelfNotifications();
	    }
	   
		/**
		 * Runs on the Handler made in onCreate, which is on the main thread. Any settings change
		 * refreshes the volume bar.
		 */
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			if(mController != null)
				mController.updateVolumeBar();
		}
	
	}


	
}
