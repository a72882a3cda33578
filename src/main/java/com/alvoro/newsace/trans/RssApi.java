package com.alvoro.newsace.trans;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.alvoro.newsace.NewsAce;
import com.alvoro.newsace.data.Atom;
import com.alvoro.newsace.data.Media;
import com.alvoro.newsace.data.Subscription;
import com.alvoro.newsace.data.UserInfo;
import com.alvoro.newsace.ui.Util;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches RSS 2.0 / RSS 1.0 / Atom feeds, stores their items page by page through DbMgr and reports
 * to the screens' handlers. A feed's id is its URL ("feed/" + URL for the Baidu tab). The account's
 * subscriptions, folders and item states all live in DbMgr.
 *
 * Message codes (obj is an RssApiMessage(account, feed, atom, extra, int), except 60: a Boolean):
 * 26 list replaced or newer items on top, 27 one page stored, 28 older page appended, 29 network
 * error, 30 not a feed, 31 no older items, 32 media ready (or "invalid"), 33 media of the newest
 * atom ready, 56 enhanced content ready, 60 network state, 61 podcast download started.
 */
public class RssApi
{
	private static final String TAG = "NewsAce/RssApi";

	private static final int MSG_LIST_UPDATED		= 26;
	private static final int MSG_PAGE_STORED			= 27;
	private static final int MSG_OLDER_APPENDED		= 28;
	private static final int MSG_ERR_NETWORK			= 29;
	private static final int MSG_ERR_PARSE			= 30;
	private static final int MSG_NO_OLDER_ITEMS		= 31;
	private static final int MSG_MEDIA_UPDATED		= 32;

	/** Atoms stored between two 27 messages. */
	private static final int PAGE_SIZE = 10;

	private static final String BAIDU_HOST = "news.baidu.com";

	private static RssApi mInstance = null;

	private Context mContext;
	private final CopyOnWriteArrayList<Handler> mHandlerList = new CopyOnWriteArrayList<Handler>();
	private volatile int mLastErrCode = 0;

	private volatile Thread mThread = null;
	private final LinkedBlockingQueue<Request> mQueue = new LinkedBlockingQueue<Request>();
	private final HashSet<String> mPendingKeys = new HashSet<String>();
	private final Object mStoreLock = new Object();


	private static class Request
	{
		UserInfo user;
		Subscription sub;
		String key;
	}

	/** Thrown by a fetch with the error code (29 or 30) to report. */
	static class FeedException extends Exception
	{
		final int code;

		FeedException(int code, String msg)
		{
			super(msg);
			this.code = code;
		}
	}

	/** One parsed item: the Atom columns plus its HTML and media (url, Media type). */
	static class FeedItem
	{
		Atom atom = new Atom();
		String link = "";
		String base = "";
		String html = "";
		long dateMsec = 0;
		long updatedMsec = 0;
		ArrayList<String> mediaUrls = new ArrayList<String>();
		ArrayList<Integer> mediaTypes = new ArrayList<Integer>();
		ArrayList<String> mediaPaths = new ArrayList<String>();

		void addMedia(String url, int type)
		{
			if (TextUtils.isEmpty(url) || mediaUrls.contains(url))
				return;
			mediaUrls.add(url);
			mediaTypes.add(type);
		}
	}

	static class ParsedFeed
	{
		String title = "";
		String link = "";
		ArrayList<FeedItem> items = new ArrayList<FeedItem>();

		boolean isPodcast()
		{
			for (FeedItem item : items) {
				if (item.atom.isPodCast())
					return true;
			}
			return false;
		}
	}

	private RssApi(Context context)
	{
		mContext = context;
	}

	/** Keeps one instance (screens hold it); a new application context replaces the old one. */
	public static void init(Context context)
	{
		if (mInstance == null)
			mInstance = new RssApi(context);
		else
			mInstance.mContext = context;
	}

	public static RssApi getInstance()
	{
		return mInstance;
	}

	// ------------------------------------------------------------------ worker thread

	/** Starts the request thread unless it is alive. */
	public synchronized void runSyncThread()
	{
		if (mThread != null && mThread.isAlive())
			return;

		mThread = new Thread(new Runnable() {
			public void run()
			{
				processRequests();
			}
		}, "RssApi");
		mThread.setDaemon(true);
		mThread.start();
	}

	/** Stops the request thread and drops the queued requests. */
	public synchronized void stopThread()
	{
		mQueue.clear();
		synchronized (mPendingKeys) {
			mPendingKeys.clear();
		}
		if (mThread != null) {
			mThread.interrupt();
			mThread = null;
		}
	}

	private void processRequests()
	{
		// a stopped thread leaves the loop even when a new one has been started meanwhile
		while (mThread == Thread.currentThread()) {
			Request req;
			try {
				req = mQueue.take();
			} catch (InterruptedException e) {
				break;
			}
			try {
				fetchAtoms(req.user, req.sub, true, 0, false);
			} catch (Exception e) {
				Log.e(TAG, "request failed: " + req.key, e);
			} finally {
				synchronized (mPendingKeys) {
					mPendingKeys.remove(req.key);
				}
			}
		}
	}

