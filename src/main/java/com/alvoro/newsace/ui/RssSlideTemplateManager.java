/*
 * Splits the rows of an atom cursor into consecutive slides and caches one RssSlideView per slide
 * in a list whose position is the slide index. prepareNextSlide appends a slide starting after the
 * last cached atom, picking a random template, and when ads are on it makes one slide in each ad
 * cycle an ad slide that gives up a slot. Cached slides are restored on the UI thread. The
 * orientation, tablet and density flags are static, set by every constructor and read by
 * RssSlideTemplates. getPageAtomCount and updatePageAtom save and rebuild the slide split as an
 * int array.
 */
package com.alvoro.newsace.ui;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.view.View;

import com.alvoro.newsace.NewsAce;

import java.util.ArrayList;

/**
 * This class handles a template selection and showing/re-using a view for cursor atom
 */

public class RssSlideTemplateManager {
	/**
	 * Static and overwritten by every constructor and by updateConfigurationFlag;
	 * RssSlideTemplates reads it to choose between the portrait and landscape template tables.
	 */
	private static boolean mIsScreenPortrait;
	private static boolean mIsTabletUI = false;
	private static boolean mIsExtraHighDensity = false;
	Context mContext;
	private Handler mHandler;
	private ArrayList<RssSlideView> mSlideViewList;
	/**
	 * Position in the ad cycle; a new slide is an ad slide when this becomes 0. It is -1 when ads
	 * are off, so it never reaches 0.
	 */
	private int mAdIdx;
	private boolean mIsAd;
	/**
	 * Ad cycle lengths: with ads on, one slide in every 2 (tablet) or 3 (phone) is an ad slide.
	 */
	private final int AD_PER_SLIDE_TABLET = 2;
	private final int AD_PER_SLIDE_PHONE = 3;
	private Cursor mAtomCursor;
	private VideoController mVideoController;
	private MiniPodCastPlayer mMiniPodCastPlayer;
	public final static int AD_INDEX_NUM=10;
	
	public static boolean isScreenPortrait() {
		return mIsScreenPortrait;
	}
	
	public static boolean isExtraLargeScreen() {
		return mIsTabletUI;
	}
	
	public static boolean isExtraHighDensity() {
		return mIsExtraHighDensity;
	}
	
	public RssSlideTemplateManager(Context context, Handler handler,
			Cursor value, boolean isTabletUI, 
			VideoController videoController,
			MiniPodCastPlayer audioPlayer,
			boolean isScreenPortrait,
			boolean isExtraHighDensity) {
		
		mIsAd = NewsAce.isAd();
		// Phone example: starting at 1 with cycle 3, successive slides get 2, 0, 1, 2, 0, so
		// slides 1 and 4 are ads; tablet starts at 0 with cycle 2 and gets 1, 0, 1, 0.
		mAdIdx = (NewsAce.isAd() ? (Util.isTabletSize() ? 0 : 1) : -1);
		
		mContext = context;
		mHandler = handler;
		mAtomCursor = value;
		mIsScreenPortrait = isScreenPortrait;
		mIsTabletUI = isTabletUI;
		mIsExtraHighDensity = isExtraHighDensity;
		mVideoController = videoController;
		mMiniPodCastPlayer = audioPlayer;
		mSlideViewList = new ArrayList<RssSlideView>();
	}

	/**
	 * Returns true as soon as the index is in range, because the work is posted through the
	 * context cast to Activity and may run later. A released view with the wrong orientation gets
	 * a new template for its atom count plus one ad slot before it is restored and rebound to the
	 * cursor; a live view with the wrong orientation goes through verifyConfiguration.
	 */
	private boolean restoreSlideView(final int index) {
		boolean rc = false;
		if ((index < 0) || (index >= mSlideViewList.size())) {
			rc = false;
		} else {
			final RssSlideView rsv = mSlideViewList.get(index);
			((Activity)mContext).runOnUiThread(new Runnable() {
				public void run() {
					if (rsv.isViewRelease()) {
						if (rsv.isPortraitView() != mIsScreenPortrait) {
							int numOfAtoms = rsv.getNumOfAtoms();
							if(rsv.isAd())
								numOfAtoms += 1;
							int template = RssSlideTemplates.getTemplateForNumOfAtoms(numOfAtoms);
							rsv.updateTemplateAndOrientation(template, mIsScreenPortrait);		
						}
						rsv.restoreView();
						rsv.updateTemplateChildView(mAtomCursor);
						rsv.setTag();
					} else if (rsv.isPortraitView() != mIsScreenPortrait) {
						verifyConfiguration(mIsScreenPortrait, index);
					}
				}
			});
			rc = true;			
		}
		return rc;
	}

