/*
 * Builds one slide from an inflated template layout by filling its leaf LinearLayout slots, in
 * depth-first order, with RssSlideViewItem objects made from a range of cursor rows, plus one ad
 * item at mAdViewIndex when ads are on. updateTemplateChildView does the first fill.
 * updateTemplateChildViewContinue either extends that fill or rebuilds the slide after
 * releaseView, and updateContentWithConfiguration moves existing items into a new template when
 * the orientation changes. Items report taps back through OnVideoActionListener. The slide keeps
 * one current media index and status, so starting a video or podcast first pauses and hides the
 * one already playing. Cursor reads are made while holding the activity's lock object.
 */
package com.alvoro.newsace.ui;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.alvoro.newsace.R;
import com.alvoro.newsace.data.Atom;

import java.util.ArrayList;

public class RssSlideView implements OnVideoActionListener {
	
	/**
	 * Values of mMediaStatus; only VIDEO_STATUS_PLAY lets stopAndHideVideo act, and only
	 * PODCAST_STATUS_PLAY makes isPodCastPlaying return true.
	 */
	private static final int MEDIA_STATUS_PAUSED  = 1;
	private static final int VIDEO_STATUS_PLAY	= 2;
	private static final int PODCAST_STATUS_PLAY  = 3;
	
	private LinearLayout mTemplateView			= null;
	private ArrayList<RssSlideViewItem> slideItemList	= new ArrayList<RssSlideViewItem>();
	
	/**
	 * Slot index of the item whose video or podcast was last started, or -1; mNextPlayVideoIndex
	 * is a slot queued by setNextPlayVideoIndex for the next startVideo call.
	 */
	private int mCurrentPlayVideoIndex 				= -1;
	private int mNextPlayVideoIndex					= -1;
	private Context mContext;
	private Handler mHandler;
	private int mTemplate;
	private int mStartAtomIndex;
	private int mLastAtomIndex;
	private int mSlideIndex;
	private VideoController mVideoController;
	private MiniPodCastPlayer mMiniPodCastPlayer;
	private boolean mIsPortraitScreen;
	/**
	 * Slot position of the ad item within the template, or -1 when there is none yet or ads are
	 * off; it counts slots, not cursor rows.
	 */
	private int mAdViewIndex 						= -1;
	private int mMediaStatus;
	private boolean mIsAd							= true;
	
	/**
	 * Scratch counters for getNextAvailableView: callers set the target slot and reset the current
	 * count to -1 before each search.
	 */
	private int mViewCurrentIndex;
	private int mViewTargetIndex;
	
	public RssSlideView(Context context, Handler handler, Cursor cursor, int template, int startIndex, int lastIndex, 
			VideoController videoController, MiniPodCastPlayer miniPodCastPlayer, boolean isPortrait, int slideIndex, boolean loadSlide, boolean isAd) {
		mContext = context;
		mHandler = handler;
		mTemplate = template;
		mStartAtomIndex = startIndex;
		mLastAtomIndex = lastIndex;
		mVideoController = videoController;
		mMiniPodCastPlayer = miniPodCastPlayer;
		mIsPortraitScreen = isPortrait;
		mSlideIndex = slideIndex;
		mIsAd = isAd;
		
		// With loadSlide false no layout is inflated, so isViewRelease stays true until
		// updateTemplateChildViewContinue restores it. The tag is set to this only after the fill,
		// because generateAdViewIndex reads the ad position from the tag the freshly inflated
		// layout carries.
		if(loadSlide)
		{
			mTemplateView = (LinearLayout)View.inflate(context, template, null);
			updateTemplateChildView(cursor);
			mTemplateView.setTag(this);
		}
		mMediaStatus = MEDIA_STATUS_PAUSED;
	}
	
	public RssSlideView(Context context, Handler handler, Cursor cursor, int template, int startIndex, int lastIndex, 
			VideoController videoController, MiniPodCastPlayer miniPodCastPlayer, boolean isPortrait, int slideIndex, boolean isAd) {
		this(context,handler,cursor,template,startIndex, lastIndex, 
				videoController, miniPodCastPlayer, isPortrait, slideIndex, true, isAd);
	}
		