	// ------------------------------------------------------------------ handler bus

	public void addHandler(Handler handler)
	{
		mHandlerList.addIfAbsent(handler);
	}

	public void removeHandler(Handler handler)
	{
		mHandlerList.remove(handler);
	}

	public void SendMessageToHandler(int what, Object obj)
	{
		for (Handler h : mHandlerList)
			h.obtainMessage(what, obj).sendToTarget();
	}

	/** Sends 32 with the path "invalid" to every (account, feed) that holds the media's atom. */
	public void sendInvalidMediaNotification(Media media)
	{
		Cursor c = DbMgr.getInstance().getMediaOwnerList(media.getAtomId(), media.getUrl());
		if (c == null)
			return;
		try {
			while (c.moveToNext()) {
				String accountId = c.getString(c.getColumnIndex("AccountId"));
				String feedId = c.getString(c.getColumnIndex("FeedId"));
				SendMessageToHandler(MSG_MEDIA_UPDATED, new RssApiMessage(accountId, feedId,
						media.getAtomId(), "invalid", media.getType()));
			}
		} finally {
			c.close();
		}
	}

	public int getLastErrCode()
	{
		return mLastErrCode;
	}

	// ------------------------------------------------------------------ fetching

	/**
	 * Queues a request for the items after those stored (at most one per account and feed) and
	 * returns at once. The result comes as 27 per stored page, then 26 or 28, or 29/30/31.
	 */
	public void getNextAtomList(UserInfo user, Subscription sub)
	{
		Request req = new Request();
		req.user = user;
		req.sub = sub;
		req.key = getEmail(user, sub) + "\n" + sub.getFeedId();
		synchronized (mPendingKeys) {
			if (!mPendingKeys.add(req.key))
				return;
		}
		mQueue.offer(req);
		runSyncThread();
	}

	/** Fetches the first page before returning: the items are in DbMgr on return. */
	public boolean getNextAtomListNow(UserInfo user, Subscription sub)
	{
		return fetchAtomsNow(user, sub, 0, false);
	}

	/** Scheduled download: fetches the newest items. */
	public boolean getNextAtomListNow(UserInfo user, Subscription sub, boolean isScheduled)
	{
		return fetchAtomsNow(user, sub, 0, false);
	}

	/**
	 * Scheduled podcast download: stores at most pageCount pages of the newest items and, with
	 * queueEnclosures, queues their enclosures for MediaMgr (state 3).
	 */
	public boolean getNextAtomListNow(UserInfo user, Subscription sub, int pageCount, boolean isScheduled, boolean queueEnclosures)
	{
		return fetchAtomsNow(user, sub, pageCount, queueEnclosures);
	}

	/** Runs the fetch on a worker thread when called on the UI thread, and waits for it. */
	private boolean fetchAtomsNow(final UserInfo user, final Subscription sub, final int pageCount, final boolean queueEnclosures)
	{
		if (Looper.myLooper() != Looper.getMainLooper())
			return fetchAtoms(user, sub, false, pageCount, queueEnclosures);

		final boolean[] result = new boolean[1];
		Thread t = new Thread(new Runnable() {
			public void run()
			{
				result[0] = fetchAtoms(user, sub, false, pageCount, queueEnclosures);
			}
		}, "RssApi-now");
		t.start();
		try {
			t.join();
		} catch (InterruptedException e) {
			return false;
		}
		return result[0];
	}

	/**
	 * Stores the feed's new items and reports them. A request for older items (isMore) of a feed
	 * that already has stored items and a continuation answers 31: a feed serves no pages beyond
	 * its document. An empty continuation asks for the newest items again. Folders
	 * (type 4, or any id that is no URL, such as "~name~") do this for each member feed; saved,
	 * starred and read are local lists.
	 */
	private boolean fetchAtoms(UserInfo user, Subscription sub, boolean isMore, int pageCount, boolean queueEnclosures)
	{
		String email = getEmail(user, sub);
		String feedId = sub.getFeedId();

		if (sub.isSavedFeed() || sub.isStarredFeed() || sub.isReadFeed()) {
			if (isMore)
				sendResult(MSG_NO_OLDER_ITEMS, email, feedId);
			return true;
		}

		ArrayList<Subscription> feeds = new ArrayList<Subscription>();
		if (sub.getType() == Subscription.TYPE_FOLDER || !isFeedUrl(feedId)) {
			for (Subscription member : DbMgr.getInstance().getSubscriptionListByTag(user, feedId)) {
				if (member.getType() != Subscription.TYPE_FOLDER && isFeedUrl(member.getFeedId()))
					feeds.add(member);
			}
		} else {
			feeds.add(sub);
		}

		long prevNewest = getNewestTimeStamp(email, feedId);
		int stored = 0;
		long newest = 0;
		int errCode = 0;
		for (Subscription feed : feeds) {
			if (isMore && feed.hasContinuation() && hasStoredAtoms(email, feed.getFeedId()))
				continue;
			try {
				long[] result = storeFeed(user, email, feed, feedId, pageCount, queueEnclosures);
				stored += (int) result[0];
				newest = Math.max(newest, result[1]);
			} catch (FeedException e) {
				Log.e(TAG, "fetch failed: " + feed.getFeedId() + ": " + e.getMessage());
				errCode = e.code;
			}
		}

		if (stored == 0 && errCode != 0) {
			mLastErrCode = errCode;
			sendResult(errCode, email, feedId);
			return false;
		}

		if (stored > 0) {
			sendResult((prevNewest > 0 && newest > prevNewest) ? MSG_LIST_UPDATED : MSG_OLDER_APPENDED, email, feedId);
		} else if (isMore) {
			sendResult(MSG_NO_OLDER_ITEMS, email, feedId);
		}
		return true;
	}

