/*
 * Collects the sign-in choice and turns it into the current account. The password button checks
 * both fields and calls login; the OAuth dialog's web view hands back a code that login sends
 * instead of a password; the without-account button saves a local UserInfo without any network
 * call. login starts one LoginTask at a time, and a returned account goes through saveAccount,
 * which stores it in DbMgr, writes the account preference and the without-account flag, gives the
 * e-mail to MediaMgr and finishes with RESULT_OK.
 */
package com.alvoro.newsace.ui;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alvoro.newsace.NewsAce;
import com.alvoro.newsace.R;
import com.alvoro.newsace.data.UserInfo;
import com.alvoro.newsace.trans.DbMgr;
import com.alvoro.newsace.trans.MediaMgr;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Signs in with e-mail and password or with the code of the OAuth page, or goes on without an
 * account. The account becomes pref_account_id and is stored in DbMgr; the result is RESULT_OK.
 */
public class LoginActivity extends Activity {
	private static final String TAG = "NewsAce/LoginActivity";

	/**
	 * Key of the local account used without signing in.
	 */
	public static final String WITHOUT_ACCOUNT_EMAIL = "without_account";

	/**
	 * The stored account, else the local account used without signing in.
	 */
	public static String getAccountEmail() {
		// TextUtils.isEmpty treats null and "" alike, so callers always get a non-empty account
		// key.
		String email = Preferences.getCurrentAccount();
		return TextUtils.isEmpty(email) ? WITHOUT_ACCOUNT_EMAIL : email;
	}

	private static final int AUTH_TYPE_PASSWORD = 0;
	private static final int AUTH_TYPE_OAUTH = 1;

