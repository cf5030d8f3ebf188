// Stand-in for Google Sign-In (play-services-auth): sign-in results come from the screen's result intent; the signed-in account is kept in SharedPreferences.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    /** Extras of the sign-in screen's result, also the keys the account is kept under. */
    static final String EXTRA_ID = "id";
    static final String EXTRA_EMAIL = "email";
    static final String EXTRA_DISPLAY_NAME = "displayName";
    static final String EXTRA_PHOTO_URL = "photoUrl";

    private static final String PREFS = "com.google.android.gms.signin";
    private static final String KEY_ID_TOKEN = "idToken";
    private static final int SIGN_IN_CANCELLED = 12501;

    // The result intent carries neither, so the app context and the options of the last
    // client that opened the screen are kept here.
    private static Context appContext;
    static GoogleSignInOptions pendingOptions = GoogleSignInOptions.DEFAULT_SIGN_IN;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        appContext = activity.getApplicationContext();
        return new GoogleSignInClient(appContext, options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(EXTRA_ID, null);
        if (id == null) {
            return null;
        }
        return new GoogleSignInAccount(id, prefs.getString(EXTRA_EMAIL, null),
            prefs.getString(EXTRA_DISPLAY_NAME, null), prefs.getString(EXTRA_PHOTO_URL, null),
            prefs.getString(KEY_ID_TOKEN, null));
    }

    /** A result without an account id (back pressed, RESULT_CANCELED) fails as cancelled. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String id = data != null ? data.getStringExtra(EXTRA_ID) : null;
        if (TextUtils.isEmpty(id)) {
            // Every result without an id fails here as cancelled; the library reports the status
            // the screen returned, such as a network error.
            return Tasks.forException(new ApiException(new Status(SIGN_IN_CANCELLED)));
        }
        GoogleSignInAccount account = new GoogleSignInAccount(id, data.getStringExtra(EXTRA_EMAIL),
            data.getStringExtra(EXTRA_DISPLAY_NAME), data.getStringExtra(EXTRA_PHOTO_URL), null)
            .withIdTokenFor(pendingOptions.serverClientId);
        save(appContext, account);
        return Tasks.forResult(account);
    }

    /** Keeps the account as the signed-in one; null signs out. */
    static void save(Context context, GoogleSignInAccount account) {
        if (context == null) {
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear();
        if (account != null) {
            editor.putString(EXTRA_ID, account.getId())
                .putString(EXTRA_EMAIL, account.getEmail())
                .putString(EXTRA_DISPLAY_NAME, account.getDisplayName())
                .putString(EXTRA_PHOTO_URL, account.getPhotoUrlString())
                .putString(KEY_ID_TOKEN, account.getIdToken());
        }
        editor.apply();
    }
}