	/**
	 * Fetches one feed and stores its new items (newest first), sending 27 under msgFeedId after
	 * each page. Returns {new items stored, newest stored TimeStampUsec}.
	 */
	private long[] storeFeed(UserInfo user, String email, Subscription sub, String msgFeedId, int pageCount,
			boolean queueEnclosures) throws FeedException
	{
		String feedId = sub.getFeedId();
		ParsedFeed feed = fetchFeed(getFeedUrl(feedId));
		DbMgr db = DbMgr.getInstance();
		long now = System.currentTimeMillis();

		ArrayList<FeedItem> items = feed.items;
		Collections.sort(items, new Comparator<FeedItem>() {
			public int compare(FeedItem a, FeedItem b)
			{
				long x = a.atom.getTimeStampUsec(), y = b.atom.getTimeStampUsec();
				return x < y ? 1 : (x > y ? -1 : 0);
			}
		});

		long stored = 0;
		long newest = 0;
		synchronized (mStoreLock) {
			HashSet<String> known = getStoredAtomIds(email, feedId);
			int limit = pageCount > 0 ? pageCount * PAGE_SIZE : Integer.MAX_VALUE;
			int inPage = 0;
			for (FeedItem item : items) {
				if (stored >= limit)
					break;
				Atom atom = item.atom;
				if (known.contains(atom.getId()))
					continue;
				known.add(atom.getId());

				atom.setFeedId(feedId);
				atom.setOriginStreamId(feedId);
				atom.setOriginTitle(TextUtils.isEmpty(feed.title) ? sub.getTitle() : feed.title);
				atom.setOriginUrl(TextUtils.isEmpty(feed.link) ? getFeedUrl(feedId) : feed.link);
				atom.setCrawlTimeMsec(now);

				// another copy of this atom (other account or feed) keeps its state, media and HTML
				Atom copy = db.getAtom(atom.getId());
				if (copy != null) {
					atom.setTag(copy.getTag());
					atom.setEnhanceMode(copy.getEnhanceMode());
				}
				db.updateAtom(email, feedId, atom);
				if (copy == null) {
					storeMedia(item, queueEnclosures);
					writeHtmlCache(item);
				}

				stored++;
				newest = Math.max(newest, atom.getTimeStampUsec());
				if (++inPage == PAGE_SIZE) {
					inPage = 0;
					sendResult(MSG_PAGE_STORED, email, msgFeedId);
				}
			}
			if (inPage > 0)
				sendResult(MSG_PAGE_STORED, email, msgFeedId);
		}

		sub.setUpdatedTime(now);
		sub.setCheckLatestTime(now);
		sub.setContinuation(Long.toString(now));
		sub.setUnreadCount(db.getUnreadCount(email, feedId));
		if (sub.getPodcastType() == Subscription.PODCAST_UNKNOWN)
			sub.setPodcastType(feed.isPodcast() ? Subscription.PODCAST_TRUE : Subscription.PODCAST_FALSE);
		if (TextUtils.isEmpty(sub.getTitle()))
			sub.setTitle(feed.title);
		if (user != null && db.isSubscriptionExist(user, feedId, sub.getType()))
			db.updateSubscription(user, sub);

		return new long[] { stored, newest };
	}

	/**
	 * Media rows (state 0, pending) with their local paths: a file in the files dir for images and
	 * enclosures, the page URL for video pages (MediaMgr turns it into the embed URL).
	 */
	private void storeMedia(FeedItem item, boolean queueEnclosures)
	{
		DbMgr db = DbMgr.getInstance();
		for (int i = 0; i < item.mediaUrls.size(); i++) {
			String url = item.mediaUrls.get(i);
			int type = item.mediaTypes.get(i);
			String localPath = (type == Media.MEDIA_VIDEO) ? url : getMediaFilePath(type == Media.MEDIA_IMAGE ? null : url);
			int state = (queueEnclosures && type == Media.MEDIA_PODCAST_AUDIO) ? Media.MEDIA_STATE_DOWNLOADING : Media.MEDIA_STATE_NOTYET;
			db.updateMedia(item.atom.getId(), i, url, localPath, type, 0, 0, 0, state);
			item.mediaPaths.add(localPath);
		}
	}

