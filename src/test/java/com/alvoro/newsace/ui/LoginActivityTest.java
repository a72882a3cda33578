/*
 * Drives LoginActivity against the stub server. It checks four things: form sign-in stores the
 * account and makes it current; the first feed opened after sign-in gets its pictures; an empty
 * field is refused; and the without-account button keeps a local account. start opens the screen
 * with the extras it gets from Preferences. signInWithForm fills the form and waits for the
 * activity to finish, because sign-in completes in the background.
 */
package com.alvoro.newsace.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import com.alvoro.newsace.R;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	@Before
	public void setUp() {
		stubserver.RecommendServer.ensureStarted(18765);
	}

	/** started as Preferences starts it from the account row */
	private static LoginActivity start() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class);
		// An empty "hide_list" and a true "show_saved" are the extras this screen is given from
		// the account row.
		intent.putExtra("hide_list", "");
		intent.putExtra("show_saved", true);
		return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
	}

	private static LoginActivity signInWithForm() {
		final LoginActivity a = start();
		((EditText) a.findViewById(R.id.login_email)).setText("reader@example.com");
		((EditText) a.findViewById(R.id.login_password)).setText("secret");
		a.findViewById(R.id.login_btn).performClick();
		// Sign-in finishes the activity only after the server answers, so the tests that use this
		// helper wait for that.
		RssSlideViewActivityTest.waitFor(() -> a.isFinishing());
		return a;
	}

	@Test
	public void signInStoresTheAccountAndMakesItCurrent() throws Exception {
		LoginActivity a = signInWithForm();
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals("reader@example.com", Preferences.getCurrentAccount());
		assertFalse(Preferences.getWithoutAccount());
		UserInfo user = DbMgr.getInstance().getUserAccount("reader@example.com");
		// A non-empty auth value shows that the server's answer was stored with the account.
		assertFalse(user.getAuth().isEmpty());
	}

	@Test
	public void theFirstOpenOfAFeedAfterSignInDownloadsItsPictures() {
		// as the app starts before the first sign-in
		MediaMgr.getInstance().setCurrentUserId(Preferences.getCurrentAccount());
		signInWithForm();
		// Makes async tasks run at once on the calling thread, so the picture downloads the slide
		// view starts happen during the wait below.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		UserInfo user = DbMgr.getInstance().getUserAccount("reader@example.com");
		Subscription sub = RssSlideViewActivityTest.subscribe(user, RssSlideViewActivityTest.BASE + "world.xml", null, true);
		RssSlideViewActivityTest.open(sub.getFeedId(), Subscription.TYPE_FEED);
		// The picture address comes from BASE with "feeds/" replaced, so a BASE ending in
		// ".../feeds/" gives ".../media/world-1.png".
		final String image = RssSlideViewActivityTest.BASE.replace("feeds/", "media/world-1.png");
		// The wait ends once the picture's record is in the downloaded state, which shows MediaMgr
		// followed the change of account.
		RssSlideViewActivityTest.waitFor(() -> DbMgr.getInstance().getMedia(image).getState() == Media.MEDIA_STATE_DOWNLOAD);
	}

	@Test
	public void anEmptyFieldIsRefused() {
		LoginActivity a = start();
		((EditText) a.findViewById(R.id.login_email)).setText("reader@example.com");
		a.findViewById(R.id.login_btn).performClick();

		// Leaving the password empty gives the no-login-info toast, and the screen stays open.
		assertEquals(a.getString(R.string.error_no_login_info), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		// An empty current account means no account was stored.
		assertEquals("", Preferences.getCurrentAccount());
	}

	@Test
	public void withoutAccountKeepsALocalAccount() {
		LoginActivity a = start();
		a.findViewById(R.id.login_without_account_btn).performClick();

		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertTrue(Preferences.getWithoutAccount());
		assertEquals(LoginActivity.WITHOUT_ACCOUNT_EMAIL, Preferences.getCurrentAccount());
		// The fixed without-account address becomes current and also gets a user row, so later
		// lookups by that address find it.
		assertEquals(LoginActivity.WITHOUT_ACCOUNT_EMAIL, DbMgr.getInstance().getUserAccount(LoginActivity.WITHOUT_ACCOUNT_EMAIL).getEmail());
	}
}
