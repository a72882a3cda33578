/*
 * Exercises the DbMgr singleton on its SQLite tables under Robolectric: stored atoms and their
 * per-account read, star and save state, subscriptions and folders, expiry of old posts, the media
 * download queue, schedules, locales and the recommend catalogue. setUp empties the shared tables,
 * registers two accounts and makes the first one current in the default preferences. Each test
 * then writes rows through the atom and subscription helpers and reads them back through DbMgr's
 * query methods. The recommend test expects its catalogue and URLs from the stub server on port
 * 18765, which setUp starts before any DbMgr call.
 */
package com.alvoro.newsace.trans;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.alvoro.newsace.data.Atom;
import com.alvoro.newsace.data.Media;
import com.alvoro.newsace.data.ScheduleData;
import com.alvoro.newsace.data.Subscription;
import com.alvoro.newsace.data.Tag;
import com.alvoro.newsace.data.UserInfo;
import com.alvoro.newsace.ui.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DbMgrTest {
	private static final String A = "a@example.com";
	private static final String B = "b@example.com";
	/**
	 * F1 is also a feed of the stub server's recommend catalogue, so the recommend test finds its
	 * logo and category tags; elsewhere both ids serve only as keys, because atoms are stored
	 * directly and never fetched.
	 */
	private static final String F1 = "http://127.0.0.1:18765/feeds/world.xml";
	private static final String F2 = "http://127.0.0.1:18765/feeds/tech.atom";
	private static final String SERVER = "http://127.0.0.1:18765";

	/**
	 * The singleton outlives each test, so its tables carry rows over from earlier tests unless
	 * setUp clears them.
	 */
	private DbMgr mDb;
	private UserInfo mA;
	private UserInfo mB;
	private SharedPreferences mPrefs;

	@Before
	public void setUp() {
		stubserver.RecommendServer.ensureStarted(18765);
		mDb = DbMgr.getInstance();
		// The singleton and its file outlive each test's application in this JVM: start empty.
		for (String table : new String[] { "Atom", "Media", "Subscription", "Schedule", "ScheduleFeed", "Recommend" }) {
			// A null where clause deletes every row. The account rows are not cleared, because the
			// two updateUserAccount calls below rewrite them on each run.
			mDb.getSQLiteDatabase().delete(table, null, null);
		}
		mA = new UserInfo("1", "A", "1", A, "");
		mB = new UserInfo("2", "B", "2", B, "");
		// Accounts must be registered before rows keyed by their email are changed:
		// setAtomSaveStatus returns false for an unregistered user, as readStarAndSaveState
		// checks.
		mDb.updateUserAccount(mA);
		mDb.updateUserAccount(mB);
		mPrefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// Makes A the current account for look-ups that go through Preferences, such as the
		// current recommend tag.
		mPrefs.edit().putString(Preferences.PREF_ACCOUNT_ID, A).commit();
	}

	/**
	 * Stores an atom for the given account and feed, timestamped daysAgo days back in
	 * microseconds. For daysAgo 1 that is (now − 86,400,000 ms) × 1000. The id's hashCode modulo
	 * 1000 is subtracted so atoms of the same day still differ. That offset lies between −999 and
	 * 999 µs, far too small to reorder atoms a day apart. The atom is returned so a caller can
	 * change it and store it again.
	 */
	private Atom atom(String email, String feedId, String id, long daysAgo) {
		Atom a = new Atom();
		a.setId(id);
		a.setTitle("T " + id);
		a.setOriginStreamId(feedId);
		a.setTimeStampUsec((System.currentTimeMillis() - daysAgo * 86400000L) * 1000L - id.hashCode() % 1000);
		mDb.updateAtom(email, feedId, a);
		return a;
	}

	/**
	 * Reads the Id column in cursor order and closes the cursor, so each call needs a fresh
	 * cursor.
	 */
	private static List<String> ids(Cursor c) {
		ArrayList<String> list = new ArrayList<String>();
		while (c.moveToNext()) {
			list.add(c.getString(c.getColumnIndex("Id")));
		}
		c.close();
		return list;
	}

	/**
	 * Always stores the subscription under account A. The tags argument is the raw tag string, and
	 * type picks feed, folder and so on.
	 */
	private Subscription subscription(String feedId, int type, String tags) {
		Subscription s = new Subscription(A);
		s.setFeedId(feedId);
		s.setTitle("Feed " + feedId);
		s.setType(type);
		s.setTag(tags);
		mDb.updateSubscription(mA, s);
		return s;
	}

	/**
	 * The days ago (1, 0, 2) are out of insertion order, so the expected order x2, x1, x3 can only
	 * come from sorting newest first. y1 in F2 and z1 under B must stay out of A's F1 list.
	 */
	@Test
	public void atomListsAreNewestFirstPerAccountAndShareTheirOrder() {
		atom(A, F1, "x1", 1);
		atom(A, F1, "x2", 0);
		atom(A, F1, "x3", 2);
		atom(A, F2, "y1", 0);
		atom(B, F1, "z1", 0);
		// Rewriting an atom updates it in place.
		Atom x1 = atom(A, F1, "x1", 1);
		// x1 is stored again under the same id: the list still holds three ids, and position 1
		// below shows the new title.
		x1.setTitle("new title");
		mDb.updateAtom(A, F1, x1);

		assertEquals(Arrays.asList("x2", "x1", "x3"), ids(mDb.getAtomListCursor(A, F1)));
		Cursor list = mDb.getAtomListCursorForList(A, F1);
		// The list form must expose an _id column, which Android's CursorAdapter needs.
		assertTrue(list.getColumnIndexOrThrow("_id") >= 0);
		assertEquals(Arrays.asList("x2", "x1", "x3"), ids(list));
		// An unknown feed gives an empty cursor, not null.
		assertEquals(0, mDb.getAtomListCursor(A, "http://nothing/").getCount());

		Cursor c = mDb.getAtomListCursor(A, F1);
		c.moveToPosition(1);
		assertEquals("new title", new Atom(c).getTitle());
		c.close();

		Subscription s = subscription(F1, Subscription.TYPE_FEED, "");
		// Storing the subscription fills in the title of its newest stored atom, x2 at 0 days.
		assertEquals("T x2", s.getLatestAtomTitle());
		assertEquals("x2", mDb.getLatestSubscriptionAtomId(A, F1));
		// Only A's three F1 atoms count; B's z1 does not.
		assertEquals(3, mDb.getUnreadCount(A, F1));
	}

	@Test
	public void readStarAndSaveState() {
		// The same atom id is stored under two accounts.
		atom(A, F1, "s1", 0);
		atom(B, F1, "s1", 0);
		UserInfo nobody = new UserInfo("3", "C", "3", "c@example.com", "");

		assertTrue(mDb.setAtomSaveStatus(mA, F1, "s1", true));
		// The account has no row from updateUserAccount, so saving fails.
		assertFalse(mDb.setAtomSaveStatus(nobody, F1, "s1", true));
		assertTrue(mDb.getAtomSaveStatus(mA, F1, "s1"));
		// Save state is per account: B's copy of s1 stays unsaved.
		assertFalse(mDb.getAtomSaveStatus(mB, F1, "s1"));

		// Read and star tokens are set by atom id alone, so marking s1 read also brings B's unread
		// count for F1 to zero below.
		mDb.setAtomTagToken("s1", Subscription.READ, true);
		mDb.setAtomTagToken("s1", Subscription.STARRED, true);
		// Clearing a token that was set leaves it unset, so the star ends false.
		mDb.setAtomTagToken("s1", Subscription.STARRED, false);
		Atom a = mDb.getAtom("s1");
		a.updateReadStatus();
		a.updateStarStatus();
		assertTrue(a.isRead());
		assertFalse(a.isStar());
		assertEquals(0, mDb.getUnreadCount(B, F1));

		// Unsaving succeeds and leaves the read token as it was.
		assertTrue(mDb.setAtomSaveStatus(mA, F1, "s1", false));
		assertFalse(mDb.getAtomSaveStatus(mA, F1, "s1"));
		assertTrue(mDb.isAtomRead("s1"));
		assertNull(mDb.getAtom("missing"));
	}

	@Test
	public void savedStarredAndFolderLists() {
		atom(A, F1, "a1", 2);
		atom(A, F1, "a2", 1);
		atom(A, F2, "b1", 0);
		atom(B, F2, "b1", 0);
		// A saves atoms in both feeds. B also has a b1 row but saves nothing, so B's saved list is
		// empty.
		mDb.setAtomSaveStatus(mA, F1, "a1", true);
		mDb.setAtomSaveStatus(mA, F2, "b1", true);
		mDb.setAtomTagToken("a2", Subscription.STARRED, true);
		// A folder is a TYPE_FOLDER subscription whose feed id is its own tag. F1 is filed in it
		// through its tag string, and F2 under a different tag.
		subscription("~video~", Subscription.TYPE_FOLDER, "~video~");
		subscription(F1, Subscription.TYPE_FEED, "~video~");
		subscription(F2, Subscription.TYPE_FEED, "~news~");

		// The saved list spans feeds, newest first: b1 (0 days) comes before a1 (2 days).
		assertEquals(Arrays.asList("b1", "a1"), ids(mDb.getAtomListCursor(A, Subscription.SAVED)));
		assertEquals(Arrays.asList("b1", "a1"), ids(mDb.getAtomListCursorForList(A, Subscription.SAVED)));
		assertEquals(Arrays.asList("a2"), ids(mDb.getAtomListCursor(A, Subscription.STARRED)));
		assertEquals(0, mDb.getAtomListCursor(B, Subscription.SAVED).getCount());
		// The folder id lists the atoms of every feed carrying its tag: F1's a2 and a1, but not
		// F2's b1.
		assertEquals(Arrays.asList("a2", "a1"), ids(mDb.getAtomListCursor(A, "~video~")));
		ArrayList<String> members = new ArrayList<String>();
		for (Subscription s : mDb.getSubscriptionListByTag(mA, "~video~")) {
			members.add(s.getFeedId());
		}
		assertTrue(members.contains(F1));
		assertFalse(members.contains(F2));

		Subscription saved = mDb.getSubscription(A, Subscription.SAVED, 4);
		assertTrue(saved.isSavedFeed());
		Subscription folder = mDb.getSubscription(A, "~video~", 4);
		assertEquals(Subscription.TYPE_FOLDER, folder.getType());
		assertTrue(folder.hasTag("~video~"));
		// The type argument filters: F1, stored as a feed, is found with 0 but not with
		// TYPE_PHOTO.
		assertEquals(F1, mDb.getSubscription(A, F1, 0).getFeedId());
		assertNull(mDb.getSubscription(A, F1, Subscription.TYPE_PHOTO));
		assertNull(mDb.getSubscription(A, "http://nothing/", 1));

		// filing a feed again under a folder it is in stores the folder once
		Subscription news = mDb.getSubscription(A, F2, Subscription.TYPE_FEED);
		// F2 already carries ~news~ from its tag string, so this tag is a duplicate.
		news.addTag(new Tag("~news~", "news", "", A));
		mDb.updateSubscription(mA, news);
		assertEquals("~news~", mDb.getSubscription(A, F2, Subscription.TYPE_FEED).getTagAsString());
	}

	@Test
	public void oldPostsAreDeletedExceptSavedAndStarred() {
		// Expiry is set to the 3-day option: the 5- and 6-day atoms are past it, the 1-day atom is
		// not.
		mPrefs.edit().putInt(Preferences.PREF_EXPIRATION, Preferences.DELETE_3_DAYS_OLD_POST).commit();
		atom(A, F1, "fresh", 1);
		atom(A, F1, "old", 5);
		atom(A, F1, "oldSaved", 5);
		atom(A, F1, "oldStarred", 6);
		mDb.setAtomSaveStatus(mA, F1, "oldSaved", true);
		mDb.setAtomTagToken("oldStarred", Subscription.STARRED, true);
		// A media row on an atom that should expire, to check it goes with the atom.
		mDb.updateMedia("old", 0, "http://img/old.png", null, Media.MEDIA_IMAGE, 0, 0, 0, 0);

		mDb.setDeleteOldPostTime();

		// Saved and starred atoms survive their age, and the order stays newest first: 1, 5, then
		// 6 days.
		assertEquals(Arrays.asList("fresh", "oldSaved", "oldStarred"), ids(mDb.getAtomListCursor(A, F1)));
		assertNull(mDb.getMedia("http://img/old.png"));
	}

	@Test
	public void mediaStates() {
		atom(A, F1, "m1", 1);
		atom(A, F1, "m2", 0);
		// m1 gets an image, a podcast audio and an image URL it shares with m2, all not yet
		// downloaded.
		mDb.updateMedia("m1", 0, "http://img/1.png", null, Media.MEDIA_IMAGE, 0, 0, 0, Media.MEDIA_STATE_NOTYET);
		mDb.updateMedia("m1", 1, "http://snd/1.mp3", null, Media.MEDIA_PODCAST_AUDIO, 0, 0, 0, Media.MEDIA_STATE_NOTYET);
		mDb.updateMedia("m1", 2, "http://img/shared.png", null, Media.MEDIA_IMAGE, 0, 0, 0, Media.MEDIA_STATE_NOTYET);
		mDb.updateMedia("m2", 0, "http://img/shared.png", null, Media.MEDIA_IMAGE, 0, 0, 0, Media.MEDIA_STATE_NOTYET);

		// m2 is newer; a new row gets its own file in the files directory.
		Media next = mDb.getNextMediaToDownload(A, F1, null);
		// The second look-up filters by the atom-id list instead of account and feed. It returns
		// an m1 row whose assigned path differs from m2's.
		assertEquals("m2", next.getAtomId());
		String filesDir = RuntimeEnvironment.getApplication().getFilesDir().getPath();
		assertTrue(next.getLocalPath().startsWith(filesDir));
		assertNotEquals(next.getLocalPath(), mDb.getNextMediaToDownload(null, null, new ArrayList<String>(Arrays.asList("m1"))).getLocalPath());

		// Every row with the URL turns invalid, whatever type the caller names.
		mDb.setMediaAsInvalid("http://img/shared.png", Media.MEDIA_VIDEO);
		assertTrue(mDb.isInvalidMedia("http://img/shared.png"));
		// With the shared image invalid, m1's first image is next in the queue.
		assertEquals("http://img/1.png", mDb.getNextMediaToDownload(A, F1, null).getUrl());

		// The path DbMgr assigned is passed back as the download target, so the stored row keeps
		// it.
		String path = mDb.getNextMediaToDownload(A, F1, null).getLocalPath();
		mDb.updateMedia("m1", 0, "http://img/1.png", path, Media.MEDIA_IMAGE, 10, 20, 0, Media.MEDIA_STATE_DOWNLOAD);
		// Podcast audio waits until it is queued (state 3).
		assertNull(mDb.getNextMediaToDownload(A, F1, null));
		// Moving the audio to DOWNLOADING queues it, and it then gets a local path as well.
		mDb.updateMedia("m1", 1, "http://snd/1.mp3", null, Media.MEDIA_PODCAST_AUDIO, 0, 0, 0, Media.MEDIA_STATE_DOWNLOADING);
		Media audio = mDb.getNextMediaToDownload(A, F1, null);
		assertEquals("http://snd/1.mp3", audio.getUrl());
		assertNotNull(audio.getLocalPath());

		Atom m1 = mDb.getAtom("m1");
		// Of m1's three rows only one counts as its media: the downloaded image, with its assigned
		// path.
		assertEquals(1, m1.getMediaCount());
		assertEquals(path, m1.getMediaList().get(0).getLocalPath());
		// The one-argument constructor finds the stored local path for the URL.
		assertEquals(path, new Media("http://img/1.png").getLocalPath());
		// For a downloaded image the latest-media look-up gives its local path, not its URL.
		assertEquals(path, mDb.getLatestSubscriptionMediaUrl(A, F1, Media.MEDIA_IMAGE));
		// m2's only row is invalid, so its list is empty.
		assertEquals(0, mDb.getMediaList("m2").size());

		// Maps an atom id and URL back to the account and feed that own the row.
		Cursor owners = mDb.getMediaOwnerList("m1", "http://img/1.png");
		assertTrue(owners.moveToFirst());
		assertEquals(A, owners.getString(owners.getColumnIndex("AccountId")));
		assertEquals(F1, owners.getString(owners.getColumnIndex("FeedId")));
		owners.close();
	}

	@Test
	public void schedulesGetIdsAndKeepTheirFeeds() {
		ScheduleData sd = new ScheduleData();
		sd.setName("Morning");
		sd.setEmail(A);
		// Times are added out of order and read back sorted as [60, 420].
		sd.addTime(420);
		sd.addTime(60);
		sd.addFeed(F1, "World", 2);
		mDb.saveScheduleInfo(sd);
		// Saving a new schedule assigns its id.
		assertTrue(sd.getId() >= 1);

		ScheduleData other = new ScheduleData();
		other.setName("Evening");
		other.setEmail(A);
		other.addTime(1200);
		mDb.saveScheduleInfo(other);
		assertNotEquals(sd.getId(), other.getId());

		int id = sd.getId();
		sd.setName("Early");
		// Saving a schedule that already has an id updates it in place.
		mDb.saveScheduleInfo(sd);
		assertEquals(id, sd.getId());
		ScheduleData read = mDb.getScheduleInfo(id);
		assertEquals("Early", read.getName());
		assertEquals(Arrays.asList(60, 420), read.getTimes());
		assertEquals(F1, read.getFeedId(0));
		assertTrue(mDb.hasScheduleTitle("Evening"));

		// No schedule is switched on yet. Turning Evening on makes it the next one.
		assertNull(mDb.getNextScheduleData(A));
		mDb.setScheduleOnOff(other.getId(), true);
		assertEquals("Evening", mDb.getNextScheduleData(A).getName());

		mDb.deleteSchedule(other.getId());
		assertNull(mDb.getScheduleInfo(other.getId()));
		// After Evening is deleted, one schedule remains for A.
		assertEquals(1, mDb.getScheduleList(A).size());
	}

	@Test
	public void localesWorkOfflineAndNeverReturnMinusOne() {
		// The app's own first look-up, from the device country.
		assertEquals("us", Preferences.getLocaleCode());
		// Unknown codes and ids fall back to the device's locale: id, code "us" and an empty name.
		// They never give −1.
		int us = Preferences.getLocaleId();
		assertTrue(us >= 1);
		assertEquals(us, mDb.getlocaleIdByCode("zz"));
		assertEquals("us", mDb.getlocaleCodeById(999));
		assertEquals("", mDb.getlocaleNameById(999));

		int kr = mDb.getlocaleIdByCode("kr");
		assertEquals("kr", mDb.getlocaleCodeById(kr));
		// A kr code resolves before this call; its name becomes available only after it.
		mDb.initLocaleHelper();
		assertEquals("South Korea", mDb.getlocaleNameById(kr));
		Cursor c = mDb.getLocaleCursor();
		assertTrue(c.getCount() > 1);
		c.moveToFirst();
		// The first cursor row's Name agrees with the name looked up by its Id.
		assertEquals(mDb.getlocaleNameById(c.getInt(c.getColumnIndex("Id"))), c.getString(c.getColumnIndex("Name")));
		c.close();
	}

	@Test
	public void recommendCatalogueIsStoredOnlyWhenItsVersionIsNewer() {
		// A's own feed F2 exists before the catalogue loads.
		subscription(F2, Subscription.TYPE_FEED, "");
		// The first load gives {true, true}. On an unchanged version the second flag turns false
		// and nothing is stored, so that flag tells whether the catalogue was written.
		boolean[] init = mDb.initRecommendList(null);
		assertArrayEquals(new boolean[] { true, true }, init);
		assertTrue(mDb.getRecommendTagNameList().containsAll(Arrays.asList("news", "topstory", "tech", "science")));
		assertTrue(mDb.hasRecommendSubscriptionWithTag(mA, "science"));
		assertFalse(mDb.hasRecommendSubscriptionWithTag(mA, "cartoon"));
		assertEquals(SERVER + "/newsace/Recommend/logo/world.png", mDb.getLogoRes(F1));
		assertNull(mDb.getLogoRes("http://nothing/"));
		// Recommended feeds are readable as TYPE_RECOMMEND subscriptions carrying their categories
		// as ~name~ tags.
		Subscription world = mDb.getSubscription(A, F1, Subscription.TYPE_RECOMMEND);
		assertTrue(world.hasTag("~news~") && world.hasTag("~topstory~"));

		// The user's own feeds plus the recommended ones of the current tag.
		Preferences.setCurrentRecommendTag(mA, "~science~");
		ArrayList<String> feeds = new ArrayList<String>();
		for (Subscription s : mDb.getSubscriptionListByTag(mA, null)) {
			feeds.add(s.getType() + " " + s.getFeedId());
		}
		// Own feeds (type 1) come first, then the recommended feeds of the current tag (type 8).
		assertEquals(Arrays.asList("1 " + F2, "8 " + SERVER + "/feeds/science.xml"), feeds);
		// A category id lists the atoms of its recommended feeds.
		atom(A, SERVER + "/feeds/science.xml", "sc1", 0);
		atom(A, F2, "own1", 0);
		// The category id lists only atoms of its recommended feeds, not A's own1.
		assertEquals(Arrays.asList("sc1"), ids(mDb.getAtomListCursor(A, "~science~")));

		// Same version again: nothing is stored.
		mDb.getSQLiteDatabase().delete("Recommend", null, null);
		// The version is unchanged, so the tag list stays empty after the delete.
		assertArrayEquals(new boolean[] { true, false }, mDb.initRecommendList(null));
		assertEquals(0, mDb.getRecommendTagNameList().size());

		// A locale change drops the catalogue and its version, so it loads again.
		mDb.localeChangedProc();
		// localeChangedProc removes the stored catalogue rows along with the version.
		assertNull(mDb.getSubscription(A, F1, Subscription.TYPE_RECOMMEND));
		assertArrayEquals(new boolean[] { true, true }, mDb.initRecommendList(null));
		assertTrue(mDb.getRecommendTagNameList().contains("news"));

		// The notice shows once per version; the flash player URL comes from it without network.
		ArrayList<String> notice = mDb.initNotification(null, null, init);
		// The first call for a version gives the notice lines. Later calls give null, and so do
		// both-false flags.
		assertEquals("Welcome", notice.get(0));
		assertNull(mDb.initNotification(null, null, init));
		assertNull(mDb.initNotification(null, null, new boolean[] { false, false }));
		mDb.initFlashPlayerUrl();
		assertEquals(SERVER + "/media/flashplayer_ic.apk", Preferences.getFlashPlayerUrl());
	}
}