	/** A new file name in the files dir; enclosures keep their extension. */
	private String getMediaFilePath(String url)
	{
		String ext = "";
		if (url != null) {
			Matcher m = Pattern.compile("\\.([A-Za-z0-9]{2,4})(?:[?#].*)?$").matcher(url);
			if (m.find())
				ext = "." + m.group(1).toLowerCase(Locale.US);
		}
		return DbMgr.newLocalPath(mContext, ext);
	}

	/**
	 * Writes the item's HTML to the atom's cache file. Each image gets the id of its media file
	 * name, which the atom view uses to swap in the downloaded copy.
	 */
	private void writeHtmlCache(FeedItem item)
	{
		String fileName = Util.getAtomHtmlCacheFileName(item.atom.getId());
		if (TextUtils.isEmpty(fileName) || TextUtils.isEmpty(item.html))
			return;

		StringBuffer body = new StringBuffer();
		Matcher img = IMG_SRC.matcher(item.html);
		while (img.find()) {
			String tag = img.group();
			String src = getAttribute(tag, "src");
			String url = resolveUrl(item.base, src);
			int index = (url == null) ? -1 : item.mediaUrls.indexOf(url);
			if (index >= 0 && item.mediaTypes.get(index) == Media.MEDIA_IMAGE && index < item.mediaPaths.size()) {
				String id = new File(item.mediaPaths.get(index)).getName();
				tag = tag.replaceFirst("(?i)\\sid\\s*=\\s*(\"[^\"]*\"|'[^']*')", "");
				tag = "<img id=\"" + id + "\"" + tag.substring(4);
			}
			if (src != null && url != null && !url.equals(src))
				tag = tag.replaceFirst("(?i)(\\ssrc\\s*=\\s*)(\"[^\"]*\"|'[^']*'|[^\\s>]+)",
						"$1\"" + Matcher.quoteReplacement(TextUtils.htmlEncode(url)) + "\"");
			img.appendReplacement(body, Matcher.quoteReplacement(tag));
		}
		img.appendTail(body);

		String title = TextUtils.htmlEncode(item.atom.getTitle() == null ? "" : item.atom.getTitle());
		String html = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">"
				+ "<title>" + title + "</title></head>\n<body><div>\n" + body + "\n</div></body></html>";
		try {
			File file = new File(fileName);
			if (file.getParentFile() != null && !file.getParentFile().exists())
				file.getParentFile().mkdirs();
			Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
			try {
				out.write(html);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "cannot write " + fileName, e);
		}
	}

	// ------------------------------------------------------------------ subscriptions and search

	/**
	 * Checks that the feed answers and parses, and fills an empty title and an unknown podcast
	 * type from it. The caller stores the subscription in DbMgr on true.
	 */
	public boolean addSubscription(UserInfo user, Subscription sub)
	{
		try {
			ParsedFeed feed = fetchFeed(getFeedUrl(sub.getFeedId()));
			if (TextUtils.isEmpty(sub.getTitle()))
				sub.setTitle(feed.title);
			if (sub.getPodcastType() == Subscription.PODCAST_UNKNOWN)
				sub.setPodcastType(feed.isPodcast() ? Subscription.PODCAST_TRUE : Subscription.PODCAST_FALSE);
			return true;
		} catch (FeedException e) {
			Log.e(TAG, "cannot add " + sub.getFeedId() + ": " + e.getMessage());
			mLastErrCode = e.code;
			return false;
		}
	}

	/** The account's list is kept in DbMgr alone: the caller deletes the row on true. */
	public boolean removeSubscription(UserInfo user, Subscription sub)
	{
		return !TextUtils.isEmpty(sub.getFeedId());
	}

