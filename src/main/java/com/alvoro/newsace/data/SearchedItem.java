/*
 * One search result holding a title, a snippet, a feed id and a subscribed flag, all changeable
 * after construction.
 */
package com.alvoro.newsace.data;

import com.alvoro.newsace.ui.Util;

public class SearchedItem
{

    private String mTitle = null;

    private String mSnippet = null;

    private String mFeedId = null;

    private boolean mIsSubscribed = false;

    /**
     * Only the constructor passes the title through Util.getPlainTextFromHtml; setTitle stores its
     * argument unchanged.
     */
    public SearchedItem(String title)
    {
        mTitle = Util.getPlainTextFromHtml(title);
    }

    public String getTitle()
    {
        return mTitle;
    }

    public String getSnippet() { return mSnippet; }

    public String getFeedId() { return mFeedId; }

    public boolean isSubscribed() {return mIsSubscribed; }

    public void setIsSubscribed(boolean isSubscribed) { mIsSubscribed = isSubscribed; }

    public void setFeedId(String mFeedId)
    {
        this.mFeedId = mFeedId;
    }

    public void setSnippet(String mSnippet) { this.mSnippet = mSnippet; }

    public void setTitle(String mTitle) { this.mTitle = mTitle; }
}
