package com.alvoro.newsace.ui;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.alvoro.newsace.R;
import com.alvoro.newsace.data.Atom;
import com.alvoro.newsace.data.Subscription;
import com.alvoro.newsace.data.UserInfo;
import com.alvoro.newsace.trans.DbMgr;
import com.alvoro.newsace.trans.RssApi;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Home screen widget that shows the articles of the feed picked in SetWidgetDialog, one at a time.
 * While the screen is on, the article moves on every Preferences.getWidgetRefreshInterval()
 * seconds; NewsAce registers an instance for SCREEN_ON and SCREEN_OFF. A widget without a feed, or
 * whose feed was set under another account or locale, shows widget_blank with a button to
 * SetWidgetDialog. Tapping an article opens RssSlideViewActivity on that feed.
 */
public class WidgetProvider extends AppWidgetProvider {

	private static final String TAG = "NewsAce/WidgetProvider";

	/**
	 * Shown article position per widget id; it wraps to 0 past the last article.
	 */
	private static HashMap<Integer, Integer> mArticleIndex = new HashMap<Integer, Integer>();

	private static Handler mHandler = null;
	private static Runnable mRotateRunnable = null;
	private static boolean mIsFetching = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// SetWidgetDialog sends the update with its own "widgetId" extra instead of the widget
		// id array, so that single widget is redrawn here.
		if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action) && intent.hasExtra("widgetId")) {
			int widgetId = intent.getIntExtra("widgetId", -1);
			if (widgetId >= 0) {
				mArticleIndex.remove(widgetId);
				updateWidget(context, AppWidgetManager.getInstance(context), widgetId, false);
				startRotation(context);
			}
			return;
		}

		if (Intent.ACTION_SCREEN_ON.equals(action)) {
			startRotation(context);
		} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
			stopRotation();
		} else {
			super.onReceive(context, intent);
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		for (int widgetId : appWidgetIds) {
			updateWidget(context, appWidgetManager, widgetId, false);
		}
		startRotation(context);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		for (int widgetId : appWidgetIds) {
			mArticleIndex.remove(widgetId);
		}
	}

	@Override
	public void onDisabled(Context context) {
		stopRotation();
	}

	private static int[] getWidgetIds(Context context) {
		return AppWidgetManager.getInstance(context).getAppWidgetIds(
				new ComponentName(context, WidgetProvider.class));
	}

	/**
	 * Posts the rotation on the main thread; a running rotation is kept, so its period is not
	 * restarted.
	 */
	private static synchronized void startRotation(final Context context) {
		if (mHandler == null) {
			mHandler = new Handler(Looper.getMainLooper());
		}
		if (mRotateRunnable != null) {
			return;
		}
		final Context appContext = context.getApplicationContext();
		mRotateRunnable = new Runnable() {
			@Override
			public void run() {
				int[] ids = getWidgetIds(appContext);
				if (ids == null || ids.length == 0) {
					stopRotation();
					return;
				}
				AppWidgetManager manager = AppWidgetManager.getInstance(appContext);
				for (int widgetId : ids) {
					updateWidget(appContext, manager, widgetId, true);
				}
				mHandler.postDelayed(this, Preferences.getWidgetRefreshInterval() * 1000L);
			}
		};
		mHandler.postDelayed(mRotateRunnable, Preferences.getWidgetRefreshInterval() * 1000L);
	}

	private static synchronized void stopRotation() {
		if (mHandler != null && mRotateRunnable != null) {
			mHandler.removeCallbacks(mRotateRunnable);
		}
		mRotateRunnable = null;
	}

	/**
	 * Draws one widget. The stored value is "feedId,account,locale" (see
	 * Preferences.setSubscriptionIdByWidgetId); advance moves to the next article.
	 */
	private static void updateWidget(Context context, AppWidgetManager manager, int widgetId, boolean advance) {
		String value = Preferences.getSubscriptionIdByWidgetId(widgetId);
		if (TextUtils.isEmpty(value)) {
			manager.updateAppWidget(widgetId, getBlankViews(context, widgetId, false));
			return;
		}

		// The feed id may hold commas itself, so the account and locale are taken from the end.
		int localePos = value.lastIndexOf(',');
		int accountPos = value.lastIndexOf(',', localePos - 1);
		String feedId = value.substring(0, accountPos);
		String account = value.substring(accountPos + 1, localePos);
		String locale = value.substring(localePos + 1);

		String currentAccount = Preferences.getWithoutAccount() ? "none" : Preferences.getCurrentAccount();
		if (!account.equals(currentAccount) || !locale.equals(Preferences.getLocaleCode())) {
			manager.updateAppWidget(widgetId, getBlankViews(context, widgetId, true));
			return;
		}

		String email = LoginActivity.getAccountEmail();
		Atom atom = null;
		int count = 0;
		Cursor c = DbMgr.getInstance().getAtomListCursor(email, feedId);
		try {
			if (c != null && c.getCount() > 0) {
				count = c.getCount();
				Integer index = mArticleIndex.get(widgetId);
				int pos = index == null ? 0 : index.intValue();
				if (advance && index != null) {
					pos++;
				}
				if (pos >= count) {
					pos = 0;
				}
				mArticleIndex.put(widgetId, pos);
				c.moveToPosition(pos);
				atom = new Atom(c);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}

		// The feed is fetched again once the auto-sync interval has passed since the last fetch;
		// while nothing is stored for it, once per widget refresh interval.
		long lastUpdate = Preferences.getLastUpdateByWidgetId(widgetId);
		long period = count == 0 ? Preferences.getWidgetRefreshInterval() * 1000L : Preferences.SYNC_INTERVAL_DEFAULT * 60 * 1000L;
		if (System.currentTimeMillis() - lastUpdate > period) {
			fetchFeed(context, widgetId, email, feedId);
		}

		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
		if (atom != null) {
			views.setTextViewText(R.id.article_title, Html.fromHtml(atom.getTitle() == null ? "" : atom.getTitle()));
			views.setTextViewText(R.id.article_date,
					DateFormat.getDateInstance(DateFormat.LONG).format(new Date(atom.getPublished() * 1000L)));
			String body = atom.getPlainContent();
			views.setTextViewText(R.id.article_body, body == null ? "" : body);
		} else {
			views.setTextViewText(R.id.article_title, context.getString(R.string.loading));
			views.setTextViewText(R.id.article_date, "");
			views.setTextViewText(R.id.article_body, "");
		}

		Subscription s = getSubscription(DbMgr.getInstance().getUserAccount(email), feedId);
		Intent intent = new Intent(context, RssSlideViewActivity.class);
		intent.putExtra(RssSlideViewActivity.ACCOUNT_ID, email);
		intent.putExtra(RssSlideViewActivity.FEED_ID, feedId);
		intent.putExtra(RssSlideViewActivity.SUBSCRIPTION_TYPE, s == null ? 1 : s.getType());
		intent.putExtra(RssSlideViewActivity.FROM_WIDGET, true);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pi = PendingIntent.getActivity(context, widgetId, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		views.setOnClickPendingIntent(R.id.article_title, pi);
		views.setOnClickPendingIntent(R.id.article_body, pi);

		manager.updateAppWidget(widgetId, views);
	}

	/**
	 * The feed's subscription of the stored account, or null when the account is not stored (user
	 * null).
	 */
	private static Subscription getSubscription(UserInfo user, String feedId) {
		return user == null ? null : DbMgr.getInstance().getSubscription(user.getEmail(), feedId, 0);
	}

	/**
	 * widget_blank; setAgain shows the note that the feed has to be picked again.
	 */
	private static RemoteViews getBlankViews(Context context, int widgetId, boolean setAgain) {
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_blank);
		views.setViewVisibility(R.id.set_feed_again, setAgain ? View.VISIBLE : View.GONE);

		Intent intent = new Intent(context, SetWidgetDialog.class);
		intent.putExtra("widgetId", widgetId);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pi = PendingIntent.getActivity(context, widgetId, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		views.setOnClickPendingIntent(R.id.btn_setfeed, pi);
		return views;
	}

	/**
	 * Downloads the feed's newest articles on a worker thread, then redraws the widget on the main
	 * thread. One fetch runs at a time.
	 */
	private static void fetchFeed(final Context context, final int widgetId, final String email, final String feedId) {
		synchronized (WidgetProvider.class) {
			if (mIsFetching) {
				return;
			}
			mIsFetching = true;
		}
		Preferences.setLastUpdateByWidgetId(widgetId, System.currentTimeMillis());
		final Context appContext = context.getApplicationContext();
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean fetched = false;
				try {
					UserInfo user = DbMgr.getInstance().getUserAccount(email);
					Subscription s = getSubscription(user, feedId);
					if (s != null && RssApi.getInstance() != null) {
						s.setContinuation("");
						fetched = RssApi.getInstance().getNextAtomListNow(user, s);
					}
				} catch (Exception e) {
					Log.e(TAG, "fetch failed: " + feedId, e);
				} finally {
					synchronized (WidgetProvider.class) {
						mIsFetching = false;
					}
				}
				if (fetched) {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							updateWidget(appContext, AppWidgetManager.getInstance(appContext), widgetId, false);
						}
					});
				}
			}
		}).start();
	}
}