	/** The app server's feed search: {"data":[{"title","url","contentSnippet"}]}; null on failure. */
	public String getSearchFeeds(String keyword, UserInfo user, int start)
	{
		try {
			String url = String.format("%s/search?q=%s&start=%d", NewsAce.PREFIX_RECOMMEND_SERVER_URL,
					URLEncoder.encode(keyword, "UTF-8"), start);
			return Util.getFileFromServer(url, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	// ------------------------------------------------------------------ item state

	public boolean setAtomReadStatus(UserInfo user, Atom atom, boolean value)
	{
		DbMgr.getInstance().setAtomTagToken(atom.getId(), Subscription.READ, value);
		atom.setRead(value);
		return true;
	}

	public boolean setAtomStarStatus(UserInfo user, Atom atom, boolean value)
	{
		DbMgr.getInstance().setAtomTagToken(atom.getId(), Subscription.STARRED, value);
		atom.setStar(value);
		return true;
	}

	public boolean setAtomSaveStatus(UserInfo user, Atom atom, boolean value)
	{
		boolean ret = DbMgr.getInstance().setAtomSaveStatus(user, atom.getFeedId(), atom.getId(), value);
		if (ret)
			atom.setSaved(value);
		return ret;
	}

	// ------------------------------------------------------------------ helpers

	private static String getEmail(UserInfo user, Subscription sub)
	{
		return (user != null) ? user.getEmail() : sub.getAccountId();
	}

	private void sendResult(int what, String email, String feedId)
	{
		SendMessageToHandler(what, new RssApiMessage(email, feedId, null, null, 0));
	}

	private static boolean isFeedUrl(String feedId)
	{
		return feedId != null && getFeedUrl(feedId).startsWith("http");
	}

	/** The URL a feed id stands for: the id without its "feed/" prefix. */
	static String getFeedUrl(String feedId)
	{
		return feedId.startsWith("feed/") ? feedId.substring(5) : feedId;
	}

	/** TimeStampUsec of the newest stored atom of the account's feed or list, 0 when none. */
	private static long getNewestTimeStamp(String email, String feedId)
	{
		String newest = DbMgr.getInstance().latestAtomColumn(email, feedId, "TimeStampUsec");
		return (newest == null) ? 0 : Long.parseLong(newest);
	}

	private static boolean hasStoredAtoms(String email, String feedId)
	{
		return DbMgr.getInstance().latestAtomColumn(email, feedId, "Id") != null;
	}

	private static HashSet<String> getStoredAtomIds(String email, String feedId)
	{
		HashSet<String> ids = new HashSet<String>();
		Cursor c = DbMgr.getInstance().getAtomListCursor(email, feedId);
		if (c == null)
			return ids;
		try {
			int col = c.getColumnIndex("Id");
			while (c.moveToNext())
				ids.add(c.getString(col));
		} finally {
			c.close();
		}
		return ids;
	}

	/** GET with up to 5 redirects; the body of a 200 answer, else 29. */
	private static byte[] download(String url, String[] contentType) throws FeedException
	{
		try {
			for (int redirects = 0; ; redirects++) {
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setConnectTimeout(20000);
				conn.setReadTimeout(30000);
				conn.setInstanceFollowRedirects(false);
				if (!TextUtils.isEmpty(NewsAce.mUserAgent))
					conn.setRequestProperty("User-Agent", NewsAce.mUserAgent);
				try {
					int code = conn.getResponseCode();
					String location = conn.getHeaderField("Location");
					if (code >= 300 && code < 400 && location != null && redirects < 5) {
						url = new URL(new URL(url), location).toString();
						continue;
					}
					if (code != HttpURLConnection.HTTP_OK)
						throw new FeedException(MSG_ERR_NETWORK, "HTTP " + code + " " + url);
					contentType[0] = conn.getContentType();
					return Util.readAll(conn.getInputStream());
				} finally {
					conn.disconnect();
				}
			}
		} catch (IOException e) {
			throw new FeedException(MSG_ERR_NETWORK, e.toString());
		}
	}

	static ParsedFeed fetchFeed(String url) throws FeedException
	{
		String[] contentType = new String[1];
		byte[] data = download(url, contentType);
		try {
			return parseFeed(data, contentType[0], url);
		} catch (Exception e) {
			throw new FeedException(MSG_ERR_PARSE, e.toString());
		}
	}

	// ------------------------------------------------------------------ parser

	private static final String NS_CONTENT = "http://purl.org/rss/1.0/modules/content/";
	private static final String NS_DC = "http://purl.org/dc/elements/1.1/";
	private static final String NS_MEDIA = "http://search.yahoo.com/mrss/";

	/** No namespace (RSS 2.0), Atom 1.0 / 0.3 or RSS 1.0. */
	private static boolean isCore(String ns)
	{
		return ns.length() == 0 || ns.equals("http://www.w3.org/2005/Atom") || ns.equals("http://purl.org/atom/ns#")
				|| ns.equals("http://purl.org/rss/1.0/");
	}

	private static String getCharsetParam(String contentType)
	{
		if (contentType == null)
			return null;
		Matcher m = Pattern.compile("charset\\s*=\\s*[\"']?([^\"';\\s]+)", Pattern.CASE_INSENSITIVE).matcher(contentType);
		if (m.find() && Charset.isSupported(m.group(1)))
			return m.group(1);
		return null;
	}

	/**
	 * The charset of a feed document: its byte order mark or XML declaration, else GB2312 for the
	 * Baidu news URL, else the response's charset, else UTF-8.
	 */
	static String getCharset(byte[] data, String contentType, String url)
	{
		if (data.length >= 3 && (data[0] & 0xff) == 0xef && (data[1] & 0xff) == 0xbb && (data[2] & 0xff) == 0xbf)
			return "UTF-8";
		if (data.length >= 2 && (data[0] & 0xff) == 0xfe && (data[1] & 0xff) == 0xff)
			return "UTF-16BE";
		if (data.length >= 2 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xfe)
			return "UTF-16LE";

		String head = new String(data, 0, Math.min(data.length, 512), Charset.forName("ISO-8859-1"));
		Matcher m = Pattern.compile("^\\s*<\\?xml[^>]*?encoding\\s*=\\s*[\"']([A-Za-z0-9._:-]+)[\"']").matcher(head);
		if (m.find() && Charset.isSupported(m.group(1)))
			return m.group(1);

		if (url != null && url.contains("://" + BAIDU_HOST + "/"))
			return "GB2312";

		String charset = getCharsetParam(contentType);
		return charset != null ? charset : "UTF-8";
	}

	/** Parses RSS 2.0, RSS 1.0 and Atom; anything else throws. */
	static ParsedFeed parseFeed(byte[] data, String contentType, String url) throws XmlPullParserException, IOException
	{
		String text = new String(data, getCharset(data, contentType, url));
		if (text.startsWith("\ufeff"))
			text = text.substring(1);

		XmlPullParser p = Xml.newPullParser();
		p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		p.setInput(new StringReader(text));

		p.nextTag();
		String root = p.getName();
		if (!root.equals("rss") && !root.equals("RDF") && !root.equals("feed"))
			throw new XmlPullParserException("not a feed: <" + root + ">");

		ParsedFeed feed = new ParsedFeed();
		ArrayList<String> stack = new ArrayList<String>();
		stack.add(root);
		FeedItem item = null;
		long crawlTime = System.currentTimeMillis();

		while (p.next() != XmlPullParser.END_DOCUMENT) {
			int event = p.getEventType();
			if (event == XmlPullParser.END_TAG) {
				String name = stack.remove(stack.size() - 1);
				if (item != null && (name.equals("item") || name.equals("entry"))) {
					finishItem(item, feed, url, crawlTime);
					feed.items.add(item);
					item = null;
				}
				continue;
			}
			if (event != XmlPullParser.START_TAG)
				continue;

			String name = p.getName();
			String ns = p.getNamespace();
			String parent = stack.get(stack.size() - 1);

			if (name.equals("item") || name.equals("entry")) {
				item = new FeedItem();
				stack.add(name);
			} else if (item == null) {
				// channel or feed level
				boolean top = (parent.equals("channel") || parent.equals("feed")) && isCore(ns);
				if (top && name.equals("title")) {
					feed.title = plainTitle(p);
				} else if (top && name.equals("link")) {
					String href = p.getAttributeValue(null, "href");
					String rel = p.getAttributeValue(null, "rel");
					String link = (href != null) ? href : readInner(p).trim();
					if (href != null)
						readInner(p);
					if (TextUtils.isEmpty(feed.link) && (rel == null || rel.equals("alternate")))
						feed.link = resolveUrl(url, link);
				} else {
					stack.add(name);
				}
			} else if (ns.equals(NS_MEDIA)) {
				String mediaUrl = p.getAttributeValue(null, "url");
				if (name.equals("content")) {
					String type = p.getAttributeValue(null, "type");
					String medium = p.getAttributeValue(null, "medium");
					if ("image".equals(medium) || (type != null && type.startsWith("image/")))
						item.addMedia(resolveUrl(url, mediaUrl), Media.MEDIA_IMAGE);
				} else if (name.equals("thumbnail")) {
					item.addMedia(resolveUrl(url, mediaUrl), Media.MEDIA_IMAGE);
				}
				if (name.equals("group"))
					stack.add(name);
				else
					readInner(p);
			} else if ((!isCore(ns) && !ns.equals(NS_CONTENT) && !ns.equals(NS_DC))
					|| !(parent.equals("item") || parent.equals("entry") || (parent.equals("author") && name.equals("name")))) {
				// other modules, and the children of an entry's source or author
				stack.add(name);
			} else if (name.equals("title")) {
				item.atom.setTitle(plainTitle(p));
			} else if (name.equals("link")) {
				String href = p.getAttributeValue(null, "href");
				String rel = p.getAttributeValue(null, "rel");
				if (href == null) {
					if (TextUtils.isEmpty(item.link))
						item.link = readInner(p).trim();
					else
						readInner(p);
				} else {
					String type = p.getAttributeValue(null, "type");
					readInner(p);
					if ("enclosure".equals(rel))
						addEnclosure(item, resolveUrl(url, href), type);
					else if ((rel == null || rel.equals("alternate")) && TextUtils.isEmpty(item.link))
						item.link = href;
				}
			} else if (name.equals("guid") || name.equals("id")) {
				item.atom.setId(readInner(p).trim());
			} else if (name.equals("encoded") && ns.equals(NS_CONTENT)) {
				item.html = readInner(p);
			} else if (name.equals("content")) {
				item.html = readTextConstruct(p);
			} else if (name.equals("description") || name.equals("summary")) {
				String summary = name.equals("summary") ? readTextConstruct(p) : readInner(p);
				if (TextUtils.isEmpty(item.html))
					item.html = summary;
			} else if (name.equals("pubDate") || name.equals("published") || name.equals("issued")
					|| (name.equals("date") && ns.equals(NS_DC))) {
				long date = parseDate(readInner(p));
				if (item.dateMsec == 0)
					item.dateMsec = date;
			} else if (name.equals("updated") || name.equals("modified")) {
				item.updatedMsec = parseDate(readInner(p));
			} else if ((name.equals("creator") && ns.equals(NS_DC)) || (name.equals("name") && parent.equals("author"))) {
				item.atom.setAuthor(readInner(p).trim());
			} else if (name.equals("author") && ns.length() == 0) {
				// RSS 2.0 author: an e-mail address, maybe with the name in brackets
				String author = readInner(p).trim();
				Matcher m = Pattern.compile("\\((.+)\\)").matcher(author);
				if (TextUtils.isEmpty(item.atom.getAuthor()))
					item.atom.setAuthor(m.find() ? m.group(1) : author);
			} else if (name.equals("enclosure")) {
				addEnclosure(item, resolveUrl(url, p.getAttributeValue(null, "url")), p.getAttributeValue(null, "type"));
				readInner(p);
			} else {
				stack.add(name);
			}
		}
		return feed;
	}

	/**
	 * An audio or video enclosure becomes the atom's alternate (so audio marks a podcast) and a
	 * podcast Media row; an image enclosure becomes an image.
	 */
	private static void addEnclosure(FeedItem item, String url, String type)
	{
		if (TextUtils.isEmpty(url))
			return;
		String mime = (type == null) ? "" : type.toLowerCase(Locale.US);
		if (mime.startsWith("image/")) {
			item.addMedia(url, Media.MEDIA_IMAGE);
			return;
		}
		boolean audio = mime.startsWith("audio/") || (mime.length() == 0 && url.toLowerCase(Locale.US).matches(".*\\.(mp3|m4a|aac|ogg)(\\?.*)?"));
		boolean video = mime.startsWith("video/");
		if (!audio && !video)
			return;
		for (int type2 : item.mediaTypes) {
			if (type2 == Media.MEDIA_PODCAST_AUDIO || type2 == Media.MEDIA_PODCAST_VIDEO)
				return;	// one enclosure per item
		}
		item.atom.setAlternateType(mime.length() > 0 ? mime : "audio/mpeg");
		item.atom.setAlternateLink(url);
		item.mediaUrls.add(0, url);
		item.mediaTypes.add(0, audio ? Media.MEDIA_PODCAST_AUDIO : Media.MEDIA_PODCAST_VIDEO);
	}

	private static final Pattern IMG_SRC = Pattern.compile("<img\\b[^>]*>", Pattern.CASE_INSENSITIVE);
	private static final Pattern FRAME_SRC = Pattern.compile("<(?:iframe|embed)\\b[^>]*>", Pattern.CASE_INSENSITIVE);
	private static final Pattern VIDEO_PAGE = Pattern.compile("(youtube\\.com/|youtu\\.be/|vimeo\\.com/)", Pattern.CASE_INSENSITIVE);

	/** Fills id, link, dates, plain text and the images and video pages of the HTML. */
	private static void finishItem(FeedItem item, ParsedFeed feed, String feedUrl, long crawlTime)
	{
		Atom atom = item.atom;
		item.link = resolveUrl(feedUrl, item.link.trim());
		item.base = TextUtils.isEmpty(item.link) ? feedUrl : item.link;
		if (TextUtils.isEmpty(atom.getAlternateLink()))
			atom.setAlternateLink(item.link == null ? "" : item.link);
		if (TextUtils.isEmpty(atom.getAlternateType()))
			atom.setAlternateType("text/html");
		if (TextUtils.isEmpty(atom.getId()))
			atom.setId(!TextUtils.isEmpty(item.link) ? item.link : feedUrl + "#" + Integer.toHexString((atom.getTitle() + item.html).hashCode()));

		Matcher m = IMG_SRC.matcher(item.html);
		while (m.find())
			item.addMedia(resolveUrl(item.base, getAttribute(m.group(), "src")), Media.MEDIA_IMAGE);
		m = FRAME_SRC.matcher(item.html);
		while (m.find()) {
			String src = resolveUrl(item.base, getAttribute(m.group(), "src"));
			if (src != null && VIDEO_PAGE.matcher(src).find())
				item.addMedia(src, Media.MEDIA_VIDEO);
		}

		// an item without a date keeps its place in the feed's order
		long date = item.dateMsec != 0 ? item.dateMsec
				: (item.updatedMsec != 0 ? item.updatedMsec : crawlTime - feed.items.size());
		atom.setTimeStampUsec(date * 1000L);
		atom.setPublished(date / 1000L);
		atom.setUpdated((item.updatedMsec != 0 ? item.updatedMsec : date) / 1000L);
		atom.setPlainContent(toPlainText(item.html));
	}

	private static String getAttribute(String tag, String attr)
	{
		Matcher m = Pattern.compile("\\s" + attr + "\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))", Pattern.CASE_INSENSITIVE).matcher(tag);
		if (!m.find())
			return null;
		String v = m.group(1) != null ? m.group(1) : (m.group(2) != null ? m.group(2) : m.group(3));
		return v.replace("&amp;", "&");
	}

	private static String resolveUrl(String base, String url)
	{
		if (TextUtils.isEmpty(url) || url.startsWith("http://") || url.startsWith("https://") || TextUtils.isEmpty(base))
			return url;
		try {
			return new URL(new URL(base), url).toString();
		} catch (Exception e) {
			return url;
		}
	}

	/**
	 * Reads to the end of the current element: its text, with any child elements written back
	 * as markup (Atom XHTML content, or HTML left unescaped in a description).
	 */
	private static String readInner(XmlPullParser p) throws XmlPullParserException, IOException
	{
		int depth = p.getDepth();
		StringBuilder sb = new StringBuilder();
		int childDepth = 0;
		while (true) {
			int event = p.next();
			if (event == XmlPullParser.END_DOCUMENT) {
				throw new XmlPullParserException("unexpected end of document");
			} else if (event == XmlPullParser.START_TAG) {
				childDepth++;
				sb.append('<').append(p.getName());
				for (int i = 0; i < p.getAttributeCount(); i++) {
					sb.append(' ').append(p.getAttributeName(i)).append("=\"")
							.append(TextUtils.htmlEncode(p.getAttributeValue(i))).append('"');
				}
				sb.append('>');
			} else if (event == XmlPullParser.END_TAG) {
				if (p.getDepth() == depth)
					break;
				childDepth--;
				sb.append("</").append(p.getName()).append('>');
			} else if (event == XmlPullParser.TEXT) {
				sb.append(childDepth > 0 ? TextUtils.htmlEncode(p.getText()) : p.getText());
			}
		}
		return sb.toString();
	}

	/** An Atom text construct as HTML: type "text" is escaped, "html" and "xhtml" are markup. */
	private static String readTextConstruct(XmlPullParser p) throws XmlPullParserException, IOException
	{
		String type = p.getAttributeValue(null, "type");
		String value = readInner(p);
		if (type == null || type.equals("text") || type.equals("text/plain"))
			return TextUtils.htmlEncode(value).replace("\n", "<br>");
		return value;
	}

	/** A title as plain text; Atom titles of type html or xhtml lose their markup. */
	private static String plainTitle(XmlPullParser p) throws XmlPullParserException, IOException
	{
		String type = p.getAttributeValue(null, "type");
		String value = readInner(p);
		if ("html".equals(type) || "xhtml".equals(type))
			value = toPlainText(value);
		return value.trim();
	}

	static String toPlainText(String html)
	{
		if (TextUtils.isEmpty(html))
			return "";
		String s = html.replaceAll("(?is)<(script|style)\\b.*?</\\1\\s*>", " ");
		s = Html.fromHtml(s).toString().replace('\ufffc', ' ').replace('\u00a0', ' ');
		return s.replaceAll("[ \\t\\x0B\\f\\r]+", " ").replaceAll("\\s*\\n\\s*", "\n").trim();
	}

	private static final String[] DATE_FORMATS = {
		"EEE, d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm:ss z", "EEE, d MMM yyyy HH:mm Z",
		"EEE, d MMM yyyy HH:mm z", "d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm:ss z",
		"EEE, d MMM yy HH:mm:ss Z", "EEE, d MMM yy HH:mm:ss z",
		"yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mmXXX", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss",
		"yyyy-MM-dd",
	};

	/** RFC 822 (RSS) and ISO 8601 (Atom, Dublin Core) dates in ms; 0 when not understood. */
	static long parseDate(String value)
	{
		if (value == null)
			return 0;
		// fractions of a second are dropped; ISO zones without a colon get one
		String s = value.trim().replaceFirst("(\\d\\d:\\d\\d:\\d\\d)[.,]\\d+", "$1")
				.replaceFirst("(T\\d\\d:\\d\\d(?::\\d\\d)?[+-]\\d\\d)(\\d\\d)$", "$1:$2");
		for (String format : DATE_FORMATS) {
			SimpleDateFormat df = new SimpleDateFormat(format, Locale.US);
			if (!format.contains("Z") && !format.contains("z") && !format.contains("X"))
				df.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
			ParsePosition pos = new ParsePosition(0);
			Date d = df.parse(s, pos);
			if (d != null && pos.getIndex() == s.length())
				return d.getTime();
		}
		return 0;
	}
}
