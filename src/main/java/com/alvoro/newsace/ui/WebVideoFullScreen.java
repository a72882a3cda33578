/*
 * Full-screen activity that plays a web video in a WebView. About 500 ms after creation it
 * inflates the layout, sets up the view through WebVideoView, and loads a Flash or HTML5 page for
 * the intent's path at the given start time. A static play flag is exposed through a setter and
 * getter and cleared when this screen finishes. Lifecycle callbacks forward pause and resume to
 * the WebView by reflection, open and close analytics sessions, and tear the view down. A double
 * tap closes the screen.
 */
package com.alvoro.newsace.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.flurry.android.FlurryAgent;
import com.alvoro.newsace.NewsAce;
import com.alvoro.newsace.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class WebVideoFullScreen extends Activity {
	/**
	 * Two ACTION_DOWN events closer together than this many milliseconds count as a double tap.
	 */
	private static long THRESHOLD_DOUBLE_CLICK = 650;
	
	public static final String WEB_FS_PATH = "webFSPath";
	public static final String PLAYED_TIME = "playedTime";
	/**
	 * Static, so it outlives any one instance; onPause clears it only when the activity is
	 * finishing.
	 */
	private static boolean mIsPlay = false;
	
	/**
	 * Time of the previous ACTION_DOWN; -1 keeps the first touch from ever counting as a double
	 * tap.
	 */
	private long lastTouch = -1;
	private WebView mWebView;
	
	public static void setPlayStatus(boolean value) {
		mIsPlay = value;
	}
	
	public static boolean getPlayStatus() {
		return mIsPlay;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		
		// mWebView stays null until this posted setup runs, which is why onPause, onResume,
		// onDestroy and dispatchTouchEvent check it.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// A screen closed before the setup ran gets no web view.
				if (isFinishing()) {
					return;
				}
				// Landscape is forced only on phone-sized screens running Froyo or older.
				if (!Util.isTabletSize() && Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
				
				setContentView(R.layout.web_video_fs);
				
				mWebView = (WebView) findViewById(R.id.web_video_root);
				WebVideoView.setUpWebView(mWebView, WebVideoFullScreen.this, true);  
				
				mWebView.setWebViewClient(new WebViewClient());
				
				Intent intent = getIntent();
				String path = intent.getStringExtra(WEB_FS_PATH);
				int time = intent.getIntExtra(PLAYED_TIME, 0);
				
				// With no path the screen closes immediately.
				if (TextUtils.isEmpty(path)) {
					finish();
				} else {
					if (NewsAce.hasFlashplayer()) {
						loadPathFullScreen(path, time);
					} else {
						loadHTML5(path, time);
					}
				}
			}
			
		}, 500); 
	}
	
	/**
	 * Sizes an HTML5 player page to the usable screen and loads it under a fixed base URL.
	 */
	private void loadHTML5(String weburl, int startTime) {

		int screenWidth = Util.getScreenWidth();
		int screenHeight = Util.getScreenHeight();
		
		// in portrait, leave room for the system bar
		if (screenWidth < screenHeight) {
			screenHeight = screenHeight - Util.getSystemBarHeight();
		}
		int[] sizeArray = WebVideoView.getSizeForHTML(weburl, screenWidth,
				screenHeight, mWebView);

		int width = sizeArray[0];
		int height = sizeArray[1];

		String html = WebVideoView.getHTML5YoutubeUrl(weburl, width, height,
				startTime);
		mWebView.requestFocus();
		mWebView.loadDataWithBaseURL("http://www.videoapp.example/", html, "text/html", "utf-8", null);
	}
	
	/**
	 * YouTube ids are the text after the last '/', so ".../abc" gives "abc". Tablets ask for
	 * "hd1080" and phones for "medium". Vimeo and other paths get their own embeds, and the path
	 * itself is the base URL.
	 */
	public void loadPathFullScreen(String path, int time) {
		int screenWidth = Util.getScreenWidth();
		int screenHeight = Util.getScreenHeight();
		
		// in portrait, leave room for the system bar
		if (screenWidth < screenHeight) {
			screenHeight = screenHeight - Util.getSystemBarHeight();
		}
		int[] sizeArray = WebVideoView.getSizeForHTML(path, screenWidth, screenHeight, mWebView);

		int width = sizeArray[0];
		int height = sizeArray[1];

		String html;
		if (YTUtil.isYoutubeUrl(path)) {
			int pos = path.lastIndexOf('/');
			String id = path.substring(pos + 1);
			if (Util.isTabletSize()) {
				html = WebVideoView.getFlashYoutubeUrl(id, width, height,
						time, "hd1080");
			} else {
				html = WebVideoView.getFlashYoutubeUrl(id, width, height,
						time, "medium");
			}
			
		} else if (path.contains("vimeo.com")) {
			html = WebVideoView.getFlashVimeoUrl(path, width, height, true);
		} else {
			html = WebVideoView.getFlashGeneralUrl(path, width, height);
		}
		
		mWebView.requestFocus();
		mWebView.loadDataWithBaseURL(path, html, "text/html", "utf-8", null);
	}
	
	@Override
	protected void onPause() {
		if (isFinishing()) {
			// reset the play status when leaving
			mIsPlay = false;
		}
		
		super.onPause();
		
		callHiddenWebViewMethod("onPause");
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		callHiddenWebViewMethod("onResume");
	}
	
	/**
	 * The method is looked up by name at run time, and lookup or call failures are ignored, so
	 * nothing happens where it is absent.
	 */
	private void callHiddenWebViewMethod(String name){
		if( mWebView != null){
			try {
				Method method = WebView.class.getMethod(name);
				method.invoke(mWebView);
			} catch (NoSuchMethodException e) { }
			catch (IllegalAccessException e) { }
			catch (InvocationTargetException e) { }
		}
	}
	@Override
	protected void onStart() {
		super.onStart();
		
		if (NewsAce.isUseStat()) {
			FlurryAgent.onStartSession(this, NewsAce.mFlurryAgentKey);
			FlurryAgent.setContinueSessionMillis(10000);
			FlurryAgent.onPageView();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (NewsAce.isUseStat()) {
			FlurryAgent.onEndSession(this);
		}
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (mWebView != null) {
			// Blank content is loaded before freeing memory, and the view is detached from its
			// parent before destroy().
			mWebView.loadDataWithBaseURL("", "", "text/html", "utf-8", null);
			mWebView.freeMemory();
			mWebView.clearCache(true);
			((ViewGroup) mWebView.getParent()).removeView(mWebView);
			mWebView.destroy();
			System.gc();
		}
	}
	
	@Override
	public boolean dispatchTouchEvent (MotionEvent ev) {
		
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			
			if (!NewsAce.hasFlashplayer() && mWebView != null) {
				int clickedX = (int) ev.getX();
				int clickedY = (int) ev.getY();
				
				// Without Flash, downs in the bottom-right 100 by 100 pixels are consumed here:
				// they neither reach the page nor count toward a double tap.
				if (clickedX >= mWebView.getMeasuredWidth() - 100 && clickedY >= mWebView.getMeasuredHeight() - 100) {
					return true;
				}
			}
		
			long currentTime = System.currentTimeMillis();
			// For example, downs at 1000 ms and 1400 ms differ by 400, which is under 650, so the
			// second one finishes the activity.
			if( currentTime - lastTouch < THRESHOLD_DOUBLE_CLICK ){
				finish();
				return true;
			}
			lastTouch = currentTime;
		} 
		
		return super.dispatchTouchEvent(ev);
	}
	
}
