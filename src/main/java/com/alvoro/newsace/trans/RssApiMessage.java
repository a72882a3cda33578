/*
 * Carries an account id, a feed id, an atom id, an extra string and an extra integer as one
 * message object; the fields are set only in the constructors. getUserAccount looks up the account
 * through DbMgr on every call.
 */
package com.alvoro.newsace.trans;

import com.alvoro.newsace.data.UserInfo;

public class RssApiMessage
{
	private String mAccountId;
	private String mFeedId;
	private String mAtomId;
	private String mExtraStr;
	private int mExtraInt;
	
	/**
	 * The single-argument form leaves the other ids and the extra string null and the integer 0.
	 */
	public RssApiMessage(String accountId)
	{
		mAccountId = accountId;
		
		mAtomId = mFeedId = null;
		mExtraStr = null;
		mExtraInt = 0;
	}
	
	public RssApiMessage(String accountId, String feedId, String atomId, String extraStr, int extraInt)
	{
		mAccountId = accountId;
		mFeedId = feedId;
		mAtomId = atomId;
		mExtraStr = extraStr;
		mExtraInt = extraInt;
	}
	
	public String getAccountId()
	{
		return mAccountId;
	}
	
	public String getFeedId()
	{
		return mFeedId;
	}
	
	public String getAtomId()
	{
		return mAtomId;
	}
	
	public String getExtraStr()
	{
		return mExtraStr;
	}
	
	public int getExtraInt()
	{
		return mExtraInt;
	}
	
	public UserInfo getUserAccount()
	{
		return DbMgr.getInstance().getUserAccount(mAccountId);
	}
}
