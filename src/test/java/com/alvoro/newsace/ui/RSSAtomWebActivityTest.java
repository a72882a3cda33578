/*
 * Robolectric tests of the article screen, which pages through a feed's articles with a strip or
 * list of all of them. Before each test the stub server runs, an account signs in through
 * RssSlideViewActivityTest, and the media manager is pointed at that account. fetch subscribes to
 * a feed file under BASE and reads its article ids from the database with listOf. open starts the
 * screen with the user, feed, article and subscription-type extras and waits until an article view
 * exists. Pages are built on worker threads and the window is never drawn, so the tests pump
 * frames: frame moves the clock, runs the switcher's scroll step and idles the main looper, settle
 * repeats it 40 times, and waitFor repeats it until a condition holds or 60 s pass. The tests
 * cover navigation, the strip and landscape list, read marks, star and save, shutdown while work
 * is pending, folders, cursor lifetimes, share and browse, pen notes and the podcast mini player.
 */
package com.alvoro.newsace.ui;

import static com.alvoro.newsace.ui.RssSlideViewActivityTest.BASE;
import static com.alvoro.newsace.ui.RssSlideViewActivityTest.EMAIL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.alvoro.newsace.R;
import com.alvoro.newsace.data.Atom;
import com.alvoro.newsace.data.Media;
import com.alvoro.newsace.data.Subscription;
import com.alvoro.newsace.data.UserInfo;
import com.alvoro.newsace.trans.DbMgr;
import com.alvoro.newsace.trans.MediaMgr;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class RSSAtomWebActivityTest {
	/**
	 * This is the account that setUp signs in and that every fetch subscribes with.
	 */
	private UserInfo mUser;

	@Before
	public void setUp() {
		stubserver.RecommendServer.ensureStarted(18765);
		// Each test starts from a fresh sign-in made by the slide view test's helper.
		mUser = RssSlideViewActivityTest.signIn();
		// as when the app starts signed in: images are fetched for this account
		MediaMgr.getInstance().setCurrentUserId(EMAIL);
	}

	/** the feed's atom ids in list order, after RssApi fetched it */
	private ArrayList<String> fetch(String file) {
		// The new subscription's feed id is the list that listOf reads, so the ids come back in
		// the order the screen lists them.
		return listOf(RssSlideViewActivityTest.subscribe(mUser, BASE + file, null, true).getFeedId());
	}

	/** starts the article screen the way the slide view opens an article */
	private static ActivityController<RSSAtomWebActivity> open(String feedId, String atomId, int type) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RSSAtomWebActivity.class);
		intent.putExtra(RSSAtomWebActivity.USER_ID, EMAIL);
		intent.putExtra(RSSAtomWebActivity.FEED_ID, feedId);
		intent.putExtra(RSSAtomWebActivity.ATOM_ID, atomId);
		intent.putExtra(RSSAtomWebActivity.SUBSCRIPTION_TYPE, type);
		// The first page is built off the main thread, so the screen has no current article view
		// until the wait below sees one.
		final ActivityController<RSSAtomWebActivity> c = Robolectric.buildActivity(RSSAtomWebActivity.class, intent).setup();
		waitFor(c.get(), () -> c.get().getCurrentAtomView() != null);
		return c;
	}

	/** waits up to 60 s, letting the main looper's clock and the screen's frames run on */
	static void waitFor(RSSAtomWebActivity a, Callable<Boolean> cond) {
		// frame is the step run between checks of cond, with a limit of 60000 ms.
		RssSlideViewActivityTest.waitFor(60000, () -> frame(a), cond);
	}

	/**
	 * One frame: the clock moves on and the page switcher takes its scroll step (the window is
	 * not drawn here, so the step a drawn frame would make is run by hand).
	 */
	private static void frame(RSSAtomWebActivity a) {
		// Under Robolectric, SystemClock.sleep moves the shadow clock on by 20 ms, so delayed
		// main-thread messages become due before the idle below.
		SystemClock.sleep(20);
		ViewGroup container = (ViewGroup) a.findViewById(R.id.view_switcher_container);
		// The container is empty until the first page is built, so the null and count checks keep
		// early frames from failing. Only the first child is scrolled.
		if (container != null && container.getChildCount() > 0) {
			container.getChildAt(0).computeScroll();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** lets the worker threads and the page scroll run for a while */
	private static void settle(RSSAtomWebActivity a) {
		// 40 frames advance the clock by about 800 ms.
		for (int i = 0; i < 40; i++) {
			frame(a);
		}
	}

	private static String footer(RSSAtomWebActivity a) {
		return ((TextView) a.findViewById(R.id.atom_view_footer)).getText().toString();
	}

	private static String current(RSSAtomWebActivity a) {
		return a.getCurrentAtomView().getAtomId();
	}

	/** the page moves on its frames; a swipe from right to left */
	private static void swipeToNext(RSSAtomWebActivity a) {
		// The swipe is made on the parent of the current article view, and settle then lets the
		// page scroll finish.
		RssSlideViewActivityTest.swipeLeft((View) a.getCurrentAtomView().getParent(), 100);
		settle(a);
	}

	@Test
	public void arrowsAndSwipeMoveBetweenArticlesAndTheLastHasNoNext() {
		ArrayList<String> ids = fetch("world.xml");
		final RSSAtomWebActivity a = open(BASE + "world.xml", ids.get(0), Subscription.TYPE_FEED).get();
		settle(a);
		assertEquals(ids.get(0), current(a));
		// The footer shows the 1-based position over the count, and the first article hides the
		// left arrow.
		assertEquals("1/3", footer(a));
		assertEquals(View.INVISIBLE, a.findViewById(R.id.atom_view_footer_arrow_left).getVisibility());

		a.findViewById(R.id.atom_view_footer_arrow_right).performClick();
		settle(a);
		assertEquals(ids.get(1), current(a));
		assertEquals("2/3", footer(a));

		swipeToNext(a);
		assertEquals(ids.get(2), current(a));
		assertEquals("3/3", footer(a));
		// the last article has no next one
		assertEquals(View.INVISIBLE, a.findViewById(R.id.atom_view_footer_arrow_right).getVisibility());
		// On the last article neither the hidden right arrow nor a further swipe moves the page,
		// so the current article stays ids[2].
		a.findViewById(R.id.atom_view_footer_arrow_right).performClick();
		swipeToNext(a);
		assertEquals(ids.get(2), current(a));

		a.findViewById(R.id.atom_view_footer_arrow_left).performClick();
		settle(a);
		assertEquals(ids.get(1), current(a));
	}

	@Test
	public void theStripShowsEachArticleAndATapOpensIt() {
		final ArrayList<String> ids = fetch("world.xml");
		final RSSAtomWebActivity a = open(BASE + "world.xml", ids.get(0), Subscription.TYPE_FEED).get();
		// the images are fetched in the background
		waitFor(a, () -> !DbMgr.getInstance().getMediaList(ids.get(0)).isEmpty() && !DbMgr.getInstance().getMediaList(ids.get(2)).isEmpty());
		HorizontalListView strip = (HorizontalListView) a.findViewById(R.id.atom_list_horizontalview);
		// Clicking the third cell switches pages in the background, so the wait checks both that a
		// view exists and that it shows ids[2].
		strip.performItemClick(strip.getChildAt(2), 2, 0);
		waitFor(a, () -> a.getCurrentAtomView() != null && ids.get(2).equals(current(a)));
		settle(a);
		assertEquals("3/3", footer(a));

		assertEquals(3, strip.getChildCount());
		for (int i = 0; i < 3; i++) {
			View cell = strip.getChildAt(i);
			assertEquals(ids.get(i), ((RssAtomListMedia) cell.getTag()).getAtomId());
			assertEquals(DbMgr.getInstance().getAtom(ids.get(i)).getTitle(), ((TextView) cell.findViewById(R.id.atom_list_item_text)).getText().toString());
			ArrayList<Media> media = DbMgr.getInstance().getMediaList(ids.get(i));
			// A cell with an image tags its image view with the Uri of the first media item's
			// local path, and a cell without one has a null tag.
			assertEquals(i == 1 ? null : Uri.parse(media.get(0).getLocalPath()), cell.findViewById(R.id.atom_list_item_image).getTag());
		}
	}

	@Test
	@Config(qualifiers = "w640dp-h360dp-land")
	public void theLandscapeListShowsTheDate() {
		// View mode 1 together with MODE_LISTVIEW in the screen's preferences makes the landscape
		// layout show the vertical list.
		Preferences.setViewMode(1);
		RuntimeEnvironment.getApplication().getSharedPreferences(RSSAtomWebActivity.PREFS_VIEW_MODE, 0).edit()
				.putInt(RSSAtomWebActivity.PREF_VIEW_MODE, RSSAtomWebActivity.MODE_LISTVIEW).commit();
		ArrayList<String> ids = fetch("world.xml");
		final RSSAtomWebActivity a = open(BASE + "world.xml", ids.get(0), Subscription.TYPE_FEED).get();
		settle(a);
		ListView list = (ListView) a.findViewById(R.id.atom_list_listview);
		assertEquals(View.VISIBLE, list.getVisibility());
		View row = list.getChildAt(1);
		Atom atom = DbMgr.getInstance().getAtom(ids.get(1));
		assertEquals(atom.getTitle(), ((TextView) row.findViewById(R.id.atom_list_item_text)).getText().toString());
		// The date column holds the article's microsecond time stamp divided by 1000, formatted as
		// milliseconds; for example 5,000,000 µs becomes 5000 ms.
		assertEquals(Util.getDateTimeString(atom.getTimeStampUsec() / 1000), ((TextView) row.findViewById(R.id.atom_list_item_date)).getText().toString());
	}

	/**
	 * in the list viewId of a feed whose first atom has an image, the first cell, recycled for the
	 * second atom (no image) and then for the first again, shows its image
	 */
	private void assertARecycledCellShowsItsImageAgain(int viewId) {
		final ArrayList<String> ids = fetch("world.xml");
		RSSAtomWebActivity a = open(BASE + "world.xml", ids.get(0), Subscription.TYPE_FEED).get();
		waitFor(a, () -> !DbMgr.getInstance().getMediaList(ids.get(0)).isEmpty());
		settle(a);
		ViewGroup parent = (ViewGroup) a.findViewById(viewId);
		CursorAdapter adapter = (CursorAdapter) ((AdapterView<?>) parent).getAdapter();
		// The same cell is passed as convertView for rows 0, 1 and 0 again, as a scrolling list
		// would reuse it. Binding row 1, which has no image, must not stop the cell from showing
		// row 0's image once it is bound to row 0 again.
		View cell = parent.getChildAt(0);
		adapter.getView(0, cell, parent);
		adapter.getView(1, cell, parent);
		adapter.getView(0, cell, parent);
		assertNotNull(((ImageView) cell.findViewById(R.id.atom_list_item_image)).getDrawable());
	}

	@Test
	public void aRecycledCellOfTheStripShowsItsImageAgain() {
		assertARecycledCellShowsItsImageAgain(R.id.atom_list_horizontalview);
	}

	@Test
	@Config(qualifiers = "w640dp-h360dp-land")
	public void aRecycledRowOfTheLandscapeListShowsItsImageAgain() {
		Preferences.setViewMode(1);
		RuntimeEnvironment.getApplication().getSharedPreferences(RSSAtomWebActivity.PREFS_VIEW_MODE, 0).edit()
				.putInt(RSSAtomWebActivity.PREF_VIEW_MODE, RSSAtomWebActivity.MODE_LISTVIEW).commit();
		assertARecycledCellShowsItsImageAgain(R.id.atom_list_listview);
	}

	@Test
	public void anArticleShownIsMarkedRead() {
		ArrayList<String> ids = fetch("world.xml");
		assertFalse(DbMgr.getInstance().isAtomRead(ids.get(0)));
		final RSSAtomWebActivity a = open(BASE + "world.xml", ids.get(0), Subscription.TYPE_FEED).get();
		// Read marks are written in the background, so the test waits for them; the next article
		// stays unread until the right arrow shows it.
		waitFor(a, () -> DbMgr.getInstance().isAtomRead(ids.get(0)));
		assertFalse(DbMgr.getInstance().isAtomRead(ids.get(1)));
		settle(a);
		a.findViewById(R.id.atom_view_footer_arrow_right).performClick();
		settle(a);
		waitFor(a, () -> DbMgr.getInstance().isAtomRead(ids.get(1)));
	}

	@Test
	public void starAndSaveFillTheStarredAndSavedLists() {
		ArrayList<String> ids = fetch("world.xml");
		ActivityController<RSSAtomWebActivity> c = open(BASE + "world.xml", ids.get(0), Subscription.TYPE_FEED);
		final RSSAtomWebActivity a = c.get();
		settle(a);
		a.findViewById(R.id.atom_menu_star).performClick();
		a.findViewById(R.id.atom_menu_save).performClick();
		assertTrue(a.getCurrentAtomView().isStar());
		assertTrue(a.getCurrentAtomView().isSaved());
		// The starred and saved lists each hold just the first article, in list order.
		assertEquals(ids.subList(0, 1), listOf(Subscription.STARRED));
		assertEquals(ids.subList(0, 1), listOf(Subscription.SAVED));

		// unstar
		a.findViewById(R.id.atom_menu_star).performClick();
		assertTrue(listOf(Subscription.STARRED).isEmpty());
		// The first screen is destroyed before the saved list is opened as a tag, which must then
		// show its single article and a strip of one cell.
		c.pause().stop().destroy();

		// the saved list opens as its own article list
		RSSAtomWebActivity saved = open(Subscription.SAVED, ids.get(0), Subscription.TYPE_TAG).get();
		settle(saved);
		assertEquals(ids.get(0), current(saved));
		assertEquals(1, ((HorizontalListView) saved.findViewById(R.id.atom_list_horizontalview)).getChildCount());
	}

	@Test
	public void closingWhilePagesAreBuiltEndsQuietly() throws Exception {
		ArrayList<String> ids = fetch("slides.xml");
		ActivityController<RSSAtomWebActivity> c = open(BASE + "slides.xml", ids.get(0), Subscription.TYPE_FEED);
		final RSSAtomWebActivity a = c.get();
		settle(a);
		a.findViewById(R.id.atom_view_footer_arrow_right).performClick();
		waitFor(a, () -> footer(a).startsWith("2/"));
		// The real one-second sleep lets the worker finish the next page and post it. Destroying
		// the screen and then idling runs that post after destroy, and the test passes if nothing
		// throws.
		Thread.sleep(1000); // the next page is built and waits in the main queue
		c.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aStoppedManagerBuildsNoMorePages() {
		ArrayList<String> ids = fetch("world.xml");
		RSSAtomWebActivity a = open(BASE + "world.xml", ids.get(0), Subscription.TYPE_FEED).get();
		// The page manager is read by reflection; once stopped, it returns null for another
		// article instead of building its page.
		RSSAtomWebViewManager m = ReflectionHelpers.getField(a, "mAtomMgr");
		m.stop();
		assertNull(m.getRssAtomView(DbMgr.getInstance().getAtom(ids.get(1))));
	}

	@Test
	public void aClosedScreenStopsLookingForAListThatHasNoItems() {
		// a folder with no record of its own: the screen lists its feed's items, the pages find none
		ArrayList<String> ids = listOf(RssSlideViewActivityTest.subscribe(mUser, BASE + "world.xml", "~Loose~", true).getFeedId());
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RSSAtomWebActivity.class);
		intent.putExtra(RSSAtomWebActivity.USER_ID, EMAIL);
		intent.putExtra(RSSAtomWebActivity.FEED_ID, "~Loose~");
		intent.putExtra(RSSAtomWebActivity.ATOM_ID, ids.get(0));
		intent.putExtra(RSSAtomWebActivity.SUBSCRIPTION_TYPE, Subscription.TYPE_FOLDER);
		// The screen goes through its whole lifecycle at once, so any background search is still
		// running when it is destroyed.
		Robolectric.buildActivity(RSSAtomWebActivity.class, intent).setup().pause().stop().destroy();
		// This polls for up to 5 s, with no step between checks, until no live thread's stack has
		// a frame whose text contains setBaseAtom.
		RssSlideViewActivityTest.waitFor(5000, () -> {}, () -> Thread.getAllStackTraces().values().stream()
				.noneMatch(t -> java.util.Arrays.toString(t).contains("setBaseAtom")));
	}

	@Test
	public void aStreamLinkWithNoAppToPlayItAndTheCacheCheckDoNotCrash() throws Exception {
		ArrayList<String> ids = fetch("world.xml");
		RSSAtomWebActivity a = open(BASE + "world.xml", ids.get(0), Subscription.TYPE_FEED).get();
		settle(a);
		RSSAtomWebView web = a.getCurrentAtomView().getWebView();
		// With checkActivities(true), Robolectric throws when no activity resolves a started
		// intent. The rtsp link must still be reported as handled without crashing.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "rtsp://127.0.0.1/live"));
		// One file in the cache directory is enough for hasCache to report true.
		new File(a.getCacheDir(), "page").createNewFile();
		assertTrue(web.hasCache());
	}

	@Test
	public void pagesAreRenumberedWhenTheFirstArticleIsNoLongerAtOrAfterItsOldPage() {
		ArrayList<String> ids = fetch("world.xml");
		RSSAtomWebActivity a = open(BASE + "world.xml", ids.get(0), Subscription.TYPE_FEED).get();
		settle(a);
		RSSAtomView first = (RSSAtomView) ((ViewGroup) ReflectionHelpers.getField(a, "mViewSwitcher")).getChildAt(0);
		assertEquals(ids.get(0), first.getAtomId());
		// The handler is read by reflection, and message 26 is posted to it after each page number
		// is set on the first page view.
		Handler h = ReflectionHelpers.getField(a, "mHandler");
		// pages from an older list: the article was further down, or beyond the list's end
		for (int page : new int[] { 3, 10 }) {
			first.setCurrentPage(page);
			h.obtainMessage(26).sendToTarget();
			settle(a);
		}
		// After both stale page numbers, the screen still shows the first article.
		assertEquals(ids.get(0), current(a));
	}

	@Test
	public void aFolderShowsAndSharesItsName() {
		// A folder record is stored so that the screen can find the title "Tech", which the share
		// text carries in bold tags.
		Subscription folder = new Subscription(EMAIL);
		folder.setFeedId("~Tech~");
		folder.setTitle("Tech");
		folder.setTag("~Tech~");
		folder.setType(Subscription.TYPE_FOLDER);
		DbMgr.getInstance().updateSubscription(mUser, folder);
		ArrayList<String> ids = listOf(RssSlideViewActivityTest.subscribe(mUser, BASE + "world.xml", "~Tech~", true).getFeedId());
		RSSAtomWebActivity a = open("~Tech~", ids.get(0), Subscription.TYPE_FOLDER).get();
		settle(a);
		assertEquals("Tech", ((TextView) a.findViewById(R.id.atom_list_feed_title)).getText().toString());
		a.findViewById(R.id.atom_menu_share).performClick();
		Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("<b>Tech</b>"));
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-port")
	public void aTabletTurnedToItsGridKeepsOnlyTheGridsCursorOpen() {
		Preferences.setViewMode(1);
		ArrayList<String> ids = fetch("world.xml");
		// the cursors that the screen opens on the main thread are recorded
		final List<Cursor> made = Collections.synchronizedList(new ArrayList<Cursor>());
		SQLiteDatabase db = ReflectionHelpers.getField(DbMgr.getInstance(), "mDb");
		Object factory = ReflectionHelpers.getField(db, "mCursorFactory");
		// The database's cursor factory is swapped by reflection, and the finally block restores
		// it so later tests use the original.
		ReflectionHelpers.setField(db, "mCursorFactory", (SQLiteDatabase.CursorFactory) (d, driver, table, query) -> {
			Cursor k = new SQLiteCursor(driver, table, query);
			if (Looper.myLooper() == Looper.getMainLooper()) {
				made.add(k);
			}
			return k;
		});
		try {
			ActivityController<RSSAtomWebActivity> c = open(BASE + "world.xml", ids.get(0), Subscription.TYPE_FEED);
			settle(c.get());
			// "+land" adds the landscape qualifier to the current ones, and configurationChange
			// then applies it to the running screen.
			RuntimeEnvironment.setQualifiers("+land");
			c.configurationChange();
			settle(c.get());
			CursorAdapter grid = ReflectionHelpers.getField(c.get(), "mGridAdapter");
			assertNotNull(grid.getCursor());
			for (Cursor k : new ArrayList<Cursor>(made)) {
				// Every main-thread cursor must be closed by now, except the one the grid adapter
				// holds.
				assertTrue(k.isClosed() || k == grid.getCursor());
			}
		} finally {
			ReflectionHelpers.setField(db, "mCursorFactory", factory);
		}
	}

	private static ArrayList<String> listOf(String feedId) {
		ArrayList<String> ids = new ArrayList<String>();
		// Each row's "Id" column is read in cursor order, and the cursor is closed before
		// returning.
		Cursor c = DbMgr.getInstance().getAtomListCursorForList(EMAIL, feedId);
		while (c.moveToNext()) {
			ids.add(c.getString(c.getColumnIndex("Id")));
		}
		c.close();
		return ids;
	}

	@Test
	public void withoutAnAccountStarAndSaveAreHidden() {
		ArrayList<String> ids = fetch("world.xml");
		// Running without an account is a global setting, so the finally block turns it back off
		// for later tests.
		Preferences.setWithoutAccount(true);
		try {
			RSSAtomWebActivity a = open(BASE + "world.xml", ids.get(0), Subscription.TYPE_FEED).get();
			assertEquals(View.GONE, a.findViewById(R.id.atom_menu_star).getVisibility());
			assertEquals(View.GONE, a.findViewById(R.id.atom_menu_save).getVisibility());
			// Clicking the hidden star button still leaves the article unstarred in the database.
			a.findViewById(R.id.atom_menu_star).performClick();
			assertFalse(DbMgr.getInstance().getAtom(ids.get(0)).isStar());
		} finally {
			Preferences.setWithoutAccount(false);
		}
	}

	@Test
	public void shareSendsTheTitleAndLinkAndBrowseOpensTheOriginal() {
		ArrayList<String> ids = fetch("world.xml");
		RSSAtomWebActivity a = open(BASE + "world.xml", ids.get(0), Subscription.TYPE_FEED).get();
		settle(a);
		Atom atom = DbMgr.getInstance().getAtom(ids.get(0));
		a.findViewById(R.id.atom_menu_share).performClick();
		// Share starts a chooser, and the send intent it wraps sits in EXTRA_INTENT.
		Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT).contains(atom.getTitle()));
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(atom.getAlternateLink()));

		a.findViewById(R.id.atom_menu_browser).performClick();
		settle(a);
		Intent browse = shadowOf(a).getNextStartedActivity();
		assertEquals(RSSWebBrowser.class.getName(), browse.getComponent().getClassName());
		// The browser screen gets the article's alternate link in its "url" extra, loads it in its
		// web view, and finishes on exit.
		assertEquals(atom.getAlternateLink(), browse.getStringExtra("url"));
		RSSWebBrowser b = Robolectric.buildActivity(RSSWebBrowser.class, browse).setup().get();
		assertEquals(atom.getAlternateLink(), shadowOf((WebView) b.findViewById(R.id.webview)).getLastLoadedUrl());
		b.findViewById(R.id.exitBtn).performClick();
		assertTrue(b.isFinishing());
	}

	/** a pen device: the note tools are on */
	private static void penDevice() {
		RssSlideViewActivityTest.penDevice();
		// This also records the note-mode help as already seen.
		Preferences.setNoteModeHelpViewed(true);
	}

	private static NoteDrawView noteView(RSSAtomWebActivity a) {
		ViewGroup container = (ViewGroup) a.findViewById(R.id.view_switcher_container);
		// The note canvas is the first child of the container's last child.
		return (NoteDrawView) ((ViewGroup) container.getChildAt(container.getChildCount() - 1)).getChildAt(0);
	}

	private static File[] noteFiles(String atomId) {
		File[] files = Util.getSCanvasBitmapFileList(Util.getAtomNameOnly(atomId));
		// A null file list becomes an empty array, so the loops and length checks work when no
		// notes exist.
		return files == null ? new File[0] : files;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aNoteIsDrawnSavedSharedAsAnImageAndShownAgain() {
		penDevice();
		ArrayList<String> ids = fetch("world.xml");
		// Note files left from earlier runs are deleted, so the count after destroy comes only
		// from this test.
		for (File f : noteFiles(ids.get(0))) {
			f.delete();
		}
		ActivityController<RSSAtomWebActivity> c = open(BASE + "world.xml", ids.get(0), Subscription.TYPE_FEED);
		RSSAtomWebActivity a = c.get();
		settle(a);
		a.findViewById(R.id.atom_menu_edit).performClick();
		assertTrue(a.getCurrentAtomView().isDrawMode());
		assertEquals(View.VISIBLE, a.findViewById(R.id.pentool_layout).getVisibility());
		NoteDrawView note = noteView(a);
		// Two strokes are drawn and one is undone, and the undo returns true. In
		// anEmptyNoteIsNotSaved, undoing a single stroke returns false and nothing is saved.
		RssSlideViewActivityTest.drag(note, 20, 30, 200, 120, 5);
		RssSlideViewActivityTest.drag(note, 40, 150, 220, 60, 5);
		assertTrue(a.getCurrentAtomView().noteToolUndoProc());
		a.findViewById(R.id.atom_menu_edit).performClick();
		assertFalse(a.getCurrentAtomView().isDrawMode());
		// a new note saves the article for later
		assertTrue(a.getCurrentAtomView().isSaved());
		assertTrue(a.getCurrentAtomView().hasArticleNote());

		// sharing an article with a note asks the image quality, then sends the picture
		a.findViewById(R.id.atom_menu_share).performClick();
		AlertDialog quality = (AlertDialog) ShadowDialog.getLatestDialog();
		// Item 0 of the quality dialog is picked, and the shared stream must be a non-empty file.
		shadowOf(quality).clickOnItem(0);
		Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertTrue(new File(image.getPath()).length() > 0);

		c.pause().stop().destroy();
		// Destroying the screen leaves note files on disk for this article.
		assertTrue(noteFiles(ids.get(0)).length > 0);

		// opened again, the note is over the article
		RSSAtomWebActivity again = open(BASE + "world.xml", ids.get(0), Subscription.TYPE_FEED).get();
		settle(again);
		assertTrue(again.getCurrentAtomView().hasArticleNote());
		// The reopened article has a note, and its note layout holds at least one child.
		assertTrue(((ViewGroup) RssSlideViewActivityTest.find(again.getCurrentAtomView(), NoteListRelativeLayout.class)).getChildCount() > 0);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void anEmptyNoteIsNotSaved() {
		penDevice();
		ArrayList<String> ids = fetch("world.xml");
		ActivityController<RSSAtomWebActivity> c = open(BASE + "world.xml", ids.get(1), Subscription.TYPE_FEED);
		RSSAtomWebActivity a = c.get();
		settle(a);
		a.findViewById(R.id.atom_menu_edit).performClick();
		NoteDrawView note = noteView(a);
		RssSlideViewActivityTest.drag(note, 20, 30, 200, 120, 5);
		assertFalse(a.getCurrentAtomView().noteToolUndoProc());
		a.findViewById(R.id.atom_menu_edit).performClick();
		assertFalse(a.getCurrentAtomView().isSaved());
		c.pause().stop().destroy();
		assertEquals(0, noteFiles(ids.get(1)).length);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void undoIsEnabledOnlyWhileThereIsAStrokeToUndo() {
		penDevice();
		ArrayList<String> ids = fetch("world.xml");
		RSSAtomWebActivity a = open(BASE + "world.xml", ids.get(2), Subscription.TYPE_FEED).get();
		settle(a);
		a.findViewById(R.id.atom_menu_edit).performClick();
		View undo = a.findViewById(R.id.pentool_undo);
		// Undo is disabled with no strokes, enabled after one, and disabled again once that stroke
		// is undone.
		assertFalse(undo.isEnabled());
		RssSlideViewActivityTest.drag(noteView(a), 20, 30, 200, 120, 5);
		assertTrue(undo.isEnabled());
		undo.performClick();
		assertFalse(undo.isEnabled());
	}

	/** the article view on the first episode of the podcast feed, its audio known to the player */
	private RSSAtomWebActivity openPodcast() {
		ArrayList<String> ids = fetch("podcast.xml");
		Atom atom = DbMgr.getInstance().getAtom(ids.get(0));
		// a day long: other threads' SystemClock.sleep moves the shared clock on, and a short
		// episode could end before the test sees it play
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(atom.getAlternateLink())),
				new ShadowMediaPlayer.MediaInfo(24 * 60 * 60 * 1000, 0));
		RSSAtomWebActivity a = open(BASE + "podcast.xml", ids.get(0), Subscription.TYPE_FEED).get();
		settle(a);
		return a;
	}

	@Test
	public void aPodcastPlaysInTheMiniPlayer() {
		RSSAtomWebActivity a = openPodcast();
		RSSAtomView v = a.getCurrentAtomView();
		assertEquals(RSSAtomView.MODE_PODCAST, v.getMode());
		// The mini player is the parent of its play button.
		final MiniPodCastPlayer player = (MiniPodCastPlayer) v.findViewById(R.id.mini_podcast_btn_play).getParent();
		v.findViewById(R.id.mini_podcast_btn_play).performClick();
		waitFor(a, () -> player.isPodCastPlaying());
	}

	@Test
	public void theMiniPlayerPlaysAFinishedEpisodeAgainAndDropsALinkThatFails() {
		RSSAtomWebActivity a = openPodcast();
		ImageButton play = (ImageButton) a.getCurrentAtomView().findViewById(R.id.mini_podcast_btn_play);
		final MiniPodCastPlayer player = (MiniPodCastPlayer) play.getParent();
		NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
		play.performClick();
		waitFor(a, () -> player.isPodCastPlaying());
		// The player's MediaPlayer is read by reflection so the test can fire its completion
		// listener.
		ShadowMediaPlayer mp = shadowOf((MediaPlayer) ReflectionHelpers.getField(player, "mMediaPlayer"));

		// the end removes the notification; a tap plays the episode again and shows it again
		mp.invokeCompletionListener();
		// Notification id 1 is the one that completion removes and a new play shows again.
		assertNull(shadowOf(nm).getNotification(1));
		play.performClick();
		assertTrue(player.isPodCastPlaying());
		assertNotNull(shadowOf(nm).getNotification(1));

		// startAudio after the end plays it again as well
		mp.invokeCompletionListener();
		player.startAudio();
		assertTrue(player.isPodCastPlaying());
		// The button's drawable resource shows pause while playing.
		assertEquals(R.drawable.video_control_pause_selector, shadowOf(play.getDrawable()).getCreatedFromResId());

		// a link that can't be opened leaves no player, and the button shows play
		Uri bad = Uri.parse(BASE.replace("feeds/", "media/missing.wav"));
		// The missing file's URL is BASE with "feeds/" replaced by "media/missing.wav", and
		// opening it throws an IOException.
		ShadowMediaPlayer.addException(DataSource.toDataSource(RuntimeEnvironment.getApplication(), bad), new IOException("unreachable"));
		player.setPodCastInfo(bad.toString(), "missing");
		player.startAudio();
		// After the failed start the player holds no MediaPlayer, and the button shows play.
		assertNull(ReflectionHelpers.getField(player, "mMediaPlayer"));
		assertEquals(R.drawable.video_control_play_selector, shadowOf(play.getDrawable()).getCreatedFromResId());
	}
}
