/*
 * Models one feed subscription for a single account: feed id, title, tags, timing, unread count,
 * paging continuation and display flags. Tags live in a list owned by the object, filled either
 * from Tag objects or from a comma-separated id string; getTagAsString rebuilds that string, so
 * tag ids round-trip. The latest entry title and media URL are not stored here but are looked up
 * through DbMgr on every call, keyed by account id and feed id. Feed ids equal to READ, STARRED or
 * SAVED mark the built-in special feeds.
 */
package com.alvoro.newsace.data;

import android.text.TextUtils;

import com.alvoro.newsace.trans.DbMgr;

import java.util.ArrayList;
import java.util.Iterator;

public class Subscription {
	
	public static final String READ 	= "read";
	public static final String STARRED  = "starred";
	public static final String SAVED 	= "saved";
	
	/**
	 * Each non-zero TYPE_ value is a single distinct bit, from 0x01 to 0x20, while TYPE_ALL is
	 * zero.
	 */
	public static final int TYPE_ALL 					= 0x00;
	public static final int TYPE_FEED 					= 0x01;
	public static final int TYPE_TAG 					= 0x02;
	public static final int TYPE_FOLDER 				= 0x04;
	public static final int TYPE_RECOMMEND 				= 0x08;
	public static final int TYPE_PHOTO 					= 0x10;
	public static final int TYPE_ALL_USER_FIRST 		= 0x20;
	
	public static final int PODCAST_TRUE 	= 0x00;
	public static final int PODCAST_FALSE 	= 0x01;
	/**
	 * As an int, 0xffffffff is -1, so the default mPodcastType of -1 already equals
	 * PODCAST_UNKNOWN.
	 */
	public static final int PODCAST_UNKNOWN = 0xffffffff;
	
	private String mFeedId = "";
	private String mTitle = "";
	private String mAccountId = "";
	private ArrayList<Tag> mTags = new ArrayList<Tag>();
	private long mFirstTimeMsec = 0;
	private String mSortId = "";
	private long mUpdatedTime = 0;
	private int mUnreadCount = 0;
	private String mContinuation = "";
	/**
	 * -1 matches no TYPE_ constant, so the type is unset until setType is called.
	 */
	private int mType = -1;
	private boolean mIsNewSubscription = true;
	private boolean mIsAddedSubscription = false;
	private int mTableIndex = -1;
	private int mRecommendId = -1;
	private String mLocale = "";
	
	private boolean mIsEnhanced = true;
	
	private long mCheckLatestTime = 0;
	private int mPodcastType = -1;
	
	public Subscription(String accountId) {
		mAccountId = accountId;
	}
	
	public String getAccountId() {
		return mAccountId;
	}
	
	public void setFeedId(String feedId) {
		mFeedId = feedId;
	}
	
	public String getFeedId() {
		return mFeedId;
	}
	
	public void setTitle(String title) {
		mTitle = title;
	}
	
	public String getTitle() {
		return mTitle;
	}
	
	/**
	 * A null list is ignored and keeps the current tags; otherwise the elements are copied into
	 * the owned list, so later changes to the caller's list do not affect this one.
	 */
	public void setTag(ArrayList<Tag> tagList) {
		if (tagList == null)
			return;
		
		// Tags
		mTags.clear();
		for (Tag tag : tagList) {
			mTags.add(tag);
		}
	}
	
	public void setTag(String tagStr) {
		if (tagStr == null)
			return;
		
		// Split tag string
		String[] tags = tagStr.split(",");
		mTags.clear();
		
		for (int i = 0; i < tags.length; i++) {
			if (!TextUtils.isEmpty(tags[i])) {
				Tag t = new Tag();
				t.setId(tags[i]);
				// The label drops the first and last character, so "~video~" becomes "video"; each
				// piece needs at least two characters or substring throws.
				t.setLabel(tags[i].substring(1, tags[i].length() - 1));
				// Tags built from the string take this subscription's account id.
				t.setAccountId(mAccountId);
				mTags.add(t);
			}		
		}
	}
	
	/**
	 * Returns the live internal list, so changes made by the caller change this subscription's
	 * tags.
	 */
	public ArrayList<Tag> getTag() {
		return mTags;
	}
	
	/**
	 * Joins tag ids with commas and no trailing separator, e.g. ids "~a~" and "~b~" give
	 * "~a~,~b~"; setTag(String) parses this form back.
	 */
	public String getTagAsString() {
		if (mTags.size() == 0)
			return "";
		
		StringBuilder ret = new StringBuilder();
	
		for (Tag t : mTags) {
			if (ret.length() > 0)
				ret.append(",");
			ret.append(t.getId());
		}
		
		return ret.toString();
	}
	
	public int indexOf(Tag tag) {
		return indexOf(tag.getId());
	}
	
