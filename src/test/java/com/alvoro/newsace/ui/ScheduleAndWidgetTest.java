/*
 * Robolectric tests that drive the schedule-download and home-screen widget features end to end
 * against the stub server on port 18765. Each test signs in and subscribes to the stub's world.xml
 * feed through RssSlideViewActivityTest's helpers, then works the UI through dialogs, views and
 * shadows. The schedule test saves a schedule, runs the alarm receiver on the armed alarm's intent
 * and checks the stored articles and the re-armed alarm. The widget test sets a feed on a widget,
 * advances the main looper by the refresh interval and checks that the shown title changes. The
 * main looper is idled after clicks so posted UI work has run before the next dialog is read.
 */
package com.alvoro.newsace.ui;

import static com.alvoro.newsace.ui.RssSlideViewActivityTest.BASE;
import static com.alvoro.newsace.ui.RssSlideViewActivityTest.EMAIL;
import static com.alvoro.newsace.ui.RssSlideViewActivityTest.subscribe;
import static com.alvoro.newsace.ui.RssSlideViewActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alvoro.newsace.R;
import com.alvoro.newsace.data.ScheduleData;
import com.alvoro.newsace.data.UserInfo;
import com.alvoro.newsace.trans.DbMgr;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ScheduleAndWidgetTest {
	/**
	 * The signed-in user; subscriptions and schedules in both tests are stored under its account,
	 * read back with EMAIL.
	 */
	private UserInfo mUser;
	private Context mApp;

	@Before
	public void setUp() {
		// The stub server is started before sign-in and before any subscription made by the tests.
		stubserver.RecommendServer.ensureStarted(18765);
		mApp = RuntimeEnvironment.getApplication();
		mUser = RssSlideViewActivityTest.signIn();
	}

	/**
	 * Runs the tasks already queued on the main looper, so a dialog opened by posted work is the
	 * latest dialog when the next line reads it.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void scheduleIsSavedArmedFiredAndFetchesItsFeed() throws Exception {
		subscribe(mUser, BASE + "world.xml", null, false);
		Preferences p = Robolectric.buildActivity(Preferences.class).setup().get();
		// the schedule entry is pro-only: it is put back on the screen (its summary is refreshed)
		// and its dialog is opened directly
		android.preference.Preference entry = new android.preference.Preference(p);
		entry.setKey(Preferences.PREF_SCHEDULE_DOWNLOAD);
		p.getPreferenceScreen().addPreference(entry);
		// showScheduleListDialog is private, so it is reached by reflection.
		Method show = Preferences.class.getDeclaredMethod("showScheduleListDialog");
		show.setAccessible(true);
		show.invoke(p);
		// Add opens the schedule editor, read as the latest dialog once the looper has idled.
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonAdd).performClick();
		idle();
		Dialog edit = ShadowDialog.getLatestDialog();
		// one time is preset from the clock, on the picker's step
		assertEquals(1, count(edit, R.id.add_time_layout));

		// an empty title is refused
		edit.findViewById(R.id.buttonSave).performClick();
		idle();
		assertEquals(p.getString(R.string.enter_schedule_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Nothing is stored after the refusal; a null list and an empty list both count as no
		// schedule.
		assertTrue(DbMgr.getInstance().getScheduleList(EMAIL) == null || DbMgr.getInstance().getScheduleList(EMAIL).isEmpty());

		// pick the feed in the feed picker (My feeds is the first category)
		edit.findViewById(R.id.add_feed_button).performClick();
		idle();
		Dialog picker = ShadowDialog.getLatestDialog();
		ListView tags = (ListView) picker.findViewById(R.id.schedule_list_category);
		// The first category's row is built before the feed list is read; the test expects that
		// list to hold just the one subscribed feed.
		tags.getAdapter().getView(0, null, tags);
		ListView feeds = (ListView) picker.findViewById(R.id.schedule_list_feed);
		assertEquals(1, feeds.getAdapter().getCount());
		// A freshly built row view is clicked at position 0 with id 0, which selects the feed
		// before OK is pressed.
		feeds.performItemClick(feeds.getAdapter().getView(0, null, feeds), 0, 0);
		picker.findViewById(R.id.schedule_list_dialog_ok).performClick();
		idle();
		// After OK the editor holds one feed row.
		assertEquals(1, count(edit, R.id.add_feed_layout));

		((EditText) edit.findViewById(R.id.schedule_title_input)).setText("Morning");
		edit.findViewById(R.id.buttonSave).performClick();
		idle();
		ArrayList<ScheduleData> list = DbMgr.getInstance().getScheduleList(EMAIL);
		assertEquals(1, list.size());
		ScheduleData sd = list.get(0);
		assertEquals("Morning", sd.getName());
		assertTrue(sd.getIsOn());
		assertTrue(entry.getSummary().toString().startsWith("Next download: Morning"));
		assertEquals(BASE + "world.xml", sd.getFeedId(0));
		// The preset time is a multiple of 5, the picker's step.
		assertEquals(0, sd.getTimes().get(0) % 5);

		// the alarm fires the receiver, which downloads the feed and arms the next alarm
		ShadowAlarmManager alarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
		assertEquals(1, alarms.getScheduledAlarms().size());
		// The intent saved in the armed PendingIntent is passed straight to the receiver, so it
		// runs as the alarm would run it.
		Intent fired = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
		new com.alvoro.newsace.trans.ScheduleAlarmReceiver().onReceive(mApp, fired);
		// The download is asynchronous, so the test polls until the feed has stored articles.
		waitFor(() -> atoms(BASE + "world.xml") > 0);
		// Still exactly one alarm, now for the schedule's next time.
		assertEquals(1, alarms.getScheduledAlarms().size());

		// re-arming after boot is pro-only, and this edition is not pro
		((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE)).cancel(alarms.getNextScheduledAlarm().operation);
		new com.alvoro.newsace.trans.AlarmResetReceiver().onReceive(mApp, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(0, alarms.getScheduledAlarms().size());
	}

	@Test
	public void widgetAsksForAFeedThenShowsAndRotatesItsArticles() {
		subscribe(mUser, BASE + "world.xml", null, false);
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(mApp));
		// Creates a widget with the blank layout and returns its id, used for every later view
		// lookup.
		int id = widgets.createWidget(WidgetProvider.class, R.layout.widget_blank);
		View blank = widgets.getViewFor(id);
		assertEquals(View.VISIBLE, blank.findViewById(R.id.btn_setfeed).getVisibility());
		blank.findViewById(R.id.btn_setfeed).performClick();
		Intent set = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The set-feed click starts an activity carrying the widget id under "widgetId"; -1 would
		// mean the extra was missing.
		assertEquals(id, set.getIntExtra("widgetId", -1));

		// pick the feed in SetWidgetDialog; the widget fetches it and shows its newest article
		SetWidgetDialog dlg = Robolectric.buildActivity(SetWidgetDialog.class, set).setup().get();
		ListView tags = (ListView) dlg.findViewById(R.id.category_listview);
		tags.getAdapter().getView(0, null, tags);
		ListView feeds = (ListView) dlg.findViewById(R.id.listview);
		feeds.performItemClick(feeds.getAdapter().getView(0, null, feeds), 0, 0);
		idle();
		// Waits until a title view exists, more than one article is stored so rotation has another
		// to show, and the title no longer reads the loading text.
		waitFor(() -> widgets.getViewFor(id).findViewById(R.id.article_title) != null
				&& atoms(BASE + "world.xml") > 1
				&& !((TextView) widgets.getViewFor(id).findViewById(R.id.article_title)).getText().toString()
						.equals(mApp.getString(R.string.loading)));
		TextView title = (TextView) widgets.getViewFor(id).findViewById(R.id.article_title);
		String first = title.getText().toString();

		// the next article comes after the refresh interval
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Preferences.getWidgetRefreshInterval()));
		String second = ((TextView) widgets.getViewFor(id).findViewById(R.id.article_title)).getText().toString();
		assertNotEquals(first, second);

		// a tap opens the slide view from the widget
		widgets.getViewFor(id).findViewById(R.id.article_title).performClick();
		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(RssSlideViewActivity.class.getName(), open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra(RssSlideViewActivity.FROM_WIDGET, false));
		assertEquals(BASE + "world.xml", open.getStringExtra(RssSlideViewActivity.FEED_ID));

		// after a switch of account the widget asks for its feed again
		Preferences.setWithoutAccount(true);
		// After one more interval the widget shows set_feed_again and no article title view.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Preferences.getWidgetRefreshInterval()));
		assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.set_feed_again).getVisibility());
		assertFalse(widgets.getViewFor(id).findViewById(R.id.article_title) != null);
	}

	/**
	 * Counts the stored articles of a feed for the test account; the cursor is closed in finally
	 * even if getCount throws.
	 */
	static int atoms(String feedId) {
		android.database.Cursor c = DbMgr.getInstance().getAtomListCursor(EMAIL, feedId);
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}

	/**
	 * Number of child rows in the dialog's container with the given id, used to count time and
	 * feed rows in the editor.
	 */
	private static int count(Dialog d, int id) {
		return ((android.view.ViewGroup) d.findViewById(id)).getChildCount();
	}
}
