/*
 * Connects a web page's script to the AppLovin MAX SDK for consent, rewarded and interstitial ads,
 * and a bottom banner. The page first calls askPermission and init, then asks for loads with the
 * cache methods and shows an ad with show. SDK results come back through three listener fields.
 * These clear the loading and running flags and pass each outcome to the page as a named native
 * event. Both full-screen ads share one running flag, so show refuses a second ad while one is up.
 * The banner view is laid over the content view, and the page layout gets bottom padding so the
 * banner does not hide it.
 */
package com.telsaro.plugins;

import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxAdViewConfiguration;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinCmpError;
import com.applovin.sdk.AppLovinCmpService;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkInitializationConfiguration;
import com.applovin.sdk.AppLovinSdkSettings;
import com.applovin.sdk.AppLovinSdkUtils;
import com.telsaro.AppActivity;
import com.telsaro.base.Utils;
import com.telsaro.base.plugins.AndroidWebViewPlugin;
import com.telsaro.base.plugins.JsCallContext;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class AppLovinPlugin extends AndroidWebViewPlugin {
    private static final String TAG = "AppLovinPlugin";

    /**
     * Ad names used both in events and to match the name passed to show. The banner's events say
     * "sticky", but init reads its unit id from the "banner" key.
     */
    private static final String REWARDED = "rewarded";
    private static final String INTERSTITIAL = "interstitial";
    private static final String BANNER = "sticky";

    private static final String SDK_KEY = "YOUR_APPLOVIN_SDK_KEY";

    /**
     * Both are created by init. show checks them for null, so calling show before init only
     * reports a display failure.
     */
    private MaxRewardedAd rewardedAd;
    private MaxInterstitialAd interstitialAd;
    /**
     * Set by init from the optional "banner" key. optString gives an empty string when the key is
     * absent, and showBanner rejects an empty id.
     */
    private String bannerAdUnitId = "";
    /**
     * Non-null from the moment showBanner creates it until hideBanner destroys it, whether or not
     * it has loaded or been attached. This is what stops a second banner being created.
     */
    private MaxAdView bannerAd;
    /**
     * Each loading flag is set when a load is requested and cleared by that ad's onAdLoaded or
     * onAdLoadFailed. A cache call in between only gets an onAdAlreadyLoading event.
     */
    private Boolean isRewardedAdLoading = false;
    private Boolean isInterstitialAdLoading = false;
    /**
     * Set by show before the main-thread attempt. Cleared when the ad is hidden, fails to display,
     * or turns out not to be ready.
     */
    private Boolean isAdRunning = false;
    /**
     * Separates a failed refresh of a banner already shown from a failed first load. Reset for
     * each new banner and on teardown.
     */
    private Boolean isBannerLoaded = false;
    /**
     * Adaptive banner height in pixels, computed once. It is used both as the banner's layout
     * height and in the padding calculation.
     */
    private int bannerHeight;

    public AppLovinPlugin(WebView webView, AppActivity activity) {
        super(webView, activity);

        // Recomputes the page padding whenever the activity reports a new display frame, so an
        // attached banner stays clear of the layout.
        activity.addDisplayFrameListener(rect -> {
            Log.d(TAG, "onDisplayFrameUpdate - " + rect);
            updateBannerPadding();
        });

        // The adaptive size is in dp and is converted here, because layout params and padding take
        // pixels.
        bannerHeight = AppLovinSdkUtils.dpToPx(activity, MaxAdFormat.BANNER.getAdaptiveSize(activity).getHeight());
    }

    /**
     * Turns on the SDK's terms and privacy flow with the page's two links, then initializes the
     * SDK on the main thread. getString throws JSONException if either key is missing, before any
     * setting changes. The page callback and the activity's consent update both wait for
     * initialization to finish.
     */
    public void askPermission(JsCallContext ctx, JSONObject data) throws JSONException {
        Log.d(TAG, "askPermission");
        String privacy = data.getString("privacy");
        String terms = data.getString("terms");

        final AppLovinSdk sdk = AppLovinSdk.getInstance(activity);

        AppLovinSdkSettings settings = sdk.getSettings();
        settings.getTermsAndPrivacyPolicyFlowSettings().setEnabled(true);
        settings.getTermsAndPrivacyPolicyFlowSettings().setPrivacyPolicyUri(Uri.parse(privacy));
        settings.getTermsAndPrivacyPolicyFlowSettings().setTermsOfServiceUri(Uri.parse(terms));

        AppLovinSdkInitializationConfiguration initConfig = AppLovinSdkInitializationConfiguration.builder(SDK_KEY, activity)
                .setMediationProvider("max")
                .build();

        runOnMainThread(() -> sdk.initialize(initConfig, new AppLovinSdk.SdkInitializationListener() {
            @Override
            public void onSdkInitialized(final AppLovinSdkConfiguration configuration) {
                Log.d(TAG, "askPermission - onSdkInitialized");
                callJSCallback(ctx);
                ((AppActivity) activity).onConsentUpdate();
            }
        }));
    }

    /**
     * Opens the SDK's mediation debugger. No callback is sent back to the page.
     */
    public void showMediationDebugger(JsCallContext ctx) {
        AppLovinSdk.getInstance(activity).showMediationDebugger();
    }

    /**
     * Shows the consent prompt again to a user who already answered. The result is only logged,
     * and the page gets no callback.
     */
    public void resetConsentFlow(JsCallContext jsCallContext) {
        Log.d(TAG, "resetConsentFlow");
        AppLovinSdk.getInstance(activity).getCmpService().showCmpForExistingUser(activity, new AppLovinCmpService.OnCompletedListener() {
            @Override
            public void onCompleted(final AppLovinCmpError error) {
                Log.d(TAG, "resetConsentFlow - " + ((error == null) ? "success" : error.toString()));
            }
        });
    }

    /**
     * The rewarded unit id is required, so getString throws if it is absent; the interstitial and
     * banner ids are optional. Both ads are built on the main thread, and the callback fires only
     * after both exist, so cache and show calls should wait for it. Revenue callbacks are
     * forwarded under each ad's name.
     */
    public void init(JsCallContext ctx, JSONObject data) throws JSONException {
        String rewardedAdId = data.getString(REWARDED);
        String interstitialAdId = data.optString(INTERSTITIAL);
        bannerAdUnitId = data.optString("banner");
        runOnMainThread(() -> {
            Log.d(TAG, "init " + REWARDED + " - " + rewardedAdId);
            rewardedAd = MaxRewardedAd.getInstance(rewardedAdId, activity);
            rewardedAd.setListener(rewardedAdListener);
            rewardedAd.setRevenueListener(ad -> onAdRevenuePaid(REWARDED, ad));

            Log.d(TAG, "init " + INTERSTITIAL + " - " + interstitialAdId);
            interstitialAd = new MaxInterstitialAd(interstitialAdId, activity);
            interstitialAd.setListener(interstitialAdListener);
            interstitialAd.setRevenueListener(ad -> onAdRevenuePaid(INTERSTITIAL, ad));

            callJSCallback(ctx);
        });
    }

    /**
     * Requests a rewarded load unless one is already in flight. The result arrives later through
     * rewardedAdListener. The flag is set before posting, so a second call made before the main
     * thread runs is already refused.
     */
    public void cacheRewarded(JsCallContext ctx) throws JSONException {
        Log.d(TAG, "cacheRewarded ");
        if (isRewardedAdLoading) {
            onAdAlreadyLoading(REWARDED);
        } else {
            isRewardedAdLoading = true;
            runOnMainThread(() -> rewardedAd.loadAd());
        }
    }

    /**
     * Same pattern as cacheRewarded, with interstitialAdListener reporting the result.
     */
    public void cacheInterstitial(JsCallContext ctx) throws JSONException {
        Log.d(TAG, "cacheInterstitial ");
        if (isInterstitialAdLoading) {
            onAdAlreadyLoading(INTERSTITIAL);
        } else {
            isInterstitialAdLoading = true;
            runOnMainThread(() -> interstitialAd.loadAd());
        }
    }

    /**
     * Shows the named full-screen ad if it is ready. A name other than "rewarded" or
     * "interstitial", a null ad, or an ad not ready clears the flag and sends onAdDisplayFailed.
     * Example: a request for "interstitial" while a rewarded ad is on screen sends
     * onAdAlreadyRunning and touches neither ad.
     */
    public void show(JsCallContext ctx, JSONObject data) throws JSONException {
        String adName = data.getString("name");
        Log.d(TAG, "show " + adName);

        if (isAdRunning) {
            onAdAlreadyRunning(adName);
            return;
        }

        // Set on the calling thread, not inside the posted block, so a second show that arrives
        // before the block runs is refused.
        isAdRunning = true;

        runOnMainThread(() -> {
            if (rewardedAd != null && REWARDED.equals(adName) && rewardedAd.isReady()) {
                rewardedAd.showAd();
            } else if (interstitialAd != null && INTERSTITIAL.equals(adName) && interstitialAd.isReady()) {
                interstitialAd.showAd();
            } else {
                Log.d(TAG, "failed to show " + adName);
                isAdRunning = false;
                onAdDisplayFailed(adName);
            }
        });
    }

    /**
     * Creates and loads a bottom-anchored adaptive banner. The view is attached only later, when
     * the banner listener's onAdLoaded calls the private showBanner. An existing banner or a
     * missing unit id is reported as onAdLoadFailed for "sticky". The callback context is not
     * answered.
     */
    public void showBanner(JsCallContext jsCallContext) {
        if (bannerAd != null) {
            onAdLoadFailed(BANNER);
            return;
        }
        if (TextUtils.isEmpty(bannerAdUnitId)) {
            Log.d(TAG, "empty banner id");
            onAdLoadFailed(BANNER);
            return;
        }

        runOnMainThread(() -> {
            // Checked again here: a second call may pass the guard above before this runs.
            if (bannerAd != null) {
                onAdLoadFailed(BANNER);
                return;
            }
            MaxAdViewConfiguration config = MaxAdViewConfiguration.builder()
                    .setAdaptiveType(MaxAdViewConfiguration.AdaptiveType.ANCHORED)
                    .build();
            bannerAd = new MaxAdView(bannerAdUnitId, config);
            bannerAd.setListener(bannerAdListener);
            bannerAd.setRevenueListener(ad -> onAdRevenuePaid(BANNER, ad));

            // Full width, fixed adaptive height, pinned to the bottom of the FrameLayout content
            // view.
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            bannerAd.setLayoutParams(new FrameLayout.LayoutParams(width, bannerHeight, Gravity.BOTTOM));
            bannerAd.setBackgroundColor(Color.WHITE);

            // Cleared so that a failure of this new banner's first load tears it down instead of
            // being treated as a refresh failure.
            isBannerLoaded = false;

            bannerAd.loadAd();
        });
    }

    /**
     * Posts the teardown to the main thread and answers the page at once, before that block has
     * run.
     */
    public void hideBanner(JsCallContext jsCallContext) {
        hideBanner();
        callJSCallback(jsCallContext);
    }

    /**
     * Attaches the loaded banner to the content view and recomputes the padding. It returns if the
     * banner was torn down before this block ran. The parent check stops repeat loads from adding
     * the same view twice, which Android would reject.
     */
    private void showBanner() {
        runOnMainThread(() -> {
            if (bannerAd == null) {
                return;
            }

            if (bannerAd.getParent() == null) {
                ViewGroup contentView = activity.findViewById(android.R.id.content);

                contentView.addView(bannerAd);
            }

            updateBannerPadding();
        });
    }

    /**
     * Detaches and destroys the banner, then nulls the field so showBanner can create a new one.
     * The padding is recomputed after nulling, so it drops back to zero.
     */
    private void hideBanner() {
        runOnMainThread(() -> {
            if (bannerAd != null) {
                if (bannerAd.getParent() != null) {
                    ViewGroup contentView = activity.findViewById(android.R.id.content);
                    contentView.removeView(bannerAd);
                }

                bannerAd.destroy();
                bannerAd = null;
                updateBannerPadding();

                isBannerLoaded = false;
            }
        });
    }

    // Pads the page layout so the attached banner does not cover its bottom
    private void updateBannerPadding() {
        // Treats the content view's first child as the page layout. The padding is how far the
        // layout's bottom reaches past the banner's top. Example: with content 2000 px and banner
        // 150 px, bannerTop is 1850; a 2000 px layout gets 150 px, and a 1800 px layout gets
        // max(-50, 0) = 0.
        ViewGroup contentView = activity.findViewById(android.R.id.content);
        ViewGroup layout = (ViewGroup) contentView.getChildAt(0);

        int bottomPadding = 0;
        if (bannerAd != null && bannerAd.getParent() != null) {
            int bannerTop = contentView.getHeight() - bannerHeight;
            int layoutBottom = layout.getHeight();
            bottomPadding = Math.max(layoutBottom - bannerTop, 0);

            Log.d(TAG, "updateBannerPadding bannerTop - " + bannerTop + ", layoutBottom - " + layoutBottom);
        }

        // With no attached banner the padding stays 0, so removing the banner also undoes any
        // earlier padding.
        layout.setPadding(0, 0, 0, bottomPadding);
        Log.d(TAG, "updateBannerPadding setPadding bottom - " + bottomPadding);
    }

    /**
     * Interstitial callbacks. Load results clear the loading flag, while hide and display failure
     * clear the running flag. Each outcome goes to the page as an event; clicks are only logged.
     */
    private final MaxAdListener interstitialAdListener = new MaxAdListener() {
        @Override
        public void onAdLoaded(MaxAd maxAd) {
            Log.d(TAG, "onAdLoaded - " + maxAd.toString());
            isInterstitialAdLoading = false;
            AppLovinPlugin.this.onAdLoaded(INTERSTITIAL);
        }

        @Override
        public void onAdLoadFailed(String adUnitId, MaxError error) {
            Log.d(TAG, "onAdLoadFailed - " + adUnitId + " - " + error.toString());
            isInterstitialAdLoading = false;
            AppLovinPlugin.this.onAdLoadFailed(INTERSTITIAL);

        }

        @Override
        public void onAdDisplayed(MaxAd maxAd) {
            AppLovinPlugin.this.onAdDisplayed(INTERSTITIAL, maxAd);
        }

        @Override
        public void onAdHidden(MaxAd maxAd) {
            Log.d(TAG, "onAdHidden - " + maxAd.toString());
            isAdRunning = false;
            AppLovinPlugin.this.onAdHidden(INTERSTITIAL);
        }

        @Override
        public void onAdClicked(MaxAd maxAd) {
            Log.d(TAG, "onAdClicked - " + maxAd.toString());
        }

        @Override
        public void onAdDisplayFailed(MaxAd maxAd, MaxError error) {
            Log.d(TAG, "onAdDisplayFailed - " + maxAd.toString() + " - " + error.toString());
            isAdRunning = false;
            AppLovinPlugin.this.onAdDisplayFailed(INTERSTITIAL);
        }
    };

    /**
     * Same handling as the interstitial listener, plus onUserRewarded. That sends its own event
     * apart from onAdHidden, and it is the only way the page learns of the reward.
     */
    private final MaxRewardedAdListener rewardedAdListener = new MaxRewardedAdListener() {
        @Override
        public void onAdLoaded(MaxAd maxAd) {
            Log.d(TAG, "onAdLoaded - " + maxAd.toString());
            isRewardedAdLoading = false;
            AppLovinPlugin.this.onAdLoaded(REWARDED);
        }

        @Override
        public void onAdLoadFailed(String adUnitId, MaxError error) {
            Log.d(TAG, "onAdLoadFailed - " + adUnitId + " - " + error.toString());
            isRewardedAdLoading = false;
            AppLovinPlugin.this.onAdLoadFailed(REWARDED);
        }

        @Override
        public void onAdDisplayed(MaxAd maxAd) {
            AppLovinPlugin.this.onAdDisplayed(REWARDED, maxAd);
        }

        @Override
        public void onAdHidden(MaxAd maxAd) {
            Log.d(TAG, "onAdHidden - " + maxAd.toString());
            isAdRunning = false;
            AppLovinPlugin.this.onAdHidden(REWARDED);
        }

        @Override
        public void onAdClicked(MaxAd maxAd) {
            Log.d(TAG, "onAdClicked - " + maxAd.toString());
        }

        @Override
        public void onAdDisplayFailed(MaxAd maxAd, MaxError error) {
            Log.d(TAG, "onAdDisplayFailed - " + maxAd.toString() + " - " + error.toString());
            isAdRunning = false;
            AppLovinPlugin.this.onAdDisplayFailed(REWARDED);
        }

        @Override
        public void onUserRewarded(MaxAd maxAd, MaxReward maxReward) {
            Log.d(TAG, "onUserRewarded - " + maxAd.toString() + " - " + maxReward.toString());
            AppLovinPlugin.this.onUserRewarded();
        }
    };

    /**
     * Each successful load sends onAdLoaded and runs the private showBanner, which attaches the
     * view only once. The display, hide and click callbacks do not change any state.
     */
    private final MaxAdViewAdListener bannerAdListener = new MaxAdViewAdListener() {
        @Override
        public void onAdLoaded(MaxAd ad) {
            Log.d(TAG, "banner onAdLoaded - " + ad);
            isBannerLoaded = true;
            AppLovinPlugin.this.onAdLoaded(BANNER);
            showBanner();
        }

        @Override
        public void onAdLoadFailed(String adUnitId, MaxError error) {
            Log.d(TAG, "banner onAdLoadFailed - " + adUnitId + " - " + error);
            // A failed refresh of a shown banner leaves it on screen.
            if (isBannerLoaded) {
                return;
            }
            AppLovinPlugin.this.onAdLoadFailed(BANNER);
            // A failed first banner load is torn down entirely, which also releases the guard in
            // showBanner.
            hideBanner();
        }

        @Override
        public void onAdDisplayed(MaxAd ad) {}

        @Override
        public void onAdHidden(MaxAd ad) {
        }

        @Override
        public void onAdClicked(MaxAd ad) {
            Log.d(TAG, "banner onAdClicked - " + ad);
        }

        @Override
        public void onAdDisplayFailed(MaxAd ad, MaxError error) {
            Log.d(TAG, "banner onAdDisplayFailed - " + ad + " - " + error);
        }

        @Override
        public void onAdExpanded(MaxAd ad) {
            Log.d(TAG, "banner onAdExpanded - " + ad);
        }

        @Override
        public void onAdCollapsed(MaxAd ad) {
            Log.d(TAG, "banner onAdCollapsed - " + ad);
        }
    };

    /**
     * Destroys the banner at once on the calling thread. This differs from hideBanner, which posts
     * to the main thread and also detaches the view and resets the padding.
     */
    public void onDestroy() {
        if (bannerAd != null) {
            bannerAd.destroy();
            bannerAd = null;
        }
    }

    /**
     * Each helper below sends a named native event to the page. Its JSON payload always carries
     * the ad's name under "name".
     */
    private void onAdAlreadyRunning(String name) {
        onNativeEvent("AppLovinPlugin.onAdAlreadyRunning", Utils.jsonOf("name", name));
    }

    private void onAdAlreadyLoading(String name) {
        onNativeEvent("AppLovinPlugin.onAdAlreadyLoading", Utils.jsonOf("name", name));
    }

    private void onAdDisplayFailed(String name) {
        onNativeEvent("AppLovinPlugin.onAdDisplayFailed", Utils.jsonOf("name", name));
    }

    private void onAdLoaded(String name) {
        onNativeEvent("AppLovinPlugin.onAdLoaded", Utils.jsonOf("name", name));
    }

    private void onAdLoadFailed(String name) {
        onNativeEvent("AppLovinPlugin.onAdLoadFailed", Utils.jsonOf("name", name));
    }

    /**
     * Adds the ad's details. Objects.toString turns any null field into the text "null", so every
     * key is always present.
     */
    private void onAdDisplayed(String name, MaxAd maxAd) {
        Log.d(TAG, "onAdDisplayed - " + maxAd.toString());
        onNativeEvent("AppLovinPlugin.onAdDisplayed", Utils.jsonOf("name", name,
                "adUnitId", Objects.toString(maxAd.getAdUnitId(), "null"),
                "networkName", Objects.toString(maxAd.getNetworkName(), "null"),
                "placement", Objects.toString(maxAd.getPlacement(), "null"),
                "creativeId", Objects.toString(maxAd.getCreativeId(), "null"),
                "dspName", Objects.toString(maxAd.getDspName(), "null")
        ));
    }

    private void onAdHidden(String name) {
        onNativeEvent("AppLovinPlugin.onAdHidden", Utils.jsonOf("name", name));
    }

    /**
     * Always names the rewarded ad, since that is the only ad that grants a reward.
     */
    private void onUserRewarded() {
        onNativeEvent("AppLovinPlugin.onUserRewarded", Utils.jsonOf("name", REWARDED));
    }

    /**
     * Reports the revenue the SDK gives for the ad under the key "cost".
     */
    private void onAdRevenuePaid(String name, MaxAd ad) {
        Log.d(TAG, "onAdRevenuePaid - " + name + " - " + ad.toString());
        onNativeEvent("AppLovinPlugin.onAdRevenuePaid", Utils.jsonOf("name", name,
                "cost", ad.getRevenue()
        ));
    }
}