	/**
	 * Takes the ad slot from the template root's tag, parsed as an integer. If that leaves it at
	 * -1, it uses Util.getNextRandomNumber over the atom span, offset by one. With ads off it
	 * clears the slot to -1.
	 */
	private void generateAdViewIndex() {
		if (mIsAd) {
			Object t = mTemplateView.getTag();
			if(t != null || t instanceof String)
				mAdViewIndex = Integer.parseInt((String)t);
			if(mAdViewIndex == -1)
				mAdViewIndex = Util.getNextRandomNumber(mLastAtomIndex - mStartAtomIndex, true) + 1;
		} else
			mAdViewIndex = -1;
	}

	public int getStartAtomIndex() {
		return mStartAtomIndex;
	}

	public int getLastAtomIndex() {
		return mLastAtomIndex;
	}

	
	public LinearLayout getTemplateView() {
		return mTemplateView;
	}
	
	public int getTemplate() {
		return mTemplate;
	}
	
	public int getNumOfAtoms() {
		// Both ends are inclusive: atoms 10 through 12 give 3.
		return mLastAtomIndex - mStartAtomIndex + 1;
	}
	
	public void updateTemplateChildView(Cursor cursor) {
		if (mIsAd && mAdViewIndex == -1)
			generateAdViewIndex();
		
		updateHelper(cursor, 0, 0);
	}
	
	/**
	 * Stores the new last atom and then takes one of two paths. A released view is rebuilt from
	 * scratch and true is returned. Otherwise a fill of the remaining slots, starting at the first
	 * unfilled slot, is posted to the UI thread and false is returned.
	 */
	public boolean updateTemplateChildViewContinue(Cursor cursor, int lastAtomIndex) {
		mLastAtomIndex = lastAtomIndex;
		boolean hasProgressBar = false;
		if(isViewRelease())
		{
			restoreView();
			if (mIsAd && mAdViewIndex == -1)
				generateAdViewIndex();

			mTemplateView.setTag(this);
			updateHelper(cursor, 0, 0);
			hasProgressBar = true;
		}
		else
		{
			// continue filling the remaining views on the UI thread
			final int size = slideItemList.size();
			// The ad slot holds no cursor row, so once it has been filled the next row is one
			// behind the slot count: with 3 items and the ad at 1, slot 3 reads row 2.
			final int cursorIndex = (mIsAd && size > mAdViewIndex) ? size-1 : size;
			((Activity)mContext).runOnUiThread(new Runnable() {
		            public void run() {
					updateHelper(cursor, size, cursorIndex);
					}
					});
		}

		return hasProgressBar;
	}
	
	/**
	 * Walks slots from viewIndex and rows from cursorIndex (relative to mStartAtomIndex) until
	 * every atom plus the ad slot has a view or the cursor closes. A slot with no matching view is
	 * skipped without using up a row. It returns early, leaving mLastAtomIndex as it was, when the
	 * lock is missing or the cursor cannot reach the row.
	 */
	synchronized private void updateHelper(Cursor cursor, int viewIndex, int cursorIndex) {
		int viewCount = mLastAtomIndex - mStartAtomIndex +1;
		if(mIsAd)
			viewCount++;
		RssSlideViewActivity.LockClass lock = ((RssSlideViewActivity)mContext).getLock();
		do
		{
			mViewTargetIndex = viewIndex;
			mViewCurrentIndex = -1;
			LinearLayout view = getNextAvailableView(mTemplateView);
			// Reaching the ad slot adds an ad item with no atom, then moves on to the next slot
			// for the current row.
			if(view != null && viewIndex == mAdViewIndex)
			{
				RssSlideViewItem rsvi = new RssSlideViewItem (mContext, view, mHandler);
				slideItemList.add(rsvi);
				mViewTargetIndex = ++viewIndex;
				mViewCurrentIndex = -1;
				view = getNextAvailableView(mTemplateView);
				if (view == null || cursor == null || cursor.isClosed()) {
					return;
				}
			}
			if (view != null && cursor != null) {
				RssSlideViewItem rsvi;
				Atom atom;
				if(lock == null) {
					return;
				}
				// Rows are read under the activity's lock, so other code holding that lock cannot
				// move the cursor between moveToPosition and building the Atom.
				synchronized(lock){
					if (cursor == null || cursor.isClosed() || !cursor.moveToPosition(mStartAtomIndex + cursorIndex)) {
						return;
					}
					atom = new Atom(cursor);
					cursorIndex ++;
				}
				rsvi = new RssSlideViewItem (mContext,
						mHandler,
						view, 
						atom, 
						viewIndex, 
						mVideoController, 
						mMiniPodCastPlayer);
				rsvi.updateRootItemView();
				rsvi.updateTitleFontColor();
				rsvi.setVideoListener(this);
				if(slideItemList == null) {
					return;
				}
				slideItemList.add(rsvi);
			}
			viewIndex++;
	
		} while(cursor != null && !cursor.isClosed() && viewIndex < viewCount);
					
		// An ad slot placed after the last atom is never reached inside the loop, so it is added
		// here.
		if(mAdViewIndex == viewIndex)
		{
			mViewTargetIndex = viewIndex;
			mViewCurrentIndex = -1;
			LinearLayout view = getNextAvailableView(mTemplateView);
			if(view != null)
			{
				RssSlideViewItem rsvi = new RssSlideViewItem (mContext, view, mHandler);
				slideItemList.add(rsvi);
			}
			viewIndex++;
		}

		// Once all slots are filled, the last atom is recomputed from the slots used. Example:
		// start 10, three atoms and the ad at 1 give viewCount 4. Slots 0, 2 and 3 take rows 10,
		// 11 and 12, and viewIndex ends at 4. That gives 10 + 4 - 1 = 13, less one for the ad, so
		// 12.
		if(viewIndex >= viewCount)
		{
			mLastAtomIndex = mStartAtomIndex + viewIndex - 1;
			// the ad slot holds no atom
			if(mIsAd && mAdViewIndex < viewIndex)
				mLastAtomIndex--;
		}

	}
	
