/*
 * Answers the page's settings request with the advertising id, audio plugin availability, source,
 * debug mode and version name. It also ends the activity's task when asked.
 */
package com.telsaro.base.plugins;

import android.content.pm.PackageManager;
import android.util.Log;
import android.webkit.WebView;

import com.telsaro.base.BaseAppActivity;
import com.telsaro.base.Utils;

/**
 * Tells the page about the app it runs in, and closes the app on request.
 */
public class AppActivityPlugin extends AndroidWebViewPlugin {
	private static final String TAG = AppActivityPlugin.class.getSimpleName();

	public AppActivityPlugin(WebView webView, BaseAppActivity activity) {
		super(webView, activity);
	}

	public void getAppSettings(JsCallContext ctx) {
		// Stays empty when the package lookup fails, so the page still gets a successful answer
		// without a version.
		String version = "";
		try {
			version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "getAppSettings version error", e);
		}
		callJSCallback(ctx, CODE_SUCCEED, Utils.jsonOf(
				"idfa", activity.getIdfa(),
				"audioPluginAvailable", activity.isAudioPluginAvailable(),
				"source", Utils.getSource(activity),
				"debugMode", Utils.getDebugMode(activity),
				"version", version
		));
	}

	public void closeApplication(JsCallContext ctx) {
		Log.d(TAG, "closeApplication");
		// finishAndRemoveTask also removes the task from recents. No callback is sent, so the page
		// gets no answer to this call.
		activity.finishAndRemoveTask();
	}
}
