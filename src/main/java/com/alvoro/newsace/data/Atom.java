/*
 * Holds one article read from the local database. The cursor constructor copies named columns
 * through the setters, and several setters derive extra state as they store a value: the alternate
 * link loses its trailing fragment, the comma-separated tag string sets the read, starred and
 * saved flags, and the origin URL yields the host name. Media and fresh flag values are fetched on
 * demand from the DbMgr singleton by the article id, so mId must be set before those calls. The
 * content-type and podcast checks both classify the alternate type by substring.
 */
package com.alvoro.newsace.data;

import android.database.Cursor;
import android.text.TextUtils;

import com.alvoro.newsace.trans.DbMgr;

import java.net.URL;
import java.util.ArrayList;

public class Atom
{
    /**
     * Key for every DbMgr lookup in this class; it stays empty until a constructor or setId sets
     * it.
     */
    private String mId = "";

    private String mFeedId = "";

    private long   mCrawlTimeMsec = 0;

    private long   mTimeStampUsec = 0;

    private String mTitle = "";

    private long   mPublished = 0;

    private long   mUpdated = 0;

    private String mAlternateType = "";

    private String mAlternateLink = "";

    private String mTag = "";

    private String mAuthor = "";

    private String mPlainContent = "";

    private int    mEnhanceMode = 0;

    private String mOriginTitle = "";

    private String mOriginUrl = "";
    
    private String mOriginStreamId = "";

    private boolean mIsStar = false;
    
    private boolean mIsSaved = false;

    private boolean mIsRead = false;

    /**
     * Values for the enhance mode, which the cursor constructor reads from the IsEnhanced column.
     */
    public static final int ATOM_ENHANCED_NOTYET        = 0;
    public static final int ATOM_ENHANCED_DONE          = 1;
    public static final int ATOM_ENHANCED_PROCESSING    = 2;

    /**
     * Results of getContentType; NONE is returned when the alternate type matches neither the text
     * test nor the audio test.
     */
    public static final int ATOM_CONTENTTYPE_NONE = -1;
    public static final int ATOM_CONTENTTYPE_HTML    = 0;
    public static final int ATOM_CONTENTTYPE_AUDIO    = 1;
    
    public Atom() {
    }

    /**
     * Takes the id from the Id column and delegates, so the cursor must already sit on a row.
     */
    public Atom(Cursor cursor) {
        this(cursor, cursor.getString(cursor.getColumnIndex("Id")));
    }
    /**
     * Each value goes through its setter rather than straight into a field, so derived state is
     * filled: the tag flags, the trimmed link and the host. The feed id and the origin stream id
     * are both read from the OriginStreamId column.
     */
    public Atom(Cursor cursor, String id) {
        mId = id;
        setAlternateLink(cursor.getString(cursor.getColumnIndex("AltLink")));
        setAlternateType(cursor.getString(cursor.getColumnIndex("AltType")));
        setAuthor(cursor.getString(cursor.getColumnIndex("Author")));
        setPlainContent(cursor.getString(cursor.getColumnIndex("PlainContent")));
        setFeedId(cursor.getString(cursor.getColumnIndex("OriginStreamId")));
        setCrawlTimeMsec(cursor.getLong(cursor.getColumnIndex("CrawlTimeMsec")));
        setEnhanceMode(cursor.getInt(cursor.getColumnIndex("IsEnhanced")));
        setOriginStreamId(cursor.getString(cursor.getColumnIndex("OriginStreamId")));
        setOriginTitle(cursor.getString(cursor.getColumnIndex("OriginTitle")));
        setOriginUrl(cursor.getString(cursor.getColumnIndex("OriginUrl")));
        setPublished(cursor.getLong(cursor.getColumnIndex("Published")));
        setTag(cursor.getString(cursor.getColumnIndex("Tag")));
        setTimeStampUsec(cursor.getLong(cursor.getColumnIndex("TimeStampUsec")));
        setTitle(cursor.getString(cursor.getColumnIndex("Title")));
        setUpdated(cursor.getLong(cursor.getColumnIndex("Updated")));
        setOriginUrl(cursor.getString(cursor.getColumnIndex("OriginUrl")));
    }
    
    
    public void setId(String id)
    {
        mId = id;
    }

    public String getId()
    {
        return mId;
    }

    public void setFeedId(String id)
    {
        mFeedId = id;
    }

    public String getFeedId()
    {
        return mFeedId;
    }

    public void setCrawlTimeMsec(long msec)
    {
        mCrawlTimeMsec = msec;
    }

    public long getCrawlTimeMsec()
    {
        return mCrawlTimeMsec;
    }
    

    public void setTimeStampUsec(long usec)
    {
        mTimeStampUsec = usec;
    }

    public long getTimeStampUsec()
    {
        return mTimeStampUsec;
    }

    public void setTitle(String title)
    {
        mTitle = title;
    }

    public String getTitle()
    {
        return mTitle;
    }

    /**
     * False for both null and empty, since setTitle accepts null.
     */
    public boolean hasTitle() {
        return (mTitle != null) && (mTitle.length() > 0);
    }
    
    public void setPublished(long published) {
        mPublished = published;
    }

    public long getPublished()
    {
        return mPublished;
    }

    public void setUpdated(long updated)
    {
        mUpdated = updated;
    }

    public long getUpdated()
    {
        return mUpdated;
    }

    public void setAlternateType(String type)
    {
        mAlternateType = type;
    }