	/**
	 * Linear search by exact id match; returns the first matching position, or -1 when none
	 * matches or the list is empty.
	 */
	public int indexOf(String tagId) {
		
		for (int i = 0; i < mTags.size(); i++) {
			if (mTags.get(i).getId().equals(tagId))
				return i;
		}
		
		return -1;
	}
	
	public void addTag(Tag tag) {
		// Matched by id, so another Tag object with an equal id is not added again.
		int idx = indexOf(tag);
		if (idx == -1) {
			mTags.add(tag);
		}
	}
		
	/**
	 * Only the first tag whose id matches is removed; setTag(String) does not check for repeats,
	 * so a duplicate id can remain.
	 */
	public void removeTag(String tag) {
		int idx = indexOf(tag);
		if (idx >= 0) {
			mTags.remove(idx);
		}
	}
	
	// if finds a tag what starts with "~" returns true.
	public boolean hasTag() {
		if (mTags.size() == 0)
			return false;
		
		for (Tag t : mTags) {
			if (t.getId().startsWith(Tag.TAG_CHAR))
				return true;
		}
		
		return false;
	}
	
	/**
	 * Only the stored id is lowercased, so the argument must already be lowercase: a stored
	 * "~Video~" matches "~video~" but never "~Video~".
	 */
	public boolean hasTag(String tag) {
		if (mTags.size() == 0)
			return false;
		
		for (Tag t : mTags) {
			if (t.getId().toLowerCase().equals(tag))
				return true;
		}
		
		return false;
	}
	
	public void setFirstTimeMsec(long firstTimeMsec) {
		mFirstTimeMsec = firstTimeMsec;
	}
	
	public long getFirstTimeMsec() {
		return mFirstTimeMsec;
	}
	
	public void setSortId(String sortId) {
		mSortId = sortId;
	}
	
	public String getSortId() {
		return mSortId;
	}
	
	public void setUpdatedTime(long time) {
		mUpdatedTime = time;
	}
	
	public long getUpdatedTime() {
		return mUpdatedTime;
	}
	
	public void setUnreadCount(int unreadCount) {
		mUnreadCount = unreadCount;
	}
	
	public int getUnreadCount() {
		return mUnreadCount;
	}
	
	public void setContinuation(String continuation) {
		mContinuation = continuation;
	}
	
	public String getContinuation() {
		return mContinuation;
	}
	
	/**
	 * A null or empty continuation both count as none.
	 */
	public boolean hasContinuation() {
		if (mContinuation == null)
			return false;
		
		return (mContinuation.length() > 0) ? true : false;
	}
	
	public String getLatestAtomTitle() {
		// Runs a database lookup on every call; nothing is cached in this object.
		return DbMgr.getInstance().getLatestSubscriptionTitle(mAccountId, mFeedId);
	}
	
	public String getLatestAtomMedia(int type) {
		return DbMgr.getInstance().getLatestSubscriptionMediaUrl(mAccountId, mFeedId, type);
	}
	
	public void setType(int type) {
		mType = type;
	}
	
	public int getType() {
		return mType;
	}
	
	public boolean isNewSubscription() {
		return mIsNewSubscription;
	}
	
	public void setIsNewSubscription(boolean isNew) {
		mIsNewSubscription = isNew;
	}
	
	public boolean isAddedSubscription() {
		return mIsAddedSubscription;
	}
	
	public void setIsAddedSubscription(boolean isAdded) {
		mIsAddedSubscription = isAdded;
	}
	
	public void setTableIndex(int tableIndex) {
		mTableIndex = tableIndex;
	}
	
	public void setRecommendId(int recommendId) {
		mRecommendId = recommendId;
	}
	
	public int getTableIndex() {
		return mTableIndex;
	}
	
	public int getRecommendId() {
		return mRecommendId;
	}
	
	public void setLocale(String locale) {
		mLocale = locale;
	}
	
	public String getLocale() {
		return mLocale;
	}
	
	public void setIsEnhanced(boolean isEnhanced) {
		mIsEnhanced = isEnhanced;
	}
	
	public boolean getIsEnhanced() {
		return mIsEnhanced;
	}
	
	public void setCheckLatestTime(long time) {
		mCheckLatestTime = time;
	}
	
	public long getCheckLatestTime() {
		return mCheckLatestTime;
	}
	
	public void setPodcastType(int type) {
		mPodcastType = type;
	}
	
	public int getPodcastType() {
		return mPodcastType;
	}
		
	// Special cases for Saved, Starred or Read
	
	public boolean isStarredFeed() {
		// Exact, case-sensitive comparison of the feed id with the special constants.
		return getFeedId().equals(STARRED);
	}
	
	public boolean isSavedFeed() {
		return getFeedId().equals(SAVED);
	}
	
	public boolean isReadFeed() {
		return getFeedId().equals(READ);
	}

}
