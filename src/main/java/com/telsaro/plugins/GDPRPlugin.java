package com.telsaro.plugins;

import android.util.Log;
import android.webkit.WebView;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.telsaro.AppActivity;
import com.telsaro.base.plugins.AndroidWebViewPlugin;
import com.telsaro.base.plugins.JsCallContext;

/**
 * Asks for GDPR consent through Google UMP: the consent form is shown only where it is required,
 * then the page is answered and the new consent goes to the activity's listeners.
 */
public class GDPRPlugin extends AndroidWebViewPlugin {
    private static final String TAG = GDPRPlugin.class.getSimpleName();

    public GDPRPlugin(WebView webView, AppActivity activity) {
        super(webView, activity);
    }

    public void askPermission(JsCallContext ctx) {
        Log.d(TAG, "askPermission");
        runOnMainThread(() -> {
            ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(activity);
            // Runs on the main thread because the form is shown over the activity. The success and
            // error paths both end in onFinished.
            consentInformation.requestConsentInfoUpdate(activity, new ConsentRequestParameters.Builder().build(),
                    () -> UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, formError -> onFinished(ctx, formError)),
                    requestError -> onFinished(ctx, requestError));
        });
    }

    // A failed update or form is answered as CODE_FAILED; the listeners still get the consent as it stands
    private void onFinished(JsCallContext ctx, FormError error) {
        if (error != null) {
            Log.d(TAG, "askPermission failed - " + error.getErrorCode() + " - " + error.getMessage());
        }
        // The page is answered first. The listeners then get the consent as the preferences hold
        // it at this point.
        callJSCallback(ctx, error == null ? CODE_SUCCEED : CODE_FAILED);
        ((AppActivity) activity).onConsentUpdate();
    }
}