	public void preparePrevSlide(int slideIndex) {
		restoreSlideView(slideIndex);
	}

	/**
	 * Returns the index of the ready slide, or -1 when no atom is left. An index past the cache,
	 * or -1, appends a slide that starts one atom after the last cached slide and returns the old
	 * list size; an index inside the cache only restores that slide.
	 */
	public int prepareNextSlide(int slideIndex) {
		int rc = 0;
		int size = mSlideViewList.size();

		if (slideIndex >= size || slideIndex == -1) {
			int startIndex = 0;
			if (size > 0) {
				RssSlideView lastRSV = mSlideViewList.get(size-1);
				startIndex = lastRSV.getLastAtomIndex()+1;
			}
			
			RssSlideView newRSV = getSlideView(startIndex, slideIndex);
			if(newRSV==null){
				rc = -1;
			}
			else{
				mSlideViewList.add(newRSV);
				rc = size;
			}
				
		} else {
			rc = slideIndex;
			restoreSlideView(slideIndex);
		}
		
		return rc;
	}
	
	public View getCachedSlideViewAt(int index) {
		return mSlideViewList.get(index).getTemplateView(); 
	}
	
	/**
	 * get one slide view (return null if atom of the given atomIndex is not valid)
	 * 
	 * @param viewIndex : atom index
	 * @param slideIndex : current slide index
	 */
	private RssSlideView getSlideView(int viewIndex, int slideIndex) {
		// Returns null for a null or closed cursor, an index outside the cursor, or a failed move.
		RssSlideView rc = null;
		if (mAtomCursor == null ||
			mAtomCursor.isClosed() ||
			viewIndex >= mAtomCursor.getCount() ||
			viewIndex < 0) {
			return rc;
		} 
		int numOfAtoms = 1;
		if (mAtomCursor.moveToPosition(viewIndex)) {
			int atomCount = mAtomCursor.getCount();
			int remainNumOfAtoms = atomCount - viewIndex;
			
			// Advances the ad cycle once per built slide and tells RssSlideTemplates whether this
			// slide is an ad, which lowers the largest atom count selectRandomTemplate may draw.
			if(NewsAce.isAd()){
				mAdIdx = (mAdIdx + 1) % (mIsTabletUI ? AD_PER_SLIDE_TABLET : AD_PER_SLIDE_PHONE);
			}
			RssSlideTemplates.setAd(mAdIdx == 0);
			
            int template = RssSlideTemplates.selectRandomTemplate();
            int maxAtomPerTemplate = RssSlideTemplates.getMaxNumOfAtoms(template);
            // An ad slide leaves one slot for the ad when enough atoms remain. Example: a 4-slot
            // template with 10 atoms left gives 3 atoms to an ad slide and 4 to a plain one; with
            // 2 left either takes 2.
            if(mAdIdx == 0){
            	if (remainNumOfAtoms < maxAtomPerTemplate) {
            		numOfAtoms = remainNumOfAtoms; 
            	} else {
            		numOfAtoms = maxAtomPerTemplate -1;
            	}
            }else{	            
	            if (remainNumOfAtoms < maxAtomPerTemplate) {
	            	numOfAtoms = remainNumOfAtoms; 
	            } else {
	            	numOfAtoms = maxAtomPerTemplate;
	            }
            }

			// The list size becomes the slide's index, matching where prepareNextSlide adds it.
			int slidesize = mSlideViewList.size();
            
			rc = new RssSlideView(mContext, mHandler, mAtomCursor, template, 
					viewIndex, viewIndex + numOfAtoms - 1, mVideoController, mMiniPodCastPlayer, 
					mIsScreenPortrait, slidesize, (mAdIdx == 0));
		} 
		return rc;
	}

