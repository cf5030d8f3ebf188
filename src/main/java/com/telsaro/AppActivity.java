/*
 * Hosts a web view and connects a set of native SDK plugins to it, each built from the same web
 * view and this activity. initPlugins creates the plugins after the base initialization, keeps
 * them in fields and registers most of them under string names. Activity results go to the
 * Facebook and messages plugins. Teardown releases the Facebook and AppLovin plugins before the
 * base class. Consent calls are delegated to the consent plugin, which exists only after
 * initPlugins has run.
 */
package com.telsaro;

import android.content.Intent;
import android.util.Log;

import com.telsaro.base.BaseAppActivity;
import com.telsaro.facebook.FacebookPlugin;
import com.telsaro.idfa.IdfaPlugin;
import com.telsaro.plugins.AdMobPlugin;
import com.telsaro.plugins.AdjustPlugin;
import com.telsaro.plugins.AdvertisingPlugin;
import com.telsaro.plugins.AppLovinPlugin;
import com.telsaro.plugins.ConsentPlugin;
import com.telsaro.plugins.FirebasePlugin;
import com.telsaro.plugins.GDPRPlugin;
import com.telsaro.plugins.MessagesPlugin;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public abstract class AppActivity extends BaseAppActivity {
    private static final String TAG = AppActivity.class.getSimpleName();

    /**
     * All plugin fields stay null until initPlugins runs, so the consent methods below must not be
     * called before it.
     */
    private ConsentPlugin consentPlugin;
    protected AdjustPlugin adjust;
    private FacebookPlugin facebook;
    private AdMobPlugin adMob;
    private AdvertisingPlugin advertising;
    private GDPRPlugin gdpr;
    private FirebasePlugin firebase;
    private MessagesPlugin messages;
    private AppLovinPlugin appLovin;

    @Override
    protected void initPlugins() {
        super.initPlugins();

        consentPlugin = new ConsentPlugin(webView, this);
        facebook = new FacebookPlugin(webView, this);
        adjust = new AdjustPlugin(webView, this);
        firebase = new FirebasePlugin(webView, this);
        messages = new MessagesPlugin(webView, this);

        advertising = new AdvertisingPlugin(webView, this);
        adMob = new AdMobPlugin(webView, this);
        gdpr = new GDPRPlugin(webView, this);
        appLovin = new AppLovinPlugin(webView, this);

        // Each string is the name the plugin is registered under. The consent plugin is built
        // above but is not registered here.
        makePluginCallable("FacebookPlugin", facebook);
        makePluginCallable("FirebasePlugin", firebase);
        makePluginCallable("AdMobPlugin", adMob);
        makePluginCallable("GDPRPlugin", gdpr);
        makePluginCallable("AdvertisingPlugin", advertising);
        makePluginCallable("AdjustPlugin", adjust);
        makePluginCallable("MessagesPlugin", messages);
        makePluginCallable("AppLovinPlugin", appLovin);

        // Built only for what its constructor does, since no reference to it is kept.
        new IdfaPlugin(webView, this);
    }

    @Override
    public void recordException(Throwable e) {
        super.recordException(e);

        // The base handling runs first, and then the same throwable is also reported to
        // Crashlytics.
        FirebaseCrashlytics.getInstance().recordException(e);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult requestCode - " + requestCode + ", resultCode - " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        // These null checks cover results that arrive before initPlugins or after onDestroy has
        // cleared a field.
        if (facebook != null) {
            facebook.onActivityResult(requestCode, resultCode, data);
        }
        if (messages != null) {
            messages.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Each plugin is released and its field cleared before the base teardown, so later
        // callbacks skip it through the null checks.
        if (facebook != null) {
            facebook.onDestroy();
            facebook = null;
        }
        if (appLovin != null) {
            appLovin.onDestroy();
            appLovin = null;
        }

        super.onDestroy();
    }

    public void registerConsentUpdateListener(ConsentPlugin.ConsentUpdateListener listener) {
        consentPlugin.registerConsentUpdateListener(listener);
    }

    public void onConsentUpdate() {
        consentPlugin.onConsentUpdate();
    }
}