    public String getAlternateType()
    {
        return mAlternateType;
    }

    /**
     * Cuts everything from the last '#', so "a/b#c" becomes "a/b". A '#' at index 0 is kept
     * because pos must be above 0, and null is stored as is.
     */
    public void setAlternateLink(String href)
    {
        int pos = (href == null) ? -1 : href.lastIndexOf('#');
        if (pos > 0)
            mAlternateLink = href.substring(0, pos);
        else
            mAlternateLink = href;
    }

    public String getAlternateLink() { return mAlternateLink; }

    /**
     * The flags are cleared first so that a tag string without a token turns it off. For example,
     * "starred,read" sets read and star and leaves saved false. Tokens must match exactly with no
     * trimming, so "read, starred" sets only read.
     */
    public void setTag(String tag) {
        mTag = tag;
        mIsRead = false;
        mIsStar = false;
        mIsSaved = false;

        // A null or empty tag leaves all three flags false.
        if (TextUtils.isEmpty(mTag)) return;
        String[] tmpTagList = mTag.split(",");
        for (String spiltedTag : tmpTagList) {
            if (spiltedTag.equals("read")) {
                mIsRead = true;
            } else if (spiltedTag.equals("starred")) {
                mIsStar = true;
            } else if (spiltedTag.equals("saved")) {
                mIsSaved = true;
            }
        }
    }

    public String getTag() {
        return mTag;
    }
    public void setAuthor(String author)
    {
        mAuthor = author;
    }
    public String getAuthor() { return mAuthor; }

    public void setPlainContent(String plain)
    {
        mPlainContent = plain;
    }

    public String getPlainContent() { return mPlainContent; }

    /**
     * Counts the characters of the stored content, so the content must be non-null here.
     */
    public int getPlainContentLength()
    {
        return mPlainContent.length();
    }

    public void setEnhanceMode(int mode)
    {
        mEnhanceMode = mode;
    }

    public int getEnhanceMode()
    {
        return mEnhanceMode;
    }

    public void setOriginTitle(String title)
    {
        mOriginTitle = title;
    }

    public String getOriginTitle() { return mOriginTitle; }

    /**
     * Stores the URL and, when it is non-empty and parses as a URL, also sets the host. An empty
     * URL or a parse failure leaves the previous host unchanged, and the exception is swallowed.
     */
    public void setOriginUrl(String url)
    {
        mOriginUrl = url;
        try {
            if (!TextUtils.isEmpty(mOriginUrl)) {
                URL originUrl = new URL(mOriginUrl);
                setHost(originUrl.getHost());
            }
        } catch (Exception e) {}
    }

    public String getOriginUrl() { return mOriginUrl; }
    public void setOriginStreamId(String streamId)
    {
        mOriginStreamId = streamId;
    }

    public String getOriginStreamId() { return mOriginStreamId; }

    public boolean isRead() {
        return mIsRead;
    }
    
    public void setRead(boolean isRead) {
        mIsRead = isRead;
    }

    public boolean isStar() {
        return mIsStar;
    }
    
    public void setStar(boolean isStar) {
        mIsStar = isStar;
    }
    
    public boolean isSaved() {
        return mIsSaved;
    }
    
    public void setSaved(boolean isSaved) {
        mIsSaved = isSaved;
    }

    /**
     * Queries the database on each call; nothing is cached in this object.
     */
    public int getMediaCount() {
        return DbMgr.getInstance().atomGetMediaCount(mId);
    }
    
    public ArrayList<Media> getMediaList() {
        return DbMgr.getInstance().getMediaList(mId);
    }
    /**
     * The checks are case-insensitive and run in order: "text/html" gives HTML and "audio/mpeg"
     * gives AUDIO. A type containing both "text" and "audio" yields HTML because text is tested
     * first.
     */
    public int getContentType()
    {
        int ret = ATOM_CONTENTTYPE_NONE;
        
        if (getAlternateType().toLowerCase().contains("text")) {
            ret = ATOM_CONTENTTYPE_HTML;
        } else if (getAlternateType().toLowerCase().contains("audio")
                || getAlternateType().toLowerCase().contains("mp3")) {
            ret = ATOM_CONTENTTYPE_AUDIO;
        }
        return ret;
    }

    /**
     * Loads the article from DbMgr by id and then classifies it, so each call reads the database.
     */
    public static int getContentType(String atomId)
    {
        Atom atom = DbMgr.getInstance().getAtom(atomId);
        return atom.getContentType();
    }
    /**
     * Host name derived by setOriginUrl; it stays empty until a URL parses.
     */
    private String mHost = "";

    public void setHost(String host) {
        mHost = host;
    }

    public String getHost() {
        return mHost;
    }

    /**
     * Uses the same audio-or-mp3 test as getContentType, guarded so that a null or empty type
     * gives false.
     */
    public boolean isPodCast() {
        return (!TextUtils.isEmpty(mAlternateType) && (mAlternateType.toLowerCase().contains("audio") 
                || mAlternateType.toLowerCase().contains("mp3")));
    }

    /**
     * These refresh methods overwrite the flags parsed from the tag with the database's current
     * answer for mId.
     */
    public void updateStarStatus() {
        mIsStar = DbMgr.getInstance().isAtomStar(mId);
    }

    public void updateSavedStatus() {
        mIsSaved = DbMgr.getInstance().isAtomSaved(mId);
    }

    public void updateReadStatus() {
        mIsRead = DbMgr.getInstance().isAtomRead(mId);
    }

}
