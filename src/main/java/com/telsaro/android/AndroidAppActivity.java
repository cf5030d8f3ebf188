/*
 * Adds payment, sign-in, ads and review plugins to the base activity and passes Android lifecycle
 * callbacks to the plugins that need them. initPlugins builds each plugin on the shared webView
 * and registers it under the name string passed with it. The overrides then route activity results
 * to the social plugin, start and resume to the YooKassa plugin, and destroy to the ads plugin.
 */
package com.telsaro.android;

import android.content.Intent;

import com.telsaro.AppActivity;
import com.telsaro.android.plugins.AndroidSocialPlugin;
import com.telsaro.android.plugins.PurchasesPlugin;
import com.telsaro.android.plugins.YooKassaPlugin;
import com.telsaro.plugins.ReviewPlugin;
import com.telsaro.yandexads.YandexAdsPlugin;

public abstract class AndroidAppActivity extends AppActivity {

    private PurchasesPlugin purchases;
    private YooKassaPlugin yooKassa;
    private AndroidSocialPlugin androidSocial;
    private YandexAdsPlugin yandexAds;
    private ReviewPlugin review;

    @Override
    protected void initPlugins() {
        super.initPlugins();

        purchases = new PurchasesPlugin(webView, this);
        makePluginCallable("PurchasesPlugin", purchases);

        yooKassa = new YooKassaPlugin(webView, this);
        makePluginCallable("YooKassaPlugin", yooKassa);

        androidSocial = new AndroidSocialPlugin(webView, this);
        makePluginCallable("AndroidSocialPlugin", androidSocial);

        yandexAds = new YandexAdsPlugin(webView, this);
        makePluginCallable("YandexAdsPlugin", yandexAds);

        review = new ReviewPlugin(webView, this);
        makePluginCallable("ReviewPlugin", review);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The plugin fields stay null until initPlugins runs, so each callback checks before
        // forwarding.
        if (androidSocial != null) {
            androidSocial.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (yandexAds != null) {
            yandexAds.onDestroy();
            // Cleared after destroying, so a repeated onDestroy does not destroy the ads plugin
            // twice.
            yandexAds = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back from the payment page's custom tab resumes this activity, which lets the
        // plugin report the widget as closed.
        if (yooKassa != null) {
            yooKassa.onMainActivityResume();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (yooKassa != null) {
            yooKassa.onMainActivityStart();
        }
    }
}