	/**
	 * Inflates a fresh, untagged template and empties the item list; callers then refill it and
	 * set the tag.
	 */
	synchronized public void restoreView() {
		mTemplateView = null;
		slideItemList = null;
		slideItemList = new ArrayList<RssSlideViewItem>();
		mTemplateView = (LinearLayout)View.inflate(mContext, mTemplate, null);
	}
	
	public void setTag() {
		mTemplateView.setTag(this);
	}
	
	/**
	 * Depth-first search for the slot numbered mViewTargetIndex: each childless LinearLayout is
	 * one slot, and mViewCurrentIndex counts the slots passed. A layout whose first child is not a
	 * LinearLayout also advances the count but yields null. Once the count passes the target,
	 * every further call returns null at once.
	 */
	private LinearLayout getNextAvailableView(LinearLayout layout)
	{
		if(layout == null || mViewCurrentIndex > mViewTargetIndex)
		{
			return null;
		}
		if(layout.getChildCount() == 0) {
			mViewCurrentIndex++;
			if(mViewTargetIndex == mViewCurrentIndex)
				return layout; // empty view is returned
			return null;
		}

		boolean isChildLayout = false;
		for(int i = 0; i < layout.getChildCount(); i++)
		{
			View view = layout.getChildAt(i);
			if(view instanceof LinearLayout)
			{
				isChildLayout = true;
				LinearLayout ll = getNextAvailableView((LinearLayout)view);
				if (ll != null) {
					return ll;
				}
			} else if (!isChildLayout) {
				mViewCurrentIndex++;
				return null;
			}
		}
		return null;
	}
	
	public void changeMedia()
	{
		if(slideItemList != null && slideItemList.size() > 0)
		{
			for(int i = 0; i < slideItemList.size(); i++)
			{
				slideItemList.get(i).changeMedia();
			}
		}
	}
		
	public void startGifImage()
	{
		if(slideItemList != null)
		{
			for(int i =0; i < slideItemList.size();i++)
			{
				slideItemList.get(i).startAnimatedGifImage();
			}
		}
	}
	
