// Stand-in for the Adjust SDK: started by initSdk; sessions, events, revenue, ad revenue and third-party sharing are recorded with their values instead of sent.
package com.adjust.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class Adjust {
    private static final String TAG = "Adjust";

    /** The stand-in's record: one JSON object per call that reached Adjust, oldest first ("call" names it). */
    private static final List<JSONObject> recordedCalls = Collections.synchronizedList(new ArrayList<>());

    private static AdjustConfig config;
    private static Context appContext;
    private static boolean resumed;
    private static boolean attributionSent;

    private Adjust() {
    }

    /** Stand-in only: what was tracked; tests may read and clear it. */
    public static List<JSONObject> getRecordedCalls() {
        return recordedCalls;
    }

    /** Starts once per application; a config for another application (a new process) starts over. */
    public static synchronized void initSdk(AdjustConfig adjustConfig) {
        Context context = adjustConfig.context.getApplicationContext();
        if (TextUtils.isEmpty(adjustConfig.appToken) || (config != null && context == appContext)) {
            Log.e(TAG, "initSdk: missing app token or already initialised");
            return;
        }
        config = adjustConfig;
        appContext = context;
        resumed = false;
        attributionSent = false;
        record("initSdk", "appToken", adjustConfig.appToken, "environment", adjustConfig.environment);
    }

    public static synchronized void onResume() {
        if (config == null || resumed) {
            return;
        }
        resumed = true;
        record("onResume");
        if (!attributionSent) {
            attributionSent = true;
            final AdjustConfig started = config;
            // The attribution server is out of reach here; a device with no campaign is organic.
            // The listener is read on delivery, so one set after initSdk still hears it.
            new Handler(Looper.getMainLooper()).post(() -> {
                AdjustAttribution attribution = new AdjustAttribution();
                attribution.network = "Organic";
                attribution.campaign = "";
                OnAttributionChangedListener listener = started.onAttributionChangedListener;
                if (listener != null) {
                    listener.onAttributionChanged(attribution);
                }
            });
        }
    }

    public static synchronized void onPause() {
        if (config != null && resumed) {
            resumed = false;
            record("onPause");
        }
    }

    /** An event without a token is dropped. */
    public static synchronized void trackEvent(AdjustEvent event) {
        if (!TextUtils.isEmpty(event.eventToken)) {
            record("trackEvent", "eventToken", event.eventToken, "revenue", event.revenue,
                "currency", event.currency, "orderId", event.orderId);
        }
    }

    public static synchronized void trackAdRevenue(AdjustAdRevenue adRevenue) {
        if (!TextUtils.isEmpty(adRevenue.source)) {
            record("trackAdRevenue", "source", adRevenue.source, "revenue", adRevenue.revenue,
                "currency", adRevenue.currency);
        }
    }

    public static synchronized void trackThirdPartySharing(AdjustThirdPartySharing sharing) {
        record("trackThirdPartySharing", "isEnabled", sharing.isEnabled, "granularOptions", sharing.granularOptions);
    }

    /** Keys and values alternate; null values are left out. Nothing is kept before initSdk. */
    private static void record(String call, Object... keysAndValues) {
        if (config == null) {
            Log.e(TAG, call + ": Adjust not initialised");
            return;
        }
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("call", call);
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            if (keysAndValues[i + 1] != null) {
                map.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        }
        JSONObject entry = new JSONObject(map);
        recordedCalls.add(entry);
        if (config.logLevel == LogLevel.VERBOSE) {
            Log.v(TAG, entry.toString());
        }
    }
}
