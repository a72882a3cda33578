/*
 * Tests the main screen against the stub server: the catalogue tiles for the current category,
 * taps that open the slide view or the podcast player, dragging tiles onto the drop box to copy or
 * delete, the shelf limit, refresh, the starred tile, the screen scroll, the about dialog's
 * contact button, a failed player download and the shelf sound. Tiles are read straight from the
 * table layouts. Activities are started only after the catalogue has loaded. Feeds a test puts on
 * the user shelf are recorded and deleted after it, because the database outlives a test. Drags
 * are replayed as a long click followed by raw touch events on the DragArea.
 */
package com.alvoro.newsace.ui;

import static com.alvoro.newsace.ui.RssSlideViewActivityTest.BASE;
import static com.alvoro.newsace.ui.RssSlideViewActivityTest.EMAIL;
import static com.alvoro.newsace.ui.RssSlideViewActivityTest.signIn;
import static com.alvoro.newsace.ui.RssSlideViewActivityTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.media.SoundPool;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import com.alvoro.newsace.R;
import com.alvoro.newsace.data.Atom;
import com.alvoro.newsace.data.Subscription;
import com.alvoro.newsace.data.UserInfo;
import com.alvoro.newsace.dragarea.DragArea;
import com.alvoro.newsace.trans.DbMgr;
import com.alvoro.newsace.trans.RssApi;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class MainScreenActivityTest {
	@Before
	public void setUp() {
		stubserver.RecommendServer.ensureStarted(18765);
	}

	/**
	 * Walks each table row and collects only the MainDraggableItem children, row by row, so get(0)
	 * is the first tile of the first row. Every child of the table must be a ViewGroup or the cast
	 * fails.
	 */
	static ArrayList<MainDraggableItem> tiles(Activity a, int tableId) {
		ArrayList<MainDraggableItem> list = new ArrayList<MainDraggableItem>();
		ViewGroup table = (ViewGroup) a.findViewById(tableId);
		for (int i = 0; i < table.getChildCount(); i++) {
			ViewGroup row = (ViewGroup) table.getChildAt(i);
			for (int j = 0; j < row.getChildCount(); j++) {
				if (row.getChildAt(j) instanceof MainDraggableItem) {
					list.add((MainDraggableItem) row.getChildAt(j));
				}
			}
		}
		return list;
	}

	/**
	 * The catalogue loads after setup returns, so this waits until at least one catalogue tile
	 * exists.
	 */
	static MainScreenActivity startWithCatalogue() throws Exception {
		final MainScreenActivity a = Robolectric.buildActivity(MainScreenActivity.class).setup().get();
		waitFor(() -> !tiles(a, R.id.recommendTableLayout).isEmpty());
		return a;
	}

	/**
	 * The feeds that shelve added during the current test, deleted again by tearDown.
	 */
	private final ArrayList<Subscription> mShelved = new ArrayList<Subscription>();

	/** the database outlives a test: the feeds that a test put on my shelf leave with it */
	@After
	public void tearDown() {
		for (Subscription s : mShelved) {
			// The feeds are deleted from the EMAIL account, the one signIn uses.
			DbMgr.getInstance().deleteSubscription(DbMgr.getInstance().getUserAccount(EMAIL), s);
		}
	}

	/** a fetched feed on my shelf */
	private Subscription shelve(UserInfo user, String url) {
		Subscription s = RssSlideViewActivityTest.subscribe(user, url, null, true);
		// Marking the subscription as added and saving it is what puts it on the user shelf, not
		// only in the database.
		s.setIsAddedSubscription(true);
		DbMgr.getInstance().updateSubscription(user, s);
		mShelved.add(s);
		return s;
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static void drag(DragArea area, View from, View to) {
		// The long click starts the drag. The MOVE and UP events at the target's centre, 10 ms
		// apart, then drop the tile there.
		from.performLongClick();
		Rect r = new Rect();
		to.getDrawingRect(r);
		// Maps the target's bounds into the DragArea's coordinates, since that is where the touch
		// events are sent.
		area.offsetDescendantRectToMyCoords(to, r);
		long t = SystemClock.uptimeMillis();
		area.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, r.centerX(), r.centerY(), 0));
		area.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, r.centerX(), r.centerY(), 0));
	}

	@Test
	public void firstStartShowsTheCatalogueCategoryAndAsksForAnAccount() throws Exception {
		MainScreenActivity a = startWithCatalogue();

		// With no account yet, the first start asks for one by opening LoginActivity.
		Intent login = shadowOf(a).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

		// Stored tags are wrapped in tildes, so a category tag "news" matches the stored "~news~".
		String tag = Preferences.getCurrentRecommendTag(DbMgr.getInstance().getUserAccount(LoginActivity.WITHOUT_ACCOUNT_EMAIL));
		TreeSet<String> expected = new TreeSet<String>();
		JSONArray categories = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/recommend_us.json")), "UTF-8"))
				.getJSONArray("categories");
		for (int i = 0; i < categories.length(); i++) {
			if (tag.equals("~" + categories.getJSONObject(i).getString("tag") + "~")) {
				JSONArray feeds = categories.getJSONObject(i).getJSONArray("feeds");
				for (int j = 0; j < feeds.length(); j++) {
					expected.add(feeds.getJSONObject(j).getString("title"));
				}
			}
		}
		TreeSet<String> shown = new TreeSet<String>();
		for (MainDraggableItem item : tiles(a, R.id.recommendTableLayout)) {
			shown.add(item.getSubscription().getTitle());
		}
		// Without this check, two empty sets would compare as equal and the test would pass while
		// showing nothing.
		assertTrue(expected.size() > 0);
		assertEquals(expected, shown);
		// without an account there is no user shelf
		assertTrue(tiles(a, R.id.userTableLayout).isEmpty());
	}

	@Test
	public void tileOpensTheSlideViewOrThePodcastPlayer() throws Exception {
		UserInfo user = signIn();
		MainScreenActivity a = startWithCatalogue();
		MainDraggableItem tile = tiles(a, R.id.recommendTableLayout).get(0);
		tile.performClick();
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(RssSlideViewActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(EMAIL, intent.getStringExtra(RssSlideViewActivity.ACCOUNT_ID));
		assertEquals(tile.getSubscription().getFeedId(), intent.getStringExtra(RssSlideViewActivity.FEED_ID));
		// Catalogue tiles open as recommended feeds, and the account, feed id and type are all
		// passed as extras.
		assertEquals(Subscription.TYPE_RECOMMEND, intent.getIntExtra(RssSlideViewActivity.SUBSCRIPTION_TYPE, 0));

		// a podcast feed opens the player
		Preferences.setCurrentRecommendTag(user, "~podcast~");
		// A new activity is needed so the catalogue reloads for the podcast tag.
		a = startWithCatalogue();
		tiles(a, R.id.recommendTableLayout).get(0).performClick();
		intent = shadowOf(a).getNextStartedActivity();
		assertEquals(RssPodCastActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(EMAIL, intent.getStringExtra(RssPodCastActivity.POD_CAST_USER_ACCOUNT));
	}

	@Test
	public void copyByDragPutsTheFeedOnMyShelfWithinTheLimit() throws Exception {
		final UserInfo user = signIn();
		Preferences.setCurrentRecommendTag(user, "~news~");
		final MainScreenActivity a = startWithCatalogue();
		DragArea area = (DragArea) a.findViewById(R.id.drag_area);
		final String feedId = tiles(a, R.id.recommendTableLayout).get(0).getSubscription().getFeedId();

		drag(area, tiles(a, R.id.recommendTableLayout).get(0), a.findViewById(R.id.feed_dropbox_view));
		waitFor(() -> !tiles(a, R.id.userTableLayout).isEmpty());
		assertEquals(feedId, tiles(a, R.id.userTableLayout).get(0).getSubscription().getFeedId());
		// A copied feed is stored as an ordinary feed subscription of the user.
		assertNotNull(DbMgr.getInstance().getSubscription(EMAIL, feedId, Subscription.TYPE_FEED));

		// the ad build keeps the shelf to getRecommendFeedCount() feeds
		for (int i = DbMgr.getInstance().getUserFeedCount(user); i < MainScreenActivity.getRecommendFeedCount(); i++) {
			RssSlideViewActivityTest.subscribe(user, BASE + "none" + i + ".xml", null, false);
		}
		MainDraggableItem other = tiles(a, R.id.recommendTableLayout).get(1);
		drag(area, other, a.findViewById(R.id.feed_dropbox_view));
		// At the limit the drop is refused with a toast that names the limit, and no subscription
		// is stored.
		assertEquals(a.getString(R.string.userfeed_limit_msg_format, MainScreenActivity.getRecommendFeedCount()), ShadowToast.getTextOfLatestToast());
		assertNull(DbMgr.getInstance().getSubscription(EMAIL, other.getSubscription().getFeedId(), Subscription.TYPE_FEED));
	}

	@Test
	public void refreshStoresTheNewItemsOfMyFeeds() throws Exception {
		UserInfo user = signIn();
		File file = new File("stubs/data/feeds/refresh.xml");
		String head = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Refresh</title>";
		String item = "<item><title>%s</title><guid>%s</guid><pubDate>%s</pubDate></item>";
		// The feed is written to the stub's data folder, which the stub serves as BASE +
		// "refresh.xml".
		String older = String.format(item, "Older news", "r1", "Mon, 14 Dec 2026 07:00:00 GMT");
		try {
			Files.write(file.toPath(), (head + older + "</channel></rss>").getBytes("UTF-8"));
			shelve(user, BASE + "refresh.xml");
			final MainScreenActivity a = startWithCatalogue();
			// The rewritten feed puts the newer item first and keeps the older one, so refresh
			// should find exactly one new item.
			Files.write(file.toPath(), (head + String.format(item, "Newer news", "r2", "Tue, 15 Dec 2026 06:00:00 GMT")
					+ older + "</channel></rss>").getBytes("UTF-8"));

			a.findViewById(R.id.titleCoverRefreshBtn).performClick();
			waitFor(() -> "Newer news".equals(text(tiles(a, R.id.userTableLayout).get(0), R.id.main_draggable_article_title)));
			// The new item and the older unread one make the unread count 2.
			assertEquals("2", text(tiles(a, R.id.userTableLayout).get(0), R.id.main_draggable_unread_textview));
		} finally {
			// The file is removed even on failure, so no other test is served it.
			file.delete();
		}
	}

	@Test
	public void aStarredArticleShowsOnTheStarredTileOnReturn() throws Exception {
		UserInfo user = signIn();
		Subscription sub = shelve(user, BASE + "world.xml");
		MainScreenActivity a = startWithCatalogue();
		Cursor c = DbMgr.getInstance().getAtomListCursor(EMAIL, sub.getFeedId());
		c.moveToFirst();
		// The feed's first stored article, read before the cursor is closed.
		Atom atom = new Atom(c);
		c.close();

		tiles(a, R.id.userTableLayout).get(0).performClick();
		RssApi.getInstance().setAtomStarStatus(user, atom, true);
		// The star is set directly through RssApi. Delivering the slide view's result makes the
		// main screen reload its special tiles.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, null);
		View starred = a.findViewById(R.id.star_item_layout);
		assertEquals(atom.getTitle(), text(starred, R.id.main_draggable_article_title));
		assertEquals("1", text(starred, R.id.main_draggable_unread_textview));
		// Starring does not add anything to the saved tile, so its title stays empty.
		assertEquals("", text(a.findViewById(R.id.save_item_layout), R.id.main_draggable_article_title));
	}

	@Test
	public void deleteBoxRemovesTheFeedAndSaysSoWithoutSpeakingOfTheSavedList() throws Exception {
		UserInfo user = signIn();
		Subscription sub = shelve(user, BASE + "world.xml");
		final MainScreenActivity a = startWithCatalogue();
		// The arrow switches to the user screen, so the drag starts from a visible user tile.
		a.findViewById(R.id.recommend_title_right_arrow).performClick();
		drag((DragArea) a.findViewById(R.id.drag_area), tiles(a, R.id.userTableLayout).get(0), a.findViewById(R.id.feed_dropbox_view));
		// The first option of the drop-box dialog deletes the feed.
		ShadowDialog.getLatestDialog().findViewById(R.id.delete_dialog_option_btn1).performClick();
		waitFor(() -> tiles(a, R.id.userTableLayout).isEmpty());
		assertNull(DbMgr.getInstance().getSubscription(EMAIL, sub.getFeedId(), Subscription.TYPE_FEED));
		assertEquals("Removed.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aShortDragOnMyFeedsStaysOnMyFeeds() throws Exception {
		signIn();
		MainScreenActivity a = startWithCatalogue();
		MainScreenScrollLayout layout = (MainScreenScrollLayout) a.findViewById(R.id.scrollLinearLayout);
		a.findViewById(R.id.recommend_title_right_arrow).performClick();
		// the screens slide on the frames
		for (int i = 0; i < 100; i++) {
			// Each step advances the clock by 20 ms and lets the scroller move, 2 s in all, so the
			// slide to the user screen has finished.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			layout.computeScroll();
		}
		int x = layout.getWidth() * 4 / 5;
		// A 50 px leftward drag from four fifths of the width, in 5 steps; at a width of 480 that
		// is 384 to 334. The drag is too short to change screens.
		RssSlideViewActivityTest.drag(layout, x, 200, x - 50, 200, 5);
		assertEquals(MainScreenScrollLayout.SCREEN_USER_FEED, layout.getScreenMode());
	}

	@Test
	public void aboutsContactButtonMailsTheAddressOfTheServersNotice() throws Exception {
		signIn();
		startWithCatalogue();
		PreferenceDialog d = Robolectric.buildActivity(PreferenceDialog.class).setup().get();
		d.findViewById(R.id.contact_button).performClick();
		Intent mail = shadowOf(d).getNextStartedActivity();
		String address = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/notification.json")), "UTF-8")).getString("contact_email");
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// The contact intent is a send action addressed only to the contact address from the
		// stub's notice file.
		assertArrayEquals(new String[] { address }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
	}

	@Test
	public void aboutsContactButtonSaysSoWhenNoMailAppIsInstalled() throws Exception {
		startWithCatalogue();
		// Starting an activity that nothing can handle now throws, as it would with no mail app
		// installed.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		PreferenceDialog d = Robolectric.buildActivity(PreferenceDialog.class).setup().get();
		d.findViewById(R.id.contact_button).performClick();
		assertEquals(d.getString(R.string.no_mail_client), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aFailedFlashDownloadLeavesNoFileForTheNextInstall() throws Exception {
		final MainScreenActivity a = startWithCatalogue();
		// the notice's player address is not served here
		new FlashController(a, FlashController.ONLY_GOOGLE_APK).installFlash();
		waitFor(() -> a.getString(R.string.download_failed).equals(ShadowToast.getTextOfLatestToast()));
		// The part of the file already written is removed after the failure.
		assertFalse(new File(Environment.getExternalStorageDirectory(), "Download/flashplayer.apk").exists());
	}

	/** the sound pool, keeping the streams it is asked to stop */
	@Implements(SoundPool.class)
	public static class ShadowStoppedSoundPool extends ShadowSoundPool {
		/**
		 * Static, so the test can read the stopped streams without reaching the shadow instance.
		 */
		static final ArrayList<Integer> sStopped = new ArrayList<Integer>();

		@Implementation
		protected void stop(int streamID) {
			// Records the stream id instead of stopping anything.
			sStopped.add(streamID);
		}
	}

	@Test
	@Config(shadows = ShadowStoppedSoundPool.class)
	public void theShelfSoundStopsTheStreamThatPlaysIt() {
		SoundManager sounds = new SoundManager();
		sounds.initSounds(RuntimeEnvironment.getApplication());
		// samples 1 and 2, as the main screen loads them
		sounds.addSound(SoundManager.SOUND_OPEN_BOOK_SHELF, R.raw.sliding_door_open_2);
		sounds.addSound(SoundManager.SOUND_SLIDE_BOOK_SHELF, R.raw.cabinet_wood);
		sounds.setPlaySoundEnabled(true);
		// the pool plays it as stream 1
		sounds.playSound(SoundManager.SOUND_SLIDE_BOOK_SHELF);
		sounds.stopSound(SoundManager.SOUND_SLIDE_BOOK_SHELF);
		// The slide sound was loaded second, so stopping it by its sample id would record 2; the
		// recorded 1 shows the stream id is used.
		assertEquals(java.util.Arrays.asList(1), ShadowStoppedSoundPool.sStopped);
	}
}
