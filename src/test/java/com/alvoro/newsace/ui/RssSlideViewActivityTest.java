/*
 * Exercises RssSlideViewActivity and the screens it opens under Robolectric, against the recommend
 * server on port 18765, which serves the feeds and media under BASE. The class also holds the
 * static helpers that RssPodCastActivityTest uses: signIn stores the reader and makes that account
 * current, subscribe stores a feed and can fetch it, and open starts the activity the way the main
 * screen does and waits for the first slide. AsyncTask work runs on the calling thread, and
 * waitFor idles the main looper in 20 ms steps until a condition holds, so each test moves time
 * forward explicitly. Singletons such as DbMgr and RssApi keep their state across tests, so
 * several tests first clear rows an earlier test may have left.
 */
package com.alvoro.newsace.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.hardware.scontext.SContext;
import android.hardware.scontext.SContextAirMotion;
import android.hardware.scontext.SContextEvent;
import android.hardware.scontext.SContextManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;


import com.alvoro.newsace.R;
import com.alvoro.newsace.data.Atom;
import com.alvoro.newsace.data.Media;
import com.alvoro.newsace.data.Subscription;
import com.alvoro.newsace.data.UserInfo;
import com.alvoro.newsace.trans.DbMgr;
import com.alvoro.newsace.trans.MediaMgr;
import com.alvoro.newsace.trans.RssApi;
import com.alvoro.newsace.trans.RssApiMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class RssSlideViewActivityTest {
	static final String EMAIL = "reader@example.com";
	/**
	 * Tests derive media URLs by replacing feeds/ with media/ in this base.
	 */
	static final String BASE = "http://127.0.0.1:18765/feeds/";

	private UserInfo mUser;

	@Before
	public void setUp() {
		// The server is started before signIn and the fetches that need it.
		stubserver.RecommendServer.ensureStarted(18765);
		// The slide view builds its slides' views in an AsyncTask; run it on the main thread, so no
		// background looper is left holding views when Robolectric resets between tests.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		mUser = signIn();
	}

	/** the reader's account stored and made the current one */
	static UserInfo signIn() {
		UserInfo user = new UserInfo("1", "Reader", "1", EMAIL, "");
		DbMgr.getInstance().updateUserAccount(user);
		// commit writes synchronously, so the current account is stored before any activity reads
		// the preferences.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(Preferences.PREF_ACCOUNT_ID, EMAIL).commit();
		return user;
	}

	/** subscribes to a feed of the server stand-in (in a folder, if given) and fetches it */
	static Subscription subscribe(UserInfo user, String feedUrl, String folder, boolean fetch) {
		Subscription sub = new Subscription(user.getEmail());
		sub.setFeedId(feedUrl);
		sub.setTitle(feedUrl);
		// Every subscription made by this helper is of TYPE_FEED; the folder test builds its
		// folder by hand.
		sub.setType(Subscription.TYPE_FEED);
		if (folder != null) {
			sub.setTag(folder);
		}
		DbMgr.getInstance().updateSubscription(user, sub);
		if (fetch) {
			// The fetch runs synchronously here, and the test fails if it reports false.
			assertTrue(RssApi.getInstance().getNextAtomListNow(user, sub));
		}
		// The row is reread from the database so the caller gets the stored subscription.
		return DbMgr.getInstance().getSubscription(user.getEmail(), feedUrl, Subscription.TYPE_FEED);
	}

	/** starts the slide view the way the main screen opens a tile */
	static ActivityController<RssSlideViewActivity> open(String feedId, int type) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RssSlideViewActivity.class);
		intent.putExtra(RssSlideViewActivity.ACCOUNT_ID, EMAIL);
		intent.putExtra(RssSlideViewActivity.FEED_ID, feedId);
		intent.putExtra(RssSlideViewActivity.SUBSCRIPTION_TYPE, type);
		final ActivityController<RssSlideViewActivity> c = Robolectric.buildActivity(RssSlideViewActivity.class, intent).setup();
		// Slides are built by posted work, so the looper is idled until the switcher has a child
		// and a current view.
		waitFor(() -> switcher(c.get()).getChildCount() > 0 && switcher(c.get()).getCurrentView() != null);
		return c;
	}

	static void waitFor(Callable<Boolean> cond) {
		// Allows one minute of real time, and each step advances the main looper by 20 ms.
		waitFor(60000, () -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)), cond);
	}

	/** runs step (the main looper on) until the condition holds; fails after timeoutMillis */
	static void waitFor(long timeoutMillis, Runnable step, Callable<Boolean> cond) {
		// Wall-clock time bounds the wait, while the looper's clock moves only through step.
		long end = System.currentTimeMillis() + timeoutMillis;
		try {
			while (!cond.call()) {
				assertTrue("timed out", System.currentTimeMillis() < end);
				// The sleep gives background threads real time to progress between checks.
				Thread.sleep(20);
				step.run();
			}
		} catch (Exception e) {
			// Checked exceptions from the condition or the sleep become an AssertionError; the
			// timeout's AssertionError is an Error, so it passes through unwrapped.
			throw new AssertionError(e);
		}
	}

	static RSSViewSwitcher switcher(Activity a) {
		return (RSSViewSwitcher) a.findViewById(R.id.rss_view_switcher);
	}

	private static String footer(Activity a) {
		return ((TextView) a.findViewById(R.id.rss_view_footerview)).getText().toString();
	}

	/** runs the frames of a slide change: each frame scrolls the switcher on */
	private static void settle(Activity a) {
		// 40 frames of 20 ms give 800 ms of looper time, and computeScroll is called directly each
		// frame to move the switcher's scroll on.
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			switcher(a).computeScroll();
		}
	}

	/** a swipe across the view from right to left, at height y */
	static void swipeLeft(View s, float y) {
		int w = s.getWidth();
		// Runs from 90% to 10% of the width in 8 moves; for a 480 pixel wide view that is x 432
		// down to 48, 48 pixels per step.
		drag(s, w * 0.9f, y, w * 0.1f, y, 8);
	}

	/** a touch from (x0, y0) to (x1, y1): down, steps moves 10 ms apart, up */
	static void drag(View v, float x0, float y0, float x1, float y1, int steps) {
		long t = SystemClock.uptimeMillis();
		// Every event shares the same down time t, and event times step by 10 ms, so the touch has
		// a speed of distance per 10 ms.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= steps; i++) {
			// Move i sits at fraction i / steps of the way, so the last move reaches (x1, y1) and
			// the up repeats that point 10 ms later.
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / steps, y0 + (y1 - y0) * i / steps, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + (steps + 1) * 10, MotionEvent.ACTION_UP, x1, y1, 0));
	}

	/** a pen device: hovering is supported */
	static void penDevice() {
		// The feature is set on the application's package manager, so it holds for the rest of the
		// test.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature("com.sec.feature.hovering_ui", true);
	}

	/** the first article item (not the ad) of the current slide */
	static RssSlideViewItem firstItem(Activity a) {
		// The current view's tag is its RssSlideView; items marked as ad slides are skipped.
		RssSlideView slide = (RssSlideView) switcher(a).getCurrentView().getTag();
		for (RssSlideViewItem item : slide.getSlideItemList()) {
			if (!item.isAdSlide()) {
				return item;
			}
		}
		// Returns null when the slide holds only the ad.
		return null;
	}

	/** the slot view an item is bound to */
	static ViewGroup slot(Activity a, RssSlideViewItem item) {
		// find compares tags by reference, so this is the view whose tag is the item object
		// itself.
		return (ViewGroup) find(switcher(a).getCurrentView(), item);
	}

	/** the first view, depth first, whose tag is tag or whose class is tag */
	static View find(View v, Object tag) {
		// Tags are compared by identity; a Class argument also matches a view of exactly that
		// class, but not a subclass.
		if (v.getTag() == tag || tag == v.getClass()) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				// The search is depth first in child order and returns the first match.
				View f = find(((ViewGroup) v).getChildAt(i), tag);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	private static RssApiMessage msg(String feedId) {
		// A message for the reader and the feed, with the other fields null and zero.
		return new RssApiMessage(EMAIL, feedId, null, null, 0);
	}

	@Test
	public void pagesThroughSlidesByArrowSwipeAndAirGesture() {
		subscribe(mUser, BASE + "slides.xml", null, true);
		// a device with air gestures, turned on in the settings
		ShadowBuild.setManufacturer("samsung");
		// The manufacturer, the sensor hub feature and the gesture preference are all set before
		// open, so the activity sees them when it starts.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature("com.sec.feature.sensorhub", true);
		Preferences.setUseGesture(Preferences.ENABLE_GESTURE);
		final RssSlideViewActivity a = open(BASE + "slides.xml", 1).get();
		// Paging needs at least three slides to be built.
		waitFor(() -> switcher(a).getChildCount() >= 3);
		settle(a);
		assertTrue(footer(a), footer(a).startsWith("1 / "));
		// The footer reads "n / total", and on the first slide the left arrow is hidden.
		assertEquals(View.INVISIBLE, a.findViewById(R.id.rss_view_footer_arrow_left).getVisibility());

		a.findViewById(R.id.rss_view_footer_arrow_right).performClick();
		settle(a);
		assertTrue(footer(a), footer(a).startsWith("2 / "));
		assertEquals(View.VISIBLE, a.findViewById(R.id.rss_view_footer_arrow_left).getVisibility());

		// a swipe from right to left shows the next slide
		swipeLeft(switcher(a), 200);
		settle(a);
		assertTrue(footer(a), footer(a).startsWith("3 / "));

		// an air gesture sweeping to the right goes back one slide
		SContextManager.postEvent(new SContextEvent(new SContext(SContext.TYPE_AIR_MOTION), new SContextAirMotion(0)));
		// Idling delivers the posted gesture event before the scroll frames run.
		shadowOf(Looper.getMainLooper()).idle();
		settle(a);
		assertTrue(footer(a), footer(a).startsWith("2 / "));
	}

	@Test
	public void refreshRebuildsTheSlidesAndLongPressOnTheTitleClearsTheFeed() {
		Subscription sub = subscribe(mUser, BASE + "world.xml", null, true);
		final RssSlideViewActivity a = open(sub.getFeedId(), 1).get();
		// The current slide object is kept so the wait can tell when a new one has replaced it.
		final RssSlideView before = (RssSlideView) switcher(a).getCurrentView().getTag();
		assertEquals("Leaders meet for climate talks", firstItem(a).getAtom().getTitle());

		// the list was replaced (26): the slides are built again from a new cursor
		RssApi.getInstance().SendMessageToHandler(26, msg(sub.getFeedId()));
		waitFor(() -> switcher(a).getCurrentView() != null && switcher(a).getCurrentView().getTag() != before);
		assertEquals("Leaders meet for climate talks", firstItem(a).getAtom().getTitle());

		a.findViewById(R.id.rss_view_headerview).performLongClick();
		assertTrue(a.isFinishing());
		// A long press on the header deletes the feed's stored items and finishes the screen;
		// atoms() counts what is left.
		assertEquals(0, ScheduleAndWidgetTest.atoms(sub.getFeedId()));
	}

	@Test
	public void olderArticlesStopWhenTheFeedHasNoMore() {
		Subscription sub = subscribe(mUser, BASE + "world.xml", null, true);
		ActivityController<RssSlideViewActivity> c = open(sub.getFeedId(), 1);
		final RssSlideViewActivity a = c.get();
		// the slide view asked for older items at once; the single-page feed answers 31
		waitFor(() -> a.findViewById(R.id.rss_view_headerview_progress).getVisibility() == View.GONE);
		// world.xml holds three items, all of which are now stored.
		assertEquals(3, ScheduleAndWidgetTest.atoms(sub.getFeedId()));
		// coming back to the screen checks the cache again, and asks for nothing more
		c.pause().resume();
		assertEquals(View.GONE, a.findViewById(R.id.rss_view_headerview_progress).getVisibility());
		// The total in the footer stays 1, so all three items fit on one slide.
		assertTrue(footer(a), footer(a).endsWith("/ 1"));
	}

	@Test
	public void aFeedOnAnotherPortGetsItsFavicon() {
		// the database outlives a test: an earlier test's icon row is dropped
		DbMgr.getInstance().getSQLiteDatabase().delete("Favicon", null, null);
		open(subscribe(mUser, BASE + "world.xml", null, true).getFeedId(), 1);
		final String[] path = new String[1];
		waitFor(() -> {
			Cursor c = DbMgr.getInstance().getSQLiteDatabase().rawQuery("SELECT LocalPath FROM Favicon WHERE Host=?",
					new String[] { "127.0.0.1:18765" });
			path[0] = c.moveToFirst() ? c.getString(0) : null;
			c.close();
			return path[0] != null;
		});
		// The stored path must name a file that really exists.
		assertTrue(path[0], new File(path[0]).isFile());
	}

	@Test
	public void anErrorWhileLoadingOlderArticlesIsShown() {
		// a folder whose second feed is gone: asking for older items fails with a network error
		Subscription folder = new Subscription(EMAIL);
		folder.setFeedId("~news~");
		folder.setTitle("News");
		folder.setType(Subscription.TYPE_FOLDER);
		DbMgr.getInstance().updateSubscription(mUser, folder);
		subscribe(mUser, BASE + "world.xml", "~news~", true);
		// world.xml is fetched into the folder, while gone.xml is only subscribed, so its first
		// fetch happens from the slide view.
		subscribe(mUser, BASE + "gone.xml", "~news~", false);
		// Resetting the toasts means the wait sees only a toast shown by this screen.
		ShadowToast.reset();
		final RssSlideViewActivity a = open("~news~", Subscription.TYPE_FOLDER).get();
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(a.getString(R.string.error), ShadowToast.getTextOfLatestToast());
		// The header progress indicator hides once the error has been handled.
		waitFor(() -> a.findViewById(R.id.rss_view_headerview_progress).getVisibility() == View.GONE);
	}

	@Test
	public void tappingAnArticleOpensTheArticleView() {
		Subscription sub = subscribe(mUser, BASE + "world.xml", null, true);
		RssSlideViewActivity a = open(sub.getFeedId(), 1).get();
		RssSlideViewItem item = firstItem(a);
		// A click on the item's slot starts the article view, with the atom, feed, user and
		// subscription type as extras.
		slot(a, item).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(RSSAtomWebActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(item.getAtom().getId(), next.getStringExtra("atom_id"));
		assertEquals(sub.getFeedId(), next.getStringExtra("feed_id"));
		assertEquals(EMAIL, next.getStringExtra("user_id"));
		assertEquals(1, next.getIntExtra("subs_type", 0));
	}

	@Test
	public void itemMenuStarsSavesSharesAndOpensTheBrowser() {
		penDevice();
		Subscription sub = subscribe(mUser, BASE + "world.xml", null, true);
		RssSlideViewActivity a = open(sub.getFeedId(), 1).get();
		RssSlideViewItem item = firstItem(a);
		ViewGroup slot = slot(a, item);
		DbMgr.getInstance().setAtomTagToken(item.getAtom().getId(), Subscription.SAVED, false);
		// The item is cleared of saved in the database and unstarred in memory, so both actions
		// start from off and report success.
		item.getAtom().setStar(false);

		slot.findViewById(R.id.atom_menu_star).performClick();
		assertEquals(a.getString(R.string.successed_to_add_star), ShadowToast.getTextOfLatestToast());
		assertTrue(item.getAtom().isStar());
		slot.findViewById(R.id.atom_menu_save).performClick();
		assertEquals(a.getString(R.string.successed_to_save), ShadowToast.getTextOfLatestToast());

		slot.findViewById(R.id.atom_menu_share).performClick();
		Intent share = shadowOf(a).getNextStartedActivity();
		assertNotNull(share);
		slot.findViewById(R.id.atom_menu_browser).performClick();
		Intent browser = shadowOf(a).getNextStartedActivity();
		// The browser action opens the app's own RSSWebBrowser on the item's alternate link.
		assertEquals(RSSWebBrowser.class.getName(), browser.getComponent().getClassName());
		assertEquals(item.getAtom().getAlternateLink(), browser.getStringExtra("url"));
	}

	@Test
	public void hoveringAnImageOpensItsMenuToShareSaveAndEditIt() {
		penDevice();
		// Sets the media manager's current user to the reader.
		MediaMgr.getInstance().setCurrentUserId(EMAIL);
		Subscription sub = subscribe(mUser, BASE + "world.xml", null, true);
		Cursor c = DbMgr.getInstance().getAtomListCursor(EMAIL, sub.getFeedId());
		c.moveToFirst();
		final Atom atom = new Atom(c);
		c.close();
		// Waits until media rows exist for the first stored item before opening the screen.
		waitFor(() -> !DbMgr.getInstance().getMediaList(atom.getId()).isEmpty());
		RssSlideViewActivity a = open(sub.getFeedId(), 1).get();
		RssSlideViewItem item = firstItem(a);
		// The path of the item's first image is used below to check share, save and edit.
		String image = item.getImagePath(0);

		// a pen hovering over the article's image shows the image menu
		long t = SystemClock.uptimeMillis();
		MotionEvent hover = MotionEvent.obtain(t, t, MotionEvent.ACTION_HOVER_ENTER, 10, 10, 0);
		hover.setSource(InputDevice.SOURCE_STYLUS);
		slot(a, item).findViewById(R.id.slide_item_template_media_contaier).dispatchGenericMotionEvent(hover);
		// 100 ms of looper time lets posted work run after the hover, before the menu is looked
		// up.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		View bubble = find(a.getWindow().getDecorView(), RssSlideViewBubbleMenuLayout.class);
		assertEquals(View.VISIBLE, bubble.getVisibility());
		// one image: no previous or next
		assertEquals(View.INVISIBLE, bubble.findViewById(R.id.atomMediaMenuLeftImage).getVisibility());
		assertEquals(View.INVISIBLE, bubble.findViewById(R.id.atomMediaMenuRightImage).getVisibility());

		bubble.findViewById(R.id.atomMediaMenuShare).performClick();
		// Share starts a chooser, and the send intent is carried inside it as EXTRA_INTENT.
		Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// The image is shared through the app's content provider, under its file name.
		assertEquals("content://com.alvoro.newsace/" + new File(image).getName(),
				send.getParcelableExtra(Intent.EXTRA_STREAM).toString());

		// each save copies the image under a new name
		bubble.findViewById(R.id.atomMediaMenuSave).performClick();
		bubble.findViewById(R.id.atomMediaMenuSave).performClick();
		File[] saved = new File(Environment.getExternalStorageDirectory(), "NewsAce").listFiles();
		assertEquals(2, saved.length);
		for (File f : saved) {
			// Each name has eight digits followed by counter 000 or 001, and each copy has the
			// same size as the source image.
			assertTrue(f.getName(), f.getName().matches("NewsAce_\\d{8}_00[01]\\.jpg"));
			assertEquals(new File(image).length(), f.length());
		}

		bubble.findViewById(R.id.atomMediaMenuEdit).performClick();
		Intent edit = shadowOf(a).getNextStartedActivity();
		assertEquals(NoteDrawImageViewActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(image, edit.getStringExtra("NoteImageFileName"));
		assertEquals(atom.getOriginUrl(), edit.getStringExtra("NoteImageOriginalUrl"));
		// The edit screen receives the image path, the article's origin URL and its timestamp.
		assertEquals(atom.getTimeStampUsec(), edit.getLongExtra("NoteImageFeedDate", 0));
	}

	@Test
	public void tappingAVideoPlaysItInTheWebPlayer() {
		Subscription sub = subscribe(mUser, BASE + "video.xml", null, true);
		// the media manager has made the YouTube page an embed link
		String page = "http://www.youtube.com/embed/M7lc1UVf-VE";
		Media video = DbMgr.getInstance().getMedia(page);
		String embed = YTUtil.getYoutubeEmbedUrl("M7lc1UVf-VE");
		// The media row for the page URL is rewritten with the embed URL as its local path and
		// marked as downloaded.
		DbMgr.getInstance().updateMedia(video.getAtomId(), video.getIndex(), page, embed, video.getType(), 0, 0, 0,
				Media.MEDIA_STATE_DOWNLOAD);

		RssSlideViewActivity a = open(sub.getFeedId(), 1).get();
		RssSlideViewItem item = firstItem(a);
		assertEquals(RssSlideViewItem.VIDEO_MEDIA, item.getMediaMode());
		slot(a, item).findViewById(R.id.slide_item_template_media_contaier).performClick();
		// a YouTube link has no direct stream: the embedded web player plays it full screen
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(WebVideoFullScreen.class.getName(), next.getComponent().getClassName());
		assertEquals(embed, next.getStringExtra(WebVideoFullScreen.WEB_FS_PATH));

		WebVideoFullScreen fs = Robolectric.buildActivity(WebVideoFullScreen.class, next).setup().get();
		// 600 ms of looper time passes before the test reads what the web view loaded.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		WebView web = (WebView) fs.findViewById(R.id.web_video_root);
		// The HTML loaded into the web view holds the embed URL with rel=0 and autoplay=1, with &
		// escaped as &amp;.
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains(embed + "?rel=0&amp;autoplay=1"));
	}

	/** the slide screen's inline player, started on the downloaded clip */
	private static VideoController playInline(RssSlideViewActivity a, String clip) {
		VideoController inline = new VideoController(a);
		((ViewGroup) a.findViewById(R.id.rssViewPortraitVideoContainer)).addView(inline);
		// Path and link are both the clip URL, in downloaded state; the same type value 3 is
		// passed to playVideoInFullScreen later.
		inline.startVideoWithMedia(new Media(clip, clip, null, null, 0, 3, 0, 0, 0, Media.MEDIA_STATE_DOWNLOAD));
		return inline;
	}

	@Test
	public void aDirectVideoPlaysInlineAndGoesOnFullScreen() {
		RssSlideViewActivity a = open(subscribe(mUser, BASE + "world.xml", null, true).getFeedId(), 1).get();
		String clip = BASE.replace("feeds/", "media/clip.mp4");
		VideoController inline = playInline(a, clip);
		VideoView v = (VideoView) inline.findViewWithTag("video");
		assertEquals(clip, shadowOf(v).getVideoURIString());
		// onPrepared is fired by hand, because the shadow video view never prepares on its own.
		shadowOf(v).getOnPreparedListener().onPrepared(null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(ShadowVideoView.START, shadowOf(v).getCurrentVideoState());
		assertTrue(inline.isPlaying());

		inline.playVideoInFullScreen(clip, 3);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(RssFullScreenVideoView.class.getName(), next.getComponent().getClassName());
		assertEquals(clip, next.getStringExtra("video_path"));

		// full screen goes on from where the inline player was
		next.putExtra("play_time", 5000).putExtra("video_duration", 60000);
		RssFullScreenVideoView fs = Robolectric.buildActivity(RssFullScreenVideoView.class, next).setup().get();
		VideoView fv = (VideoView) find(fs.getWindow().getDecorView(), VideoView.class);
		shadowOf(fv).getOnPreparedListener().onPrepared(null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(5000, fv.getCurrentPosition());
		assertEquals(ShadowVideoView.START, shadowOf(fv).getCurrentVideoState());
		// a touch pauses it, the next one plays it again
		View screen = fv.getRootView().findViewById(android.R.id.content);
		long t = SystemClock.uptimeMillis();
		((ViewGroup) screen).getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertEquals(ShadowVideoView.PAUSE, shadowOf(fv).getCurrentVideoState());
	}

	@Test
	public void theInlineVideoBarFollowsPlaybackAndStopsPollingWhenPaused() {
		RssSlideViewActivity a = open(subscribe(mUser, BASE + "world.xml", null, true).getFeedId(), 1).get();
		String clip = BASE.replace("feeds/", "media/clip.mp4");
		VideoController inline = playInline(a, clip);
		VideoView v = (VideoView) inline.findViewWithTag("video");
		// A 60 second duration makes 30000 ms the halfway point.
		shadowOf(v).setDuration(60000);
		shadowOf(v).getOnPreparedListener().onPrepared(null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

		// half way through the clip, the bar shows it within a second
		v.seekTo(30000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		// 30000 of 60000 ms shows as 50 on the bar.
		assertEquals(50, ((SeekBar) inline.findViewById(R.id.seekbar)).getProgress());

		// once paused, the buffer is no longer polled
		RssVideoController controls = ReflectionHelpers.getField(inline, "mVideoViewController");
		Handler polls = ReflectionHelpers.getField(controls, "mProgressHandler");
		// The buffer poll is read by reflection from the controller, and it is queued on the
		// progress handler while the video plays.
		Runnable buffer = ReflectionHelpers.getField(controls, "updateBufferRunnable");
		assertTrue(polls.hasCallbacks(buffer));
		inline.findViewById(R.id.playBtn).performClick();
		assertEquals(ShadowVideoView.PAUSE, shadowOf(v).getCurrentVideoState());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		// After a second of looper time in pause, the runnable is no longer queued.
		assertFalse(polls.hasCallbacks(buffer));
	}

	@Test
	public void tappingAPodcastPlaysItInTheSlide() {
		// This class's setUp sets no media info provider, so it is set here: a one minute episode
		// that is ready at once.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		Subscription sub = subscribe(mUser, BASE + "podcast.xml", null, true);
		RssSlideViewActivity a = open(sub.getFeedId(), 1).get();
		RssSlideViewItem item = firstItem(a);
		assertEquals(RssSlideViewItem.PODCAST_MEDIA, item.getMediaMode());
		slot(a, item).findViewById(R.id.slide_item_template_media_contaier).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(item.isPlayingPodCast());
		android.app.Notification n = shadowOf((android.app.NotificationManager) a.getSystemService(Activity.NOTIFICATION_SERVICE))
				.getNotification(1);
		assertEquals(item.getAtom().getTitle(), shadowOf(n).getContentText().toString());
		// tapping it again pauses the episode
		slot(a, item).findViewById(R.id.slide_item_template_media_contaier).performClick();
		// A second tap on the same container pauses the episode.
		assertTrue(!item.isPlayingPodCast());
	}

	@Test
	public void theLargestScreenAsksForNoMoreAtomsThanItsTemplatesHold() {
		// an extra-large screen, slides without an ad: the counts reach the last template row, never past it
		RSSSizeUtil size = RSSSizeUtil.getInstance();
		int screen = size.getScreenSize();
		// The size singleton is forced to extra large and restored in finally, so later tests see
		// the real screen size.
		ReflectionHelpers.setField(size, "mScreenSize", RSSSizeUtil.EXTRA_LARGE_SCREEN);
		RssSlideTemplates.setAd(false);
		((Random) ReflectionHelpers.getStaticField(Util.class, "sRandom")).setSeed(14);
		int most = 0;
		try {
			for (int i = 0; i < 40; i++) {
				most = Math.max(most, RssSlideTemplates.getMaxNumOfAtoms(RssSlideTemplates.selectRandomTemplate()));
			}
		} finally {
			ReflectionHelpers.setField(size, "mScreenSize", screen);
		}
		// The largest count seen is the last index of TEMPLATE_ID_P.
		assertEquals(RssSlideTemplates.TEMPLATE_ID_P.length - 1, most);
	}

	@Test
	public void savedAndStarredListsShowTheMarkedArticles() {
		Subscription sub = subscribe(mUser, BASE + "world.xml", null, true);
		// Clears every saved and starred mark left over from earlier tests, so each list shows
		// only what this test marks.
		for (String list : new String[] { Subscription.SAVED, Subscription.STARRED }) {
			Cursor marked = DbMgr.getInstance().getAtomListCursor(EMAIL, list);
			while (marked.moveToNext()) {
				DbMgr.getInstance().setAtomTagToken(new Atom(marked).getId(), list, false);
			}
			marked.close();
		}
		Cursor c = DbMgr.getInstance().getAtomListCursor(EMAIL, sub.getFeedId());
		c.moveToFirst();
		String saved = new Atom(c).getId();
		c.moveToNext();
		String starred = new Atom(c).getId();
		c.close();
		// The feed's first item is saved and its second item is starred.
		DbMgr.getInstance().setAtomTagToken(saved, Subscription.SAVED, true);
		DbMgr.getInstance().setAtomTagToken(starred, Subscription.STARRED, true);

		// SAVED and STARRED open as TYPE_FOLDER, and the header shows each list's name.
		RssSlideViewActivity a = open(Subscription.SAVED, Subscription.TYPE_FOLDER).get();
		assertEquals(a.getString(R.string.view_it_later), ((TextView) a.findViewById(R.id.rss_view_headerview)).getText().toString());
		assertEquals(saved, firstItem(a).getAtom().getId());

		RssSlideViewActivity b = open(Subscription.STARRED, Subscription.TYPE_FOLDER).get();
		assertEquals(b.getString(R.string.starred), ((TextView) b.findViewById(R.id.rss_view_headerview)).getText().toString());
		assertEquals(starred, firstItem(b).getAtom().getId());
	}

	@Test
	public void returnsFourWhenTheAccountChangedInSettings() {
		Subscription sub = subscribe(mUser, BASE + "world.xml", null, true);
		RssSlideViewActivity a = open(sub.getFeedId(), 1).get();
		a.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		// Settings are started for a result, and their intent is needed to send that result back.
		Intent settings = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Preferences.class.getName(), settings.getComponent().getClassName());

		// unchanged settings keep the slide view open
		shadowOf(a).receiveResult(settings, Activity.RESULT_OK, null);
		assertTrue(!a.isFinishing());

		a.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		settings = shadowOf(a).getNextStartedActivityForResult().intent;
		// The current account preference changes while settings are open.
		PreferenceManager.getDefaultSharedPreferences(a).edit().putString(Preferences.PREF_ACCOUNT_ID, "other@example.com").commit();
		shadowOf(a).receiveResult(settings, Activity.RESULT_OK, null);
		// After an account change, the screen finishes with result code 4.
		assertEquals(4, shadowOf(a).getResultCode());
		assertTrue(a.isFinishing());
	}

	@Test
	public void aDragThatSnapsBackLeavesALaterScreenChangeInPlace() {
		subscribe(mUser, BASE + "slides.xml", null, true);
		final RssSlideViewActivity a = open(BASE + "slides.xml", 1).get();
		waitFor(() -> switcher(a).getChildCount() >= 3);
		settle(a);
		RSSViewSwitcher s = switcher(a);
		// a short, slow drag snaps back to the first slide
		drag(s, s.getWidth() * 0.6f, 200, s.getWidth() * 0.45f, 200, 40);
		settle(a);
		assertEquals(0, s.getCurrentScreen());
		// After the snap back, a later jump to screen 2 must not be undone by the earlier scroll.
		s.setCurrentScreen(2);
		settle(a);
		assertEquals(2, s.getCurrentScreen());
	}

	@Test
	public void aScreenTheSystemDestroysTakesNoMoreFeedMessages() {
		ActivityController<RssSlideViewActivity> c = open(subscribe(mUser, BASE + "world.xml", null, true).getFeedId(), 1);
		// The activity's handler is read before destroy, then checked against RssApi's handler
		// list after it.
		Handler handler = ReflectionHelpers.getField(c.get(), "mHandler");
		c.pause().stop().destroy();
		List<Handler> handlers = ReflectionHelpers.getField(RssApi.getInstance(), "mHandlerList");
		assertFalse(handlers.contains(handler));
	}

	@Test
	public void anAdSlideTakesTheRowThatArrivesForItsFreeSlot() {
		Subscription sub = subscribe(mUser, BASE + "slides.xml", null, true);
		RssSlideViewActivity a = open(sub.getFeedId(), 1).get();
		Cursor c = DbMgr.getInstance().getAtomListCursor(EMAIL, sub.getFeedId());
		// the list shows its first rows only
		final int[] rows = { 1 };
		// The wrapper exposes only rows[0] rows and refuses positions beyond them, so raising
		// rows[0] adds rows without a new cursor.
		Cursor list = new CursorWrapper(c) {
			@Override
			public int getCount() {
				return rows[0];
			}

			@Override
			public boolean moveToPosition(int position) {
				return position < rows[0] && super.moveToPosition(position);
			}
		};
		// A second template manager, built from the activity's handler, shared video controller,
		// mini player and current screen settings, so its slides can be checked on their own.
		RssSlideTemplateManager m = new RssSlideTemplateManager(a, (Handler) ReflectionHelpers.getField(a, "mHandler"), list,
				RssSlideTemplateManager.isExtraLargeScreen(), (VideoController) ReflectionHelpers.getField(a, "mSharedVideoController"),
				(MiniPodCastPlayer) ReflectionHelpers.getField(a, "mMiniPodPlayer"), RssSlideTemplateManager.isScreenPortrait(),
				RssSlideTemplateManager.isExtraHighDensity());
		// the next slide is an ad slide: it holds the one row and the ad, and has a free slot
		ReflectionHelpers.setField(m, "mAdIdx", -1);
		assertEquals(0, m.prepareNextSlide(-1));
		assertTrue(m.hasLastSlideEmptyView());
		// a second row arrives and fills the free slot
		rows[0] = 2;
		// With two rows visible, the free slot takes the second row.
		m.fillLastSlideEmptyView();
		// The first page count is AD_INDEX_NUM plus the two rows.
		assertEquals(RssSlideTemplateManager.AD_INDEX_NUM + 2, m.getPageAtomCount()[0]);
		// The wrapper shares this cursor, so closing the underlying cursor ends both.
		c.close();
	}
}
