/*
 * Reports which row started playing, separately for podcasts and videos.
 */
package com.alvoro.newsace.ui;

public interface OnVideoActionListener {

	public void onPodCastStartPlaying(int row);

	public void onVideoStartPlaying(int row);

}