	/**
	 * When offline it only shows the no-network toast, once, through the activity's static flag.
	 * On first load it restarts the current item if it can. With no queued index it tries the
	 * items after the current one, then wraps from the start through the current one, taking the
	 * first that starts. Otherwise it plays the queued index.
	 */
	public void startVideo(boolean isFirstLoad) {
		
		if (slideItemList != null && slideItemList.size() >0) {
			if (!Util.isNetworkAvailable())
			{
				if(!RssSlideViewActivity.mIsToastShown)
				{
					Toast.makeText(mContext, mContext.getResources().getString(R.string.error_no_network_str), Toast.LENGTH_SHORT).show();
					RssSlideViewActivity.mIsToastShown = true;
				}
			}
			else if(mCurrentPlayVideoIndex >=0 && isFirstLoad && slideItemList.get(mCurrentPlayVideoIndex).startVideo()) {
				mNextPlayVideoIndex = -1;
				mMediaStatus = VIDEO_STATUS_PLAY;
			} else if(mNextPlayVideoIndex < 0){
				for (int i = mCurrentPlayVideoIndex + 1; i < slideItemList.size(); i++) {
					if (slideItemList.get(i).startVideo()) {
						mCurrentPlayVideoIndex = i;
						mMediaStatus = VIDEO_STATUS_PLAY;
						return;
					}
				}
				for (int i = 0; i<=mCurrentPlayVideoIndex;i++) {
					if (slideItemList.get(i).startVideo()) {
						mCurrentPlayVideoIndex = i;
						mMediaStatus = VIDEO_STATUS_PLAY;
						return;
					}
				}
		
			}
			else{
				mCurrentPlayVideoIndex = mNextPlayVideoIndex;
				mNextPlayVideoIndex = -1;
				boolean success = slideItemList.get(mCurrentPlayVideoIndex).startVideo();
				if(success)
				{
					mMediaStatus = VIDEO_STATUS_PLAY;
				}

			}
		}
	}
	

	/**
	 * Acts only while a video is marked playing: pauses the current item and hides video on every
	 * item.
	 */
	public void stopAndHideVideo()
	{
		if(mMediaStatus == VIDEO_STATUS_PLAY)
		{
			mMediaStatus = MEDIA_STATUS_PAUSED;
			pauseVideo();
			hideVideo();
		}
	}
	
	public void hidePodCastPlayer()
	{
		for (int i =0; slideItemList != null && i < slideItemList.size(); i++)
		{
			slideItemList.get(i).hidePodCast();
		}
	}
	
	public void stopAnimatedGifImage()
	{
		for (int i =0; slideItemList!= null && i < slideItemList.size(); i++)
		{
			if(slideItemList.get(i) != null)
			{
				slideItemList.get(i).stopAnimatedGifImage();
			}
		}
	}
	
	private void pauseVideo()
	{
		if(slideItemList != null && mCurrentPlayVideoIndex >= 0)
		{
			slideItemList.get(mCurrentPlayVideoIndex).pauseVideo();
		}
	}
	
	private void hideVideo()
	{
		for(int i = 0; slideItemList != null && i < slideItemList.size(); i++)
		{
			slideItemList.get(i).hideVideo();
		}
	}
	
	public void setNextPlayVideoIndex(int index)
	{
		mNextPlayVideoIndex = index;
	}
	
	/**
	 * Refreshes the first non-ad item whose atom id matches and reports whether one was found.
	 */
	public boolean updateAtomItemViewWithId(String id)
	{
		boolean isUpdate = false;
		if(slideItemList != null && slideItemList.size() > 0)
		{
			for(RssSlideViewItem rsvi : slideItemList)
			{
				if(rsvi.isAdSlide())
					continue;
				if(id.equals(rsvi.getAtom().getId()))
				{
					rsvi.updateAtomView();
					isUpdate = true;
					break;
				}
			}
		}
		return isUpdate;
	}
	
