// Stand-in for the Facebook SDK: login goes out to the login screen through startActivityForResult and comes back through CallbackManager.onActivityResult.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.internal.CallbackManagerImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Logs in without any network call, unlike the Facebook SDK: only the result intent's extras make
 * the access token, with the user id from "user_id", the requested permissions as the granted
 * ones, and the user fields as JSON.
 */
public class LoginManager {
    /** Action of the login screen's intent (stand-in); its extras are "app_id" and "permissions". */
    public static final String ACTION_LOGIN = "com.facebook.login.LOGIN";
    /** Result extras: RESULT_OK with "user_id" (and any of USER_FIELDS) logs in; with "error" fails. */
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_ERROR = "error";
    public static final String[] USER_FIELDS = {"name", "first_name", "email", "picture"};

    private static final int REQUEST_CODE = 0xface;

    private static LoginManager instance;

    private final ArrayList<String> pendingPermissions = new ArrayList<>();

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(REQUEST_CODE,
            (resultCode, data) -> onResult(resultCode, data, callback));
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        pendingPermissions.clear();
        for (String permission : permissions) {
            pendingPermissions.add(permission.trim());
        }
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putExtra("app_id", FacebookSdk.getApplicationId());
        intent.putStringArrayListExtra("permissions", new ArrayList<>(pendingPermissions));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * Clears only the current access token, while the Facebook SDK's logOut also clears the
     * current profile.
     */
    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private void onResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        if (resultCode != Activity.RESULT_OK) {
            callback.onCancel();
            return;
        }
        String error = data != null ? data.getStringExtra(EXTRA_ERROR) : null;
        String userId = data != null ? data.getStringExtra(EXTRA_USER_ID) : null;
        if (error != null || TextUtils.isEmpty(userId)) {
            callback.onError(new FacebookException(error != null ? error : "Login result has no user_id"));
            return;
        }
        Map<String, String> user = new HashMap<>();
        for (String field : USER_FIELDS) {
            if (data.getStringExtra(field) != null) {
                user.put(field, data.getStringExtra(field));
            }
        }
        AccessToken token = new AccessToken(FacebookSdk.getApplicationId(), userId, pendingPermissions, new JSONObject(user));
        AccessToken.setCurrentAccessToken(token);
        callback.onSuccess(new LoginResult(token));
    }
}
