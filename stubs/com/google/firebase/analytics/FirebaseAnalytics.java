// Stand-in for Firebase Analytics: events are recorded with their values instead of sent.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class FirebaseAnalytics {
    private static final String TAG = "FA";

    /** The stand-in's record: {"name": ..., "params": {...}} per logged event, oldest first. */
    private static final List<JSONObject> loggedEvents = Collections.synchronizedList(new ArrayList<>());

    private static final FirebaseAnalytics instance = new FirebaseAnalytics();

    private FirebaseAnalytics() {
    }

    /** Stand-in only: what was logged; tests may read and clear it. */
    public static List<JSONObject> getLoggedEvents() {
        return loggedEvents;
    }

    public static FirebaseAnalytics getInstance(Context context) {
        return instance;
    }

    /** Names must start with a letter and hold up to 40 letters, digits or underscores; others are dropped. */
    public void logEvent(String name, Bundle params) {
        // Unlike Firebase, reserved prefixes such as firebase_ pass here, and parameters are not
        // capped.
        if (name == null || !name.matches("[A-Za-z][A-Za-z0-9_]{0,39}")) {
            Log.e(TAG, "Invalid event name, event dropped: " + name);
            return;
        }
        Map<String, Object> values = new LinkedHashMap<>();
        if (params != null) {
            for (String key : params.keySet()) {
                values.put(key, params.get(key));
            }
        }
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("name", name);
        event.put("params", values);
        JSONObject entry = new JSONObject(event);
        Log.d(TAG, "logEvent " + entry);
        loggedEvents.add(entry);
    }
}
