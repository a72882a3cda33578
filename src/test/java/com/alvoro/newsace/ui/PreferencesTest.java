/*
 * Robolectric tests of the settings screen, driven through its preference list. tap finds a
 * preference's row in the list adapter by identity and clicks it. The picker dialog that opens is
 * then taken from ShadowDialog, and a row of its list is clicked. The tests check the stored
 * values through Preferences' static getters, the row summaries, the activity result bit, the
 * scaled text sizes, the rows removed from this edition, the about screen, and a region change
 * that fetches recommended feeds from the stub server.
 */
package com.alvoro.newsace.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alvoro.newsace.R;
import com.alvoro.newsace.data.Subscription;
import com.alvoro.newsace.trans.DbMgr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	/** opens the settings the way the main screen's setting button does */
	private static Preferences open() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Preferences.class);
		intent.putExtra(Preferences.ENABLE_USER_INFO_UPDATE, true);
		// setup() runs the full start lifecycle, so the list and its adapter exist before tap
		// walks them.
		return Robolectric.buildActivity(Preferences.class, intent).setup().get();
	}

	/** taps a row of the settings list */
	static void tap(Preferences p, String key) {
		ListView list = p.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// The match is by reference, since the adapter's items are the Preference objects
			// themselves. A key that was removed from the screen matches no row and ends in the
			// AssertionError below.
			if (list.getAdapter().getItem(i) == p.findPreference(key)) {
				// A null view and id 0 are enough to reach the list's item click handler; idling
				// afterwards lets the dialog show.
				list.performItemClick(null, i, 0);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no row " + key);
	}

	@Test
	public void fontSizePickedInListDialogIsUsedByTheTextSizes() {
		// The size is read before the screen opens, so the check at the end measures the scaling
		// from the old font size.
		int before = RSSSizeUtil.getInstance().getSearchTitleTextSize();
		Preferences p = open();
		Preference font = p.findPreference(Preferences.PREF_FONT_SIZE);
		// The summary is medium, so the checked dialog row is index 1 and index 2 picks large.
		assertEquals(p.getString(R.string.medium), font.getSummary());

		tap(p, Preferences.PREF_FONT_SIZE);
		Dialog dlg = ShadowDialog.getLatestDialog();
		assertEquals(p.getString(R.string.pref_font_size_title), ((TextView) dlg.findViewById(R.id.pref_titleTextView)).getText().toString());
		ListView choices = (ListView) dlg.findViewById(R.id.pref_listview);
		// the current value is the checked row
		assertTrue(((RadioButton) choices.getAdapter().getView(1, null, choices).findViewById(R.id.pref_item_radio_button)).isChecked());
		choices.performItemClick(null, 2, 0);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(Preferences.FONT_SIZE_LARGE, Preferences.getFontSize());
		assertEquals(p.getString(R.string.large), font.getSummary());
		// The result code is a set of bits, and the mask tests only the font-size bit; other bits
		// may also be set.
		assertEquals(Preferences.FONT_SIZE_CHANGED, shadowOf(p).getResultCode() & Preferences.FONT_SIZE_CHANGED);
		// Large scales sizes by 1.3. For example, a size of 20 becomes 26, and the delta of 1
		// absorbs the rounding of the int cast.
		assertEquals((int) (before * 1.3f), RSSSizeUtil.getInstance().getSearchTitleTextSize(), 1);
	}

	@Test
	public void proOnlyEntriesAreRemovedAndAboutOpensTheAboutScreen() {
		Preferences p = open();
		// Schedule download and widget refresh are absent from this screen, while the region row
		// stays.
		assertNull(p.findPreference(Preferences.PREF_SCHEDULE_DOWNLOAD));
		assertNull(p.findPreference(Preferences.PREF_WIDGET_REFRESH_INTERVAL));
		assertNotNull(p.findPreference(Preferences.PREF_LOCALE_ID));

		tap(p, Preferences.PREF_ABOUT);
		// The about row's intent is read from the application's shadow, then built into a
		// PreferenceDialog whose version text is compared.
		Intent about = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		PreferenceDialog d = Robolectric.buildActivity(PreferenceDialog.class, about).setup().get();
		assertEquals(Util.getVersionString(), ((TextView) d.findViewById(R.id.version)).getText().toString());
	}

	@Test
	public void pickingAnotherRegionReloadsTheRecommendedFeeds() {
		// The recommended feeds come from the stub server on this port, and the tag list is
		// checked empty before the change.
		stubserver.RecommendServer.ensureStarted(18765);
		Preferences p = open();
		int before = Preferences.getLocaleId();
		assertEquals(0, DbMgr.getInstance().getRecommendTagNameList().size());

		tap(p, Preferences.PREF_LOCALE_ID);
		ListView choices = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.pref_listview);
		// The loop stops at the first unchecked row, so the region picked always differs from the
		// current one.
		int pick = 0;
		while (((RadioButton) choices.getAdapter().getView(pick, null, choices).findViewById(R.id.pref_item_radio_button)).isChecked()) {
			pick++;
		}
		String name = (String) choices.getAdapter().getItem(pick);
		choices.performItemClick(null, pick, 0);
		// Moving the clock on by 100 ms runs the delayed posts that show the loading dialog. The
		// dialog is captured next, so the wait below checks this dialog in particular.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// the loading dialog closes in this test, not in the next
		Dialog loading = ShadowDialog.getLatestDialog();
		// The wait polls until the recommended tags have arrived and the loading dialog is no
		// longer showing.
		RssSlideViewActivityTest.waitFor(() -> DbMgr.getInstance().getRecommendTagNameList().size() > 0 && !loading.isShowing());

		assertNotEquals(before, Preferences.getLocaleId());
		assertEquals(name, p.findPreference(Preferences.PREF_LOCALE_ID).getSummary());
	}
}
