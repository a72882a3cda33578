/*
 * Models a bundle of feeds with a title, an id, an added flag and its list of member feeds, each
 * tracking its own subscribed state. Plain holder; its fields stay null until they are set.
 */
package com.alvoro.newsace.data;

import java.util.ArrayList;

public class BundleItem {
    /**
     * Inner, non-static class, so each BundleFeed must be created from a BundleItem instance, as
     * in outer.new BundleFeed(...).
     */
    public class BundleFeed {
        private String id = null;
        private String title = null;
        private boolean isAdded = false;

        public BundleFeed(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public boolean isSubscribed() {
            return this.isAdded;
        }

        public void setIsSubscribed(boolean isAdded) {
            this.isAdded = isAdded;
        }
    }

    private String mTitle = null;
    private String mId = null;
    private boolean mIsAdded = false;

    /**
     * Null until setBundleFeeds is called. getFeeds returns this same list object, so changes made
     * through it affect this item.
     */
    private ArrayList<BundleFeed> mFeeds = null;

    public String getTitle() { return mTitle; }
    public String getId() { return mId; }
    public boolean isAdded() { return mIsAdded; }
    public ArrayList<BundleFeed> getFeeds() { return mFeeds; }

    public void setTitle(String str) { mTitle = str; }
    public void setId(String str) { mId = str; }
    public void setIsAdded(boolean added) { mIsAdded = added; }
    public void setBundleFeeds(ArrayList<BundleFeed> feeds) { mFeeds = feeds; }

}