	private EditText mEmailEdit;
	private EditText mPasswordEdit;
	private View mProgressBar;
	private Dialog mOAuthDialog = null;
	/**
	 * Blocks a second request while one runs; onPostExecute clears it whether or not the login
	 * succeeded.
	 */
	private boolean mIsLoggingIn = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login);

		mEmailEdit = (EditText) findViewById(R.id.login_email);
		mPasswordEdit = (EditText) findViewById(R.id.login_password);
		mProgressBar = findViewById(R.id.progressBar);
		mProgressBar.setVisibility(View.GONE);

		findViewById(R.id.login_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The e-mail is trimmed but the password is not, so spaces in a password are sent
				// as typed.
				String email = mEmailEdit.getText().toString().trim();
				String password = mPasswordEdit.getText().toString();
				if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
					Toast.makeText(LoginActivity.this, R.string.error_no_login_info, Toast.LENGTH_SHORT).show();
					return;
				}
				login(email, password, null);
			}
		});

		findViewById(R.id.google_account_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showOAuthDialog();
			}
		});

		findViewById(R.id.login_without_account_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The local account is saved at once with the without-account flag set, and the
				// screen closes with RESULT_OK.
				saveAccount(new UserInfo(null, null, null, WITHOUT_ACCOUNT_EMAIL, null), true);
			}
		});

		findViewById(R.id.login_help_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Dialog dialog = new Dialog(LoginActivity.this, R.style.transDialogStyle);
				dialog.setContentView(R.layout.login_help_dialog);
				((TextView) dialog.findViewById(R.id.login_help_message)).setText(R.string.login_help_message);
				dialog.setCanceledOnTouchOutside(true);
				dialog.show();
			}
		});
	}

	/**
	 * The sign-in page of the OAuth service; its redirect carries "?code=".
	 */
	private void showOAuthDialog() {
		mOAuthDialog = new Dialog(this, R.style.transDialogStyle);
		mOAuthDialog.setContentView(R.layout.google_login);
		OAuthWebView webView = (OAuthWebView) mOAuthDialog.findViewById(R.id.oAuthWebView);
		webView.setOnFinishListener(new OAuthWebView.OnFinishListener() {
			@Override
			public void onFinish(String strAuthKey) {
				// The dialog is closed before the request so it is not left open behind the
				// progress bar.
				if (mOAuthDialog != null) {
					mOAuthDialog.dismiss();
					mOAuthDialog = null;
				}
				// Only the text before the first '&' is sent as the code; for example
				// "abc&scope=x" becomes "abc".
				int end = strAuthKey.indexOf('&');
				// The e-mail field may be empty here; LoginTask then uses the returned userId as
				// the account key.
				login(mEmailEdit.getText().toString().trim(), null, end >= 0 ? strAuthKey.substring(0, end) : strAuthKey);
			}
		});
		webView.loadUrl(NewsAce.PREFIX_RECOMMEND_SERVER_URL + "/oauth.html");
		mOAuthDialog.show();
	}

	private void login(String email, String password, String code) {
		if (mIsLoggingIn) {
			return;
		}
		mIsLoggingIn = true;
		mProgressBar.setVisibility(View.VISIBLE);
		// The parameter order (e-mail, password, code) matches the indexes read in doInBackground;
		// the unused one is null.
		new LoginTask().execute(email, password, code);
	}

	/**
	 * Stores the account, makes it the current one and returns RESULT_OK.
	 */
	private void saveAccount(UserInfo userInfo, boolean withoutAccount) {
		// The same e-mail is written to the preference and given to MediaMgr, so both name the
		// account just stored; commit writes the preference before the activity finishes.
		DbMgr.getInstance().updateUserAccount(userInfo);
		PreferenceManager.getDefaultSharedPreferences(this).edit()
			.putString(Preferences.PREF_ACCOUNT_ID, userInfo.getEmail()).commit();
		Preferences.setWithoutAccount(withoutAccount);
		MediaMgr.getInstance().setCurrentUserId(userInfo.getEmail());
		setResult(RESULT_OK, getIntent());
		finish();
	}

	/**
	 * POSTs the form to the login service: e-mail and password, or the OAuth code. Returns the
	 * account, or null with the message to show.
	 */
	private class LoginTask extends AsyncTask<String, Void, UserInfo> {
		/**
		 * Stays the bad-authentication message for a reply other than 200; any exception,
		 * including a malformed reply, switches it to the network message.
		 */
		private int mErrorMsg = R.string.bad_authentication;

		@Override
		protected UserInfo doInBackground(String... params) {
			String email = params[0];
			String password = params[1];
			String code = params[2];
			try {
				StringBuilder form = new StringBuilder();
				// The body is URL-encoded in UTF-8, and a code, when present, is sent in place of
				// the password.
				form.append("email=").append(URLEncoder.encode(email, "UTF-8"));
				if (code != null) {
					form.append("&code=").append(URLEncoder.encode(code, "UTF-8"));
				} else {
					form.append("&password=").append(URLEncoder.encode(password, "UTF-8"));
				}

				HttpURLConnection c = (HttpURLConnection) new URL(NewsAce.PREFIX_RECOMMEND_SERVER_URL + "/login").openConnection();
				c.setRequestMethod("POST");
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream os = c.getOutputStream();
				os.write(form.toString().getBytes("UTF-8"));
				os.close();

				// Any status other than 200 ends the attempt and shows the default message.
				if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
					Log.e(TAG, "login failed: " + c.getResponseCode());
					c.disconnect();
					return null;
				}
				byte[] body = Util.readAll(c.getInputStream());
				c.disconnect();

				// userId and token must be present, since getString throws and lands in the catch;
				// name is optional and becomes "" when missing.
				JSONObject json = new JSONObject(new String(body, "UTF-8"));
				String userId = json.getString("userId");
				UserInfo userInfo = new UserInfo(userId, json.optString("name"), null,
						TextUtils.isEmpty(email) ? userId : email, password);
				userInfo.setAuth(json.getString("token"));
				// The auth type records which form of sign-in produced the token.
				userInfo.setAuthType(code != null ? AUTH_TYPE_OAUTH : AUTH_TYPE_PASSWORD);
				return userInfo;
			} catch (Exception e) {
				e.printStackTrace();
				mErrorMsg = R.string.network_is_not_available;
				return null;
			}
		}

		@Override
		protected void onPostExecute(UserInfo userInfo) {
			// Runs on the UI thread, so the progress bar and toast are touched here and not in
			// doInBackground.
			mIsLoggingIn = false;
			mProgressBar.setVisibility(View.GONE);
			if (userInfo == null) {
				Toast.makeText(LoginActivity.this, mErrorMsg, Toast.LENGTH_SHORT).show();
				return;
			}
			saveAccount(userInfo, false);
		}
	}
}