	/**
	 * Moves existing items into a newly inflated template when the orientation changes. An
	 * unchanged orientation or an empty list leaves everything as it was, including the stored
	 * orientation and template.
	 */
	synchronized public void updateContentWithConfiguration(Context context, boolean isPortrait, int template)
	{
		if(mIsPortraitScreen == isPortrait)
			return;
		
		if(slideItemList != null && slideItemList.size() > 0)
		{
			mIsPortraitScreen = isPortrait;
			mTemplate = template;
			LinearLayout templateView = (LinearLayout)View.inflate(context, template, null);
			int adIdx = -1;
			
			if(mIsAd)
			{
				// A two-atom template picks the ad slot at random; other templates read it from
				// the new layout's tag before that tag is replaced by this.
				if (RssSlideTemplates.getMaxNumOfAtoms(template) == 2) {
					adIdx = Util.getNextRandomNumber(1, false);
				} else {
					Object t = templateView.getTag();
					if(t != null || t instanceof String)
						adIdx = Integer.parseInt((String)t);
				}
				mAdViewIndex = adIdx;
			}
			templateView.setTag(this);
			int size = slideItemList.size();
			mViewTargetIndex = 0;
			ArrayList<RssSlideViewItem> tmpSlideItemList = new ArrayList <RssSlideViewItem>();

			// Pre-filling with null lets the loop set items by slot index, including the ad slot
			// out of order.
			for(int i = 0; i < size; i++)
			{
				tmpSlideItemList.add(null);
			}
			for(int i = 0, index = 0; i < size ; i++)
			{
				mViewCurrentIndex = -1;
				LinearLayout view = getNextAvailableView(templateView);
				if(mViewTargetIndex == adIdx)
				{
					RssSlideViewItem rsvi = new RssSlideViewItem(mContext,view, mHandler);
					tmpSlideItemList.set(adIdx, rsvi);
				}
				else
				{
					if(index >= size)
						break;
					RssSlideViewItem item = slideItemList.get(index);
					// Ad items from the old layout are skipped, since the new ad item goes at
					// adIdx; the next old item takes this slot instead.
					if(item.isAdSlide())
					{
						index++;
						if(index >= size)
							break;
						item = slideItemList.get(index);
					}
					
					// The new item wraps the old item's data in the new slot view, keyed by the
					// slot index.
					RssSlideViewItem rsvi = new RssSlideViewItem(mContext,view, item, mViewTargetIndex);
					rsvi.updateRootItemView();
					rsvi.setVideoListener(this);
					tmpSlideItemList.set(mViewTargetIndex, rsvi);
					index++;
				}
				
				mViewTargetIndex++;
			}
			
			slideItemList = tmpSlideItemList;
			mTemplateView = null;
			mTemplateView = templateView;
		}
	}
	
	public boolean isPortraitView()
	{
		return mIsPortraitScreen;
	}
	
	public boolean isViewRelease()
	{
		return mTemplateView == null;
	}
	
	public int getSlideViewIndex()
	{
		return mSlideIndex;
	}
	
	/**
	 * Drops the layout and all items, stopping each ad first. Afterwards isViewRelease is true and
	 * the list is null until restoreView creates a new one.
	 */
	synchronized public void releaseView()
	{
		mTemplateView = null;
		
		if(slideItemList != null)
		{
			for(int i = slideItemList.size() - 1; i >= 0 ; i--)
			{
				slideItemList.get(i).stopAd();
				slideItemList.remove(i);
			}
			
			slideItemList = null;
		}
	}
	
	public void updateTemplateAndOrientation(int template, boolean isPortrait)
	{
		mTemplate = template;
		mIsPortraitScreen = isPortrait;
	}
	
	public void updateSlideItemTitle()
	{
		for(RssSlideViewItem item : slideItemList)
		{
			item.updateTitleFontColor();
		}
	}
	
	public void startMediaChangeTimer()
	{
		for(RssSlideViewItem item : slideItemList)
		{
			item.startMediaChangeTimer();
		}
	}
	
	public void stopMediaChangeTimer()
	{
		for(RssSlideViewItem item : slideItemList)
		{
			item.stopMediaChangeTimer();
		}
	}
	
	public void removeGifImageCache()
	{
		for(RssSlideViewItem item : slideItemList)
		{
			item.resetAllImageCache();
		}
	}	
	
	/**
	 * Returns the first atom's timestamp, skipping a leading ad item, or 0 when there is no atom.
	 */
	public long getFirstItemDatetime()
	{
		long dateTime = 0;
		if(slideItemList != null && slideItemList.size() > 0)
		{
			RssSlideViewItem item = slideItemList.get(0);
			if(item != null){
				if(item.isAdSlide() && slideItemList.size() > 1)
					item = slideItemList.get(1);
				if(item != null && item.getAtom() != null)
					dateTime = item.getAtom().getTimeStampUsec();
			}
		}
		return dateTime;
	}
	public boolean isAd() {
		return mIsAd;
	}
	
	public ArrayList<RssSlideViewItem> getSlideItemList()
	{
		return slideItemList;
	}
	
	public void updateTextSize()
	{
		if(slideItemList != null && slideItemList.size() > 0)
		{
			int size = slideItemList.size();
			for(int i = 0; i < size; i++)
			{
				slideItemList.get(i).updateFontSize(true);
			}
		}
	}

