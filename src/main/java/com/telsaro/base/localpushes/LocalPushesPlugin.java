/*
 * Schedules and cancels local notifications for calls from the web page, and reports notification
 * permission and notification taps back to the page. sendPush cancels any earlier alarm with the
 * same id, then sets an RTC_WAKEUP alarm timeout milliseconds ahead that fires a broadcast
 * PendingIntent at LocalPushesReceiver. cancelPush rebuilds that PendingIntent from the id and
 * cancels it. askPermissions can first request POST_NOTIFICATIONS, keeping the continuation in a
 * field until onRequestPermissionsResult runs it, and then answers whether notifications are
 * enabled. Taps come back as a push_code extra on the activity intent, which checkIntentPushCode
 * forwards as a LocalPushes.clickEvent event and then strips from the intent.
 */
package com.telsaro.base.localpushes;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import com.telsaro.base.BaseAppActivity;
import com.telsaro.base.BaseApplication;
import com.telsaro.base.Utils;
import com.telsaro.base.plugins.AndroidWebViewPlugin;
import com.telsaro.base.plugins.JsCallContext;

import java.util.Arrays;
import java.util.Calendar;

import org.json.JSONObject;

public class LocalPushesPlugin extends AndroidWebViewPlugin {
	private static final String TAG = LocalPushesPlugin.class.getSimpleName();
	/**
	 * Marks this plugin's permission request, so onRequestPermissionsResult acts only on results
	 * carrying this code.
	 */
	private static final int REQUEST_CODE = 1001;

	/**
	 * Continuation of a pending POST_NOTIFICATIONS request, set in requestPermissions and cleared
	 * once onRequestPermissionsResult has run it; only one is held, so a second request made
	 * before the result arrives replaces the first.
	 */
	private Runnable requestPermissionsCallback = null;

	public LocalPushesPlugin(WebView view, BaseAppActivity activity) {
		super(view, activity);
	}

	public void askPermissions(final JsCallContext ctx, JSONObject options) {
		// optBoolean yields false when withRequest is absent, so the default is a check with no
		// request.
		boolean withRequest = options.optBoolean("withRequest");

		// Both branches end in checkPermissions, so the page gets a permitted answer whether or
		// not a request was shown.
		Runnable checkCallback = () -> checkPermissions(ctx);

		if (withRequest) {
			requestPermissions(checkCallback);
		} else {
			checkCallback.run();
		}
	}

	private void requestPermissions(Runnable onFinish) {
		Log.d(TAG, "requestPermissions");

		// POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so older devices
		// skip straight to the check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			if (activity.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
					!= PackageManager.PERMISSION_GRANTED) {
				// Stored before the request because the result arrives later, through
				// onRequestPermissionsResult.
				requestPermissionsCallback = onFinish;

				activity.requestPermissions(
						new String[] { android.Manifest.permission.POST_NOTIFICATIONS },
						REQUEST_CODE
				);
			} else {
				onFinish.run();
			}
		} else {
			onFinish.run();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_CODE:
				Log.d(TAG, "onRequestPermissionsResult - " + Arrays.toString(grantResults));
				// The callback runs whatever the grant results are, because checkPermissions reads
				// the actual notification state itself.
				if (requestPermissionsCallback != null) {
					requestPermissionsCallback.run();
					// Cleared after running, so a later result with the same code does not answer
					// the page a second time.
					requestPermissionsCallback = null;
				}
				break;
		}
	}

	private void checkPermissions(final JsCallContext ctx) {
		Log.d(TAG, "checkPermissions");

		// Starts true, so if the NotificationManager query throws, the page is told notifications
		// are permitted.
		boolean areEnabled = true;

		try {
			NotificationManager manager = (NotificationManager) BaseApplication.getInstance().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
			areEnabled = manager.areNotificationsEnabled();
		} catch (Throwable th) {
			activity.recordException(th);
			Log.e(TAG, "Error areNotificationsEnabled", th);
		}

		callJSCallback(ctx, CODE_SUCCEED, Utils.jsonOf("permitted", areEnabled));

		// Also delivers any push code the activity was launched with, now that the page is
		// listening.
		checkIntentPushCode(activity.getIntent());
	}

	public void sendPush(final JsCallContext ctx, JSONObject options) {
		try {
			AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);

			String title = options.getString("title");
			String message = options.getString("message");
			String pushCode = options.getString("code");

			int timeout = options.getInt("timeout");
			int id = options.getInt("id");

			// Cancelling first means scheduling an id again replaces its earlier alarm rather than
			// leaving both.
			cancel(id, pushCode);

			Log.d(TAG, "scheduleNotification " + id + " " + pushCode + " timeout " + timeout + " title " + title + " message " + message);

			PendingIntent pendingIntent = getPendingIntent(title, message, id, pushCode);

			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(System.currentTimeMillis());
			// timeout is in milliseconds, so for example 60000 puts the alarm one minute from now.
			calendar.add(Calendar.MILLISECOND, timeout);

			alarmManager.set(
					AlarmManager.RTC_WAKEUP,
					calendar.getTimeInMillis(),
					pendingIntent
			);
		} catch (final Throwable e) {
			activity.recordException(e);
			Log.e(TAG, "Error schedule notification", e);
			onNativeException("Error schedule notification " + e.getMessage());
		}
	}

	public void cancelPush(final JsCallContext ctx, JSONObject options) {
		try {
			String pushCode = options.getString("code");
			int id = options.getInt("id");

			Log.d(TAG, "cancelNotification " + id + " " + pushCode);
			cancel(id, pushCode);
		} catch (final Throwable e) {
			activity.recordException(e);
			Log.e(TAG, "Error cancel notification", e);
			onNativeException("Error cancel notification " + e.getMessage());
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		checkIntentPushCode(intent);
	}

	private void checkIntentPushCode(Intent intent) {
		String pushCode = intent.getStringExtra("push_code");
		Log.d(TAG, "pushCode - " + pushCode);

		// Removed after reading, so checking the same intent again sends no second event; a
		// missing or empty code sends nothing.
		intent.removeExtra("push_code");

		if (!TextUtils.isEmpty(pushCode)) {
			onNativeEvent("LocalPushes.clickEvent", Utils.jsonOf("code", pushCode));
		}
	}

	private void cancel(int id, String pushCode) {
		AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);

		// Title and message are null here because PendingIntent matching ignores extras; the
		// target class and request code id still match the one built in sendPush.
		PendingIntent pendingIntent = getPendingIntent(null, null, id, pushCode);
		pendingIntent.cancel();
		alarmManager.cancel(pendingIntent);
	}

	private PendingIntent getPendingIntent(String title, String message, int id, String pushCode) {
		Intent intent = new Intent(activity.getApplicationContext(), LocalPushesReceiver.class);

		intent.putExtra("notification_id", id);
		intent.putExtra("title", title);
		intent.putExtra("message", message);
		intent.putExtra("push_code", pushCode);

		// The id is the request code, so each id owns one PendingIntent, and a second push with
		// the same id but another code overwrites the first through FLAG_UPDATE_CURRENT, which
		// swaps in the new extras.
		return PendingIntent.getBroadcast(
				activity,
				id,
				intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
		);
	}
}
