/*
 * Callers compare the single int passed to onVideoControlChanged against the six codes declared
 * here, numbered 0 to 5.
 */
package com.alvoro.newsace.ui;

/*
 * Listener for video control bar actions
 */
public interface OnVideoControlListener{

	public static final int CONTROLBAR_HIDE = 0; 
	public static final int CONTROLBAR_SHOW = 1;
	public static final int CONTROL_VOL_CHANGED = 2;
	public static final int CONTROL_PROGRESS_CHANGED = 3;
	public static final int CONTROL_PAUSED = 4;
	public static final int CONTROL_PLAYING = 5;
	
	/**
	 * nAction is one of the CONTROL constants above.
	 */
	public void onVideoControlChanged(int nAction);
}
