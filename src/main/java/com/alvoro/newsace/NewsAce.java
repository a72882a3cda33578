/*
 * Holds process-wide settings and device flags as static fields and fills them in when the
 * application starts. onCreate stores the application context, initializes the helper managers
 * that take it, prepares the on-disk cache folders, reads the saved contact email, and classifies
 * the device by model and brand to decide whether it has a back key. It then registers a
 * connectivity receiver that keeps mIsNetworkAvailable current and, on each change, pauses or
 * resumes media and notifies the RSS handler. Other classes read these results through the static
 * getters, so they see the declared defaults until onCreate has run.
 */
package com.alvoro.newsace;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.alvoro.newsace.trans.CraigsList;
import com.alvoro.newsace.trans.DbMgr;
import com.alvoro.newsace.trans.EnhancedMgr;
import com.alvoro.newsace.trans.FaviconMgr;
import com.alvoro.newsace.trans.MediaMgr;
import com.alvoro.newsace.trans.RssApi;
import com.alvoro.newsace.ui.FavIconLoader;
import com.alvoro.newsace.ui.Preferences;
import com.alvoro.newsace.ui.RSSSizeUtil;
import com.alvoro.newsace.ui.Util;
import com.alvoro.newsace.ui.WidgetProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class NewsAce extends Application {
	private static boolean isPro_ = false;
	
	/**
	 * Computed once at class load from isPro_, which is declared above it, so with isPro_ false
	 * this starts as true; it is not recomputed if isPro_ changes.
	 */
	private static boolean isAd_ = !isPro_;
	private static boolean useStat_ = true;
	private static boolean finishActivity_ = false;
	private static boolean useCustomVideoView_ = false;
    public static boolean mIsSCanvasSupported;
    public static float mVideoRatio;


	public static boolean isPro() 	 				{return isPro_;}
	public static boolean isAd() 	 				{return isAd_;}
	public static boolean isUseStat() 				{return useStat_;}
	public static boolean isUseCustomVideoView()    {return useCustomVideoView_;}

	private static boolean hasBackKey_= true;
	private static boolean isKindle_  = false;
	private static boolean isNook_    = false;
	private static boolean isNookWithBackkey  = false;
	private static boolean isBB_      = false;

    public static boolean HasBackKey()  { return hasBackKey_;}
    public static boolean isKindle() { return isKindle_;}
    public static boolean isNook()   { return isNook_;}
    public static boolean isBB()     { return isBB_;}

	private static boolean usePhotoSearch_    = false;

	/**
	 * Photo search counts as on only when the static flag is set and the stored preference equals
	 * 2; while usePhotoSearch_ is false this returns false whatever the preference holds.
	 */
	public static boolean isUsePhotoSearch()      { return (usePhotoSearch_ && Preferences.getUsePhotoSearch() == 2);}
	public static boolean isFinishActivity()      { return finishActivity_;}

	
	private static String  mHelpUrl = "http://help.example";

	/**
	 * Chosen once during class initialization from isPro_, so it matches the flag's value at load
	 * time.
	 */
	public static final String mFlurryAgentKey = 
							isPro_ ? "FLURRY_API_KEY_PRO" : "FLURRY_API_KEY";
	public static String mContactEmail = "";
	public static String mUserAgent = "";
	public final static int mFlurryContMills = 10000;
	public static final String mNookProEAN = "2940043905192";
	public static final String LOGO_CACHE_DIR  = "/data/data/com.alvoro.newsace/logo/";
	public static final String HTML_CACHE_DIR  = "/data/data/com.alvoro.newsace/cache/";
    public static final String NOTE_IMAGE_DIR  = "/data/data/com.alvoro.newsace/note/";
	
	/**
	 * Read once when the class loads; setting the newsace.server_url system property before then
	 * replaces the built-in default.
	 */
	public static final String PREFIX_RECOMMEND_SERVER_URL = System.getProperty("newsace.server_url", "http://203.0.113.10:7080/newsace/Recommend");

	/**
	 * Assigned in onCreate, so getAppContext returns null if called before the application has
	 * been created.
	 */
	public static Context mContext = null;
	public static boolean mIsNetworkAvailable = true;
	private static boolean mWithoutAccount_ = false;
	public static boolean isWithoutAccount() { return mWithoutAccount_;}
	/**
	 * Reads a stored preference, so it must run after Preferences.init, as onCreate arranges.
	 */
	public static void refreshWithoutAccount()
	{
		mWithoutAccount_ = Preferences.getWithoutAccount();			
	}
	public static String getHelpUrl()	{ return mHelpUrl; }
	
	public static Context  getAppContext(){ return mContext; }
	
	
	/**
	 * Runs on every connectivity broadcast but acts only when availability actually flips, so
	 * repeated broadcasts with the same state do not pause or resume media twice.
	 */
	private BroadcastReceiver mNetworkStateReceiver  = new BroadcastReceiver()
	{
	    public void onReceive(Context context, Intent intent) 
	    {
	    	boolean prev = mIsNetworkAvailable;
	    	mIsNetworkAvailable = Util.isNetworkAvailable();
	    	if(prev != mIsNetworkAvailable)
	    	{
	    		Log.e("NewsAce/mNetworkStateReceiver", "Network Type Changed: mIsNetworkAvailable = " + mIsNetworkAvailable);
	    		// Either manager may not exist yet when a broadcast arrives, so each is
	    		// null-checked before use.
	    		if(MediaMgr.getInstance() != null) {
	    			if(mIsNetworkAvailable)
	    				MediaMgr.getInstance().resume();
	    			else
	    				MediaMgr.getInstance().pause();
	    		}
	    		// Passes the new availability to the RSS handler with message code 60.
	    		if(RssApi.getInstance() != null)
	    			RssApi.getInstance().SendMessageToHandler(60, mIsNetworkAvailable);
	    	}
	    }
	};	
	
	@Override
    public void onCreate()
    { 
        super.onCreate();		
	    // The screen on/off receiver is registered only when isPro() is true, and before the
	    // application context is stored.
	    if(isPro())
	    {
			IntentFilter filter0 = new IntentFilter(Intent.ACTION_SCREEN_ON);

			filter0.addAction(Intent.ACTION_SCREEN_OFF);
			BroadcastReceiver mReceiver = new WidgetProvider();
			registerReceiver(mReceiver, filter0);
	    }
        // Stored before the init calls below, each of which receives this same application
        // context.
        mContext = getApplicationContext();

        Util.init(mContext);
        Preferences.init(mContext);

        // Must come after Preferences.init because it reads a stored preference.
        refreshWithoutAccount();
        DbMgr.init(mContext);
        RssApi.init(mContext);
        RSSSizeUtil.init(mContext);
		EnhancedMgr.init(mContext);
		MediaMgr.init(mContext);
		FaviconMgr.init(mContext);
		FavIconLoader.init(mContext);
        CraigsList.init(mContext);
        
        // cache dir check
        File path = new File(LOGO_CACHE_DIR);
		// mkdir creates only the final folder and returns false if its parent is missing; the HTML
		// cache below uses mkdirs, which also creates parents.
		if(!path.exists())
			path.mkdir();
		
        // copy the note icon into the cache dir as a PNG file
    	InputStream inputStream = getResources().openRawResource(R.drawable.image_note_circle);
        // decodeStream returns null when the resource cannot be decoded, in which case the PNG
        // copy below is skipped.
        Bitmap bmp= BitmapFactory.decodeStream(inputStream);
        // The stream is closed before the bitmap is checked, and a failure to close is ignored.
        try { inputStream.close(); } catch(IOException e) {}
        if(bmp!=null)
        {
        	path = new File(HTML_CACHE_DIR);
        	if(!path.exists())
        		path.mkdirs();
        	String cache_file = HTML_CACHE_DIR + "image_note_circle.png";
	        try
	        {
	        	OutputStream out = new FileOutputStream(cache_file);
	    		// PNG is lossless, so the quality value of 100 has no effect; an IOException from
	    		// opening or writing the file is swallowed.
	    		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);    		
	    		out.close();
	    	} catch(IOException e) {
	    	}	
        }
        
        SharedPreferences sharedPref= PreferenceManager.getDefaultSharedPreferences(mContext);
        // Falls back to an empty string when no contact_email has been saved.
        mContactEmail =  sharedPref.getString("contact_email", "");
        mUserAgent = "Mozilla/5.0 (Linux; U; Android 2.3.4; en-us) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0  Safari/533.1";
        
        // Lowercased so the prefix checks below compare against lowercase prefixes regardless of
        // how the model name is reported.
        String modelName = Build.MODEL.toLowerCase();
        isKindle_ = modelName.startsWith("kindle") ||
        			modelName.startsWith("kfot")   ||
        			modelName.startsWith("kftt")   ||
        			modelName.startsWith("kfjwi")  ||
        			modelName.startsWith("kfjwa");

		isNook_   = modelName.startsWith("bntv") ||
					modelName.startsWith("bnrv") ||
					modelName.startsWith("nook") ||
					modelName.startsWith("bn_emu");
				
		isBB_ = Build.BRAND.equalsIgnoreCase("blackberry");
		
        // Only models in the isNook_ group whose lowercased name ends in "400" or "600" count as
        // having a back key; for example, one ending in "600" keeps hasBackKey_ true below, while
        // one ending in "300" makes it false.
        if(isNook_)
        	isNookWithBackkey  = modelName.endsWith("400") || modelName.endsWith("600");

		// these devices do not have a back key, but just home button
		hasBackKey_ = !isKindle_ && !( isNook_ && !isNookWithBackkey) && !isBB_;

		
		// The connectivity broadcast is sticky, so registering can deliver the current state at
		// once; this is done only after the managers above are initialized.
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mNetworkStateReceiver, filter);
		
		// Tablet-sized screens get 0.5625 and all others 0.625.
		mVideoRatio = Util.isTabletSize() ? 0.5625f : 0.625f;
    }
	
	@Override
	public void onTerminate() {
		// Unregisters the connectivity receiver that onCreate registered.
		if(mNetworkStateReceiver != null)
			unregisterReceiver(mNetworkStateReceiver);
	}
	

    private static boolean hasFlashplayer = false;
    /**
     * Until this is called with true, hasFlashplayer() returns false.
     */
    public static void setHasFlashplyer(boolean hasFlashplayer) { 
        NewsAce.hasFlashplayer = hasFlashplayer;        
    }
    public static boolean hasFlashplayer() {
        return hasFlashplayer;
    }
}
