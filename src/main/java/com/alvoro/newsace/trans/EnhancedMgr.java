/*
 * Runs a background worker that repeatedly asks DbMgr for the next atom needing enhancement within
 * the current user, feed and atom list. It marks that atom as processing and hands it to a
 * two-thread pool, which resolves the atom's local HTML and marks it done. The worker loops until
 * no atom is left or both pool slots are taken, then sleeps until wakeupThread interrupts it.
 * Finishing tasks, the setters and resume all wake it. mShouldStop and mShouldPause steer the
 * loop, and mRunningtaskCount, guarded by mRunningtaskLock, caps queued work at THREAD_POOL_SIZE.
 */
package com.alvoro.newsace.trans;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alvoro.newsace.NewsAce;
import com.alvoro.newsace.data.Atom;
import com.alvoro.newsace.ui.Util;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public class EnhancedMgr 
{
	private static EnhancedMgr mEnhancedMgr = null;
	private static DbMgr mDbMgr = DbMgr.getInstance();
	
	private Thread mThread = null;
	private static ExecutorService mTaskPool;
	private static ExecutorService mTaskPoolBackup;
	
	private static final int THREAD_POOL_SIZE = 2;
	private boolean mShouldStop = false;
	private boolean mShouldPause = false;
	
	private String mCurrentFeedId = null;
	private String mCurrentUserId = null;
	private ArrayList<String> mCurrentAtomList = null;
	
	/**
	 * Number of tasks handed to a pool and not yet finished; every runDownload call resets it to
	 * zero.
	 */
	private Integer mRunningtaskCount=0;
	private final Object mRunningtaskLock = new Object();
	
	private EnhancedMgr(Context context)
	{
		mCurrentFeedId = null;
		mCurrentUserId = null;
		mCurrentAtomList = new ArrayList<String>();
	}
	
	public static EnhancedMgr getInstance()
	{
		return mEnhancedMgr;
	}
	
	public static void init(Context context)
	{
		if (mEnhancedMgr == null)
			mEnhancedMgr = new EnhancedMgr(context);
		
		// A worker is started only when none exists or the existing one has ended.
		if (mEnhancedMgr.mThread == null || !mEnhancedMgr.mThread.isAlive())
		{
			mEnhancedMgr.mShouldStop = false; 
			mEnhancedMgr.mShouldPause = false;
			mEnhancedMgr.runDownload();
		}
	}
	
	public static void deinit()
	{
		if (mEnhancedMgr.mThread != null)
		{
			// The worker sees the flag only when its current sleep ends or it is interrupted.
			mEnhancedMgr.mShouldStop = true; 
			mEnhancedMgr.mShouldPause = false;
		}
		
		// shutdownNow interrupts running tasks and drops queued ones.
		if (mTaskPool != null)
			mTaskPool.shutdownNow();
		
		if (mTaskPoolBackup != null)
			mTaskPoolBackup.shutdownNow();
		
		mDbMgr.resetEnhanceMode();
	}
	
	
	public void pause()
	{
		mShouldPause = true;
	}
	
	public boolean isStopped()
	{
		return mShouldStop;
	}
	
	public void resume()
	{
		mShouldPause = false;
		
		wakeupThread();
	}
	
	public void stop()
	{
		// Both flags are set, so the inner loop exits and the outer loop ends at its next check.
		mShouldPause = true;
		mShouldStop = true;

		if (mTaskPool != null)
			mTaskPool.shutdownNow();
		
		if (mTaskPoolBackup != null)
			mTaskPoolBackup.shutdownNow();
		
		mDbMgr.resetEnhanceMode();
	}
	
	public void start()
	{
		if (!NewsAce.mIsNetworkAvailable)
			return;
		
		mShouldPause = false;
		mShouldStop = false;

		mEnhancedMgr.runDownload();
	}
	
	private void wakeupThread()
	{
		if (mThread != null)
		{
			// The interrupt ends the long sleep early. If the worker is busy instead, the
			// interrupt flag stays set and its next sleep returns at once.
			synchronized (mThread)
			{
				if (mThread != null)
					mThread.interrupt();
			}
		}
	}
	
	public void runDownload()
	{
		synchronized (mRunningtaskLock)
		{
			mRunningtaskCount = 0;
		}
		
		if (mShouldStop)
			return; 
		
		if (mThread == null)
		{
			startEnhancedMgr();
		}
		else if (mThread != null && !mThread.isAlive())
		{
			mThread.start();
		}
		wakeupThread();
	}
	
	private void startEnhancedMgr()
	{
		// Handler needs a Looper on the calling thread, so one is prepared if absent.
		if (Looper.myLooper() == null)
			Looper.prepare();
		
		mThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// The pool is created again if stop or deinit shut it down.
				if (mTaskPool == null || mTaskPool.isShutdown())
					mTaskPool = Executors.newFixedThreadPool(THREAD_POOL_SIZE);
	
				while (!mShouldStop)
				{
					boolean isBreak = false;
					
					while (!mShouldStop && !mShouldPause)
					{
						// A true result means no atom is left or the pool is full, which sends the
						// worker to sleep.
						isBreak = startEnhance(mCurrentUserId, mCurrentFeedId, mCurrentAtomList, true);
						if (isBreak)
							break;
					}
					
					try 
					{
						// Sleeps until woken up by wakeupThread()
						Thread.sleep(1000000);
					}
					catch (InterruptedException e) 
					{
					}
				}
				
				// Clearing the field lets a later runDownload build a new worker.
				mThread = null;
			}
		});
		
		// The start is posted with a 10 ms delay on the calling thread's looper.
		Handler handler = new Handler(); 
		handler.postDelayed(new Runnable() 
		{ 
		     public void run() 
		     {
		    	 try
		    	 {
		    		 mThread.start();
		    	 } catch (Exception e) {}
		   } 
		}, 10L); 
		
	}
	
	public boolean startEnhance(String currentUserId, String currentFeedId, ArrayList<String> currentAtomList, boolean runOnThread)
	{
		Atom atom = mDbMgr.getNextAtomForEnhancedUpdate(currentUserId, currentFeedId, currentAtomList);
		if (atom == null)
		{
			// An empty result also clears the caller's atom list.
			currentAtomList.clear();
			return true;	// no more atom needs enhancing
		}

		if (runOnThread)
		{
			mDbMgr.setEnhanceMode(atom, Atom.ATOM_ENHANCED_PROCESSING);
			boolean isQueued = executeTask(new Runnable()
			{
				@Override
				public void run()
				{
					enhancedContentProc(atom, runOnThread);
				}
			});
			
				
			if (!isQueued)
			{
				// If the pool is full, the atom's mark is put back to not-yet and the worker stops
				// looping.
				mDbMgr.setEnhanceMode(atom, Atom.ATOM_ENHANCED_NOTYET);
				return true;
			}
		}
		else
		{
			mDbMgr.setEnhanceMode(atom, Atom.ATOM_ENHANCED_PROCESSING);
			enhancedContentProc(atom, runOnThread);
			// The synchronous path also starts the media download for this atom on the caller's
			// thread.
			MediaMgr.getInstance().startMediaDownload(currentUserId, currentFeedId, atom.getId());
		}
		
		
		return false;
	}
	
	public void enhancedContentProc(Atom atom, boolean runOnThread)
	{
		// Atoms already enhanced, or whose alternate link Util.isListContains(3, ...) matches, are
		// marked done without downloading.
		if (mDbMgr.isEnhanced(atom.getId()) || Util.isListContains(3, atom.getAlternateLink())) 
		{
			mDbMgr.setEnhanceMode(atom, Atom.ATOM_ENHANCED_DONE); //No need to download data
		}
		else
		{
			String filename = null;
			
			// Every branch marks the atom done. Only a path under /data/data/ also posts message
			// 56 with the atom id through RssApi.
			filename = Util.getLocalHtml(atom);
			
			if (filename == null)
			{
				mDbMgr.setEnhanceMode(atom, Atom.ATOM_ENHANCED_DONE);
			}
			else 
			{
				if (!filename.startsWith("/data/data/"))
				{ //error!				
					mDbMgr.setEnhanceMode(atom, Atom.ATOM_ENHANCED_DONE);
				}
				else
				{
					mDbMgr.setEnhanceMode(atom, Atom.ATOM_ENHANCED_DONE);
					RssApiMessage msg = new RssApiMessage(null, null, atom.getId(), null, 0);
					SendMessageToHandler(56, msg);
				}
			}
		}
		
		if (runOnThread)
		{
			// Only pooled runs decrement the counter. It is floored at zero because runDownload
			// may reset it while tasks run: two queued tasks, a reset to 0, then both finishing
			// would otherwise leave -2.
			synchronized (mRunningtaskLock)
			{
				mRunningtaskCount--;
				if (mRunningtaskCount < 0) 
					mRunningtaskCount = 0;
				
				wakeupThread();
				MediaMgr.getInstance().wakeupThread();
			}
		}
	}
	
	private void SendMessageToHandler(int what, Object obj)
	{
		RssApi.getInstance().SendMessageToHandler(what, obj);
	}	

	public void setCurrentFeedId(String feedId)
	{
		if (feedId == null)
		{
			// A null feed also clears the atom list.
			mCurrentAtomList.clear();
		}
		
		mCurrentFeedId=feedId;
		wakeupThread();
	}
	
	public void setCurrentUserId(String userId)
	{
		mCurrentUserId=userId;
		wakeupThread();
	}

	public void setCurrentAtomList(ArrayList<String> atomList)
	{
		if (atomList == null || atomList.size() == 0)
		{			
			mCurrentAtomList.clear(); //might better to be synchronized
			wakeupThread();
			return;
		}
		
		synchronized (mCurrentAtomList)
		{
			if (atomList == null || atomList.size() == 0)
				mCurrentAtomList.clear(); //might better to be synchronized
			else
				mCurrentAtomList = new ArrayList<String> (atomList);

			wakeupThread();
		}
	}
	
	private boolean executeTask(Runnable r)
	{
		synchronized (mRunningtaskLock)
		{
			// When both slots are counted busy, the task is refused. If the main pool rejects it,
			// for example after shutdownNow, a backup pool is created or reused.
			if (mRunningtaskCount == THREAD_POOL_SIZE)
				return false;

			mRunningtaskCount++;
		
			try
			{
				mTaskPool.execute(r);
			}
			catch (RejectedExecutionException e)
			{
				try {
					if (mTaskPoolBackup == null || mTaskPoolBackup.isShutdown())
						mTaskPoolBackup = Executors.newFixedThreadPool(THREAD_POOL_SIZE);
					
					mTaskPoolBackup.execute(r);
				}
				catch (RejectedExecutionException e2)
				{
				}
			}
			return true; 
		}
	}
}
