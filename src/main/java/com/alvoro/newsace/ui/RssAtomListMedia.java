/*
 * Holds one atom's media as read from DbMgr: the images stay in a list, and a non-image entry is
 * kept apart as the video. getMedia cycles through the images round-robin and records when it was
 * called. canUpdateMedia is true only when there are at least two images and more than
 * MEDIA_UPDATE_THRESHOLD ms have passed since that call, so callers rotate images at most once per
 * threshold.
 */
package com.alvoro.newsace.ui;

import com.alvoro.newsace.data.Media;
import com.alvoro.newsace.trans.DbMgr;

import java.util.ArrayList;

public class RssAtomListMedia {
    /**
     * In milliseconds, so images rotate at most once every two seconds.
     */
    public final static long MEDIA_UPDATE_THRESHOLD = 2000;
    private ArrayList<Media> mMediaList;
    private Media mVideoMedia;
    private int mMediaIndex;
    private String mAtomId;
    private long mLastMediaUpdateTime = 0;
    
    public RssAtomListMedia(String atomId) {
        mAtomId = atomId;
        mVideoMedia = null;
        updateMediaList();
        mMediaIndex = 0;
    }
    
    public void updateMediaList() {
        mMediaList = null;
        mMediaList = DbMgr.getInstance().getMediaList(mAtomId);
        
        // keep only images in the list, remember a non-image media as the video
        for (int i = mMediaList.size() - 1; i >= 0; i--) {
            if (mMediaList.get(i).getType() != Media.MEDIA_IMAGE) {
                mVideoMedia = mMediaList.remove(i);
            }
        }
    }
    
    public String getAtomId() {
        return mAtomId;
    }

    public int size() {
        return (mMediaList == null) ? 0: mMediaList.size();
    }

    /**
     * Callers check size() > 0 first, as the adapter does; the modulo wraps a stale index, so with
     * 3 images, index 5 becomes 2.
     */
    public Media getMedia() {
        mLastMediaUpdateTime = System.currentTimeMillis();
        mMediaIndex %= mMediaList.size();
        return mMediaList.get(mMediaIndex++);
    }

    public boolean hasVideo() {
        return mVideoMedia != null;
    }
    
    public Media getVideo() {
        return mVideoMedia;
    }
    
    /**
     * Whether there are several images and the last one was taken longer ago than the threshold.
    */
    public boolean canUpdateMedia() {
        // False for zero or one image. With two images and the last getMedia call 2,500 ms ago,
        // 2,500 > 2,000, so it returns true.
        return (size() >= 2 && (System.currentTimeMillis() - mLastMediaUpdateTime > MEDIA_UPDATE_THRESHOLD));
    }
}
