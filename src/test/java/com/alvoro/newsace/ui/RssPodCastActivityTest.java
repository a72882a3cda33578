/*
 * Drives RssPodCastActivity under Robolectric against the recommend server on port 18765, with a
 * signed-in reader and a podcast feed that is subscribed and fetched before each test. Each test
 * builds the activity through controller() with the feed id, subscription type and account extras,
 * then idles the main looper so work posted during startup runs. It then acts on the list, buttons
 * and seek bars, and reads the player's state from the shadow of the private mMediaPlayer field.
 * ShadowMediaPlayer's static provider is set in setUp so that every data source prepares at once
 * with a 60000 ms duration, and the seek and skip numbers below depend on that. The account, the
 * subscription and the shared database come from RssSlideViewActivityTest's static helpers.
 */
package com.alvoro.newsace.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alvoro.newsace.NewsAce;
import com.alvoro.newsace.R;
import com.alvoro.newsace.data.Subscription;
import com.alvoro.newsace.data.UserInfo;
import com.alvoro.newsace.trans.DbMgr;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;

import java.time.Duration;


@RunWith(RobolectricTestRunner.class)
public class RssPodCastActivityTest {
	/**
	 * BASE ends in feeds/, so this resolves to feeds/podcast.xml on the local server.
	 */
	private static final String FEED = RssSlideViewActivityTest.BASE + "podcast.xml";

	private UserInfo mUser;
	/**
	 * Both fields are set again in setUp before each test; mSub supplies the subscription type
	 * that is passed to the activity.
	 */
	private Subscription mSub;

