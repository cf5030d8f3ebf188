package com.telsaro.idfa;

import android.content.Context;
import android.util.Log;
import android.webkit.WebView;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.telsaro.AppActivity;
import com.telsaro.base.plugins.AndroidWebViewPlugin;

/**
 * Reads the advertising id once, when built, and stores it on the activity.
 */
public class IdfaPlugin extends AndroidWebViewPlugin {
    private static final String TAG = IdfaPlugin.class.getSimpleName();

    public IdfaPlugin(WebView webView, AppActivity activity) {
        super(webView, activity);

        // The advertising id client must not be called on the main thread.
        Context context = activity.getApplicationContext();
        new Thread(() -> {
            try {
                String id = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
                Log.d(TAG, "advertising id - " + id);
                // Stored on the main thread, so the activity reads it there without locking.
                runOnMainThread(() -> activity.setIdfa(id));
            } catch (Exception e) {
                Log.e(TAG, "advertising id error", e);
                // On failure the id is never set and keeps whatever value the activity started
                // with.
                activity.recordException(e);
            }
        }, TAG).start();
    }
}
