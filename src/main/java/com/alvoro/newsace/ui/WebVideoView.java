/*
 * Plays a web video inside a WebView by building an HTML page for the given path and loading it as
 * data. loadPath picks the page: an HTML5 iframe when NewsAce.hasFlashplayer() is false, otherwise
 * a Flash page for YouTube, Vimeo or any other source, sized by getSizeForHTML from the pixel size
 * stored by setSize. On the Flash YouTube page, script reports played and total time back through
 * JSInterface, which drives checkPlayingStatus and lets a reload of the same video start where it
 * stopped. callHiddenWebViewMethodPause and callHiddenWebViewMethodResume switch script and
 * plugins off and on, and a page that finished loading while paused is reloaded on resume.
 */
package com.alvoro.newsace.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alvoro.newsace.NewsAce;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class WebVideoView extends WebView {

	/**
	 * Set true at once for Vimeo and general Flash pages; for other pages it stays false until
	 * script calls updateReadyState.
	 */
	private boolean mIsVideoReady;
	/**
	 * Set by checkStatus when a page finishes loading while paused; cleared by pause and after the
	 * resume that acts on it.
	 */
	private boolean mForceReloadOnResume;
	/**
	 * mPath is the last requested path; mLoadedPath is the path whose page was last handed to the
	 * WebView, and loadPath skips loading while the two are equal.
	 */
	private String mPath,mLoadedPath;
	/**
	 * Id of the last YouTube video loaded as Flash; while it matches, the saved previous times are
	 * kept so playback can resume.
	 */
	private String mPrevYoutubePathId;
	private static final String EMPTY_PATH = "<html><body>&nbsp;</body></html>";
	/**
	 * Target size in device pixels; loadPath builds nothing while either is zero or less, and an
	 * empty path resets both to zero.
	 */
	private int mWidth, mHeight;
	/**
	 * Times in seconds as reported by page script; each Previous field holds the value before the
	 * latest update, about half a second older.
	 */
	private double mPreviousPlayedTime = 0,mPlayedTime = 0,mPreviousDurationTime = 0,mDurationTime = 0;
	
	public static final String HTML_ENCODING = "utf-8";
    public static final String MIME_TYPE = "text/html";
	
	/**
	 * Placeholders in order: body width, div width and height, object width and height, embed src
	 * and flashvars, embed width and height.
	 */
	private static final String FLASH_GENERAL_PATH = "<html><head><style> * {margin:0px;padding:0px;}</style></head><body style='width:%dpx'>" +
			"<div style='border:0px #000 solid;width:%dpx;height:%dpx;'/>" +
			"<object width='%d' height='%d'>" +
			"<param name='allowFullScreen' value='true'></param>" +
			"<param name='allowscriptaccess' value='always'></param>" +
			"<embed src='%s' flashvars='%s' type='application/x-shockwave-flash' width='%d' height='%d' allowscriptaccess='always' allowfullscreen='true'></embed>" +
			"</object></body></html>";
	
	/**
	 * Placeholders in order: body width, div height, iframe src, start second, iframe width,
	 * iframe height.
	 */
	private static final String HTML5_YOUTUBE_PATH = 
			"<html><head><style>* {margin:0px;padding:0px;}</style></head>" +
			"<body style='background-color:#000000'>" +
			"<div style='border:0px #000 solid;width:%dpx;height:%dpx;'/>" +
			"<iframe " +
			"src='%s?rel=0&amp;autoplay=1&amp;autohide=1&amp;fs=0&amp;start=%d' " +
			"width='%dpx' height='%dpx' frameborder='0px' allowfullscreen='false' ></iframe>" +
			"</body></html>";
	
	/**
	 * The script polls the player every 500 ms and calls updatePlayedTime before
	 * updateDurationTime on the object registered as "interface", so the status check in
	 * updateDurationTime sees the fresh played time.
	 */
	private static final String YOUTUBE_URL = 
			"<html><head>" +
			"<style>{margin:0px;padding:0px;border:0px}</style>" +
			 "<script src='http://www.google.com/jsapi' type='text/javascript'></script>" +
			    "<script type='text/javascript' src='swfobject.js'></script>    " +
			    "<script type='text/javascript'>" +
			      "google.load('swfobject', '2.2');" +
			    "</script>" +
			    "<script type='text/javascript'>" +
			      "function loadPlayer() {" +
			        "var params = { allowScriptAccess: 'always' };" +
			        "var atts = { id: 'myytplayer' };" +
			        "swfobject.embedSWF('http://www.youtube.com/v/%s?rel=0&amp;autoplay=1&amp;autohide=1&amp;showinfo=0&amp;fs=0&amp;enablejsapi=1&amp;playerapiid=ytplayer&amp;version=3&amp;start=%d'," +
			                           "'ytapiplayer', '%d', '%d', '8', null, null, params, atts);" +
			      "}" +
			      "var ytplayer;function onYouTubePlayerReady(playerId) {ytplayer = document.getElementById('myytplayer');setInterval(updatePlayerInfo, 500);ytplayer.setPlaybackQuality('%s');}" +"function updatePlayerInfo() {" +
			        "if(!ytplayer) {" +
			          "ytplayer = document.getElementById('myytplayer');" +
			        "}" +
			        "if(ytplayer) {" +
			        	"interface.updatePlayedTime(ytplayer.getCurrentTime());" +
			        	"interface.updateDurationTime(ytplayer.getDuration());" +
			        "}" +
			      "}" +
			      "   google.setOnLoadCallback(loadPlayer)" +
			    "</script>" +
			  	"</head>" +
			  	"<body style='margin:0px;padding:0px;border:0px;width:%dpx'>" +
			    "<div id='ytapiplayer' style='margin:0px;padding:0px;border:0px'>" +
			    "You need Flash player 8+ and JavaScript enabled to view this video." +
			    "</div>" +
			  	"</body></html>";
	/**
	 * The page focuses the player once loaded; the clip id fills two slots, the movie param and
	 * the embed src.
	 */
	private static final String FLASH_VIMEO_PATH =
				"<html><head><style>* {margin:0px;padding:0px;}</style><script type='text/javascript'>function init() {var player = document.getElementById('videoplayer');player.focus();}window.onload=init;</script></head><body style='width:%dpx'>" +
				"<div style='border:0px #000 solid;width:%dpx;height:%dpx;'/>" +
				"<object id='videoplayer' width=\"%d\" height=\"%d\"><param name=\"allowfullscreen\" value=\"false\" />" +
				"<param name=\"allowscriptaccess\" value=\"false\" />" +
				"<param name=\"movie\" value=\"http://vimeo.com/moogaloop.swf?clip_id=%s&amp;server=vimeo.com&amp;show_title=0&amp;show_byline=0&amp;show_portrait=0&amp;color=00adef&amp;fullscreen=0&amp;autoplay=1&amp;loop=0\" />" +
				"<embed src=\"http://vimeo.com/moogaloop.swf?clip_id=%s&amp;server=vimeo.com&amp;show_title=0&amp;show_byline=0&amp;show_portrait=0&amp;color=00adef&amp;fullscreen=0&amp;autoplay=1&amp;loop=0\" " +
				"type=\"application/x-shockwave-flash\" " +
				"allowfullscreen=\"false\" " +
				"allowscriptaccess=\"false\" " +
				"width=\"%d\" " +
				"height=\"%d\"></embed>" +
				"</object></body></html>";
	
	private static final String CBS_PREFIX = "http://cnettv.cnet.com";
	/**
	 * Sizes in CSS pixels: a 425 by 240 video area plus a 40 px controller, used only for paths
	 * under CBS_PREFIX.
	 */
	private static final float CBS_HEIGHT = 240f, CBS_WIDTH = 425f, CBS_CONTROLLER_HEIGHT = 40f;
	
	/**
	 * REFRESH_INTERVAL matches the 500 ms polling of the page script; CONTINUE_PLAY_THRESHOLD is
	 * one second.
	 */
	private static final double REFRESH_INTERVAL = 0.5f, CONTINUE_PLAY_THRESHOLD = 1;
	
	private final int STATUS_UNKNOWN = -1, STATUS_PAUSED = 1, STATUS_RESUMED = 2;
	
	/**
	 * Stays STATUS_UNKNOWN until the first pause or resume.
	 */
	private int mStatus = STATUS_UNKNOWN;
	
	/**
	 * Each constructor ends in init, so every instance gets the same settings and callbacks.
	 */
	public WebVideoView(Context context, AttributeSet attrs, int defStyle, boolean privateBrowsing) {
		super(context, attrs, defStyle, privateBrowsing);
		init();		
	}
	
	public WebVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();		
	}
	
	public WebVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();		
	}
	
	public WebVideoView(Context context) {
		super(context);
		init();
	}
	
	/**
	 * Only stores the size; the current page is not rebuilt until loadPath runs again.
	 */
	public void setSize(int width, int height){
		mWidth = width;
		mHeight = height;
	}
	
	/**
	 * Resets readiness and times and frees WebView memory and cache before building; the page is
	 * loaded only when mLoadedPath differs from mPath, so a repeat call with the same path only
	 * requests focus.
	 */
	public void loadPath(String path) {
		mIsVideoReady = false;
		mPlayedTime= 0;
		mDurationTime = 0;
		mPath = path;

		freeMemory();
		clearCache(true);
		
		// An empty path blanks the view once: the blank page loads only if something was loaded
		// before, and mLoadedPath then becomes empty so repeat calls do nothing.
		if (TextUtils.isEmpty(mPath)) {
			mWidth = 0;
			mHeight = 0;
			setPadding(0, 0, 0, 0);
			if (!TextUtils.isEmpty(mLoadedPath)) {
				loadDataWithBaseURL("none",EMPTY_PATH,MIME_TYPE,HTML_ENCODING, null);
				clearView();
				mLoadedPath=mPath;
			}
			return;
		}
		
		// mPath is kept, but nothing loads until loadPath runs again with a size set.
		if (mWidth<=0||mHeight<=0){
			requestFocus();
			return;
		}
		
		int [] sizeArray = getSizeForHTML(path, mWidth, mHeight,this);
		int width=sizeArray[0],height = sizeArray[1];
		// Without Flash the path itself becomes the iframe src, starting at second zero, whatever
		// host it names.
		if (!NewsAce.hasFlashplayer()){
			String html = getHTML5YoutubeUrl(path,width,height,0);
			requestFocus();
			if(TextUtils.isEmpty(mLoadedPath)||!mLoadedPath.equals(mPath)){
				mLoadedPath=mPath;
				loadDataWithBaseURL("http://www.videohost.example/", html, MIME_TYPE, HTML_ENCODING, null);
			}
			return;
		}
		
		String html;
		if (YTUtil.isYoutubeUrl(path)) {
			// The id is the text after the last '/', so a path ending in "/v/abc123" gives
			// "abc123".
			int pos=path.lastIndexOf('/');
			String id = path.substring(pos+1);
			int time = 0;
			// Resume the same video from where it stopped unless it had nearly finished
			if (!TextUtils.isEmpty(mPrevYoutubePathId) && mPrevYoutubePathId.equals(id)) {
				// Example: stopped at 30 s of 120 s gives 31 < 120, so playback starts at 30;
				// stopped at 119.5 s gives 120.5, not below 120, so it starts at 0.
				if (mPreviousPlayedTime + CONTINUE_PLAY_THRESHOLD < mPreviousDurationTime) {
					time = (int) mPreviousPlayedTime;
				}
			} else {
				// A different video resets the saved times so they cannot carry over.
				mPrevYoutubePathId = id;
				mPreviousPlayedTime = 0;
				mPreviousDurationTime = 0;
			}
			html = getFlashYoutubeUrl(id,width,height,time,"medium");
		}else if(path.contains("vimeo")){
			html = getFlashVimeoUrl(path,width,height,false);
			mIsVideoReady = true;
		} else {
			html = getFlashGeneralUrl(path, width, height);
			mIsVideoReady = true;
		}
		requestFocus();
		if(TextUtils.isEmpty(mLoadedPath)||!mLoadedPath.equals(mPath)){
			mLoadedPath=mPath;
			loadDataWithBaseURL("http://www.videohost.example/", html, MIME_TYPE, HTML_ENCODING, null);
		}
	}

	private void init(){
		setFocusable(false);
		setFocusableInTouchMode(false);
		setUpWebView(this, getContext(), false);
		
		// Progress 100 means the page finished loading, the point at which checkStatus decides
		// whether resume must reload.
		setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if (newProgress==100){
                	checkStatus();
                }
            }
        });
		setWebViewClient(new HelloWebViewClient());
		// Before API 17 script could reach any public method of the object through reflection,
		// so the object is exposed only where just its annotated methods are reachable.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1){
			addJavascriptInterface(new JSInterface(), "interface");
		}
	}
	
	/**
	 * Returning false lets this WebView load every navigation itself, so links stay in the view.
	 */
	private class HelloWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return false;
        }        
    }
	
	/**
	 * For an RssSlideViewActivity host, passes STATUS_RESUMED when duration is within 0.5 s of
	 * played time (also true while both are zero), when played time has stopped changing, or when
	 * nothing is loaded; otherwise STATUS_PAUSED. Example: played 10 s, previously 9.5 s, duration
	 * 120 s, page loaded gives STATUS_PAUSED. Other hosts get nothing.
	 */
	private void checkPlayingStatus(){
		if (getContext() instanceof RssSlideViewActivity){
			if (mDurationTime<=mPlayedTime+REFRESH_INTERVAL){
				((RssSlideViewActivity)getContext()).updateScreenStatus(STATUS_RESUMED);
			}else if(mPlayedTime>0 && mPlayedTime == mPreviousPlayedTime){
				((RssSlideViewActivity)getContext()).updateScreenStatus(STATUS_RESUMED);
			}else if (TextUtils.isEmpty(mLoadedPath)){
				((RssSlideViewActivity)getContext()).updateScreenStatus(STATUS_RESUMED);
			}else{
				((RssSlideViewActivity)getContext()).updateScreenStatus(STATUS_PAUSED);
			}
		}
	}
	
	/**
	 * Methods called by page script, not on the UI thread; they write the time fields that the
	 * UI-side getters read.
	 */
	private class JSInterface {
        @JavascriptInterface
        public void updatePlayedTime(String playedTime){
        	// Null or empty strings are ignored; a non-numeric string makes Double.parseDouble
        	// throw NumberFormatException.
        	if (playedTime!=null&&playedTime.length()>0){
        		mPreviousPlayedTime = mPlayedTime;
        		mPlayedTime= Double.parseDouble(playedTime);
        	}
		}      
        @JavascriptInterface
        public void updateDurationTime(String durationTime){
        	if (durationTime!=null&&durationTime.length()>0){
        		mPreviousDurationTime = mDurationTime;
        		mDurationTime= Double.parseDouble(durationTime);
        		checkPlayingStatus();
        	}
        }
        @JavascriptInterface
        public void updateReadyState(){
        	mIsVideoReady = true;
        }
    }

	/**
	 * Truncates toward zero, so 12.9 s reads as 12.
	 */
	public int getPlayedTime(){
		return (int)mPlayedTime;
	}
	
	public int getDurationTime(){
		return (int)mDurationTime;
	}
	
	private void checkStatus(){
		// A page completing while paused marks itself for reload on the next resume.
		mForceReloadOnResume = mStatus==STATUS_PAUSED ? true : false;
	}
	
	public void callHiddenWebViewMethodPause(){
		// Clears any pending reload first, so only a page finishing after this pause can set it
		// again.
		mForceReloadOnResume = false;
		callHiddenWebViewMethod("onPause");
		getSettings().setJavaScriptEnabled(false);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO){
			getSettings().setPluginState (WebSettings.PluginState.OFF);
		}
		mStatus = STATUS_PAUSED;
	}
	
	public void callHiddenWebViewMethodResume(){
		// Script and plugins come back on before the WebView resumes, so the reloaded page can
		// run.
		getSettings().setJavaScriptEnabled(true);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO){
			getSettings().setPluginState (WebSettings.PluginState.ON);
		}
		callHiddenWebViewMethod("onResume");
		mStatus = STATUS_RESUMED;
		if (mForceReloadOnResume){
			if (!TextUtils.isEmpty(mPath)){
				// Emptying mLoadedPath defeats loadPath's same-path check so the page really loads
				// again.
				mLoadedPath="";
				loadPath(mPath);
			}
			mForceReloadOnResume = false;
		}
	}

	// Invokes a no-argument WebView method by name via reflection
	private void callHiddenWebViewMethod(String name){
		// Missing methods and access or invocation failures are swallowed, so a platform lacking
		// the method just skips the call.
		try {
	        Method method = WebView.class.getMethod(name);
	        method.invoke(this);
	        Class.forName("android.webkit.WebView").getMethod(name).invoke(this);
	    } catch (NoSuchMethodException ignored) {
	 
	    } catch (IllegalAccessException ignored) {
	 
	    } catch (IllegalArgumentException e) {
	        e.printStackTrace();
	    } catch (InvocationTargetException ignored) {
	 
	    } catch (ClassNotFoundException e) {
	        e.printStackTrace();
	    }
	} 
	
	/**
	 * Returns {width, height} in CSS pixels; paths starting with CBS_PREFIX get the aspect-fitted
	 * size, which also pads the view.
	 */
	public static int [] getSizeForHTML(String path,int width,int height,WebView view){
		return path.startsWith(CBS_PREFIX)?
				getSizeForCBS(width,height,view):
				getSizeNormal(width,height);
	}
	
	/**
	 * Converts device pixels to CSS pixels by 160/dpi using Util.getDpi(); 480 by 320 px at dpi
	 * 240 gives 320 by 213.
	 */
	private static int [] getSizeNormal(int width,int height){
		float dpi = Util.getDpi();
		int [] sizeArray = new int [2];
		sizeArray[0] = (int)(width*160f/dpi);
		sizeArray[1] = (int)(height*160f/dpi);
		return sizeArray;
	}
	
	private static int [] getSizeForCBS(int widthPixel,int heightPixel, WebView view){
		float dpi = Util.getDpi();
		float width = widthPixel*160f/dpi;
		float height = heightPixel*160f/dpi;
		float sizeWidth,sizeHeight;
		
		float widthRate = width/CBS_WIDTH;
		float heightRate = height/CBS_HEIGHT;
		
		// A larger height rate means width limits the fit. Example at 800 by 480 px and dpi 160:
		// widthRate 1.88 is below heightRate 2.0, so width stays 800 and height becomes about
		// 451.8.
		if (widthRate>heightRate){
			sizeWidth=heightRate*CBS_WIDTH;
			sizeHeight=height;
		}else{
			sizeHeight=widthRate*CBS_HEIGHT;
			sizeWidth=width;
		}
		
		// Shrink the video so the player controller still fits
		if (sizeHeight+CBS_CONTROLLER_HEIGHT>height){
			// In that example 451.8 + 40 exceeds 480 by 11.8, so height drops to 440 and width
			// shrinks by the same 2.6% to about 779.
			float overSizedHeight = sizeHeight+CBS_CONTROLLER_HEIGHT - height;
			float rate = overSizedHeight/sizeHeight;
			sizeHeight -= overSizedHeight;
			sizeWidth *= (1 - rate);
		}
		
		int [] sizeArray = new int [2];
		sizeArray[0] = (int)(sizeWidth);
		// The returned height includes the controller, about 480 in the example.
		sizeArray[1] = (int)(sizeHeight)+(int)CBS_CONTROLLER_HEIGHT;
		
		// The leftover device pixels, about 21 by 0 in the example, are halved into left and top
		// padding, centering the player.
		int extraSpaceWidth = widthPixel - (int) (sizeWidth * dpi / 160f);
		int extraSpaceHeight = heightPixel - (int) (sizeArray[1] * dpi / 160f);
		
		view.setPadding(extraSpaceWidth/2, extraSpaceHeight/2, 0, 0);
		return sizeArray;
	}
	
	public boolean isVideoReady(){
		return mIsVideoReady;
	}
	
	public static String getFlashYoutubeUrl(String id,int width,int height,int time,String quality){
		// id and quality land inside single-quoted script strings, so they are escaped for
		// JavaScript rather than HTML; the last argument fills the body width.
		return String.format(YOUTUBE_URL,escapeJsString(id),time,width,height,escapeJsString(quality),Util.getScreenWidthDpi(true));
	}
	
	private static String encodeHtml(String s){
		return s == null ? null : TextUtils.htmlEncode(s);
	}
	
	private static String escapeJsString(String s){
		if (s == null){
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++){
			char c = s.charAt(i);
			if (c == '\\' || c == '\'' || c == '"'){
				sb.append('\\').append(c);
			}else if (c < 0x20 || c == '<' || c == '>' || c == '&' || c == '\u2028' || c == '\u2029'){
				sb.append(String.format("\\u%04x", (int) c));
			}else{
				sb.append(c);
			}
		}
		return sb.toString();
	}
	
	public static String getFlashVimeoUrl(String path,int width,int height,boolean fullScreen){
		String id;
		// A path containing "clip_id=" takes the text after the last '=', others the text after
		// the last '/': "…/12345" and "…?clip_id=678" give 12345 and 678.
		if (path.contains("clip_id=")){
			id = path.substring(path.lastIndexOf('=')+1, path.length());
		}else{
			id = path.substring(path.lastIndexOf('/')+1, path.length());
		}
		// HTML-encoded because the id fills attribute values.
		id = encodeHtml(id);
		return String.format(FLASH_VIMEO_PATH,Util.getScreenWidthDpi(fullScreen),width,height,width,height,id,id,width,height);
	}
	
	public static String getFlashGeneralUrl(String path,int width,int height){
		String src=path;
		String flashvars="";
		// A path such as "movie.swf<FLASHVARS>a=1" gives src "movie.swf" and flashvars "a=1";
		// without the marker the whole path is the src and flashvars stays empty, and text after a
		// second marker is dropped.
		String se [] = path.split("<FLASHVARS>");
		if (se.length>=2){
			src = se[0];
			flashvars=se[1];
		}
		return String.format(FLASH_GENERAL_PATH,Util.getScreenWidthDpi(false),width,height,width,height,encodeHtml(src),encodeHtml(flashvars),width,height);
	}
	
	public static String getHTML5YoutubeUrl(String weburl,int width,int height,int startTime){
		// Only the src is HTML-encoded; startTime fills the start parameter in seconds.
		return String.format(HTML5_YOUTUBE_PATH,Util.getScreenWidthDpi(false),height,encodeHtml(weburl),startTime,width,height);
	}
	
	/**
	 * Shared page settings; setUpChrome gives a plain WebChromeClient to views that need one,
	 * while this class sets its own in init.
	 */
	public static void setUpWebView(WebView webView,Context context,boolean setUpChrome) {
    	webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setPluginsEnabled(false);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO){
			webView.getSettings().setPluginState (WebSettings.PluginState.ON);
		}
		webView.getSettings().setBuiltInZoomControls(false);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(false);
		
		webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
		
		// Pages follow normal cache rules plus an 8 MB application cache in the app's cache
		// directory.
		webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		webView.getSettings().setAppCacheMaxSize(8*1024*1024);
		webView.getSettings().setAppCacheEnabled(true);
		webView.getSettings().setAppCachePath(context.getCacheDir().getPath());
		
		// Initial scale in percent is dpi/1.6, e.g. 150 at dpi 240, the inverse of the 160/dpi
		// factor in getSizeNormal, so a 320 CSS px page fills 480 device pixels.
		int initScale = (int)(Util.getDpi()/1.6f);
		webView.setInitialScale(initScale);
		// With Flash available a fixed user agent string is sent with requests.
		if (NewsAce.hasFlashplayer()){
			webView.getSettings().setUserAgentString("Apache-HttpClient/UNAVAILABLE (java 1.4) Chrome/18.0.1025.152 Safari/535.19");
		}
		if (setUpChrome){
			webView.setWebChromeClient(new WebChromeClient());
		}
		// Black shows behind and around the player, matching the padding left by getSizeForCBS.
		webView.setBackgroundColor(Color.BLACK);
	}
}
