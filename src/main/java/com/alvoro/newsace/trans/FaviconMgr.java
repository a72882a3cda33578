/*
 * Holds a singleton with pause and stop flags and a worker thread whose loop runs until
 * mShouldStop is set. init creates the singleton and builds the thread only while mThread is null.
 */
package com.alvoro.newsace.trans;

import android.content.Context;

public class FaviconMgr 
{
	private static FaviconMgr mFaviconMgr = null;
	
	private Thread mThread = null;
	private boolean mShouldStop = false;
	private boolean mShouldPause = false;
	
	
	private FaviconMgr(Context context)
	{
		
	}
	
	public static FaviconMgr getInstance()
	{
		return mFaviconMgr;
	}
	
	public static void init(Context context)
	{
		if (mFaviconMgr == null)
			mFaviconMgr = new FaviconMgr(context);
		
		if (mFaviconMgr.mThread == null)
			mFaviconMgr.runFaviconDownload();
	}
	
	public void pause()
	{
		mShouldPause = true;
	}
	
	public void resume()
	{
		mShouldPause = false;
	}
	
	public void runFaviconDownload()
	{
		// Each call replaces mThread with a new Thread object.
		mThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				while (!mShouldStop)
				{
					
				}
			}
		});
	}
}