	@Before
	public void setUp() {
		// The server has to be up before subscribe fetches the feed from BASE's host and port.
		stubserver.RecommendServer.ensureStarted(18765);
		mUser = RssSlideViewActivityTest.signIn();
		// Because fetch is true, subscribe asserts that the first page of items was fetched, so
		// the episodes are already stored when the activity opens.
		mSub = RssSlideViewActivityTest.subscribe(mUser, FEED, null, true);
		// every episode lasts a minute and is ready at once
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new MediaInfo(60000, 0));
	}

	/** opens the player with the extras the main screen gives a podcast feed */
	private RssPodCastActivity open() {
		return open(FEED);
	}

	/**
	 * Idling the main looper after setup runs whatever create, start and resume posted, before any
	 * view is read.
	 */
	private RssPodCastActivity open(String feed) {
		RssPodCastActivity a = controller(feed).get();
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	/**
	 * The controller is returned after setup so that a test can drive later lifecycle steps
	 * itself, as the account test does with pause, stop and destroy.
	 */
	private ActivityController<RssPodCastActivity> controller(String feed) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RssPodCastActivity.class);
		intent.putExtra(RssPodCastActivity.POD_CAST_FEED_ID, feed);
		intent.putExtra(RssPodCastActivity.POD_CAST_FEED_TYPE, mSub.getType());
		intent.putExtra(RssPodCastActivity.POD_CAST_USER_ACCOUNT, mUser.getEmail());
		return Robolectric.buildActivity(RssPodCastActivity.class, intent).setup();
	}

	/**
	 * Reads the private player field by reflection; null means no player exists, which the tests
	 * assert before anything is prepared and after an episode fails to open.
	 */
	private static ShadowMediaPlayer player(RssPodCastActivity a) {
		MediaPlayer mp = org.robolectric.util.ReflectionHelpers.getField(a, "mMediaPlayer");
		return mp == null ? null : shadowOf(mp);
	}

	/**
	 * populateItems lays the adapter's rows out as children so that performItemClick can reach the
	 * given row; the looper is then idled so that work posted by the click runs.
	 */
	private static void play(RssPodCastActivity a, int row) {
		ListView list = (ListView) a.findViewById(R.id.podcast_list);
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(row);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Notification notification(Context c) {
		// Looks up notification id 1 in the shadow notification manager and returns null when it
		// is absent.
		return shadowOf((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
	}

	@Test
	public void listsTheEpisodesOfTheFeed() {
		RssPodCastActivity a = open();
		ListView list = (ListView) a.findViewById(R.id.podcast_list);
		shadowOf(list).populateItems();
		// podcast.xml yields two rows, and row 0 is the newest episode.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Episode 2: The week ahead",
				((TextView) list.getChildAt(0).findViewById(R.id.pod_cast_list_item_title)).getText().toString());
		// the newest episode is selected and named before anything plays
		assertEquals("Episode 2: The week ahead", ((TextView) a.findViewById(R.id.podcast_soundtitle)).getText().toString());
		// No notification is shown because nothing has been started yet.
		assertNull(notification(a));

		// the arrow of a row opens its details, and closes them again
		list.getChildAt(1).findViewById(R.id.pod_cast_list_item_detail_icon).performClick();
		// The rows are laid out again so that the child views show the toggled detail state.
		shadowOf(list).populateItems();
		TextView detail = (TextView) list.getChildAt(1).findViewById(R.id.pod_cast_list_item_detail);
		assertEquals(android.view.View.VISIBLE, detail.getVisibility());
		assertEquals("The first episode of the show.", detail.getText().toString().trim());
		list.getChildAt(1).findViewById(R.id.pod_cast_list_item_detail_icon).performClick();
		shadowOf(list).populateItems();
		assertEquals(android.view.View.GONE, list.getChildAt(1).findViewById(R.id.pod_cast_list_item_detail).getVisibility());
	}

	@Test
	public void anItemWithoutAnEnclosureIsListedAndTheOthersPlay() {
		String feed = RssSlideViewActivityTest.BASE + "podcast-partial.xml";
		// setUp only subscribes FEED, so the partial feed has to be subscribed and fetched here.
		RssSlideViewActivityTest.subscribe(mUser, feed, null, true);
		RssPodCastActivity a = open(feed);
		assertEquals(2, ((ListView) a.findViewById(R.id.podcast_list)).getAdapter().getCount());
		// A click on the row without an enclosure must leave the activity able to play the next
		// row.
		play(a, 0); // the item without an enclosure
		play(a, 1);
		assertEquals(ShadowMediaPlayer.State.STARTED, player(a).getState());
		assertEquals(RssSlideViewActivityTest.BASE.replace("feeds/", "media/podcast-2.wav"), player(a).getSourceUri().toString());
	}

	@Test
	public void playsAnEpisodeAndShowsItInANotification() {
		RssPodCastActivity a = open();
		// Row 1 is the older episode, titled Episode 1, and its enclosure is podcast-2.wav.
		play(a, 1);
		ShadowMediaPlayer p = player(a);
		assertEquals(ShadowMediaPlayer.State.STARTED, p.getState());
		assertEquals(Uri.parse(RssSlideViewActivityTest.BASE.replace("feeds/", "media/podcast-2.wav")).toString(),
				p.getSourceUri().toString());
		// The seek bar's max is in seconds: the provider's 60000 ms gives 60.
		assertEquals(60, ((SeekBar) a.findViewById(R.id.podcast_seekbar)).getMax());

		Notification n = notification(a);
		assertNotNull(n);
		assertEquals("Episode 1: Welcome", shadowOf(n).getContentText().toString());
		// Tapping the notification reopens the player activity.
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(RssPodCastActivity.class.getName(), tap.getComponent().getClassName());

		// the end of the episode removes the notification
		p.invokeCompletionListener();
		assertNull(notification(a));
	}

	@Test
	public void playPauseSkipSeekAndVolume() {
		RssPodCastActivity a = open();
		ImageButton playBtn = (ImageButton) a.findViewById(R.id.podcast_btn_play);
		// before anything was prepared the skip buttons do nothing
		a.findViewById(R.id.podcast_btn_forward).performClick();
		// Forward with nothing prepared must not create a player.
		assertNull(player(a));

		playBtn.performClick(); // plays the selected (newest) episode
		shadowOf(Looper.getMainLooper()).idle();
		ShadowMediaPlayer p = player(a);
		assertEquals(ShadowMediaPlayer.State.STARTED, p.getState());

		// A second click on the same button pauses playback.
		playBtn.performClick();
		assertEquals(ShadowMediaPlayer.State.PAUSED, p.getState());

		// Forward adds ten seconds to the position set here: 5000 + 10000 = 15000.
		p.setCurrentPosition(5000);
		a.findViewById(R.id.podcast_btn_forward).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(15000, p.getCurrentPositionRaw());
		a.findViewById(R.id.podcast_btn_rewind).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Two rewinds from 15000 must land exactly at 0 and never below it.
		a.findViewById(R.id.podcast_btn_rewind).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, p.getCurrentPositionRaw());

		playBtn.performClick();
		assertEquals(ShadowMediaPlayer.State.STARTED, p.getState());

		SeekBar seek = (SeekBar) a.findViewById(R.id.podcast_seekbar);
		seek.setProgress(42);
		// The seek is applied in onStopTrackingTouch, called by hand here because setProgress does
		// not simulate a touch; 42 seconds becomes 42000 ms.
		shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(42000, p.getCurrentPositionRaw());

		SeekBar volume = (SeekBar) a.findViewById(R.id.podcast_volumevar);
		volume.setProgress(3);
		// When tracking stops, the volume bar's progress is written as the music stream volume.
		shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
		assertEquals(3, ((AudioManager) a.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	/** a frame: layout runs, then the window is drawn */
	private static void frame(RssPodCastActivity a) {
		// 20 ms of looper time lets posted work and layout run; drawing the decor view into a
		// bitmap of the window's size then runs the views' onDraw.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		View root = a.getWindow().getDecorView();
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aLogoDrawnBeforeItsFeedIsSetTakesTheLogosHeight() {
		RssPodCastActivity a = open();
		// The logo view is created without a feed and placed in a 120 by 90 box beside the
		// activity's own logo.
		PodCastLogoView logo = new PodCastLogoView(a);
		((ViewGroup) a.findViewById(R.id.podcast_logo).getParent()).addView(logo, new LinearLayout.LayoutParams(120, 90));
		frame(a);
		frame(a);
		// Two frames have already drawn it with no feed; the five frames after setFeed give the
		// image time to load and the layout time to change.
		logo.setFeed(FEED);
		for (int i = 0; i < 5; i++) {
			frame(a);
		}
		// The height follows the logo's aspect ratio at the 120 pixel width; for example, a 240 by
		// 180 logo gives 180 * 120 / 240 = 90.
		assertEquals(logo.mHeight * 120 / logo.mWidth, logo.getHeight());
	}

	@Test
	public void aDownloadedEpisodePlaysFromItsLocalCopyWithoutNetwork() throws Exception {
		String url = RssSlideViewActivityTest.BASE.replace("feeds/", "media/podcast-1.wav");
		// Records podcast-1.wav as downloaded to /files/ep1.wav; the file itself is then written
		// as ep1.wav in the app's files dir.
		DbMgr.getInstance().updateMedia(null, 0, url, "/files/ep1.wav", 5, 0, 0, 0, 1);
		byte[] episode = "RIFF-ep1".getBytes();
		java.nio.file.Files.write(new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), "ep1.wav").toPath(), episode);
		RssPodCastActivity a = open();
		// the network goes away
		shadowOf((android.net.ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// Once the network is removed, message 60 is posted with FALSE through RssApi to its
		// handlers, and the looper is idled so they run.
		com.alvoro.newsace.trans.RssApi.getInstance().SendMessageToHandler(60, Boolean.FALSE);
		shadowOf(Looper.getMainLooper()).idle();
		a.findViewById(R.id.podcast_btn_play).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The local copy reaches the player as a content URI named after the file, not as a file
		// path.
		assertEquals("content://com.alvoro.newsace/ep1.wav", player(a).getSourceUri().toString());
		// the app's provider serves that URI from the downloaded file in the files dir
		try (java.io.InputStream in = a.getContentResolver().openInputStream(player(a).getSourceUri())) {
			assertArrayEquals(episode, in.readAllBytes());
		}

		// an episode that was not downloaded can't play offline
		play(a, 1);
		// Row 1's episode has no local copy, so with no network no player is created and a toast
		// explains why.
		assertNull(player(a));
		assertEquals(a.getString(R.string.no_network_no_podcast), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anEpisodeThatCannotBeOpenedLeavesNoPlayerBehind() {
		String link = RssSlideViewActivityTest.BASE.replace("feeds/", "media/podcast-2.wav");
		// addException makes setDataSource throw IOException for this episode's URI.
		ShadowMediaPlayer.addException(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(link)),
				new IOException("unreachable"));
		RssPodCastActivity a = open();
		ImageButton playBtn = (ImageButton) a.findViewById(R.id.podcast_btn_play);
		// the newest episode is still preparing when the one that can't be opened is picked
		playBtn.performClick();
		play(a, 1);
		// The failed open leaves the player field null and the play button back on its play
		// drawable.
		assertNull(player(a));
		assertEquals(R.drawable.podcast_play_selector, shadowOf(playBtn.getDrawable()).getCreatedFromResId());

		// once the link can be reached, the play button starts that episode
		ShadowMediaPlayer.resetStaticState();
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new MediaInfo(60000, 0));
		playBtn.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ShadowMediaPlayer.State.STARTED, player(a).getState());
		assertEquals(link, player(a).getSourceUri().toString());
	}

	@Test
	public void anotherAccountInSettingsOpensTheMainScreenOnce() {
		// The static flag is set for this test and restored in finally, so later tests see false.
		ReflectionHelpers.setStaticField(NewsAce.class, "finishActivity_", true);
		try {
			// A second account has to exist so that the settings change has an account to switch
			// to.
			DbMgr.getInstance().updateUserAccount(new UserInfo("2", "Other", "2", "other@example.com", ""));
			ActivityController<RssPodCastActivity> c = controller(FEED);
			RssPodCastActivity a = c.get();
			a.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
			Intent settings = shadowOf(a).getNextStartedActivity();
			PreferenceManager.getDefaultSharedPreferences(a).edit().putString(Preferences.PREF_ACCOUNT_ID, "other@example.com").commit();
			// Returning from settings with a different current account finishes this screen.
			shadowOf(a).receiveResult(settings, Activity.RESULT_OK, null);
			assertTrue(a.isFinishing());
			// The lifecycle runs to destroy before the started activities are read, so a start
			// made in any of those steps is counted.
			c.pause().stop().destroy();

			Intent main = shadowOf(a).getNextStartedActivity();
			assertEquals(MainScreenActivity.class.getName(), main.getComponent().getClassName());
			assertEquals("other@example.com", main.getStringExtra("account_email_from_slide_activity"));
			// The main screen is started only once: no second intent follows.
			assertNull(shadowOf(a).getNextStartedActivity());
		} finally {
			ReflectionHelpers.setStaticField(NewsAce.class, "finishActivity_", false);
		}
	}
}
