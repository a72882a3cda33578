/*
 * Immutable entry for one feed in a schedule, sorted first by type code (folder, then user feed,
 * then recommendation) and then by title.
 */
package com.alvoro.newsace.data;

public class ScheduleFeedInfo implements Comparable<ScheduleFeedInfo> {

    public static final int SCHEDULE_FEED_TYPE_USER_FOLDER = 1;
    public static final int SCHEDULE_FEED_TYPE_USER_FEED = 2;
    public static final int SCHEDULE_FEED_TYPE_RECOMMEND = 3;
    private String mFeedId;
    private String mFeedTitle;
    private int mFeedType;

    public ScheduleFeedInfo(String feedId, String feedTitle, int feedType) {
        mFeedId = feedId;
        mFeedTitle = feedTitle;
        mFeedType = feedType;
    }

    public String getId() {
        return mFeedId;
    }

    public String getTitle() {
        return mFeedTitle;
    }

    public int getFeedType() {
        return mFeedType;
    }

    @Override
    public int compareTo(ScheduleFeedInfo another) {
        // Equal types compare titles, which must be non-null. Otherwise the lower type code sorts
        // first, so a folder (1) comes before a recommend entry (3).
        return mFeedType == another.getFeedType() ? mFeedTitle.compareTo(another.getTitle()) : mFeedType < another.getFeedType() ? -1 : 1 ;
    }
}