	/**
	 * Starts the tapped item's video only after checking that the activity allows media and the
	 * network is up. Other media in the activity is stopped, and the current item is paused and
	 * hidden, before the start. The current index moves only if the start succeeds.
	 */
	@Override
	public void onVideoStartPlaying(int index) {

		if (slideItemList != null && slideItemList.size() >0) {
			if(!((RssSlideViewActivity)mContext).canPlayMedia())
				return;
			if(!Util.isNetworkAvailable())
			{
				Toast.makeText(mContext, mContext.getResources().getString(R.string.error_no_network_str), Toast.LENGTH_SHORT).show();
				return;
			}
			((RssSlideViewActivity)mContext).stopMedia(RssSlideViewActivity.MULTI_MEDIA);
			if (mCurrentPlayVideoIndex >= 0) {
				pauseAndHideMedia(mCurrentPlayVideoIndex);
			}
			slideItemList.get(index).getVideoContainer();
			boolean ret = slideItemList.get(index).startVideo();
			if(ret)
			{
				mMediaStatus = VIDEO_STATUS_PLAY;
				mCurrentPlayVideoIndex = index;
			}

		}
	
	}

	/**
	 * Tapping the current item toggles its podcast between pause and play. Tapping another item
	 * pauses and hides the current one, starts this one and makes it current even if the start
	 * fails.
	 */
	@Override
	public void onPodCastStartPlaying(int index) {
		
		if(slideItemList != null && slideItemList.size() > 0)
		{
			if(!Util.isNetworkAvailable())
			{
				Toast.makeText(mContext, mContext.getResources().getString(R.string.error_no_network_str), Toast.LENGTH_SHORT).show();
				return;
			}
			((RssSlideViewActivity)mContext).stopMedia(RssSlideViewActivity.MULTI_MEDIA);
			if(mCurrentPlayVideoIndex == index)
			{
				if(slideItemList.get(index).isPlayingPodCast())
				{
					slideItemList.get(index).pausePodCast();
					mMediaStatus = MEDIA_STATUS_PAUSED;
				}
				else
				{
					boolean ret = slideItemList.get(index).startPodCast();
					if(ret)
						mMediaStatus = PODCAST_STATUS_PLAY;

				}
			}
			else
			{
				if(mCurrentPlayVideoIndex >= 0)
				{
					pauseAndHideMedia(mCurrentPlayVideoIndex);
				}
				boolean ret = slideItemList.get(index).startPodCast();
				if(ret)
					mMediaStatus = PODCAST_STATUS_PLAY;

				mCurrentPlayVideoIndex = index;
			}
		}
	}
	
	/**
	 * Both callers pass mCurrentPlayVideoIndex, so the mode is read from the same item that is
	 * then paused and hidden.
	 */
	private void pauseAndHideMedia(int index)
	{
		switch(slideItemList.get(index).getMediaMode())
		{
		case RssSlideViewItem.VIDEO_MEDIA: // video
			slideItemList.get(mCurrentPlayVideoIndex).pauseVideo();
			slideItemList.get(mCurrentPlayVideoIndex).hideVideo();
			break;
		case RssSlideViewItem.PODCAST_MEDIA: // podcast
			slideItemList.get(mCurrentPlayVideoIndex).pausePodCast();
			slideItemList.get(mCurrentPlayVideoIndex).hidePodCast();
			break;
		default:
			break;
				
		}
		
	}
	
	public boolean isPodCastPlaying()
	{
		if(mMediaStatus == PODCAST_STATUS_PLAY)
			return true;
		else
			return false;
	}
	
	public void showPodCastUI()
	{
		slideItemList.get(mCurrentPlayVideoIndex).showPodCast();
	}
	
	/**
	 * Re-reads each non-ad atom's star status and redraws its star while holding the activity's
	 * lock, the same lock used for cursor reads in updateHelper.
	 */
	synchronized public void updateStar() {
		if(slideItemList!= null)
		{
			// star updates are guarded by the activity's lock
			RssSlideViewActivity.LockClass lock = ((RssSlideViewActivity)mContext).getLock();
			if(lock == null)
				return;
			synchronized(lock){
				for(RssSlideViewItem rsvi : slideItemList)
				{
					if(rsvi ==null || rsvi.isAdSlide() || rsvi.getAtom() == null)
						continue;
					rsvi.getAtom().updateStarStatus();
					rsvi.updateStar();
				}
			}
		}
	}

}
