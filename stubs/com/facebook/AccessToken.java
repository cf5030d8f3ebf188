// Stand-in for the Facebook SDK: the login's access token, kept in the app's SharedPreferences; trackers follow changes.
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public final class AccessToken {
    private static final long LIFETIME_MS = TimeUnit.DAYS.toMillis(60);

    private static AccessToken current;

    private final String token;
    private final String applicationId;
    private final String userId;
    final Set<String> permissions;
    private final Date expires;
    /** The user as the login screen returned it (user_id, name, email...); Graph answers from it. */
    final JSONObject user;

    private AccessToken(String token, String applicationId, String userId, Set<String> permissions,
                        Date expires, JSONObject user) {
        this.token = token;
        this.applicationId = applicationId;
        this.userId = userId;
        this.permissions = permissions;
        this.expires = expires;
        this.user = user;
    }

    /** A new token for the user of the given app, valid for 60 days (stand-in constructor). */
    public AccessToken(String applicationId, String userId, Collection<String> permissions, JSONObject user) {
        // The token string is a SHA-256 hex of the app id, user id and current time, with a fixed
        // 60-day lifetime, while real tokens come from the login server.
        this(sha256(applicationId + ":" + userId + ":" + System.currentTimeMillis()), applicationId, userId,
            new HashSet<>(permissions), new Date(System.currentTimeMillis() + LIFETIME_MS), user);
    }

    public String getToken() {
        return token;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getUserId() {
        return userId;
    }

    public Date getExpires() {
        return expires;
    }

    public boolean isExpired() {
        return !new Date().before(expires);
    }

    @Override
    public String toString() {
        return "{AccessToken userId:" + userId + " permissions:" + permissions + " expires:" + expires + "}";
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        // This call is made for its side effect: a new application context reloads the stored
        // token before it is returned, which the real getter does not do.
        FacebookSdk.getApplicationContext();
        return current;
    }

    /** Saves the token and tells the trackers, on the main looper. */
    public static synchronized void setCurrentAccessToken(AccessToken token) {
        AccessToken old = current;
        current = token;
        Context context = FacebookSdk.getApplicationContext();
        if (context != null) {
            SharedPreferences.Editor editor = prefs(context).edit().clear();
            if (token != null) {
                editor.putString("token", token.token).putString("applicationId", token.applicationId)
                    .putString("userId", token.userId).putStringSet("permissions", token.permissions)
                    .putLong("expires", token.expires.getTime()).putString("user", token.user.toString());
            }
            editor.apply();
        }
        if (old != token) {
            AccessTokenTracker.notifyTrackers(old, token);
        }
    }

    public static void expireCurrentAccessToken() {
        AccessToken token = getCurrentAccessToken();
        if (token != null) {
            setCurrentAccessToken(new AccessToken(token.token, token.applicationId, token.userId,
                token.permissions, new Date(), token.user));
        }
    }

    /** Loads the token the app context kept, without telling trackers (as at SDK start). */
    static synchronized void load(Context context) {
        SharedPreferences prefs = prefs(context);
        current = null;
        try {
            if (prefs.contains("token")) {
                current = new AccessToken(prefs.getString("token", null), prefs.getString("applicationId", null),
                    prefs.getString("userId", null), new HashSet<>(prefs.getStringSet("permissions", null)),
                    new Date(prefs.getLong("expires", 0)), new JSONObject(prefs.getString("user", "{}")));
            }
        } catch (JSONException e) {
            current = null;
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("com.facebook.AccessTokenManager", Context.MODE_PRIVATE);
    }

    static String sha256(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes());
            return String.format("%064x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
