/*
 * Bridges Google Sign-In to JavaScript callers: login opens the sign-in screen, refresh tries a
 * silent sign-in, and aboutMe reports profile fields of the last signed-in account. userID and
 * accessToken hold the account id and ID token from the latest result, are cleared to empty on
 * failure, and are what refreshFinished sends back. The hosting activity must pass its
 * onActivityResult calls here, because login's outcome arrives only by that path and is answered
 * to the context that login saved.
 */
package com.telsaro.android.plugins;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import com.telsaro.android.AndroidAppActivity;
import com.telsaro.base.Utils;
import com.telsaro.base.plugins.AndroidWebViewPlugin;
import com.telsaro.base.plugins.JsCallContext;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import org.json.JSONException;
import org.json.JSONObject;

public class AndroidSocialPlugin extends AndroidWebViewPlugin {

    private static final String TAG = "AndroidSocialPlugin";

    /**
     * Request code for the sign-in screen; onActivityResult handles only results carrying this
     * code.
     */
    private static final int RC_SIGN_IN = 1001;

    private GoogleSignInClient client;
    private GoogleSignInOptions gso;

    /**
     * Empty strings mean signed out; isLoggedIn needs both to be non-empty.
     */
    private String userID = "";
    private String accessToken = "";

    /**
     * Set by login and answered by handleSignInResult; a second login before the first returns
     * replaces it, so only the latest caller gets the result.
     */
    private JsCallContext signInContext = null;

    public AndroidSocialPlugin(WebView webView, AndroidAppActivity activity) {
        super(webView, activity);

        GoogleSignInOptions.Builder gsoBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);

        String webClientId = activity.getStringResourceByName("auth_web_client_id");
        // An ID token is requested only when this resource holds a client id; without it the
        // account's ID token is null, so accessToken stays empty and isLoggedIn is false even
        // after a successful sign-in.
        if (!TextUtils.isEmpty(webClientId)) {
            gsoBuilder = gsoBuilder.requestIdToken(webClientId);
        }

