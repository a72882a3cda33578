/*
 * Drives RssApi end to end against a local HttpServer on a free port, whose response for each path
 * is set through serve. Each test checks what lands in DbMgr and which message codes reach a
 * handler on the main looper. The handler copies each Message's what and obj into mMessages,
 * because Android recycles a Message once it has been dispatched. waitFor idles the looper and
 * polls that list for a code. setUp registers the account and the handler with RssApi, and
 * tearDown removes the handler. Other tests call RssApi's static parsing helpers directly, or run
 * EnhancedMgr and MediaMgr downloads.
 */
package com.alvoro.newsace.trans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alvoro.newsace.data.Atom;
import com.alvoro.newsace.data.Media;
import com.alvoro.newsace.data.Subscription;
import com.alvoro.newsace.data.UserInfo;
import com.alvoro.newsace.ui.Util;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class RssApiTest {
	private static final String EMAIL = "reader@example.com";
	/**
	 * Shared by all tests and created once; sBase holds the port it was actually given.
	 */
	private static HttpServer sServer;
	private static String sBase;
	/**
	 * Response bodies and content types by request path. A path with no body gets a 404.
	 */
	private static final Map<String, byte[]> sBodies = new HashMap<String, byte[]>();
	private static final Map<String, String> sTypes = new HashMap<String, String>();

	private RssApi mApi;
	private UserInfo mUser;
	private final ArrayList<Message> mMessages = new ArrayList<Message>();
	private final Handler mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			Message copy = new Message();
			copy.what = msg.what;
			copy.obj = msg.obj;
			mMessages.add(copy);
			return true;
		}
	});

	/**
	 * The synchronized null check means only the first caller creates and starts the server. Port
	 * 0 lets the system pick a free port.
	 */
	private static synchronized void startServer() throws Exception {
		if (sServer != null)
			return;
		sServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		sServer.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			// Only the path is looked up; any query string is ignored.
			byte[] body = sBodies.get(path);
			if (body == null) {
				// A length of −1 sends headers with no body.
				ex.sendResponseHeaders(404, -1);
			} else {
				ex.getResponseHeaders().set("Content-Type", sTypes.get(path));
				// The full body length is declared, so the client can tell a complete body from a
				// cut one.
				ex.sendResponseHeaders(200, body.length);
				OutputStream out = ex.getResponseBody();
				out.write(body);
				out.close();
			}
			ex.close();
		});
		sServer.start();
		sBase = "http://127.0.0.1:" + sServer.getAddress().getPort();
	}

	/**
	 * A later call for the same path replaces its response, which scheduledFormsTakeTheNewestItems
	 * uses to make the feed grow.
	 */
	private static void serve(String path, String type, byte[] body) {
		sBodies.put(path, body);
		sTypes.put(path, type);
	}

	/**
	 * Builds an RSS 2.0 feed of count items with guid ep-i and a pubDate hour of 20 − i, so item 0
	 * is the newest. Each # in itemExtra becomes the item index: with count 2, ep-0 is at hour 20
	 * and ep-1 at hour 19.
	 */
	private static String rss(int count, String itemExtra) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel>"
				+ "<title>Pod</title><link>http://example.com/</link>");
		for (int i = 0; i < count; i++) {
			sb.append("<item><title>Episode ").append(i).append("</title><guid>ep-").append(i).append("</guid>")
					.append("<pubDate>Tue, 10 Jun 2003 ").append(String.format("%02d", 20 - i)).append(":00:00 GMT</pubDate>")
					.append(itemExtra.replace("#", String.valueOf(i))).append("</item>");
		}
		return sb.append("</channel></rss>").toString();
	}

	@Before
	public void setUp() throws Exception {
		startServer();
		mApi = RssApi.getInstance();
		mUser = new UserInfo("1", "Reader", "p", EMAIL, "");
		DbMgr.getInstance().updateUserAccount(mUser);
		// Registered for every test so the fetches below post their codes into mMessages.
		mApi.addHandler(mHandler);
	}

	@After
	public void tearDown() {
		mApi.removeHandler(mHandler);
	}

	/**
	 * A feed-type subscription (type 1) at the given server path. It is not stored; callers store
	 * it when a test needs that.
	 */
	private Subscription feed(String path) {
		Subscription sub = new Subscription(EMAIL);
		sub.setFeedId(sBase + path);
		sub.setTitle("");
		sub.setType(1);
		return sub;
	}

	/**
	 * Up to 500 passes of 20 ms, about 10 s. The code list is rebuilt from all messages on each
	 * pass, and the whole list is returned so callers can assert the order. On timeout the codes
	 * seen so far go into the error.
	 */
	private ArrayList<Integer> waitFor(int what) throws InterruptedException {
		ArrayList<Integer> codes = new ArrayList<Integer>();
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			codes.clear();
			for (Message m : mMessages)
				codes.add(m.what);
			if (codes.contains(what))
				return codes;
			Thread.sleep(20);
		}
		throw new AssertionError("no message " + what + " in " + codes);
	}

	@Test
	public void feedIsFetchedStoredAndPagedToTheHandler() throws Exception {
		// 12 items, each with an mp3 enclosure and an escaped HTML description that holds a
		// relative image.
		serve("/pod.xml", "application/rss+xml", rss(12,
				"<enclosure url=\"http://example.com/ep#.mp3\" length=\"9\" type=\"audio/mpeg\"/>"
				+ "<description>&lt;p&gt;Show # &lt;img src=\"/c#.jpg\"&gt;&lt;/p&gt;</description>").getBytes("UTF-8"));
		Subscription sub = feed("/pod.xml");
		DbMgr.getInstance().updateSubscription(mUser, sub);

		mApi.getNextAtomList(mUser, sub);
		mApi.getNextAtomList(mUser, sub);	// same feed while queued: dropped
		// The single queued fetch posts two 27s and then a 28.
		assertEquals("[27, 27, 28]", waitFor(28).toString());
		RssApiMessage msg = (RssApiMessage) mMessages.get(0).obj;
		assertEquals(sub.getFeedId(), msg.getFeedId());
		assertEquals(EMAIL, msg.getAccountId());

		Cursor c = DbMgr.getInstance().getAtomListCursor(EMAIL, sub.getFeedId());
		assertEquals(12, c.getCount());
		c.close();
		Atom atom = DbMgr.getInstance().getAtom("ep-1");
		assertTrue(atom.isPodCast());
		assertEquals("http://example.com/ep1.mp3", atom.getAlternateLink());
		assertEquals(sub.getFeedId(), atom.getFeedId());
		// The epoch seconds of ep-1's pubDate, hour 19 GMT. The stored timestamp is the same
		// instant in microseconds.
		assertEquals(1055271600L, atom.getPublished());
		assertEquals(1055271600L * 1000000L, atom.getTimeStampUsec());
		Media media = DbMgr.getInstance().getMedia("http://example.com/ep1.mp3");
		assertEquals(Media.MEDIA_PODCAST_AUDIO, media.getType());
		assertEquals(Media.MEDIA_STATE_NOTYET, media.getState());
		// The local path keeps the enclosure's .mp3 extension.
		assertTrue(media.getLocalPath().endsWith(".mp3"));
		// Storing podcast items also marks the passed subscription object as a podcast.
		assertEquals(Subscription.PODCAST_TRUE, sub.getPodcastType());
		// the item's HTML is cached with each image named by its media file
		assertEquals("Show 1", atom.getPlainContent());
		// The relative src is resolved against the feed's server.
		Media image = DbMgr.getInstance().getMedia(sBase + "/c1.jpg");
		assertEquals(Media.MEDIA_IMAGE, image.getType());
		String html = new String(Files.readAllBytes(new File(Util.getAtomHtmlCacheFileName("ep-1")).toPath()), "UTF-8");
		// The cached img tag gets an id equal to the name of its media file.
		assertTrue(html, html.contains("<img id=\"" + new File(image.getLocalPath()).getName() + "\" src=\"" + sBase + "/c1.jpg\">"));

		mMessages.clear();
		mApi.getNextAtomList(mUser, sub);
		// Once everything is stored, another fetch posts only 31.
		assertEquals("[31]", waitFor(31).toString());
	}

	@Test
	public void scheduledFormsTakeTheNewestItems() throws Exception {
		String enclosure = "<enclosure url=\"http://example.com/s#.mp3\" type=\"audio/mpeg\"/>";
		serve("/sched.xml", "text/xml", rss(15, enclosure).replace("ep-", "s-").getBytes("UTF-8"));
		Subscription sub = feed("/sched.xml");

		// the podcast form: at most 1 page of the newest items, their enclosures queued (state 3)
		assertTrue(mApi.getNextAtomListNow(mUser, sub, 1, true, true));
		// 15 items are served but one page stores 10, so a page here is 10 items.
		Cursor c = DbMgr.getInstance().getAtomListCursor(EMAIL, sub.getFeedId());
		assertEquals(10, c.getCount());
		c.close();
		// The enclosure of the newest item is queued (state DOWNLOADING), not left NOTYET.
		assertEquals(Media.MEDIA_STATE_DOWNLOADING, DbMgr.getInstance().getMedia("http://example.com/s0.mp3").getState());
		assertEquals("[27, 28]", waitFor(28).toString());

		// a newer item on top of the stored ones: 26
		mMessages.clear();
		// An item with a later pubDate is put before the first, making 16 items plus the new one.
		serve("/sched.xml", "text/xml", rss(16, enclosure).replace("ep-", "s-")
				.replaceFirst("<item>", "<item><guid>new</guid><pubDate>Wed, 11 Jun 2003 00:00:00 GMT</pubDate></item><item>")
				.getBytes("UTF-8"));
		assertTrue(mApi.getNextAtomListNow(mUser, sub, true));
		assertEquals("[27, 26]", waitFor(26).toString());
		c = DbMgr.getInstance().getAtomListCursor(EMAIL, sub.getFeedId());
		// 17 rows: all 16 served items plus the new one are now stored, not just one more page.
		assertEquals(17, c.getCount());
		assertTrue(c.moveToFirst());
		// The new item sorts first as the newest.
		assertEquals("new", c.getString(c.getColumnIndex("Id")));
		c.close();
	}

	@Test
	public void rssAndAtomItemsFillTheAtomColumns() throws Exception {
		String rss = "<rss xmlns:content=\"http://purl.org/rss/1.0/modules/content/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
				+ "<channel><title>News</title><image><title>Logo</title></image>"
				+ "<item><title>A &amp; B</title><link>http://example.com/a</link><dc:creator>Ann</dc:creator>"
				+ "<description>short</description>"
				+ "<content:encoded><![CDATA[<p>Long <img src=\"/i.jpg\"></p><iframe src=\"http://www.youtube.com/embed/xyz\"></iframe>]]></content:encoded>"
				+ "<enclosure url=\"http://example.com/p.jpg\" type=\"image/jpeg\"/></item>"
				+ "<item><title>Undated</title><link>http://example.com/b</link></item></channel></rss>";
		// With no content type given, parsing reads the document as UTF-8.
		RssApi.ParsedFeed feed = RssApi.parseFeed(rss.getBytes("UTF-8"), null, "http://example.com/rss");
		assertEquals("News", feed.title);
		RssApi.FeedItem a = feed.items.get(0);
		assertEquals("http://example.com/a", a.atom.getId());
		assertEquals("A & B", a.atom.getTitle());
		assertEquals("Ann", a.atom.getAuthor());
		// The only enclosure is an image, so the alternate type stays text/html and the item is
		// not a podcast.
		assertEquals("text/html", a.atom.getAlternateType());
		assertFalse(a.atom.isPodCast());
		// The plain content is taken from content:encoded with its tags removed, not from the
		// description.
		assertEquals("Long", a.atom.getPlainContent());
		// Media come in this order: the enclosure, then images in the content, then the iframe.
		// mediaTypes runs parallel to mediaUrls.
		assertEquals("[http://example.com/p.jpg, http://example.com/i.jpg, http://www.youtube.com/embed/xyz]", a.mediaUrls.toString());
		assertEquals("[1, 1, 2]", a.mediaTypes.toString());
		// an undated item is dated by the fetch
		assertTrue(Math.abs(System.currentTimeMillis() / 1000 - feed.items.get(1).atom.getPublished()) < 60);

		// The html-typed title is unescaped and stripped to text. The link with no rel becomes the
		// feed link; the self link does not.
		String atom = "<feed xmlns=\"http://www.w3.org/2005/Atom\"><title type=\"html\">&lt;b&gt;Blog&lt;/b&gt;</title>"
				+ "<link rel=\"self\" href=\"http://example.com/atom\"/><link href=\"http://example.com/\"/>"
				+ "<entry><id>urn:e1</id><title>E1</title><link rel=\"alternate\" href=\"/e1\"/>"
				+ "<link rel=\"enclosure\" type=\"audio/mp4\" href=\"http://example.com/e1.m4a\"/>"
				+ "<author><name>Bo</name></author><source><title>Other</title></source>"
				+ "<published>2003-12-13T18:30:02.25+01:00</published>"
				+ "<summary>a &lt; b</summary><content type=\"xhtml\"><div xmlns=\"http://www.w3.org/1999/xhtml\"><p>x &amp; y</p></div></content>"
				+ "</entry></feed>";
		feed = RssApi.parseFeed(atom.getBytes("UTF-8"), "application/atom+xml", "http://example.com/atom");
		assertEquals("Blog", feed.title);
		assertEquals("http://example.com/", feed.link);
		RssApi.FeedItem e = feed.items.get(0);
		assertEquals("urn:e1", e.atom.getId());
		assertEquals("E1", e.atom.getTitle());
		assertEquals("Bo", e.atom.getAuthor());
		// The audio enclosure link becomes the alternate type and link. The alternate href is
		// resolved against the feed URL into e.link.
		assertEquals("audio/mp4", e.atom.getAlternateType());
		assertEquals("http://example.com/e1.m4a", e.atom.getAlternateLink());
		assertEquals("http://example.com/e1", e.link);
		// xhtml content keeps its markup but drops the namespace attribute, and entities stay
		// escaped.
		assertEquals("<div><p>x &amp; y</p></div>", e.html);
		// 18:30:02.25 at +01:00 is 17:30:02 UTC; the fraction is dropped.
		assertEquals(1071336602L, e.atom.getPublished());
		assertEquals(Media.MEDIA_PODCAST_AUDIO, (int) e.mediaTypes.get(0));
	}

	@Test
	public void datesAndCharsets() throws Exception {
		// parseDate returns milliseconds. All four forms name 17:30:02 UTC: +0100 is an hour
		// ahead, and EST is five hours behind, so 12:30 EST is 17:30. Text it can't parse gives 0.
		assertEquals(1071336602000L, RssApi.parseDate("2003-12-13T17:30:02Z"));
		assertEquals(1071336602000L, RssApi.parseDate("2003-12-13T18:30:02+0100"));
		assertEquals(1071336602000L, RssApi.parseDate("Sat, 13 Dec 2003 17:30:02 +0000"));
		assertEquals(1071336602000L, RssApi.parseDate("13 Dec 2003 12:30:02 EST"));
		assertEquals(0L, RssApi.parseDate("someday"));

		String doc = "<rss><channel><title>\u00e9t\u00e9 \u4e2d\u6587</title></channel></rss>";
		// the XML declaration wins over the response
		byte[] latin = ("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><rss><channel><title>\u00e9t\u00e9</title></channel></rss>").getBytes("ISO-8859-1");
		assertEquals("\u00e9t\u00e9", RssApi.parseFeed(latin, "text/xml; charset=UTF-8", "http://x/").title);
		// no declaration: the response's charset
		byte[] cyr = "<rss><channel><title>\u041f\u0440\u0438\u0432\u0435\u0442</title></channel></rss>".getBytes("windows-1251");
		assertEquals("\u041f\u0440\u0438\u0432\u0435\u0442", RssApi.parseFeed(cyr, "text/xml; charset=windows-1251", "http://x/").title);
		// the Baidu news feed is GB2312 whatever the response says
		byte[] gb = "<rss><channel><title>\u4e2d\u6587</title></channel></rss>".getBytes("GB2312");
		assertEquals("\u4e2d\u6587", RssApi.parseFeed(gb, "text/xml", "http://news.baidu.com/ns?word=x").title);
		// default UTF-8
		assertEquals("\u00e9t\u00e9 \u4e2d\u6587", RssApi.parseFeed(doc.getBytes("UTF-8"), null, "http://x/").title);
		// The "feed/" prefix is stripped and the rest, query included, is kept.
		assertEquals("http://news.baidu.com/ns?word=x", RssApi.getFeedUrl("feed/http://news.baidu.com/ns?word=x"));
	}

	@Test
	public void brokenFeedsGiveTheErrorCodes() throws Exception {
		serve("/page.html", "text/html", "<html><body>no feed</body></html>".getBytes("UTF-8"));
		serve("/cut.xml", "text/xml", "<rss><channel><item><title>cut".getBytes("UTF-8"));

		// An HTML page and a truncated document both end with code 30, and a 404 with 29. Each
		// failure also posts its code in this order.
		assertFalse(mApi.getNextAtomListNow(mUser, feed("/page.html")));
		assertEquals(30, mApi.getLastErrCode());
		assertFalse(mApi.getNextAtomListNow(mUser, feed("/cut.xml")));
		assertEquals(30, mApi.getLastErrCode());
		assertFalse(mApi.getNextAtomListNow(mUser, feed("/missing.xml")));
		assertEquals(29, mApi.getLastErrCode());
		assertEquals("[30, 30, 29]", waitFor(29).toString());

		// addSubscription fails on a non-feed. On success it fills the title from the channel.
		assertFalse(mApi.addSubscription(mUser, feed("/page.html")));
		Subscription ok = feed("/ok.xml");
		serve("/ok.xml", "text/xml", rss(1, "").getBytes("UTF-8"));
		assertTrue(mApi.addSubscription(mUser, ok));
		assertEquals("Pod", ok.getTitle());
	}

	@Test
	public void foldersPageOverTheirFeedsAndLocalListsEnd() throws Exception {
		serve("/f1.xml", "text/xml", rss(3, "").replace("ep-", "f1-").getBytes("UTF-8"));
		serve("/f2.xml", "text/xml", rss(2, "").replace("ep-", "f2-").getBytes("UTF-8"));
		for (String path : new String[] { "/f1.xml", "/f2.xml" }) {
			Subscription sub = feed(path);
			// Both feeds carry ~tech~. The folder below uses that tag as its feed id, with type 4.
			sub.setTag("~tech~");
			DbMgr.getInstance().updateSubscription(mUser, sub);
		}
		Subscription folder = new Subscription(EMAIL);
		folder.setFeedId("~tech~");
		folder.setTag("~tech~");
		folder.setType(4);
		DbMgr.getInstance().updateSubscription(mUser, folder);

		mApi.getNextAtomList(mUser, folder);
		// All messages carry the folder id, not the ids of its member feeds.
		assertEquals("[27, 27, 28]", waitFor(28).toString());
		for (Message m : mMessages)
			assertEquals("~tech~", ((RssApiMessage) m.obj).getFeedId());
		Cursor c = DbMgr.getInstance().getAtomListCursor(EMAIL, "~tech~");
		// 3 + 2 atoms from the two member feeds.
		assertEquals(5, c.getCount());
		c.close();

		mMessages.clear();
		Subscription saved = new Subscription(EMAIL);
		saved.setFeedId(Subscription.SAVED);
		// The saved list is local, so the fetch posts 31 straight away.
		mApi.getNextAtomList(mUser, saved);
		assertEquals("[31]", waitFor(31).toString());
	}

	@Test
	public void itemStateBusAndSearch() throws Exception {
		Atom atom = new Atom();
		atom.setId("s1");
		atom.setFeedId("http://example.com/s");
		atom.setOriginStreamId("http://example.com/s");
		DbMgr.getInstance().updateAtom(EMAIL, "http://example.com/s", atom);

		// Passing the negated flag toggles both the object and the stored token.
		mApi.setAtomStarStatus(mUser, atom, !atom.isStar());
		assertTrue(atom.isStar() && DbMgr.getInstance().isAtomStar("s1"));
		mApi.setAtomStarStatus(mUser, atom, !atom.isStar());
		assertFalse(atom.isStar() || DbMgr.getInstance().isAtomStar("s1"));
		mApi.setAtomReadStatus(mUser, atom, true);
		assertTrue(atom.isRead() && DbMgr.getInstance().isAtomRead("s1"));
		mApi.setAtomSaveStatus(mUser, atom, true);
		assertTrue(atom.isSaved() && DbMgr.getInstance().isAtomSaved("s1"));

		// a handler added twice gets each message once; a removed one gets none
		mApi.addHandler(mHandler);
		// The message carries "invalid" as its extra and the feed id of atom s1.
		mApi.sendInvalidMediaNotification(new Media("http://example.com/v", null, null, "s1", 0, 2, 0, 0, 0, 2));
		assertEquals("[32]", waitFor(32).toString());
		RssApiMessage msg = (RssApiMessage) mMessages.get(0).obj;
		assertEquals("invalid", msg.getExtraStr());
		assertEquals("http://example.com/s", msg.getFeedId());
		mApi.removeHandler(mHandler);
		// The handler is removed, so code 60 reaches nobody, and the list still holds only the 32.
		mApi.SendMessageToHandler(60, Boolean.TRUE);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, mMessages.size());

		// The search request goes to the stub server, which must be running.
		stubserver.RecommendServer.ensureStarted(18765);
		String json = mApi.getSearchFeeds("news", mUser, 0);
		assertNotNull(new JSONObject(json).getJSONArray("data").getJSONObject(0).getString("url"));
	}

	/** atoms whose links need no page (video sites) each free their slot in the pool */
	@Test
	public void enhancementGoesOnPastLinksThatNeedNoPage() throws Exception {
		// Four atoms whose links point at a video site; each must end marked enhanced.
		String feedId = "http://example.com/clips";
		for (int i = 0; i < 4; i++) {
			Atom atom = new Atom();
			atom.setId("clip-" + i);
			atom.setOriginStreamId(feedId);
			atom.setAlternateLink("http://www.youtube.com/watch?v=" + i);
			DbMgr.getInstance().updateAtom(EMAIL, feedId, atom);
		}
		EnhancedMgr.getInstance().setCurrentUserId(EMAIL);
		EnhancedMgr.getInstance().setCurrentFeedId(feedId);
		EnhancedMgr.getInstance().start();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		// the loop is woken on each pass: a wake that comes while it waits for the database is lost
		for (int i = 0; i < 1500 && !DbMgr.getInstance().isEnhanced("clip-0"); i++) {
			Thread.sleep(20);
			EnhancedMgr.getInstance().setCurrentFeedId(feedId);
		}
		// Waited for up to 1500 passes of 20 ms, about 30 s.
		for (int i = 0; i < 4; i++)
			assertTrue("clip-" + i, DbMgr.getInstance().isEnhanced("clip-" + i));
	}

	/** downloads the server's image at path to localPath as the media worker does; the stored row */
	private Media downloadImage(String path, String localPath) {
		// The row is stored first so downloadMedia updates it, and it is then read back.
		Media media = new Media(sBase + path, localPath, null, "img" + path, 0, Media.MEDIA_IMAGE, 0, 0, 0, 0);
		DbMgr.getInstance().updateMedia(media.getAtomId(), 0, media.getUrl(), localPath, Media.MEDIA_IMAGE, 0, 0, 0, 0);
		MediaMgr.getInstance().downloadMedia(media);
		return DbMgr.getInstance().getMedia(media.getUrl());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void brokenImageDownloadsAreRetried() throws Exception {
		// Random pixels from a fixed seed give a PNG that compresses little, so cutting off the
		// last tenth of the body really breaks the image.
		Bitmap noise = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		Random random = new Random(1);
		for (int y = 0; y < 200; y++)
			for (int x = 0; x < 200; x++)
				noise.setPixel(x, y, 0xff000000 | random.nextInt());
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		noise.compress(Bitmap.CompressFormat.PNG, 100, png);
		final byte[] body = png.toByteArray();
		serve("/noise.png", "image/png", body);
		serve("/lost.png", "image/png", body);
		// the connection breaks after 90% of the body
		sServer.createContext("/cut.png", ex -> {
			// This context is more specific than "/", so the server routes /cut.png here. It
			// declares the full length but writes only 90% before closing.
			ex.getResponseHeaders().set("Content-Type", "image/png");
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body, 0, body.length * 9 / 10);
			ex.close();
		});
		String dir = RuntimeEnvironment.getApplication().getFilesDir().getPath();
		// the whole image is stored; a cut one, or one whose file can't be written, counts a retry
		assertEquals(Media.MEDIA_STATE_DOWNLOAD, downloadImage("/noise.png", dir + "/noise").getState());
		for (Media failed : new Media[] { downloadImage("/cut.png", dir + "/cut"),
				downloadImage("/lost.png", dir + "/no-such-folder/lost") }) {
			assertEquals(failed.getUrl(), Media.MEDIA_STATE_NOTYET, failed.getState());
			// One failed attempt leaves the row NOTYET with a retry count of 1.
			assertEquals(failed.getUrl(), 1, failed.getRetry());
		}
		// a URL with a space gives no file rather than an exception
		assertNull(MediaMgr.getInstance().directDownloadMedia(sBase + "/a b.png"));
	}
}
