/*
 * Describes one media file attached to an article: its URL, local and thumbnail paths, type code,
 * size, retry count and download state. It can be built empty, from every field, or from a URL
 * alone. In the URL case the stored values are copied from the DbMgr record for that URL.
 */
package com.alvoro.newsace.data;

import com.alvoro.newsace.trans.DbMgr;

public class Media
{

    private String mUrl = null;

    private String mLocalPath = null;

    private String mThumbPath = null;

    private String mAtomId = null;

    private int    mIndex = 0;

    private int    mType = 0;

    private int    mWidth = 0;

    private int    mHeight = 0;

    private int    mRetry = 0;

    /**
     * Starts as DOWNLOAD rather than NOTYET for both the empty and the URL constructors; only the
     * full constructor sets another state.
     */
    private int    mState = MEDIA_STATE_DOWNLOAD;
    
    /**
     * Type codes held in mType.
     */
    public static final int MEDIA_UNKNOWN        = -1;
    public static final int MEDIA_IMAGE          = 1;
    public static final int MEDIA_VIDEO          = 2;
    public static final int MEDIA_PODCAST_VIDEO  = 3;
    public static final int MEDIA_FLASH_VIDEO    = 4;
    public static final int MEDIA_PODCAST_AUDIO  = 5;

    /**
     * State codes held in mState.
     */
    public static final int MEDIA_STATE_NOTYET = 0;
    public static final int MEDIA_STATE_DOWNLOAD = 1;
    public static final int MEDIA_STATE_INVALID = 2;
    public static final int MEDIA_STATE_DOWNLOADING = 3;

    public Media()
    {
    }
    /**
     * When DbMgr has no record for the URL, every field except the URL keeps its default. Index
     * and state are never copied from the stored record, so they stay 0 and DOWNLOAD.
     */
    public Media(String mediaUrl){
        mUrl = mediaUrl;
        Media media = DbMgr.getInstance().getMedia(mUrl);
        if (media != null) {
            mLocalPath = media.getLocalPath();
            mThumbPath = media.getThumbPath();
            mAtomId = media.getAtomId();
            mType = media.getType();
            mWidth = media.getWidth();
            mHeight = media.getHeight();
            mRetry = media.getRetry();
        }
    }

    public Media(String url, String localPath, String thumbPath, String atomId, int index, int type,
                 int w, int h, int retry, int state) {
        mUrl = url;
        mIndex = index;
        
        mLocalPath = localPath;
        mThumbPath = thumbPath;
        mAtomId = atomId;
        mType = type;
        mWidth = w;
        mHeight = h;
        mRetry = retry;
        mState = state;
    }

    public String getUrl() { return mUrl; }

    public String getLocalPath() { return mLocalPath;}

    public String getThumbPath() { return mThumbPath; }

    public String getAtomId() { return mAtomId; }

    public int getType() { return mType; }

    public int getIndex() { return mIndex; }

    public int getWidth() { return mWidth; }

    public int getHeight() { return mHeight; }

    public int getRetry() { return mRetry; }

    public int getState() { return mState; }

}
