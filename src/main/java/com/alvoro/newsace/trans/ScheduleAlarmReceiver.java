/*
 * Handles a schedule alarm broadcast that carries a schedule id. It loads that schedule and, if
 * the schedule is switched on, queues a download job on a single background thread when the
 * signed-in account owns the schedule and the network and power rules allow it. The next alarm is
 * re-armed for any enabled schedule, whether or not a job was queued. The job gathers the
 * schedule's subscriptions, fetches new atoms for each, downloads podcast media until none is
 * left, and runs enhancement on ordinary feeds. It checks the network and power rules again before
 * each subscription and each enhance pass, so losing wifi or being unplugged stops the job early.
 */
package com.alvoro.newsace.trans;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.alvoro.newsace.NewsAce;
import com.alvoro.newsace.R;
import com.alvoro.newsace.data.Atom;
import com.alvoro.newsace.data.ScheduleData;
import com.alvoro.newsace.data.Subscription;
import com.alvoro.newsace.data.UserInfo;
import com.alvoro.newsace.ui.NotificationClass;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ScheduleAlarmReceiver extends BroadcastReceiver {
	public static final String ACTION_SCHEDULE_ALARM = "com.alvoro.hab.ACTION_SCHEDULE_ALARM";
	public static final String INTENT_EXTRA_SCHEDULE_ID = "schedule_id";

	/**
	 * One worker thread, shared by every receiver instance, so jobs from alarms that fire close
	 * together run one after another rather than at the same time.
	 */
	private static ExecutorService mTaskPool = Executors
			.newFixedThreadPool(1);

	private static final String TAG = "NewsAce/ScheduleAlarmReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		int id = intent.getIntExtra(INTENT_EXTRA_SCHEDULE_ID, -1);
		Log.d(TAG, "ScheduleAlarmReceiver ----------------- ID: " + id);
		// A missing extra comes back as -1, so the receiver ignores any broadcast without a
		// positive id.
		if (id <= 0) {
			return;
		}

		DbMgr db = DbMgr.getInstance();
		ScheduleData sd = db.getScheduleInfo(id);

		if (sd.getIsOn()) {

			// check if logined to account that set schedule
			SharedPreferences sharedPreferences = PreferenceManager
					.getDefaultSharedPreferences(context);
			String currentAccount = sharedPreferences.getString(
					"pref_account_id", "");

			if (currentAccount.equals(sd.getEmail())) {
				if (checkNetworkAndPowerStatus(context, sd)) {
					mTaskPool.execute(new UpdateRunnable(context, sd));
				}
			}

			// Runs even when the job was skipped for account, network or power reasons, so the
			// schedule keeps firing later.
			sd.scheduleAlarm(context);
		}

	}

	/**
	 * Wifi and charging are only required when the schedule asks for them; with wifi-only off, any
	 * available network is enough.
	 */
	private boolean checkNetworkAndPowerStatus(Context context, ScheduleData sd) {
		return (NewsAce.mIsNetworkAvailable)
				&& (!sd.getIsWifiOnly() || isWifiAvailable(context))
				&& (!sd.getIsChargingOnly() || isPowerAvailable(context));
	}

	private void performTask(Context context, final ScheduleData sd) {
		RssApi api = RssApi.getInstance();
		DbMgr db = DbMgr.getInstance();
		UserInfo info = db.getUserAccount(sd.getEmail());
		if (info == null) {
			return;
		}

		NotificationClass notification = new NotificationClass(context,
				NewsAce.class);
		notification.sendNotification(context
				.getString(R.string.schedule_download) + sd.getName());

		try {
			HashMap<String, Subscription> subscriptionList = new HashMap<String, Subscription>();
			// Select-all takes every schedule subscription of the account except the excluded
			// titles and photo types; otherwise only the schedule's listed feed ids are looked up.
			if (sd.getIsSelectAll()) {
				ArrayList<Subscription> allSubscriptions = db
						.getAllScheduleSubscriptionList(info.getEmail());
				for (Subscription s : allSubscriptions) {
					if (s.getTitle().equals(" 0") || s.getTitle().equals(" 1")
							|| s.getType() == Subscription.TYPE_PHOTO) {
						continue;
					}

					// The map is keyed by feed id, so a feed that appears twice is processed once.
					subscriptionList.put(s.getFeedId(), s);
				}
			} else {
				int totalCount = sd.getFeedSize();
				for (int index = 0; index < totalCount; index++) {
					Subscription tempSubscription = db.getSubscription(
							info.getEmail(), sd.getFeedId(index), Subscription.TYPE_ALL);
					if (tempSubscription == null) continue; // the feed was deleted since
					subscriptionList.put(tempSubscription.getFeedId(),
							tempSubscription);
				}
			}

			if (subscriptionList.size() > 0) {
				for (Subscription s : subscriptionList.values()) {
					// Checked again for every subscription, because a long download can outlast
					// the conditions that held when the alarm fired.
					if (!checkNetworkAndPowerStatus(context, sd)) {
						return;
					}

					// 팟캐스트
					if (s.getPodcastType() == Subscription.PODCAST_TRUE) {
						api.getNextAtomListNow(info, s, 2, true, true);

						boolean hasMoreMedia = true;
						// Keeps starting media downloads for this feed until startMediaDownload
						// returns false.
						while (hasMoreMedia) {
							hasMoreMedia = MediaMgr.getInstance().startMediaDownload(
									info.getEmail(), s.getFeedId(), null);
						}

					} else {
						// 신문Feed
						api.getNextAtomListNow(info, s, true);

						// 기존 feed 리스틀 다 가져온 후에 enhance 시작
						if (EnhancedMgr.getInstance().isStopped()
								&& MediaMgr.getInstance().isStopped()) {

							// The list is built once and holds at most the not-yet-enhanced atoms
							// among the first 21 cursor rows.
							ArrayList<String> list = getUpdatedAtomList(
									info.getEmail(), s.getFeedId(), db,
									s.getType());
							boolean isBreak = false;
							do {
								if (list.isEmpty()) {
									break;
								}

								if (!checkNetworkAndPowerStatus(context, sd)) {
									return;
								}

								// Gives up only when both managers are running; if just one is
								// busy, it still tries to enhance.
								if (!EnhancedMgr.getInstance().isStopped()
										&& !MediaMgr.getInstance().isStopped()) {
									break;
								}

								isBreak = EnhancedMgr.getInstance()
										.startEnhance(info.getEmail(),
												s.getFeedId(), list, false);
								// When startEnhance returns true, the manager is stopped and the
								// loop ends.
								if (isBreak) {
									EnhancedMgr.getInstance().stop();
								}
							} while (!isBreak);
						}
					}
				}
			}
		} finally {
			// Also runs on the early returns and on exceptions, so the progress notification never
			// stays up.
			notification.cancelNotification();
		}
	}

	/**
	 * The counter lets rows 0 through 20 be read. For example, if 30 rows exist and 5 of the first
	 * 21 are not enhanced, only those 5 ids are returned.
	 */
	private ArrayList<String> getUpdatedAtomList(String email, String feedId,
			DbMgr db, int type) {
		ArrayList<String> list = new ArrayList<String>();
		Cursor c = null;
		try {
			c = db.getAtomListCursor(email, feedId);
			if (c.moveToFirst()) {
				int totalCount = 0;
				while (!c.isAfterLast() && totalCount <= 20) {

					if (c.getInt(c.getColumnIndex("IsEnhanced")) != Atom.ATOM_ENHANCED_DONE) {
						String atomId = c.getString(c
								.getColumnIndex("Id"));
						list.add(atomId);
					}
					c.moveToNext();
					totalCount++;
				}
			}
		} catch (Exception e) {
			// On a cursor error, the ids collected so far are still returned.
			e.printStackTrace();
		} finally {
			c.close();
		}

		return list;
	}

	private class UpdateRunnable implements Runnable {
		private Context context;
		private ScheduleData sd;

		public UpdateRunnable(Context context, ScheduleData sd) {
			this.context = context;
			this.sd = sd;
		}

		public void run() {
			performTask(context, sd);
		}
	}

	public static boolean isWifiAvailable(Context context) {
		boolean result = false;

		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connMgr != null) {
			NetworkInfo nInfo = connMgr
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (nInfo != null) {
				result |= nInfo.isConnected();
			}
		}
		return result;
	}

	public static boolean isPowerAvailable(Context context) {
		IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// Registering a null receiver only returns the sticky battery intent; nothing stays
		// registered.
		Intent intent = context.getApplicationContext().registerReceiver(null,
				filter);
		int status = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
		// Only AC or USB power counts as charging; any other plugged value returns false.
		return status == BatteryManager.BATTERY_PLUGGED_AC
				|| status == BatteryManager.BATTERY_PLUGGED_USB;
	}
}