        gso = gsoBuilder.build();
        client = GoogleSignIn.getClient(activity, gso);
    }

    public void refresh(final JsCallContext context) {
        // With no previously signed-in account the current values are reported at once, without a
        // silent sign-in.
        if (GoogleSignIn.getLastSignedInAccount(activity) == null) {
            refreshFinished(context);
            return;
        }
        //noinspection Convert2Diamond
        OnSuccessListener<GoogleSignInAccount> onSuccess = new OnSuccessListener<GoogleSignInAccount>() {
            @Override
            public void onSuccess(GoogleSignInAccount googleSignInAccount) {
                Log.d(TAG, "refresh.onSuccess");
                handleGoogleSignInAccount(googleSignInAccount);
                refreshFinished(context);
            }
        };
        OnCanceledListener onCanceled = new OnCanceledListener() {
            @Override
            public void onCanceled() {
                Log.d(TAG, "refresh.onCanceled");
                refreshFinished(context);
            }
        };
        OnFailureListener onFailure = new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.e(TAG, "refresh.onFailure", e);
                if (e instanceof ApiException) {
                    int statusCode = ((ApiException) e).getStatusCode();
                    // Sign-in-required and invalid-account codes also sign the client out; any
                    // other failure only clears the cached values.
                    if (statusCode == CommonStatusCodes.SIGN_IN_REQUIRED || statusCode == CommonStatusCodes.INVALID_ACCOUNT) {
                        signOut();
                    }
                }
                userID = "";
                accessToken = "";
                refreshFinished(context);
            }
        };
        Task<GoogleSignInAccount> task = client.silentSignIn();
        // A task that already succeeded is handled at once; otherwise the listeners deliver the
        // outcome later. Only the success listener is scoped to the activity, so it is dropped if
        // the activity stops first.
        if (task.isSuccessful()) {
            onSuccess.onSuccess(task.getResult());
        } else {
            task.addOnSuccessListener(activity, onSuccess)
                .addOnCanceledListener(onCanceled)
                .addOnFailureListener(onFailure);
        }
    }

    /**
     * Always reports success, even when both values are empty, so callers tell a signed-out state
     * by the empty userId.
     */
    private void refreshFinished(JsCallContext context) {
        JSONObject json = Utils.jsonOf(
            "userId", userID,
            "accessToken", accessToken
        );
        callJSCallback(context, CODE_SUCCEED, json);
    }

    /**
     * Only signs the Google client out and logs the outcome; the cached userID and accessToken are
     * left as they are.
     */
    public void signOut() {
        Log.d(TAG, "signOut start");
        Task<Void> task = client.signOut();
        if (task.isSuccessful()) {
            Log.d(TAG, "signOut isSuccessful");
        } else {
            //noinspection Convert2Diamond
            task.addOnSuccessListener(activity, new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    Log.d(TAG, "signOut onSuccess");
                }
            });

            //noinspection Convert2Diamond
            task.addOnCanceledListener(new OnCanceledListener() {
                @Override
                public void onCanceled() {
                    Log.d(TAG, "signOut onCanceled");
                }
            });

            //noinspection Convert2Diamond
            task.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    Log.e(TAG, "signOut onFailure", e);
                }
            });
        }
    }

    public boolean isLoggedIn() {
        return !TextUtils.isEmpty(userID) && !TextUtils.isEmpty(accessToken);
    }

    /**
     * The result comes back through the activity's onActivityResult, which reaches
     * handleSignInResult.
     */
    public void login(JsCallContext context) {
        signInContext = context;
        Intent signInIntent = client.getSignInIntent();
        activity.startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    public void aboutMe(JsCallContext context) throws JSONException {
        // With no signed-in account the callback gets an empty object; otherwise each field is
        // added only when the account has it.
        JSONObject response = new JSONObject();

        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
        if (account != null) {
            if (account.getId() != null) {
                response.put("id", account.getId());
            }
            if (account.getEmail() != null) {
                response.put("email", account.getEmail());
            }
            if (account.getDisplayName() != null) {
                // The display name fills both keys; no separate first name is read.
                response.put("first_name", account.getDisplayName());
                response.put("name", account.getDisplayName());
            }
            if (account.getPhotoUrl() != null) {
                // The photo URL is nested as picture.data.url.
                JSONObject dataObject = new JSONObject();
                dataObject.put("url", account.getPhotoUrl().toString());

                JSONObject photoObject = new JSONObject();
                photoObject.put("data", dataObject);
                response.put("picture", photoObject);
            }
        }
        callJSCallback(context, CODE_SUCCEED, response);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult requestCode - " + requestCode + " resultCode - " + resultCode);

        if (requestCode == RC_SIGN_IN) {
            handleSignInResult(data);
        }
    }

    private void handleSignInResult(Intent intent) {
        try {
            // getResult throws ApiException when sign-in failed, and the catch below then clears
            // the cached values.
            GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(intent)
                .getResult(ApiException.class);
            Log.d(TAG, "login.handleSignInResult");
            handleGoogleSignInAccount(account);
        } catch (ApiException e) {
            Log.e(TAG, "login.handleSignInResult failed code=" + e.getStatusCode(), e);
            handleGoogleSignInAccount(null);
        }
        // Success is judged by the cached values, so an account without an ID token is reported as
        // a failure.
        if (isLoggedIn()) {
            refreshFinished(signInContext);
        } else {
            callJSCallback(signInContext, CODE_FAILED);
        }
    }

    private void handleGoogleSignInAccount(GoogleSignInAccount account) {
        // Both values are cleared first, so a null account leaves the plugin signed out.
        userID = "";
        accessToken = "";
        if (account != null) {
            userID = account.getId();
            accessToken = account.getIdToken();
        }
    }
}
