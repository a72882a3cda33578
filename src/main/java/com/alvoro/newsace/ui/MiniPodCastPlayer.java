/*
 * Drives a compact podcast player: a play/pause button and a seek bar in seconds control a
 * MediaPlayer that streams from the path given to setPodCastInfo. initView must run after
 * inflation and before playback, since it finds the child views and creates the notification
 * helper and the call-state listener. startAudio prepares the player asynchronously. onPrepared
 * then starts it, and a handler runnable refreshes the progress every second while it plays.
 * mMediaStatus tracks preparing, playing, paused and played, and gates clicks and skips. A phone
 * call pauses playback and the idle state resumes it, while stopping or completion removes the
 * notification and the call listener.
 */
package com.alvoro.newsace.ui;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

import com.alvoro.newsace.R;

import java.io.IOException;

public class MiniPodCastPlayer extends LinearLayout implements
	OnPreparedListener, OnSeekBarChangeListener, OnClickListener, OnBufferingUpdateListener, OnCompletionListener {
	/**
	 * Skip step in milliseconds, so 10 seconds.
	 */
	public static final int MEDIA_SKIP_TIME = 10 * 1000;
	private static final int UPDATE_PROGRESS_PERIOD = 1000;
	private static final int MEDIA_UNKNOWN = -1;
    private static final int MEDIA_PREPARING = 1;
	private static final int MEDIA_PLAYING = 2;
	private static final int MEDIA_PAUSED = 3;
	private static final int MEDIA_PLAYED = 4;

	private SeekBar mSeekBar;
	private ImageButton mStartPauseButton;

	/**
	 * One of the MEDIA_ states. It is set to PREPARING in startAudio, PLAYING in onPrepared and on
	 * start or resume, PAUSED on pause, PLAYED on completion and UNKNOWN on stop.
	 */
	private int mMediaStatus = MEDIA_UNKNOWN;
	private MediaPlayer mMediaPlayer;
	private String mPodCastPath;
	private String mPodTitle;
	private Handler mProgressHandler = new Handler();
	/**
	 * True while the user drags the seek bar, so timed updates do not move the thumb under the
	 * finger.
	 */
	private boolean mIsProgressbarMoving = false;
	private NotificationClass mNotification;

	private PhoneStateListener mPhoneListener;
    private TelephonyManager mTelephonyMgr;
    /**
     * Set only when a call paused playback. Any user start, stop or resume and any completion
     * clear it, so the end of a call resumes audio only if the call caused the pause.
     */
    private boolean mResumePodCastAfterCall = false;


	public MiniPodCastPlayer(Context context) {
		super(context);
	}

	
	public MiniPodCastPlayer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	
	public MiniPodCastPlayer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	
	public void initView(Class<?> classObj) {
		mNotification = new NotificationClass(getContext(), classObj);
		initPhoneState();
		
		mSeekBar = (SeekBar) findViewById(R.id.mini_podcast_seekbar);
		mSeekBar.setOnSeekBarChangeListener(this);
		
		mStartPauseButton = (ImageButton) findViewById(R.id.mini_podcast_btn_play);
		mStartPauseButton.setOnClickListener(this);
		// The button and seek bar follow any player that already exists. The seek bar works in
		// seconds, and a duration of 1000 ms or less leaves its maximum unchanged.
		updatePlayButtonState(mMediaPlayer != null && mMediaPlayer.isPlaying());
		if (mMediaPlayer != null && mMediaPlayer.getDuration() > 1000)
			mSeekBar.setMax(mMediaPlayer.getDuration() / 1000);
	}


	private void updatePlayButtonState(boolean isPlaying) {
		mStartPauseButton.setImageResource((isPlaying)? R.drawable.video_control_pause_selector : R.drawable.video_control_play_selector);	
	}


	/**
	 * start the podcast audio
	 * 
	 */
	public void startAudio() {
		mResumePodCastAfterCall = false;

		// After completion the same player can be started again from the beginning, without
		// preparing it anew.
		if (mMediaPlayer != null && mMediaStatus == MEDIA_PLAYED) {
			mMediaPlayer.start();
			mMediaStatus = MEDIA_PLAYING;
			updateProgress(false);
			updatePlayButtonState(true);
			notifyOnStatusBar();
		}
		else {
			// In every other case any old player is released and a new one is prepared from the
			// path.
			if (mMediaPlayer != null) {
				stopPodCast();
			}

			if (! TextUtils.isEmpty(mPodCastPath) ) {
				mMediaPlayer = new MediaPlayer();

				try {
					// The seek bar stays disabled until onPrepared, because seeking is not allowed
					// before the player is prepared.
					mSeekBar.setEnabled(false);
					mMediaPlayer.setDataSource(getContext(), Uri.parse(mPodCastPath));
					mMediaPlayer.setOnPreparedListener(this);
					mMediaPlayer.setOnCompletionListener(this);
					mMediaPlayer.setOnBufferingUpdateListener(this);
					mMediaPlayer.prepareAsync();
					// While the status is PREPARING, onClick ignores presses until onPrepared
					// runs.
					mMediaStatus = MEDIA_PREPARING;
					notifyOnStatusBar();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					stopPodCast();
				} catch (SecurityException e) {
					e.printStackTrace();
					stopPodCast();
				} catch (IllegalStateException e) {
					e.printStackTrace();
					stopPodCast();
				} catch (IOException e) {
					e.printStackTrace();
					stopPodCast();
				}
				// A player that could not be set up was released above and the button stays on play.
				if (mMediaPlayer != null) {
					// The button shows pause even during preparation, since playback begins as
					// soon as onPrepared runs.
					updatePlayButtonState (true);
				}
			}
		}
	}


	/**
	 * stop currently playing podcast
	 * 
	 */
	public void stopPodCast() {
		
		mResumePodCastAfterCall = false;
		
		if (mMediaPlayer != null) {
			// The player is stopped only while it plays, then it is always released and the UI is
			// reset to zero.
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.stop();
			}

			mMediaPlayer.release();
			mMediaPlayer = null;
			updateBufferSeekBar (0);
			mSeekBar.setProgress(0);
			updatePlayButtonState (false);
		}
		// The status and notification are reset even when there was no player. This relies on
		// initView having created mNotification.
		mMediaStatus = MEDIA_UNKNOWN;
		removeNotifyOnStatusBar();
	}


	private void startOrPauseAudio () {
		if (mMediaPlayer == null) {
			if(! TextUtils.isEmpty(mPodCastPath)) {
				startAudio();
			}
		}
		else {
			if (mMediaPlayer.isPlaying()) {
				pauseAudio();
			}
			else {
				resumeAudio();
			}
		}
	}

	
	private void resumeAudio () {
		mResumePodCastAfterCall = false;
		if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
			// Completion removed the notification and call listener, so they are set up again.
			if (mMediaStatus == MEDIA_PLAYED) {
				notifyOnStatusBar();
			}
			mMediaPlayer.start();
			// The progress loop restarts, because it stops reposting whenever playback is not
			// running.
			updateProgress(false);
			updatePlayButtonState(true);
			mMediaStatus = MEDIA_PLAYING;
		}
	}


	/**
	 * pause currently playing podcast
	 * 
	 */
	public void pauseAudio() {
		if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
			mMediaPlayer.pause();
			updatePlayButtonState(false);
			// No callback is removed here: the next scheduled update sees the player is not
			// playing and does not repost.
			mMediaStatus = MEDIA_PAUSED;
		}
	}


	/**
	 * update seekbar progress according to the MediaPlayer's progress
	 * 
	 */
	private void updateProgress(boolean forceUpdateToEnd) {
		// Any pending update is removed first, so only one update loop runs no matter how often
		// this is called.
		mProgressHandler.removeCallbacks(UpdateProgressRunnable);
		if (mSeekBar != null && mMediaPlayer != null) {

			if (!mIsProgressbarMoving) {
				if (forceUpdateToEnd) {
					// Completion passes true so the bar shows as full.
					mSeekBar.setProgress(mSeekBar.getMax());
				}
				else {
					// The position is converted from milliseconds to seconds to match the seek
					// bar's maximum.
					mSeekBar.setProgress(mMediaPlayer.getCurrentPosition() / 1000);
				}
			}
			if (mMediaPlayer.isPlaying()) {
				mProgressHandler.postDelayed(UpdateProgressRunnable, UPDATE_PROGRESS_PERIOD);
			}
		}
	}


	/**
	 * update seekbar progress periodically
	 * 
	 */
	private Runnable UpdateProgressRunnable = new Runnable () {
		@Override
		public void run() {
			updateProgress(false);
		}};
	

	/**
	 * move the media player back by MEDIA_SKIP_TIME
	 * 
	 */
	private void rewind() {
		// Skips are allowed only while a prepared player is playing or paused, not before
		// preparation and not after completion.
		if (mMediaPlayer != null && (mMediaStatus != MEDIA_UNKNOWN && mMediaStatus != MEDIA_PLAYED)) {
			int currentPos = mMediaPlayer.getCurrentPosition();

			if (currentPos > 0) {
				// A position of 7000 ms minus 10000 gives -3000, which is clamped to the start at
				// 0.
				int newPos = currentPos - MEDIA_SKIP_TIME;
				if (newPos < 0) {
					newPos = 0;
				}
				mMediaPlayer.seekTo(newPos);
				
				// While paused, no update loop is running, so the seek bar is refreshed once here.
				// While playing, the loop picks up the new position.
				if (mMediaStatus == MEDIA_PAUSED) {
					updateProgress(false);
				}
			}
		}
	}


	/**
	 * move the media player forward by MEDIA_SKIP_TIME
	 * 
	 */
	private void forward() {
		if (mMediaPlayer != null && (mMediaStatus != MEDIA_UNKNOWN && mMediaStatus != MEDIA_PLAYED)) {
			int currentPos = mMediaPlayer.getCurrentPosition();
			int maxPos = mMediaPlayer.getDuration();

			if (currentPos > 0 && currentPos < maxPos) {
				// A position of 55000 ms with a duration of 60000 gives 65000, which is clamped to
				// 60000.
				int newPos = currentPos + MEDIA_SKIP_TIME;
				if (newPos > maxPos) {
					newPos = maxPos;
				}
				mMediaPlayer.seekTo(newPos);
				if (mMediaStatus == MEDIA_PAUSED) {
					updateProgress(false);
				}
			}
		}
	}


	/**
	 * update secondary progress of SeekBar by downloaded data ratio
	 * 
	 * @param percent      buffered percentage
	 */
	private void updateBufferSeekBar(int percent) {
		if(mSeekBar != null) {
			if (percent == 0) {
				mSeekBar.setSecondaryProgress(0);
			}
			else {
				if (mSeekBar.getMax() > 0) {
					// The buffered percentage is scaled to the seek bar range: 40 percent of a
					// maximum of 300 seconds gives 120.
					int progress = (int)(((float)percent / 100) * mSeekBar.getMax());
					mSeekBar.setSecondaryProgress(progress);
				}
			}
		}
	}


	/**
	 * set Podcast file path and title
	 * 
	 * @param podCastPath path
	 * @param podTitle    title
	 */
	public void setPodCastInfo(String podCastPath, String podTitle) {
		mPodCastPath = podCastPath;
		mPodTitle = podTitle;
	}


	/**
	 * return the podcast audio is playing
	 * 
	 */
	public boolean isPodCastPlaying () {
		return (MEDIA_PLAYING == mMediaStatus);
	}


	/**
	 * show the podcast notification on the status bar and register the phone state listener
	 * 
	 */
	private void notifyOnStatusBar() {

		// The notification is posted only when a title is set, but the call listener is registered
		// in every case.
		if(mNotification != null && !TextUtils.isEmpty(mPodTitle)) {
			mNotification.sendNotification(mPodTitle);
		}

		registerPhoneState();
	}


	/**
	 * remove the notification and unregister the phone state listener
	 */
	private void removeNotifyOnStatusBar() {
		mNotification.cancelNotification();
		unRegisterPhoneState ();
	}


	private void initPhoneState () {
		mTelephonyMgr = (TelephonyManager)getContext().getSystemService(Context.TELEPHONY_SERVICE);

		mPhoneListener = new PhoneStateListener() {
			public void onCallStateChanged(int state, String incomingNumber) {
				switch(state){
				case TelephonyManager.CALL_STATE_IDLE: 
					//Resume Podcast after the call
					if(mResumePodCastAfterCall) {
						// Playback resumes only if this listener paused it when the call began.
						resumeAudio();
					}
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:
				case TelephonyManager.CALL_STATE_RINGING: 
					//Pause Podcast on incoming call
					if(isPodCastPlaying()) {
						pauseAudio();
						mResumePodCastAfterCall = true;
					}
					break;
				default:
					break;
				}
			}
		};
	}


	/**
	 * register a listener for phone state change.
	 * Pause the player during phone call.
	 */
	private void registerPhoneState() {
		if (mTelephonyMgr != null && mPhoneListener != null) {
			mTelephonyMgr.listen(mPhoneListener,PhoneStateListener.LISTEN_CALL_STATE);
		}
	}


	/**
	 * unregister a listener for phone state change
	 */
	private void unRegisterPhoneState() {
		if (mTelephonyMgr != null && mPhoneListener != null) {
			mTelephonyMgr.listen(mPhoneListener,PhoneStateListener.LISTEN_NONE);
		}
	}
	

	@Override
	public void onCompletion(MediaPlayer mp) {
		mResumePodCastAfterCall = false;
		updatePlayButtonState (false);
		// Setting PLAYED lets the next startAudio restart this same player, and it blocks rewind
		// and forward.
		mMediaStatus = MEDIA_PLAYED;
		updateProgress(true);
		removeNotifyOnStatusBar();
	}


	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		updateBufferSeekBar(percent);
	}


	@Override
	public void onClick(View v) {
		// Presses are ignored while the player is still preparing.
		if (mMediaStatus != MEDIA_PREPARING) {
			switch (v.getId()) {
			case R.id.mini_podcast_btn_play:
				startOrPauseAudio();
				break;
			}
		}
	}


	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	}


	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		switch (seekBar.getId()) {
		case R.id.mini_podcast_seekbar:
			mIsProgressbarMoving = true;
			break;
		}
	}


	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		switch (seekBar.getId()) {
		case R.id.mini_podcast_seekbar:
			if (mMediaPlayer != null && seekBar.getProgress() != mMediaPlayer.getCurrentPosition()) {
				// The seek bar value in seconds is converted to milliseconds for seekTo.
				mMediaPlayer.seekTo(seekBar.getProgress() * 1000);
			}
			// The flag is cleared after the seek, so timed updates then follow the new position.
			mIsProgressbarMoving = false;
			break;
		}
	}


	@Override
	public void onPrepared(MediaPlayer mp) {
		// The status is set before starting so that isPodCastPlaying is already true once playback
		// begins.
		mMediaStatus = MEDIA_PLAYING;
		mp.start();
		mSeekBar.setEnabled(true);
		mIsProgressbarMoving = false;
		// The maximum is the duration in whole seconds: 185000 ms gives 185.
		mSeekBar.setMax(mMediaPlayer.getDuration() / 1000);
		updateProgress(false);				
		updatePlayButtonState (true);
	}
}
