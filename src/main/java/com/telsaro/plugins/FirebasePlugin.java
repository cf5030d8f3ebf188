/*
 * Holds the FirebaseAnalytics instance obtained when the plugin is built, and replays each page
 * batch into it in array order. sendBatch walks the entries, turns each logEvent's params object
 * into a Bundle through toBundle, and answers the page only after the loop. A JSONException from a
 * malformed entry stops the loop at that entry: earlier events are already logged, and no callback
 * is sent from here.
 */
package com.telsaro.plugins;

import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.telsaro.AppActivity;
import com.telsaro.base.plugins.AndroidWebViewPlugin;
import com.telsaro.base.plugins.JsCallContext;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passes batches of analytics events from the page to Firebase Analytics.
 */
public class FirebasePlugin extends AndroidWebViewPlugin {
    private static final String TAG = FirebasePlugin.class.getSimpleName();

    private final FirebaseAnalytics analytics;

    public FirebasePlugin(WebView webView, AppActivity activity) {
        super(webView, activity);
        analytics = FirebaseAnalytics.getInstance(activity);
    }

    /**
     * Each entry is {"action": "logEvent", "name": ..., "params": {...}}; unknown actions are
     * skipped. Answers only when the page asked for a callback.
     */
    public void sendBatch(JsCallContext ctx, JSONObject params) throws JSONException {
        // getJSONArray throws when batch is missing, so nothing is logged in that case.
        JSONArray batch = params.getJSONArray("batch");
        Log.d(TAG, "sendBatch " + batch);
        for (int i = 0; i < batch.length(); i++) {
            JSONObject action = batch.getJSONObject(i);
            String actionStr = action.getString("action");

            switch (actionStr) {
                case "logEvent":
                    // params is optional: optJSONObject gives null when it is absent, and toBundle
                    // turns that null into an empty Bundle.
                    analytics.logEvent(action.getString("name"), toBundle(action.optJSONObject("params")));
                    break;
                default:
                    Log.d(TAG, "sendBatch unknown action - " + actionStr);
                    break;
            }
        }
        if (ctx.needsCallback()) {
            callJSCallback(ctx);
        }
    }

    /**
     * Whole numbers become longs, other numbers doubles and everything else strings, the value
     * types Firebase Analytics takes.
     */
    private static Bundle toBundle(JSONObject json) {
        Bundle bundle = new Bundle();
        if (json == null) {
            return bundle;
        }
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = json.opt(key);
            // JSON whole numbers parse as Integer or Long. For example, {"level": 3, "score": 2.5,
            // "mode": "easy"} gives putLong level 3, putDouble score 2.5 and putString mode easy.
            if (value instanceof Integer || value instanceof Long) {
                bundle.putLong(key, ((Number) value).longValue());
            } else if (value instanceof Number) {
                bundle.putDouble(key, ((Number) value).doubleValue());
            } else {
                // Booleans, nested objects, arrays and JSONObject.NULL all land here and are
                // stored as their string form, so true becomes "true".
                bundle.putString(key, String.valueOf(value));
            }
        }
        return bundle;
    }
}
