/*
 * Keeps one app-wide instance that reads the default display's pixel size and density once, then
 * derives a single float scale from the font-size preference and a screen-size bucket. Every
 * text-size getter multiplies its base size by that scale and truncates to int. init must run
 * before getInstance returns non-null, and updateScale can be called again to recompute the scale
 * after the preference changes. getWidth and getHeight return a percentage of the stored
 * dimensions, picking the side by the current orientation.
 */
package com.alvoro.newsace.ui;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public class RSSSizeUtil {

	/**
	 * Screen Size
	 */
	public static final int SMALL_SCREEN = 1;
	public static final int NORMAL_SCREEN = 2;
	public static final int LARGE_SCREEN = 3;
	public static final int EXTRA_LARGE_SCREEN = 4;

	
	/**
	 * Screen densities
	 */
	public final static int LOW_DENSITY = 120;
	public final static int MEDIUM_DENSITY = 160;
	public final static int HIGH_DENSITY = 240;
	public final static int EXTRA_HIGH_DENSITY = 320;
	public final static int EXTRA_EXTRA_HIGH_DENSITY = 480;

	/**
	 * The application context is kept rather than the caller's, so the shared instance does not
	 * hold on to whatever context init was given.
	 */
	private Context mContext = null;
	/**
	 * After initializeSize runs, this holds the longer side in pixels and mScreenHeight the
	 * shorter, whatever the orientation was at that moment.
	 */
	private int mScreenWidth;
	private int mScreenHeight;
	/**
	 * This is the multiplier used by every getter. It stays 0 if the public constructor is used
	 * without init, so every getter would then return 0.
	 */
	private float mscale;
	/**
	 * This holds one of the four screen-size constants, or 0 until a density case matches.
	 */
	private int mScreenSize;
	private int mDensity;

	private static RSSSizeUtil mRssTextSizeUtil;


	//Main Screen
	private int mMainSubjectTextSize = 10;
	private int mMainTagTextSize = 12;
	private int mMainBodyTextSize = 6;
	private int mMainArticleInfoTextSize = 6;

	//Search Screen
	private int mSearchTitleTextSize = 18;
	private int mSearchFeedInfoTextSize = 12;
	
	//Subscription Screen
	private int mSubscriptionHeaderTextSize = 11;
	private int mSubscriptionTitleTextSize = 15;
	private int mSubscriptionBodyTextSize = 13;
	private int mSubscriptionFooterTextSize = 11;
	
	//Atom Screen
	private int mAtomTitleTextSize = 18;
	private int mAtomWebTitleTextSize = 20;
	private int mAtomAuthorTextSize = 11;
	private int mAtomBodyTextSize = 11;
	private int mAtomDateTextSize = 11;
	private int mAtomFootHeadSize = 10;
	private int mAtomWebBodySimpTextSize = 16;
	
	//Preview Screen
	private int mPreviewFeedTitleTextSize=18;
	private int mPreviewArticleTitleTextSize=13;
	private int mPReviewArticleContentTextSize=12;

	// Constructor
	public RSSSizeUtil(Context context) {
		mContext = context.getApplicationContext();
	}

	/**
	 * Only the first call builds the instance and measures the screen. Later calls do nothing and
	 * ignore their context.
	 */
	public static void init(Context context){
		if(mRssTextSizeUtil == null){
			mRssTextSizeUtil = new RSSSizeUtil(context);
			mRssTextSizeUtil.initializeSize();
		}
	}
	
	/**
	 * This returns null until init has been called.
	 */
	public static RSSSizeUtil getInstance() {
		return mRssTextSizeUtil;
	}

	public int getMainSubjectTextSize() {
		// The cast truncates rather than rounds. For example, 1.69 * 10 = 16.9 gives 16.
		return (int) (mscale * mMainSubjectTextSize);
	}

	public int getMainTagTextSize() {
		return (int) (mscale * mMainTagTextSize);
	}

	public int getMainBodyTextSize() {
		return (int) (mscale * mMainBodyTextSize);
	}

	public int getMainArticleInfoTextSize() {
		return (int) (mscale * mMainArticleInfoTextSize);
	}

	/**
	 * Search screen size
	 */
	public int getSearchTitleTextSize() {
		return (int) (mscale * mSearchTitleTextSize);
	}

	public int getSearchFeedInfoTextSize() {
		return (int) (mscale * mSearchFeedInfoTextSize);
	}

	/**
	 * Subscription screen size
	 */
	public int getSubscriptionHeaderTextSize() {
		return (int) (mscale * mSubscriptionHeaderTextSize);
	}

	public int getSubscriptionTitleTextSize() {
		return (int) (mscale * mSubscriptionTitleTextSize);
	}

	public int getSubscriptionBodyTextSize() {
		return (int) (mscale * mSubscriptionBodyTextSize);
	}

	public int getSubscriptionFooterTextSize() {
		return (int) (mscale * mSubscriptionFooterTextSize);
	}

	/**
	 * Atom screen size
	 */
	public int getAtomTitleTextSize() {
		return (int) (mscale * mAtomTitleTextSize);
	}

	public int getAtomWebTitleTextSize() {
		return (int) (mscale * mAtomWebTitleTextSize);
	}

	public int getAtomAuthorTextSize() {
		return (int) (mscale * mAtomAuthorTextSize);
	}

	public int getAtomBodyTextSize() {
		return (int) (mscale * mAtomBodyTextSize);
	}

	public int getAtomWebBodySimpTextSize() {
		return (int) (mscale * mAtomWebBodySimpTextSize);
	}

	public int getAtomDateTextSize() {
		return (int) (mscale * mAtomDateTextSize);
	}

	public int getAtomFootHeadTextSize() {
		return (int) (mscale * mAtomFootHeadSize);
	}
	
	/**
	 * Preview Screen Size
	 */
	public int getPreviewFeedTitleTextSize() {
		return (int) (mscale * mPreviewFeedTitleTextSize);
	}

	public int getPreviewArticleTitleTextSize() {
		return (int) (mscale * mPreviewArticleTitleTextSize);
	}

	public int getPreviewArticleContentTextSize() {
		return (int) (mscale * mPReviewArticleContentTextSize);
	}


	/**
	 * initialize screen size and display density
	 */
	private void initializeSize() {

		DisplayMetrics dm = new DisplayMetrics();

		WindowManager manager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();

		display.getMetrics(dm);
		// The two sides are ordered so later code can treat mScreenWidth as the long side and
		// mScreenHeight as the short side.
		if(dm.widthPixels > dm.heightPixels) {
			mScreenWidth = dm.widthPixels;
			mScreenHeight = dm.heightPixels;
		} else {
			mScreenWidth = dm.heightPixels;
			mScreenHeight = dm.widthPixels;
		}
		// updateScale matches densityDpi against the density constants exactly, so a value between
		// them matches no case.
		mDensity = dm.densityDpi;

		updateScale();
	}


	public void updateScale() {

		// The scale is reset first, so repeated calls do not compound earlier multipliers.
		mscale = 1.0f;
		// A font-size preference of 1 leaves the scale at 1. A preference of 3 gives 1.3 * 1.3 =
		// 1.69, and 0 gives 0.8.
		int scaleVal = Preferences.getFontSize() - 1;
		float multiplyVal = scaleVal > 0 ? 1.3f : 0.8f;

		for (int i = 0; i<Math.abs(scaleVal); i++) {
			mscale *= multiplyVal;
		}

		final int maxScreenWitdh = Math.max(mScreenWidth, mScreenHeight);

		// A density outside the five constants leaves mScreenSize unchanged. On the first run that
		// value is 0, which the next switch treats like a normal screen.
		switch (mDensity) {
		case LOW_DENSITY:
			if (maxScreenWitdh <= 320) { // for example : 240 x 320
				mScreenSize = SMALL_SCREEN;
			} else if (maxScreenWitdh <= 500){ // for example : 320 x 480
				mScreenSize = NORMAL_SCREEN;
			} else if (maxScreenWitdh <= 900) { // for example : 320 x 533
				mScreenSize = LARGE_SCREEN;
			} else { // else cases
				mScreenSize = EXTRA_LARGE_SCREEN;
			}
			break;
		case MEDIUM_DENSITY:
			if (maxScreenWitdh <= 500){ // for example : 320 x 480
				mScreenSize = NORMAL_SCREEN;
			} else if (maxScreenWitdh <= 1100){ // for example : 640 x 960
				mScreenSize = LARGE_SCREEN;
			} else { // else cases
				mScreenSize = EXTRA_LARGE_SCREEN;
			}
			break;
		case HIGH_DENSITY:
			// For example, a high-density screen whose long side is 1280 is bucketed as large,
			// since 1280 is above 1024 but not above 1400.
			if (maxScreenWitdh <= 700){
				mScreenSize = SMALL_SCREEN;
			} else if (maxScreenWitdh <= 1024){ // for example : 600 x 1024
				mScreenSize = NORMAL_SCREEN;
			} else if (maxScreenWitdh <= 1400){ // for example : 720 x 1257
				mScreenSize = LARGE_SCREEN;
			} else { // else cases
				mScreenSize = EXTRA_LARGE_SCREEN;
			}
			break;
		case EXTRA_HIGH_DENSITY:
			if (maxScreenWitdh <= 1000){
				mScreenSize = NORMAL_SCREEN;
			} else if (maxScreenWitdh <= 2000){ // for example : 1200 x 1920 or 1080 x 1920
				mScreenSize = LARGE_SCREEN;
			} else { // else cases
				mScreenSize = EXTRA_LARGE_SCREEN;
			}
			break;
		case EXTRA_EXTRA_HIGH_DENSITY:
			if (maxScreenWitdh <= 1900){
				mScreenSize = NORMAL_SCREEN;
			} else if (maxScreenWitdh <= 2700){ // for example : 1440 x 2560
				mScreenSize = LARGE_SCREEN;
			} else { // else cases
				mScreenSize = EXTRA_LARGE_SCREEN;
			}
			break;
		}

		// The bucket multiplies the preference scale. For example, 1.69 on an extra-large screen
		// becomes 1.69 * 1.7 ≈ 2.87.
		switch (mScreenSize ) {
		case SMALL_SCREEN:
			mscale *= 0.9f;
			break;
		case LARGE_SCREEN:
			// A large bucket changes the scale only when Util.getScreenSize() is above 6.0.
			if (Util.getScreenSize() > 6.0) {
				mscale *= 1.3f;
			}
			break;
		case EXTRA_LARGE_SCREEN :
			mscale *= 1.7f;
			break;
		case NORMAL_SCREEN:
		default:
			break;
		}

	}

	public float getWidth(float weight_percent) {
			 int width=0; 
			 // In portrait the width is the shorter side. For example, on a 1920 x 1080 screen, 50
			 // percent gives 540.
			 if(Util.isPortrait())
				width = mScreenHeight;
			else
				width = mScreenWidth;

		 return ((float) (width *(weight_percent/100.0)));
	}

	public float getHeight(float weight_percent) {
		int height=0;
		// In portrait the height is the longer stored side, mirroring getWidth.
		if(Util.isPortrait())
			height = mScreenWidth;
		else
			height = mScreenHeight;
		
		return ((float) (height *(weight_percent/100.0)));
	}

	public int getDensity(){
		return mDensity;
	}

	public int getScreenSize() {
		return mScreenSize;
	}

}
