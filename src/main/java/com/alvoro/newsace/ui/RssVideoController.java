/*
 * Drives a VideoView from a control bar with a play/pause button, a progress seek bar and a volume
 * seek bar for the music stream. setViews expects the child views to be present already, and
 * setVideoView supplies the video that most methods check for null. Progress and buffered
 * (secondary) progress are polled through one Handler once a second, and polling continues only
 * while the video plays. Playing, pausing, seeking, volume and show/hide changes go to an optional
 * OnVideoControlListener. The bar slides in and out with translate animations.
 */
package com.alvoro.newsace.ui;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.VideoView;

import com.alvoro.newsace.R;

public class RssVideoController extends LinearLayout implements
    View.OnClickListener, SeekBar.OnSeekBarChangeListener {

  private Context mContext;
  private VideoView mVideo;
  private ImageButton mPlayBtn;
  private SeekBar mProgress, mVolume;

  /**
   * isPaused follows the last start, resume or pause call; isProgressbarMoving is true while the
   * user drags the progress bar; isCompleted makes the next progress poll reset the bar to 0;
   * mIsReady decides whether the progress bar may be enabled.
   */
  private boolean isPaused = false, isProgressbarMoving = false,
      isCompleted = false, mIsReady;
  /**
   * Both polling runnables post through this one handler, so removeCallbacks can cancel either.
   */
  private Handler mProgressHandler = new Handler();
	private boolean isAnimating = false;
	private AudioManager mAudioManager;
	private OnVideoControlListener mVideoControlListener = null;

  private static final int UPDATE_PROGRESS_PERIOD = 1000;

  public RssVideoController(Context context) {
    super(context);
    init(context);
  }

  public RssVideoController(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public RssVideoController(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context);
  }

  private void init(Context context) {

    mContext = context;
  }

  /**
   * Expects the layout to contain the seekbar, volume and playBtn ids; the progress bar stays
   * disabled until enableProgress(true).
   */
  public void setViews() {
    mProgress = (SeekBar) findViewById(R.id.seekbar);
    mVolume = (SeekBar) findViewById(R.id.volume);
    mPlayBtn = (ImageButton) findViewById(R.id.playBtn);

    mProgress.setOnSeekBarChangeListener(this);
    mVolume.setOnSeekBarChangeListener(this);

    // updateVolumeBar first fetches the AudioManager and sets the bar's maximum, then shows the
    // current stream volume.
    updateVolumeBar();

    mPlayBtn.setOnClickListener(this);

    mIsReady = false;
    mProgress.setEnabled(mIsReady);
  }
  
  public void enableProgress(boolean enable) {
  	mIsReady = enable;
  	mProgress.setEnabled(mIsReady);
  }

  public void setVideoView(VideoView video) {
    mVideo = video;
  }

  /**
   * true shows the pause icon for a playing video, false the play icon.
   */
  public void setPlayBtn(boolean isStart) {
  	if (mPlayBtn != null) {
  		mPlayBtn.setBackgroundResource(isStart ? R.drawable.video_control_pause_selector : R.drawable.video_control_play_selector);
  	}
  }
  
  /**
   * Unlike start, this neither restarts polling nor notifies the listener.
   */
  public void resume() {
  	if (mVideo != null) {
      mPlayBtn.setBackgroundResource(R.drawable.video_control_pause_selector);
      
      mVideo.resume();
      
      isPaused = false;
  	}
  }  
  public void start() {
  	if (mVideo != null) {
  		mPlayBtn.setBackgroundResource(R.drawable.video_control_pause_selector);
  		
      // The start call is delayed by 100 ms. Progress and buffer are shown at once, and polled
      // again once the video plays, since polling goes on only while it plays.
      Handler h = new Handler();
      h.postDelayed(new Runnable() {
        @Override
        public void run() {
          mVideo.start();
          updateBuffer();
          updateProgress();
        }
      }, 100);
  		
  		
  		updateBuffer();
  		updateProgress();
      isPaused = false;
			if (mVideoControlListener != null) mVideoControlListener.onVideoControlChanged(OnVideoControlListener.CONTROL_PLAYING);
  	}
  }

  public void pause() {
  	if (mVideo != null) {
  		mPlayBtn.setBackgroundResource(R.drawable.video_control_play_selector);
      mVideo.pause();

      isPaused = true;
			if (mVideoControlListener != null) mVideoControlListener.onVideoControlChanged(OnVideoControlListener.CONTROL_PAUSED);
  	}
  }
  
  public void pauseVideoIconOnly() {
		mPlayBtn.setBackgroundResource(R.drawable.video_control_play_selector);
  }

  public boolean isPaused() {
    return isPaused;
  }

  @Override
  public void onClick(View v) {
    // The toggle follows the video's actual isPlaying state, not isPaused.
    if (mVideo != null && mPlayBtn != null && v.equals(mPlayBtn)) {
      if (mVideo.isPlaying()) {
        pause();
      } else {
      	start();
      }
    }
  }

  private Runnable updateProgressRunnable = new Runnable() {

    @Override
    public void run() {
      updateProgress();
    }
  };

  private void updateProgress() {
    // Removing any pending post first keeps at most one progress poll queued, even though start
    // triggers updates both at once and after 100 ms.
    mProgressHandler.removeCallbacks(updateProgressRunnable);

    if (mProgress != null && mVideo != null) {
      int progress;

      if (!isProgressbarMoving) {
        if (isCompleted) {
          isCompleted = false;
          mProgress.setProgress(0);
        }

        // Position as a percentage of duration on a 0 to 100 bar; e.g. 30000 of 120000 ms gives
        // 25.
        progress = (int) (((float) mVideo.getCurrentPosition())
            / mVideo.getDuration() * 100);
        // A bar already at its maximum is left there.
        if (mProgress.getProgress() != progress
            && mProgress.getProgress() != mProgress.getMax()
            && !isCompleted) {
          mProgress.setProgress(progress);
        }
      }

      // The next poll is scheduled only while the video plays, so a pause or the end of playback
      // stops polling.
      if (mVideo.isPlaying()) {
      	mProgressHandler.postDelayed(updateProgressRunnable,
            UPDATE_PROGRESS_PERIOD);
      }
    }

  }

  public int getCurrentPosition() {
  	return mVideo == null ? 0 : mVideo.getCurrentPosition();
  }

  private Runnable updateBufferRunnable = new Runnable() {

    @Override
    public void run() {
      updateBuffer();
    }
  };

  private void updateBuffer() {
    mProgressHandler.removeCallbacks(updateBufferRunnable);

    if (mProgress != null && mVideo != null) {

      // With nothing buffered yet, keep polling while playing. Otherwise the buffer percentage is
      // scaled to the bar maximum, e.g. 40% of max 100 gives 40. After a pause, completion or
      // close polling stops, and start() takes it up again.
      if (mVideo.getBufferPercentage() == 0) {
        mProgress.setSecondaryProgress(0);
        if (mVideo.isPlaying()) {
          mProgressHandler.postDelayed(updateBufferRunnable,
              UPDATE_PROGRESS_PERIOD);
        }
      } else if (mProgress.getMax() > 0) {
        int progress = (int) ((mVideo.getBufferPercentage() / 100f) * mProgress
            .getMax());

        mProgress.setSecondaryProgress(progress);
        if (mVideo.isPlaying()) {
          mProgressHandler.postDelayed(updateBufferRunnable,
              UPDATE_PROGRESS_PERIOD);
        }
      }
    }
  }

  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    // One listener serves both bars and dispatches by view id; only user changes seek or set the
    // volume, so setProgress calls from polling do not feed back.
    switch (seekBar.getId()) {
    case R.id.seekbar:
      if (fromUser) {
        updateSeekBar(progress);
      }
      break;

    case R.id.volume:
    	if (fromUser) {
      	setVolume();
      }
      break;

    default:
      break;
    }

  }

  @Override
  public void onStartTrackingTouch(SeekBar seekBar) {
    switch (seekBar.getId()) {
    case R.id.seekbar:
      // Dragging pauses the video and freezes polled updates; on release start runs while the flag
      // is still true, so its immediate poll leaves the thumb alone, and the delayed poll after
      // 100 ms resumes tracking.
      pause();
      isProgressbarMoving = true;
      break;

    default:
      break;
    }
  }

  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {

    switch (seekBar.getId()) {
    case R.id.seekbar:
    	start();
      isProgressbarMoving = false;
      break;

    default:
      break;
    }
  }

  public void updateSeekBar(int progress) {
    if (mProgress != null && mVideo != null) {
      // Maps a 0 to 100 percentage to milliseconds; e.g. 25 of a 120000 ms video seeks to 30000.
      float tmpProgress = (float) progress / 100
          * mVideo.getDuration();
      int position = (int) tmpProgress;
      
      mVideo.seekTo(position);
			if (mVideoControlListener != null) mVideoControlListener.onVideoControlChanged(OnVideoControlListener.CONTROL_PROGRESS_CHANGED);
			
			setPlayBtn(true);
    }
  }

  public void updateSeekBarView(int progress) {
    if (mProgress != null) {
      mProgress.setProgress(progress);
    }
  }

  /**
   * Marks the end of playback: progress polling is cancelled, the bar is pinned at its maximum,
   * and isCompleted makes the next updateProgress reset it to 0 before reading the position.
   */
  public void updateSeekBarToMax() {
    mProgressHandler.removeCallbacks(updateProgressRunnable);

    if (mProgress != null) {
      mProgress.setProgress(mProgress.getMax());
    }
    isCompleted = true;
    isPaused = true;
  }

  public void updateVolumeBar() {
  	if (mVolume != null) {
	    // With forceLayout false, the maximum is set only the first time, when the AudioManager is
	    // fetched.
	    updateVolumeBarMax(false);
	
	    int currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	    mVolume.setProgress(currentVolume);
  	}
  }

  private void setVolume() {
  	updateVolumeBarMax(false);
  	if (mVolume != null) {
    	// The bar's progress is used directly as the stream volume index, because its maximum
    	// equals the stream's maximum; flags 0 request no system volume UI.
    	mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mVolume.getProgress(), 0);
    }
  	if (mVideoControlListener != null) mVideoControlListener.onVideoControlChanged(OnVideoControlListener.CONTROL_VOL_CHANGED);
  }

	private void updateVolumeBarMax(boolean forceLayout) {
  	// The AudioManager is fetched once and cached for later calls.
  	if (forceLayout || mAudioManager == null) {
    	if (mAudioManager == null) mAudioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
    	mVolume.setMax(mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
  	}
	}
	
	/**
	 * Both bars are disabled before the bar slides down by its own measured height; it becomes
	 * GONE only when the animation ends.
	 */
	public void startHideAnimation() {
		mVolume.setEnabled(false);
		mProgress.setEnabled(false);
  	
    TranslateAnimation ani = new TranslateAnimation(0, 0, 0, getMeasuredHeight());
    // The slide lasts 1000 ms when Util.isSDKAbove10 is true, otherwise 1 ms, which is effectively
    // a jump.
    if (Util.isSDKAbove10()) {
    	ani.setDuration(1000);
    } else {
    	ani.setDuration(1);
    }
    ani.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				isAnimating = true;
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				clearAnimation();
				setVisibility(View.GONE);
				isAnimating = false;
				
				if (mVideoControlListener != null) mVideoControlListener.onVideoControlChanged(OnVideoControlListener.CONTROLBAR_HIDE);
			}
		});
    startAnimation(ani);
	}
	public void startShowAnimation() {
		mVolume.setEnabled(true);
		// The progress bar comes back enabled only if enableProgress last marked it ready.
		mProgress.setEnabled(mIsReady);
    
    TranslateAnimation ani = new TranslateAnimation(0, 0, getMeasuredHeight(), 0);
    if (Util.isSDKAbove10()) {
    	ani.setDuration(1000);
    } else {
    	ani.setDuration(1);
    }
    ani.setAnimationListener(new Animation.AnimationListener() {
    	
			@Override
			public void onAnimationStart(Animation animation) {
				// The bar is made visible as the animation starts, so the slide in can be seen.
				setVisibility(View.VISIBLE);
				isAnimating = true;
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				clearAnimation();
				isAnimating = false;
				
				if (mVideoControlListener != null) mVideoControlListener.onVideoControlChanged(OnVideoControlListener.CONTROLBAR_SHOW);
			}
		});
    startAnimation(ani);
	}
	
	public boolean isAnimating() {
		return isAnimating;
	}

	public void setVideoControlListener(OnVideoControlListener l) {
		mVideoControlListener = l;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (!isInEditMode() && !Util.isTabletSize()) {
			View v = findViewById(R.id.vol_layout);
			if (v != null) {
				// On non-tablet sizes the volume layout is hidden when the bar is under 400 px
				// wide; in edit mode this is skipped.
				v.setVisibility(w < 400 ? View.GONE : View.VISIBLE);
			}
		}
	}

	public void updatePlayBtn(boolean isPlay) {
	  mPlayBtn.setBackgroundResource(isPlay ? R.drawable.video_control_pause_selector : R.drawable.video_control_play_selector);
	}
}
