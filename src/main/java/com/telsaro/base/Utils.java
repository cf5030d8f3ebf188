/*
 * Static helpers that convert between JSON and maps, read text assets, and derive settings from
 * project.json and res/adjust.json. The project.json getters reread and reparse the file on every
 * call. An unreadable file or a missing required key surfaces as a RuntimeException. The class
 * also starts asynchronous MediaPlayer preparation from an asset descriptor and looks up string
 * resources by name.
 */
package com.telsaro.base;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
    private static final String TAG = Utils.class.getSimpleName();

    public static final String SOURCE_ANDROID = "android";
    public static final String SOURCE_AMAZON = "amazon";
    public static final String SOURCE_RUSTORE = "rustore";

    /**
     * Each value is read with getString, so numbers and booleans come back as text; keys are
     * unique in a JSONObject, so there are no duplicates.
     */
    public static HashMap<String, String> convertJsonToMap(JSONObject object) throws JSONException {
        Log.d(TAG, "convertJsonToMap " + object.toString());
        HashMap<String, String> map = new HashMap<>();
        Iterator<String> keysItr = object.keys();
        while(keysItr.hasNext()) {
            String key = keysItr.next();
            String value = object.getString(key);
            map.put(key, value);

        }
        return map;
    }

    /**
     * An entry that JSONObject rejects, such as a null key or a non-finite double, is logged and
     * skipped, so the result can hold fewer entries than the map.
     */
    public static JSONObject convertMapToJson(Map<String, Object> params) {
        JSONObject json = new JSONObject();

        for (Map.Entry<String, Object> entry : params.entrySet()) {
            try {
                json.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) {
                Log.d(TAG, "convertMapToJson error " + e.getMessage(), e);
            }
        }

        return json;
    }

    /**
     * Takes alternating keys and values: mapOf("a", 1, "b", true) gives {a=1, b=true}. Keys must
     * be strings, a repeated key keeps its last value, and an odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    public static Map<String, Object> mapOf(Object... arguments) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < arguments.length; i += 2) {
            map.put((String)arguments[i], arguments[i+1]);
        }
        return map;
    }

    public static JSONObject jsonOf(Object... arguments) {
        return convertMapToJson(mapOf(arguments));
    }

    /**
     * Reads the whole asset as UTF-8 text, sizing the buffer from available(); an IOException
     * becomes a RuntimeException that names the file.
     */
    public static String loadConfigFile(Context context, String filename) {
        try {
            InputStream is = context.getAssets().open(filename);

            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();

            return new String(buffer, "UTF-8");
        } catch (IOException ex) {
            throw new RuntimeException("Error loading " + filename, ex);
        }
    }

    public static String loadProjectJson(Context context) {
        return loadConfigFile(context, "project.json");
    }

    public static String loadAdjustJson(Context context) {
        return loadConfigFile(context, "res/adjust.json");
    }

    /**
     * Throws when project.json has no source key.
     */
    public static String getSource(Context context) {
        String projectJson = loadProjectJson(context);
        try {
            JSONObject json = new JSONObject(projectJson);
            return json.getString("source");
        } catch (JSONException ex) {
            throw new RuntimeException("Error parse source", ex);
        }
    }

    /**
     * Builds the link from the app scheme and the project name, with a suffix for the rustore
     * source, or for the android source in debug mode. Example: name "game", source android and
     * debugMode 1 give a link ending in "gamestaging".
     */
    public static String getDeepLink(Context context) {
        String projectJson = loadProjectJson(context);
        String source = getSource(context);
        try {
            JSONObject json = new JSONObject(projectJson);
            String name = json.getString("name");
            String link = "telsaro://" + name;
            if (SOURCE_RUSTORE.equals(source)) {
                link += "rustore";
            }
            if (SOURCE_ANDROID.equals(source) && getDebugMode(context)) {
                link += "staging";
            }
            Log.d(TAG, "getDeepLink - " + link);
            return link;
        } catch (JSONException ex) {
            throw new RuntimeException("Error parse config", ex);
        }
    }

    /**
     * debugMode must exist and read as an integer; only 1 means debug.
     */
    public static Boolean getDebugMode(Context context) {
        String projectJson = loadProjectJson(context);
        try {
            JSONObject json = new JSONObject(projectJson);
            int debugMode = json.getInt("debugMode");
            return debugMode == 1;
        } catch (JSONException ex) {
            throw new RuntimeException("Error parse version", ex);
        }
    }

    /**
     * A token under the source's own object wins. With {"token":"a","x":{"token":"b"}}, source x
     * gives "b" and any other source gives "a"; with no top-level token the fallback is an empty
     * string.
     */
    public static String getAdjustToken(Context context) {
        String adjustJson = loadAdjustJson(context);
        String source = getSource(context);
        try {
            JSONObject json = new JSONObject(adjustJson);
            String token = json.optString("token");
            JSONObject sourceJson = json.optJSONObject(source);
            return (sourceJson != null && sourceJson.has("token")) ? sourceJson.getString("token") : token;
        } catch (JSONException ex) {
            throw new RuntimeException("Error parse version", ex);
        }
    }

    /**
     * Returns null when project.json has no externalIndexHtml. Otherwise it appends a _t timestamp
     * query, so each call gives a new URL: page.html?v=2 becomes page.html?v=2&_t= followed by the
     * current milliseconds.
     */
    public static String getExternalIndexHtml(Context context) {
        String projectJson = loadProjectJson(context);
        try {
            JSONObject json = new JSONObject(projectJson);
            if (json.has("externalIndexHtml")) {
                String externalIndexHtml = json.getString("externalIndexHtml");
                externalIndexHtml += externalIndexHtml.contains("?") ? "&" : "?";
                externalIndexHtml += "_t=" + System.currentTimeMillis();
                return externalIndexHtml;
            }
            return null;
        } catch (JSONException ex) {
            throw new RuntimeException("Error parse source", ex);
        }
    }

    /**
     * Only starts preparation; readiness is reported through the player's prepared listener.
     * Errors here are logged, not thrown, and leave the player unprepared.
     */
    public static void preparePlayer(MediaPlayer mediaPlayer, AssetFileDescriptor afd) {
        try {
            mediaPlayer.setDataSource(afd);
            mediaPlayer.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            Log.e(TAG, "prepare player error", e);
        }
    }

    /**
     * Same lookup as the activity's method, for any context, but any exception also gives an empty
     * string.
     */
    public static String getStringResourceByName(Context context, String name) {
        try {
            int resId = context.getResources().getIdentifier(name, "string", context.getPackageName());
            if (resId != 0) {
                return context.getString(resId);
            } else {
                Log.d(TAG, "Resource not found: " + name);
                return "";
            }
        } catch (Exception e) {
            Log.e(TAG, "getStringResourceByName error", e);
            return "";
        }
    }
}
