/*
 * Bridges Facebook login, token state and Graph API calls to JavaScript in a WebView, and answers
 * each call through callJSCallback. A login call stores its context in loginContext and starts the
 * SDK login. Cancel and error answer that context at once, but success is reported only when the
 * AccessTokenTracker sees the token turn active and onLogin runs. Both init and onLogin first pass
 * through initAuthDetails, which in instant-app mode fetches the instant game player id before the
 * token map is built. Tokens are checked against the app id from the manifest metadata, and a
 * token for a different app is expired.
 */
package com.telsaro.facebook;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import com.telsaro.base.BaseAppActivity;
import com.telsaro.base.Utils;
import com.telsaro.base.plugins.AndroidWebViewPlugin;
import com.telsaro.base.plugins.JsCallContext;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookPlugin extends AndroidWebViewPlugin {
    private static final String TAG = FacebookPlugin.class.getSimpleName();

    private boolean userInfoRequested = false;

    private boolean debug = true;

    /**
     * Filled in the constructor from the com.facebook.sdk.ApplicationId metadata; when it is
     * empty, the app-id check in isCurrentAccessTokenActive is skipped.
     */
    private String facebookApplicationId = "";
    /**
     * True unless the facebook_canvas string resource is exactly "true"; in that mode the graph
     * domain is gaming and a login also needs instantUserId.
     */
    private boolean instantApp = true;

    /**
     * Receives activity results through onActivityResult; without that forwarding the callbacks
     * registered in login never fire.
     */
    private CallbackManager callbackManager;
    private AccessTokenTracker accessTokenTracker;

    private AccessToken accessToken;
    /**
     * Pending JS call of the latest login; onLogin, onCancel or onError answers it and sets it to
     * null, so it is not answered twice.
     */
    private JsCallContext loginContext = null;
    /**
     * Cached instant game player id; once set it is not fetched again and no method here clears
     * it.
     */
    private String instantUserId;

    public FacebookPlugin (WebView webView, BaseAppActivity activity) {
        super(webView, activity);

        callbackManager = CallbackManager.Factory.create();

        String facebookCanvas = activity.getStringResourceByName("facebook_canvas");
        if (TextUtils.equals("true", facebookCanvas)) {
            instantApp = false;
        }

        // Only a change from inactive to active calls onLogin; e.g. a change from null to a fresh
        // token fires it, while a change from one valid token to another does not.
        accessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
                Log.d(TAG, "onCurrentAccessTokenChanged: oldAccessToken - " + oldAccessToken + ", currentAccessToken - " + currentAccessToken);
                boolean oldActive = oldAccessToken != null && !oldAccessToken.isExpired();
                boolean currentActive = currentAccessToken != null && !currentAccessToken.isExpired();
                Log.d(TAG, "onCurrentAccessTokenChanged: oldActive - " + oldActive + ", currentActive - " + currentActive);

                if (!oldActive && currentActive) {
                    onLogin();
                }
            }
        };

        // Snapshot used only for the log line below; every other method reads
        // AccessToken.getCurrentAccessToken() afresh.
        accessToken = AccessToken.getCurrentAccessToken();
        facebookApplicationId = activity.getMetaData("com.facebook.sdk.ApplicationId");

        Log.d(TAG, "accessToken " + (accessToken != null ? "expires - " + accessToken.getExpires() + " " + accessToken.toString() : "undefined"));
        Log.d(TAG, "facebookApplicationId " + facebookApplicationId);
    }

    public void init(JsCallContext jsCallContext) {
        Log.d(TAG, "init");

        // Always answers with success; with no active token the map holds only graphDomain.
        initAuthDetails(() -> {
            Map<String, Object> res = getAccessTokenData();
            Log.d(TAG, "init - " + res);
            callJSCallback(jsCallContext, CODE_SUCCEED, Utils.convertMapToJson(res));
        });
    }

    /**
     * Reached only from the token tracker; the code comes from isLoggedIn, so in instant-app mode
     * a failed player-id lookup yields CODE_FAILED even with a valid token.
     */
    private void onLogin() {
        Log.d(TAG, "onLogin");

        initAuthDetails(() -> {
            Map<String, Object> res = getAccessTokenData();
            int code = isLoggedIn() ? CODE_SUCCEED : CODE_FAILED;

            Log.d(TAG, "onLogin - " + code + " - " + res);

            if (loginContext != null) {
                callJSCallback(loginContext, code, Utils.convertMapToJson(res));
                loginContext = null;
            }
        });
    }

    /**
     * Runs onFinished at once, or only after the player-id lookup when the token is active and
     * instant-app mode is on; on either path onFinished runs once.
     */
    private void initAuthDetails(Runnable onFinished) {
        Log.d(TAG, "initAuthDetails");

        if (isCurrentAccessTokenActive() && instantApp) {
            initInstantUserId(onFinished);
        } else {
            onFinished.run();
        }
    }

    /**
     * Has a side effect: when the configured and the token's app ids are both non-empty and
     * differ, the current token is expired, so later checks find no active token; an empty id on
     * either side skips the comparison.
     */
    private boolean isCurrentAccessTokenActive() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token == null || token.isExpired()) {
            return false;
        }
        if (!TextUtils.isEmpty(facebookApplicationId) && !TextUtils.isEmpty(token.getApplicationId()) &&
                !TextUtils.equals(facebookApplicationId, token.getApplicationId())
        ) {
            Log.d(TAG, "isAccessTokenActive expire invalid application token" + ", facebookApplicationId - " + facebookApplicationId + ", token.getApplicationId - " + token.getApplicationId());
            AccessToken.expireCurrentAccessToken();
            return false;
        }

        return true;
    }

    /**
     * graphDomain is always set; accessToken and userID are set only for an active token, and
     * instantUserID only when cached. Example: canvas mode with a valid token gives graphDomain
     * facebook plus accessToken and userID.
     */
    private Map<String, Object> getAccessTokenData() {
        Map<String, Object> result = new HashMap<>();

        result.put("graphDomain", instantApp ? "gaming" : "facebook");

        AccessToken token = AccessToken.getCurrentAccessToken();

        if (isCurrentAccessTokenActive()) {
            result.put("accessToken", token.getToken());
            result.put("userID", token.getUserId());
            Log.d(TAG, "accessToken getExpires" + token.getExpires());
        }
        if (!TextUtils.isEmpty(instantUserId)) {
            result.put("instantUserID", instantUserId);
        }
        return result;
    }

    public void login(JsCallContext jsCallContext, JSONObject params) throws JSONException {

        // getString throws JSONException when permissions is absent; the value is comma-separated,
        // so "public_profile,email" becomes two permissions.
        String permissions = params.getString("permissions");
        loginContext = jsCallContext;

        if (permissions.length() > 0) {
            final boolean isLoggedIn = isLoggedIn();
            if (!isLoggedIn) {
                Log.d(TAG, "Login with permissions: '" + permissions + "'");
            } else  {
                Log.d(TAG, "Requesting permissions: '" + permissions + "'");
            }

            // onSuccess only logs, because the success answer to loginContext comes from onLogin
            // once the token tracker reports the new token.
            LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        Log.d("DEBUG", "Facebook login success");
                    }

                    @Override
                    public void onCancel() {
                        Log.d("DEBUG", "Facebook login cancelled");
                        if (loginContext != null) {
                            callJSCallback(loginContext, CODE_FAILED);
                            loginContext = null;
                        }
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        Log.d("DEBUG", "Facebook login exception: " + exception.toString());
                        if (loginContext != null) {
                            callJSCallback(loginContext, CODE_FAILED);
                            loginContext = null;
                        }
                    }
                }
            );

            LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList(permissions.split(",")));
        }
    }

    /**
     * Hands results to callbackManager, which dispatches them to the login callbacks; this is
     * skipped until the SDK is initialized.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (FacebookSdk.isInitialized()) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Stops the tracker created in the constructor so later token changes no longer reach onLogin.
     */
    public void onDestroy() {
        accessTokenTracker.stopTracking();
    }

    /**
     * Fails at once when the SDK is not initialized; otherwise every entry of params becomes a
     * string parameter in the Bundle.
     */
    public void api(JsCallContext jsCallContext, JSONObject params) throws JSONException {
        if (!FacebookSdk.isInitialized()) {
            Log.e(TAG, "api: call FacebookSdk.sdkInitialize(); first");
            callJSCallback(jsCallContext, CODE_FAILED);
            return;
        }
        String apiMethod = params.getString("apiMethod");
        String httpMethod = params.getString("httpMethod");
        JSONObject paramsJson = params.getJSONObject("params");

        Map<String, String> paramsMap = Utils.convertJsonToMap(paramsJson);

        Bundle parameters = new Bundle();
        for (Map.Entry<String, String> entry : paramsMap.entrySet()) {
            parameters.putString(entry.getKey(), entry.getValue());
        }

        // Any httpMethod other than POST or DELETE, e.g. "PUT" or "post", is sent as GET, since
        // equals is case-sensitive.
        HttpMethod fbHttpMethod = HttpMethod.GET;

        if (httpMethod.equals("POST")) {
            fbHttpMethod = HttpMethod.POST;
        }
        else if (httpMethod.equals("DELETE")) {
            fbHttpMethod = HttpMethod.DELETE;
        }

        GraphRequest.Callback callback = response -> {
            // code stays 0 when there is no error, and only code 0 counts as success; the error
            // message is logged but not sent to JS.
            int code = 0;
            String errorMessage = "";
            if (response.getError() != null) {
                code = response.getError().getErrorCode();
                errorMessage = response.getError().getErrorMessage() != null ? response.getError().getErrorMessage().replace("java.net.SocketTimeoutException: ", "") : "";
            }

            String result = "";
            if (response.getJSONObject() != null) {
                result = response.getJSONObject().toString();
            }

            Log.d(TAG, "api response " + code + " " + errorMessage + " " + result);

            if (code == 0) {
                callJSCallback(jsCallContext, CODE_SUCCEED, response.getJSONObject());
            } else {
                callJSCallback(jsCallContext, CODE_FAILED);
            }
        };

        Log.d(TAG, "api " + apiMethod + " " + fbHttpMethod);

        GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), apiMethod, parameters, fbHttpMethod, callback);
        // The request is built here but executed from the UI thread via runOnUiThread.
        activity.runOnUiThread(() -> request.executeAsync());
    }

    /**
     * Each path calls onFinished once: at once when the id is cached or the SDK is not ready,
     * otherwise from the request callback, whether or not the id was found.
     */
    private void initInstantUserId(Runnable onFinished) {
        Log.d(TAG, "initInstantUserId");

        if (!TextUtils.isEmpty(instantUserId)) {
            Log.d(TAG, "initInstantUserId already - " + instantUserId);
            onFinished.run();
            return;
        }

        if (!FacebookSdk.isInitialized()) {
            Log.d(TAG, "initInstantUserId call FacebookSdk.sdkInitialize() first");
            onFinished.run();
            return;
        }

        GraphRequest.Callback callback = response -> {
            Log.d(TAG, "initInstantUserId - " + response.getRawResponse());

            JSONObject instant = response.getJSONObject();

            try {
                // A response without the field leaves instantUserId empty, so isLoggedIn stays
                // false in instant-app mode.
                if (response.getError() == null && instant.has("instant_game_player_id")) {
                    instantUserId = instant.getString("instant_game_player_id");
                }
            } catch (JSONException e) {
                Log.d(TAG, "initInstantUserId error - " + e.getMessage(), e);
            }

            onFinished.run();
        };

        Bundle parameters = new Bundle();

        GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "/me?fields=instant_game_player_id", parameters, HttpMethod.GET, callback);
        activity.runOnUiThread(() -> request.executeAsync());
    }

    /**
     * Example: a valid token with instantApp true and no instantUserId gives false; the same token
     * in canvas mode gives true.
     */
    public boolean isLoggedIn() {
        if (!isCurrentAccessTokenActive()) {
            return false;
        }
        return !instantApp || !TextUtils.isEmpty(instantUserId);
    }

    /**
     * Returns an empty string rather than null when there is no active token.
     */
    public String getAccessToken() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        return isCurrentAccessTokenActive() ? token.getToken() : "";
    }

    /**
     * Logs out only through LoginManager; the cached instantUserId is kept.
     */
    public void logout() {
        LoginManager.getInstance().logOut();
    }
}