	public int getCachedSlideViewCount() {
		return mSlideViewList.size();
	}
	
	/**
	 * Empties the cache under a lock on the list, so the next prepareNextSlide starts again at
	 * atom 0.
	 */
	public void resetTemplate() {
		synchronized (mSlideViewList) {
			int index = mSlideViewList.size()-1;
			while (index >= 0) {
				mSlideViewList.remove(index);
				--index;
			}
		}
	}

	public void releaseView(int index) {
		RssSlideView rsv = mSlideViewList.get(index);
		
		rsv.releaseView();
	}
	
	/**
	 * Returns 0 both for an empty cache and for a last slide that ends at atom 0.
	 */
	public int getLastCachedIndex() {
		return (mSlideViewList == null || mSlideViewList.size() == 0) ? 0 : 
			mSlideViewList.get(mSlideViewList.size() - 1).getLastAtomIndex(); 
	}
	
	public void updateAllCursor(Cursor cursor) {
		mAtomCursor = cursor;
	}
	
	public int getFirstAtomIndex(int slideIndex) {
		return mSlideViewList.get(slideIndex).getStartAtomIndex();
	}
	
	/**
	 * True when the last slide's template has more slots than it uses, counting an ad as one slot.
	 */
	public boolean hasLastSlideEmptyView() {
		boolean rc = false;
		if (mSlideViewList.size() > 0) {
			RssSlideView rsv = mSlideViewList.get(mSlideViewList.size() - 1);
			int maxAtomPerTemplate = RssSlideTemplates.getMaxNumOfAtoms(rsv.getTemplate());
			int numOfAtoms = rsv.getNumOfAtoms();
			if(rsv.isAd()){
				numOfAtoms += 1;
			}
			
			if (maxAtomPerTemplate > numOfAtoms) {
				rc = true;
			}
		}

		return rc;
	}

	public boolean fillLastSlideEmptyView() {
		boolean updatedLastview = false;
		if (mSlideViewList.size() > 0) {
			int slideIndex = mSlideViewList.size() - 1;
			RssSlideView rsv = mSlideViewList.get(slideIndex);
			int maxAtomPerTemplate = RssSlideTemplates.getMaxNumOfAtoms(rsv.getTemplate());
			int currentLastAtomIndex = rsv.getLastAtomIndex();
			// The target fills every slot, minus one for an ad, clamped to the cursor's last row.
			// Example: start 10, 4 slots, ad slide: 10+4-1-1 = 12; with 12 rows it becomes 11.
			int lastAtomIndex = rsv.getStartAtomIndex()+ maxAtomPerTemplate - 1;
			
			if(rsv.isAd()){
				lastAtomIndex -=1;
			}
			lastAtomIndex = Math.min(mAtomCursor.getCount() - 1, lastAtomIndex);
			
			// A released view is rebound even when no atom is added.
			if (lastAtomIndex > currentLastAtomIndex || rsv.isViewRelease()) {
				updatedLastview = rsv.updateTemplateChildViewContinue(mAtomCursor, lastAtomIndex);
			}
		}
		
		return updatedLastview;
	}

	// check if the slide at the given slideIndex has any more atom to add to slideView.
	public boolean hasSpaceToAddAtomAt(int slideIndex) {
		boolean rc = false;
		if (slideIndex >= 0 && mAtomCursor != null && !mAtomCursor.isClosed()) {
			// True when the cursor holds an atom after this slide's last one; a negative index or
			// an unusable cursor gives false.
			RssSlideView rsv = mSlideViewList.get(slideIndex);
			int index = rsv.getLastAtomIndex(); 

			return (index + 1) < mAtomCursor.getCount();
		}
		return rc;
	}
	
