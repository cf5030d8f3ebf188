/*
 * Opens a payment widget page in a custom tab and tells JavaScript when the user is back in the
 * app. openWidget launches the tab and marks the widget active; the hosting activity's onStart and
 * onResume then mark it inactive, which raises the widgetClosed native event.
 */
package com.telsaro.android.plugins;

import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;

import androidx.browser.customtabs.CustomTabsIntent;

import com.telsaro.base.BaseAppActivity;
import com.telsaro.base.plugins.AndroidWebViewPlugin;
import com.telsaro.base.plugins.JsCallContext;

import org.json.JSONException;
import org.json.JSONObject;

public class YooKassaPlugin extends AndroidWebViewPlugin {

    private static final String TAG = "YooKassaPlugin";

    /**
     * True from a launch until the activity next starts or resumes.
     */
    private boolean widgetActive = false;

    public YooKassaPlugin(WebView webView, BaseAppActivity activity) {
        super(webView, activity);
    }

    public void openWidget(JsCallContext context, JSONObject params) throws JSONException {
        String widgetUrl = params.getString("widgetUrl");
        Log.d(TAG, "openWidget - " + widgetUrl);
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
            .setUrlBarHidingEnabled(true)
            .build();
        customTabsIntent.launchUrl(activity, Uri.parse(widgetUrl));
        setWidgetActive(true);
    }

    public void onMainActivityStart() {
        Log.d(TAG, "onMainActivityStart");
        setWidgetActive(false);
    }

    public void onMainActivityResume() {
        Log.d(TAG, "onMainActivityResume");
        setWidgetActive(false);
    }

    private void setWidgetActive(boolean widgetActive) {
        // Both start and resume arrive on return, and resume also runs when no widget was opened;
        // this guard makes widgetClosed fire once per open.
        if (this.widgetActive == widgetActive) {
            return;
        }
        Log.d(TAG, "setWidgetActive - " + widgetActive);
        this.widgetActive = widgetActive;
        if (!widgetActive) {
            onNativeEvent("YooKassaPayments.widgetClosed");
        }
    }
}
