/*
 * Answers each getInstallReferrer call from its own InstallReferrerClient. The client connects
 * asynchronously, and the setup listener answers ctx with the referrer string or with CODE_FAILED,
 * then ends the connection. Every path through the setup listener answers the call once and closes
 * the client.
 */
package com.telsaro.plugins;

import android.os.RemoteException;
import android.util.Log;
import android.webkit.WebView;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.telsaro.AppActivity;
import com.telsaro.base.Utils;
import com.telsaro.base.plugins.AndroidWebViewPlugin;
import com.telsaro.base.plugins.JsCallContext;

/**
 * Tells the page the install referrer the app was installed with, read from the Play install
 * referrer service.
 */
public class AdvertisingPlugin extends AndroidWebViewPlugin {
    private static final String TAG = "AdvertisingPlugin";

    public AdvertisingPlugin(WebView webView, AppActivity activity) {
        super(webView, activity);
    }

    public void getInstallReferrer(JsCallContext ctx) {
        Log.d(TAG, "getInstallReferrer - start");

        // A client per call: it is connected, read once and closed again.
        InstallReferrerClient client = InstallReferrerClient.newBuilder(activity).build();
        client.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                // Runs once the connection attempt has a result; the response code decides whether
                // the referrer can be read at all.
                Log.d(TAG, "onInstallReferrerSetupFinished - " + responseCode);

                // Any response code other than OK fails the call at once and closes the connection
                // without reading the referrer.
                if (responseCode != InstallReferrerClient.InstallReferrerResponse.OK) {
                    callJSCallback(ctx, CODE_FAILED);
                    client.endConnection();
                    return;
                }

                try {
                    String referrer = client.getInstallReferrer().getInstallReferrer();
                    Log.d(TAG, "getInstallReferrer - " + referrer);
                    callJSCallback(ctx, CODE_SUCCEED, Utils.jsonOf("referrer", referrer));
                } catch (RemoteException | RuntimeException e) {
                    Log.e(TAG, "getInstallReferrer error", e);
                    callJSCallback(ctx, CODE_FAILED);
                } finally {
                    // Runs after either answer, so the client is closed on success and on failure
                    // alike.
                    client.endConnection();
                }
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
                // Only reached after setup finished, when the call has been answered already.
                Log.d(TAG, "onInstallReferrerServiceDisconnected");
            }
        });
    }
}
