/*
 * Posts, updates and removes one ongoing notification under a fixed id, so each send replaces the
 * text shown instead of adding another. The constructor builds the tap intent once.
 * sendNotification reuses that intent and, on API 26 and later, registers the low-importance
 * channel before building.
 */
package com.alvoro.newsace.ui;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.alvoro.newsace.R;

/**
 * One ongoing status-bar notification (the playing podcast or a running schedule download).
 * Tapping it returns to the activity given to the constructor.
 */
public class NotificationClass {
	/**
	 * Shared by sendNotification and cancelNotification, so cancel removes whatever was last sent.
	 */
	private static final int NOTIFICATION_ID = 1;
	private static final String CHANNEL_ID = "newsace";

	private Context mContext;
	private NotificationManager mNotificationMgr;
	private PendingIntent mContentIntent;

	public NotificationClass(Context context, Class<?> classObj) {
		mContext = context;
		mNotificationMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// An activity is brought back as it is; any other class (the application) opens the app.
		Intent intent;
		if (Activity.class.isAssignableFrom(classObj)) {
			intent = new Intent(context, classObj);
		} else {
			intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setPackage(context.getPackageName());
		}
		// CLEAR_TOP with SINGLE_TOP brings back a running instance of the activity rather than
		// stacking a new one above it.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		mContentIntent = PendingIntent.getActivity(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	public void sendNotification(String text) {
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			// Registering a channel that already exists is allowed, so doing it on every send is
			// harmless; it must exist before notify on these versions.
			mNotificationMgr.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					mContext.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(mContext, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(mContext);
		}
		builder.setSmallIcon(R.drawable.icon)
			.setTicker(mContext.getString(R.string.isPlaying) + text)
			.setContentTitle(mContext.getString(R.string.podcast_player_title))
			.setContentText(text)
			.setContentIntent(mContentIntent)
			.setOngoing(true);
		mNotificationMgr.notify(NOTIFICATION_ID, builder.build());
	}

	public void cancelNotification() {
		mNotificationMgr.cancel(NOTIFICATION_ID);
	}
}
