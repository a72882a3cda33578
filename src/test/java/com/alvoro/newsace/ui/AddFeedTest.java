/*
 * Drives the add-feed screens under Robolectric against the local stub server on port 18765, with
 * a user signed in by RssSlideViewActivityTest before each test. Every test first calls openTab,
 * which builds RssAddFeedTabActivity and then one tab activity as its child, and keeps the tabs in
 * mTabs so their tab specs, result and finishing can be checked. Title prompts are answered
 * through confirmTitle. waitFor polls until background work has updated the result list, the
 * database, the toast or the progress dialog. The tests cover keyword search with subscribe and
 * unsubscribe, the region and category picker with its filters, and the Baidu keyword feed.
 */
package com.alvoro.newsace.ui;

import static com.alvoro.newsace.ui.RssSlideViewActivityTest.EMAIL;
import static com.alvoro.newsace.ui.RssSlideViewActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.alvoro.newsace.R;
import com.alvoro.newsace.data.UserInfo;
import com.alvoro.newsace.trans.DbMgr;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AddFeedTest {
	/**
	 * The account signed in by setUp, used with DbMgr to look subscriptions up.
	 */
	private UserInfo mUser;
	/**
	 * Set by openTab and null before it; the tests read the tab specs, result code and finishing
	 * state from it.
	 */
	private RssAddFeedTabActivity mTabs;

	@Before
	public void setUp() {
		stubserver.RecommendServer.ensureStarted(18765);
		mUser = RssSlideViewActivityTest.signIn();
	}

	/**
	 * Opens the add-feed tabs the way the main screen does, and the tab activity as their child
	 * (Robolectric's TabHost starts no tab activities).
	 */
	private <T extends Activity> T openTab(Class<T> tab) {
		// The tab activity reads the account from the "user_account_email" extra, and the child
		// tab is built from a copy of this intent so it sees the same account.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RssAddFeedTabActivity.class);
		intent.putExtra("user_account_email", EMAIL);
		mTabs = Robolectric.buildActivity(RssAddFeedTabActivity.class, intent).setup().get();
		// The copy keeps the tabs' own intent unchanged when setClass retargets it. Only create
		// runs before the parent is set, so start, postCreate, resume and visible all see mTabs as
		// the parent.
		ActivityController<T> c = Robolectric.buildActivity(tab, new Intent(intent).setClass(mTabs, tab)).create();
		shadowOf(c.get()).setParent(mTabs);
		return c.start().postCreate(null).resume().visible().get();
	}

	/** types a title into the latest title dialog and presses OK */
	private static void confirmTitle(String title) {
		// Takes whatever dialog was shown last, so call this right after the action that opens the
		// title prompt, or it types into the wrong dialog.
		Dialog dlg = ShadowDialog.getLatestDialog();
		((EditText) dlg.findViewById(R.id.feed_title_input_edittext)).setText(title);
		dlg.findViewById(R.id.ok_btn).performClick();
		// Runs the work the OK click posted to the main looper, so the toast or the started task
		// is there when the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void searchesRenamesSubscribesAndUnsubscribes() {
		final Activity a = openTab(RssFeedAddActivity.class);
		final ListView list = (ListView) a.findViewById(R.id.search_result_listview);
		// no Baidu tab outside China's region and the Chinese language
		assertNull(shadowOf(mTabs.getTabHost()).getSpecByTag("baidu"));

		// an empty keyword starts no search
		a.findViewById(R.id.search_start_button).performClick();
		// A count of zero shows that no search ran.
		assertEquals(0, list.getAdapter().getCount());

		((EditText) a.findViewById(R.id.search_input_edittext)).setText("science");
		a.findViewById(R.id.search_start_button).performClick();
		// The search runs in the background behind a progress dialog, so this waits for both the
		// single expected hit and the dialog closing.
		waitFor(() -> list.getAdapter().getCount() == 1 && !ShadowDialog.getLatestDialog().isShowing());
		// The feed id of a search hit is the address that the subscription is stored under.
		String url = ((com.alvoro.newsace.data.SearchedItem) list.getAdapter().getItem(0)).getFeedId();

		// A null convertView makes the adapter build a fresh row bound to item 0, and that row's
		// button starts the title prompt.
		View row = list.getAdapter().getView(0, null, list);
		row.findViewById(R.id.search_item_add_delete_button).performClick();
		// an empty title is refused with the code's message
		confirmTitle("   ");
		assertEquals(a.getString(R.string.enter_feed_title_to_display), ShadowToast.getTextOfLatestToast());
		// After a refused title no subscription exists for the address.
		assertFalse(DbMgr.getInstance().isSubscriptionExist(mUser, url, 1));

		confirmTitle("My Science");
		waitFor(() -> DbMgr.getInstance().isSubscriptionExist(mUser, url, 1)
				&& ((com.alvoro.newsace.data.SearchedItem) list.getAdapter().getItem(0)).isSubscribed());
		assertEquals("My Science", DbMgr.getInstance().getSubscription(EMAIL, url, 1).getTitle());
		// Subscribing also fetched the feed, so at least one article is stored for the address.
		assertTrue(ScheduleAndWidgetTest.atoms(url) > 0);

		// the same button now unsubscribes, and the tabs report the change on back;
		// each wait also lets the task close its dialog here rather than in the next test
		list.getAdapter().getView(0, row, list).findViewById(R.id.search_item_add_delete_button).performClick();
		// A second click on the same row unsubscribes. The wait ends only when the row is gone
		// from the database and the progress dialog is closed.
		waitFor(() -> !DbMgr.getInstance().isSubscriptionExist(mUser, url, 1) && !ShadowDialog.getLatestDialog().isShowing());
		mTabs.findViewById(R.id.back_btn).performClick();
		// Back finishes the tabs with RESULT_OK and the content-changed flag set, which tells the
		// caller to reload.
		assertEquals(Activity.RESULT_OK, shadowOf(mTabs).getResultCode());
		assertTrue(shadowOf(mTabs).getResultIntent().getBooleanExtra(RssAddFeedTabActivity.INTENT_KEY_CONTENT_CHANGED, false));
	}

	@Test
	public void picksCraigslistRegionAndCategoryAndSubscribesWithFilters() {
		// With no saved region, opening this tab starts the region picker at once.
		Activity a = openTab(RssCraigslistActivity.class);
		// no region yet: the region picker opens with the cities of craigslist_sites.txt
		Intent pick = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(RssSetCraigslistActivity.class.getName(), pick.getComponent().getClassName());
		RssSetCraigslistActivity set = Robolectric.buildActivity(RssSetCraigslistActivity.class, pick).setup().get();
		// Each idle lets the posted spinner-selection callbacks run before the next check.
		shadowOf(Looper.getMainLooper()).idle();
		Spinner state = (Spinner) set.findViewById(R.id.stateList);
		state.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		// Index 1 is checked only to prove the state list loaded; going back to index 0 reloads
		// the cities, and "SF bay area" is first among them.
		assertEquals("New York", state.getSelectedItem());
		state.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		Spinner city = (Spinner) set.findViewById(R.id.cityList);
		assertEquals("SF bay area", city.getSelectedItem());
		set.findViewById(R.id.pref_btn).performClick();
		Intent result = shadowOf(set).getResultIntent();
		// The region string joins country, state and city with colons, for example
		// "US:California:SF bay area".
		assertEquals("US:California:SF bay area", result.getStringExtra("cityStr"));
		assertEquals("http://127.0.0.1:18765/craigslist/sfbay", result.getStringExtra("cityUrl"));
		// Hands the picker's result to the tab as if the picker had returned, which starts loading
		// categories from the region address.
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, result);
		shadowOf(Looper.getMainLooper()).idle();

		// categories come from the region page, parsed with cl_pattern.json; forums are left out
		Spinner category = (Spinner) a.findViewById(R.id.categoryList);
		ArrayList<String> cats = new ArrayList<String>();
		for (int i = 0; i < category.getCount(); i++) {
			cats.add((String) category.getItemAtPosition(i));
		}
		// The list is passed as the message so a failure shows which categories were found.
		assertTrue(cats.toString(), cats.contains("for sale") && cats.contains("housing") && !cats.contains("discussion forums"));
		category.setSelection(cats.indexOf("housing"));
		shadowOf(Looper.getMainLooper()).idle();
		Spinner sub = (Spinner) a.findViewById(R.id.subCategoryList);
		// The first subcategory is "All", so index 1 is the first real one.
		assertEquals("All", sub.getSelectedItem());
		sub.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("apts / housing", sub.getSelectedItem());
		// housing for rent shows the rent range, bedrooms and pets
		assertEquals(View.VISIBLE, a.findViewById(R.id.house_layout).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.area_layout).getVisibility());

		((EditText) a.findViewById(R.id.search_range_max)).setText("3000");
		((Spinner) a.findViewById(R.id.bedroom_no)).setSelection(1);
		a.findViewById(R.id.house_cat).performClick();
		a.findViewById(R.id.search_start_button).performClick();
		confirmTitle("SF flats");
		// The expected address shows where the inputs land: the 3000 maximum, bedroom index 1 and
		// the cat box become its query, together with the RSS format.
		String url = "http://127.0.0.1:18765/craigslist/sfbay/search/apa?maxAsk=3000&bedrooms=1&addTwo=purrr&srchType=A&format=rss";
		// on success the tabs close
		waitFor(() -> mTabs.isFinishing() && !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("SF flats", DbMgr.getInstance().getSubscription(EMAIL, url, 1).getTitle());
		// The picked region is saved in Preferences so the tab can skip the picker next time.
		assertEquals("US:California:SF bay area", Preferences.getCLCityStr());
	}

	@Test
	public void craigslistAsksForARegionBeforeSearchingAndLeavesHiddenOrUnreadableFiltersOut() {
		Activity a = openTab(RssCraigslistActivity.class);
		// the region picker is cancelled: search asks for a region again
		Intent pick = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// A cancelled pick carries no data, and the tab is left without a region.
		shadowOf(a).receiveResult(pick, Activity.RESULT_CANCELED, null);
		a.findViewById(R.id.search_start_button).performClick();
		// Searching without a region starts the picker again instead of running a search.
		pick = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(RssSetCraigslistActivity.class.getName(), pick.getComponent().getClassName());
		// The region result is built by hand here, with the same two extras the picker returns.
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("cityStr", "US:California:SF bay area")
				.putExtra("cityUrl", "http://127.0.0.1:18765/craigslist/sfbay"));
		shadowOf(Looper.getMainLooper()).idle();

		// bedrooms and pets picked for flats stay out of a parking search, and so does a price
		// too large for a number
		Spinner category = (Spinner) a.findViewById(R.id.categoryList);
		// Finds the index of "housing" by scanning the spinner; this depends on that category
		// being present.
		int housing = 0;
		while (!"housing".equals(category.getItemAtPosition(housing))) {
			housing++;
		}
		category.setSelection(housing);
		shadowOf(Looper.getMainLooper()).idle();
		Spinner sub = (Spinner) a.findViewById(R.id.subCategoryList);
		sub.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		((Spinner) a.findViewById(R.id.bedroom_no)).setSelection(2);
		a.findViewById(R.id.house_cat).performClick();
		a.findViewById(R.id.house_dog).performClick();
		// Index 4 is parking, which hides the housing filters that were just set.
		sub.setSelection(4);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("parking / storage", sub.getSelectedItem());
		assertEquals(View.GONE, a.findViewById(R.id.house_layout).getVisibility());
		((EditText) a.findViewById(R.id.search_range_max)).setText("99999999999");
		a.findViewById(R.id.search_start_button).performClick();
		confirmTitle("SF parking");
		waitFor(() -> mTabs.isFinishing() && !ShadowDialog.getLatestDialog().isShowing());
		// The address has no query at all, so neither the hidden filters nor the oversized price
		// got into it.
		String url = "http://127.0.0.1:18765/craigslist/sfbay/prk/index.rss";
		assertEquals("SF parking", DbMgr.getInstance().getSubscription(EMAIL, url, 1).getTitle());
	}

	@Test
	public void baiduTabBuildsKeywordFeedAndRefusesEmptyKeyword() {
		// A locale whose id is looked up by the code "cn" makes the tabs add the Baidu tab, which
		// the first test shows missing by default.
		Preferences.setLocaleId(DbMgr.getInstance().getlocaleIdByCode("cn"));
		final Activity a = openTab(RssBaiduFeedAddActivity.class);
		assertNotNull(shadowOf(mTabs.getTabHost()).getSpecByTag("baidu"));
		a.findViewById(R.id.search_start_button).performClick();
		confirmTitle("x");
		// An empty keyword gives the same toast as an empty title, even with a title filled in.
		assertEquals(a.getString(R.string.enter_feed_title_to_display), ShadowToast.getTextOfLatestToast());

		((EditText) a.findViewById(R.id.search_input_edittext)).setText("天气");
		// Picks a title-only search; the expected address below carries "title%3A", the
		// URL-encoded "title:", in front of the keyword.
		a.findViewById(R.id.baidu_search_title).performClick();
		a.findViewById(R.id.search_start_button).performClick();
		// The prompt is prefilled with the keyword followed by "(Baidu)", so OK is pressed without
		// typing.
		assertEquals("天气(Baidu)", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.feed_title_input_edittext)).getText().toString());
		ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
		// the feed address carries the keyword in GB2312; news.baidu.com is out of reach here
		waitFor(() -> a.getString(R.string.failed_to_add_feed).equals(ShadowToast.getTextOfLatestToast())
				&& !ShadowDialog.getLatestDialog().isShowing());
		// The fetch fails here, so the address it tried can only be found in the log.
		boolean tried = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			tried |= item.msg != null && item.msg.contains("http://news.baidu.com/ns?word=title%3A%CC%EC%C6%F8&tn=newsrss");
		}
		assertTrue(tried);
	}
}
