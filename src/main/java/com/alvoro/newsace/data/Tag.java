/*
 * Pairs a tag id with a display label, sort id and owning account id. Ids of the form "~name~" are
 * built by Subscription, which strips the outer characters to form the label. Every field defaults
 * to an empty string rather than null.
 */
package com.alvoro.newsace.data;

import com.alvoro.newsace.NewsAce;
import com.alvoro.newsace.R;

public class Tag {
	/**
	 * Read from a string resource through the app context when the class is first loaded, so that
	 * context must already be available at that point.
	 */
	public static final String FOLDER_DEFUALT = NewsAce.getAppContext().getString(R.string.all);
	public static final String TAG_DEFAULT = "~video~";
	public static final String TAG_PODCAST = "~podcast~";
	public static final String TAG_CHAR = "~";
	public static final String TAG_DELIMITER = ",";
	
	private String mId = "";
	private String mLabel = "";
	private String mSortId = "";
	private String mAccountId = "";
	
	public Tag() {}
	
	public Tag(String id, String label, String sortId, String accountId) {
		mId = id;
		mLabel = label;
		mSortId = sortId;
		mAccountId = accountId;
	}
	
	public void setId(String id) {
		mId = id;
	}
	
	public String getId() {
		return mId;
	}
	
	public void setLabel(String label) {
		mLabel = label;
	}
	
	public String getLabel() {
		return mLabel;
	}
	
	public void setSortId(String sortId) {
		mSortId = sortId;
	}
	
	public String getSortId() {
		return mSortId;
	}
	
	public void setAccountId(String accountId) {
		mAccountId = accountId;
	}
	
	public String getAccountId() {
		return mAccountId;
	}
}