	/**
	 * Clamps endInd to the last cached slide and stops at the first slide that reports it updated
	 * the item with this id.
	 */
	public void updateAtomViewWithId(String id, int ind, int endInd ) {
		if(endInd >= mSlideViewList.size()) endInd=mSlideViewList.size()-1;
		while (ind<=endInd) {
			RssSlideView rsv = mSlideViewList.get(ind);
			if (rsv.updateAtomItemViewWithId(id))
				break;
			ind++;
		}
	}

	public void updateConfigurationFlag(boolean isPortrait) {
		mIsScreenPortrait = isPortrait;
	}
	
	/**
	 * Returns false when the slide's orientation differed and it was rebuilt with a template for
	 * its atom count plus one for an ad; true when nothing changed or ind is past the cache.
	 */
	public boolean verifyConfiguration(boolean isPortrait,int ind) {
		boolean rc = true;
		
		if (ind < mSlideViewList.size()) {
			RssSlideView rsv = mSlideViewList.get(ind);
			if (rsv.isPortraitView() != isPortrait) {
				rc = false;
				RssSlideTemplates.setAd(rsv.isAd());
				int numOfAtoms = rsv.getNumOfAtoms();
				if(rsv.isAd())
					numOfAtoms += 1;
				int template = RssSlideTemplates.getTemplateForNumOfAtoms(numOfAtoms);
				rsv.updateContentWithConfiguration(mContext, isPortrait, template);
			}
		}
		return rc;
	}

	public long getFirstItemDatetime(int slideIndex) {
		long rc = 0;
		if (slideIndex < mSlideViewList.size()) {
			RssSlideView rsv = mSlideViewList.get(slideIndex);
			rc = rsv.getFirstItemDatetime();
		}
		return rc;
	}

	// ad slides are marked by adding AD_INDEX_NUM to their atom count
	public int[] getPageAtomCount() {
		int size = mSlideViewList.size();
		int[] tempArray = new int[size];
		for (int i=0; i<size; i++){
			RssSlideView slideview = mSlideViewList.get(i);
			int atomnum = slideview.getNumOfAtoms();
			int ad = slideview.isAd() ?AD_INDEX_NUM : 0;
			tempArray[i] = ad + atomnum;
		}
		return tempArray;
	}
	
	/**
	 * Appends slides with consecutive atom ranges from atom 0. Example: {4, 13, 3} gives atoms
	 * 0-3, an ad slide over 4-6 with a 4-slot template, then 7-9. A value of exactly AD_INDEX_NUM
	 * is read as a plain slide.
	 */
	public void updatePageAtom(int[] array){
		if(array == null)
			return;
		
		int startIndex = 0;
		boolean isAd = false;
		int asize = array.length;
		for (int i=0; i<asize; i++){
			int atomnum = array[i];
			if(atomnum > AD_INDEX_NUM){
				isAd = true;
				atomnum-= AD_INDEX_NUM;
			}else{
				isAd = false;
			}
					
			int endIndex = startIndex + atomnum -1;
			int accumatomCount = endIndex - startIndex + 1 + (isAd ? 1 : 0);
			
			RssSlideTemplates.setAd(isAd);			
	        int template = RssSlideTemplates.getTemplateForNumOfAtoms(accumatomCount);

            RssSlideView view = new RssSlideView(mContext, mHandler, mAtomCursor, template, 
					startIndex, endIndex, mVideoController, mMiniPodCastPlayer, 
					mIsScreenPortrait, i, false, isAd);
			mSlideViewList.add(view);
			startIndex = endIndex+1;
		}
		
		// With ads on, mIsAd ends true only when the last rebuilt slide is not an ad.
		if(NewsAce.isAd()) mIsAd = !isAd;
		else mIsAd = false;

	}
	
	
	/**
	 * Refreshes each cached slide under the list lock.
	 */
	public void updateStar() {
		if (mSlideViewList != null) {
			synchronized (mSlideViewList) {
				int index = mSlideViewList.size() - 1;
				while (index >= 0) {
					mSlideViewList.get(index).updateStar();
					--index;
				}
			}
		}
	}
}
