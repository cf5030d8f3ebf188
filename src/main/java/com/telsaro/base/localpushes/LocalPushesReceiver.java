/*
 * Receives the alarm broadcast set up by LocalPushesPlugin and turns it into a visible
 * notification. Before reading the notification id, title, message and push code from the extras,
 * it makes sure the notification channel exists. A tap opens the app through the deep link from
 * Utils.getDeepLink and carries the push code back as an extra. Icons and colour are app resources
 * looked up by name at runtime. The notification is posted under the id the alarm was scheduled
 * with, so reusing an id replaces a notification that is still shown.
 */
package com.telsaro.base.localpushes;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.telsaro.base.Utils;

public class LocalPushesReceiver extends BroadcastReceiver {
	private static final String TAG = LocalPushesReceiver.class.getSimpleName();

	/**
	 * getIdentifier returns 0 when no drawable of that name exists in the app package.
	 */
	private int getResourceId(Context context, String name) {
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}

	private int getColorId(Context context, String name){
		return context.getResources().getIdentifier(name, "color", context.getPackageName());
	}

	private String getChannelId() {
		return "telsaro_channel";
	}

	/**
	 * Runs on every broadcast; creating a channel whose id already exists keeps the user's
	 * settings for it, so repeating the call is harmless.
	 */
	private void createNotificationChannel(Context context) {
		NotificationChannel channel = new NotificationChannel(getChannelId(), "telsaro", NotificationManager.IMPORTANCE_DEFAULT);
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.createNotificationChannel(channel);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Any exception, including a missing resource, is logged here, so the receiver does not
		// crash the process.
		try {
			onReceiveInternal(context, intent);
		} catch(Exception ex) {
			Log.e(TAG, "onReceive error", ex);
		}
	}

	private void onReceiveInternal(Context context, Intent intent) {
		Log.d(TAG, "onReceive");

		createNotificationChannel(context);

		// Falls back to 0 when the extra is absent, so such broadcasts all share notification id
		// 0.
		int notificationId = intent.getIntExtra("notification_id", 0);

		String title = intent.getStringExtra("title");
		String message = intent.getStringExtra("message");
		// "unknown" is used only when the extra is absent; an extra that is present but null stays
		// null.
		String pushCode = intent.hasExtra("push_code") ? intent.getStringExtra("push_code") : "unknown";

		Log.d(TAG, "onReceive " + title + " - " + message + " - " + pushCode);

		String urlScheme = Utils.getDeepLink(context);
		Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlScheme));

		// REORDER_TO_FRONT brings a running activity forward instead of stacking a new one; the
		// push_code extra is what LocalPushesPlugin.checkIntentPushCode reads.
		appIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		appIntent.putExtra("push_code", pushCode);

		// The notification id as request code gives each notification its own PendingIntent, so
		// FLAG_UPDATE_CURRENT does not overwrite the push code of others still shown.
		PendingIntent pendingIntent = PendingIntent.getActivity(
			context,
			notificationId,
			appIntent,
			PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
		);

		Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(),
				getResourceId(context, "push_large_icon"));

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, getChannelId());

		builder.setContentTitle(title);
		builder.setContentText(message);
		builder.setSmallIcon(getResourceId(context, "push_icon"));
		// If push_color is not found, getColorId gives 0 and getColor throws, which ends in the
		// catch in onReceive.
		builder.setColor(context.getResources().getColor(getColorId(context, "push_color")));
		builder.setLargeIcon(largeIcon);
		builder.setTicker(message);
		// Auto cancel removes the notification once it is tapped.
		builder.setAutoCancel(true);
		builder.setDefaults(Notification.DEFAULT_ALL);
		builder.setContentIntent(pendingIntent);

		Notification notification = builder.build();
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(notificationId, notification);
	}
}
