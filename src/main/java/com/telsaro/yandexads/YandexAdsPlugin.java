/*
 * Connects page JavaScript calls to the Yandex Mobile Ads SDK for three formats: rewarded,
 * interstitial, and a sticky banner pinned to the bottom of the content view. init must run first,
 * because it stores the ad unit ids, creates the two fullscreen loaders and measures the banner
 * height that the cache, show and showBanner calls rely on. SDK listener fields receive load and
 * show outcomes and forward them to the page as YandexAppAds events, each carrying the format
 * name. Boolean flags shared by the JS entry points and the listeners allow one pending load per
 * fullscreen format and one fullscreen ad at a time. The banner's bottom padding is recomputed
 * whenever the banner is attached or removed, or the display frame changes.
 */
package com.telsaro.yandexads;

import android.graphics.Color;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.telsaro.base.BaseAppActivity;
import com.telsaro.base.Utils;
import com.telsaro.base.plugins.AndroidWebViewPlugin;
import com.telsaro.base.plugins.JsCallContext;
import com.yandex.mobile.ads.banner.BannerAdEventListener;
import com.yandex.mobile.ads.banner.BannerAdSize;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.AdError;
import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestConfiguration;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.common.MobileAds;
import com.yandex.mobile.ads.interstitial.InterstitialAd;
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener;
import com.yandex.mobile.ads.interstitial.InterstitialAdLoadListener;
import com.yandex.mobile.ads.interstitial.InterstitialAdLoader;
import com.yandex.mobile.ads.rewarded.Reward;
import com.yandex.mobile.ads.rewarded.RewardedAd;
import com.yandex.mobile.ads.rewarded.RewardedAdEventListener;
import com.yandex.mobile.ads.rewarded.RewardedAdLoadListener;
import com.yandex.mobile.ads.rewarded.RewardedAdLoader;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

public class YandexAdsPlugin extends AndroidWebViewPlugin {

    private static final String TAG = YandexAdsPlugin.class.getSimpleName();

    /**
     * The banner's event name is "sticky", while init reads the banner id under the "banner" key.
     */
    private static final String BANNER = "sticky";
    private static final String REWARDED = "rewarded";
    private static final String INTERSTITIAL = "interstitial";

    /**
     * Set at the start of the showBanner block and cleared by hideBanner, onDestroy, or a load
     * that finishes after the activity is destroyed; while it is non-null, further showBanner
     * calls are rejected.
     */
    private BannerAdView bannerAd;
    private RewardedAdLoader rewardedAdLoader;
    /**
     * Holds the latest loaded rewarded ad until it is dismissed; a newer load replaces it.
     */
    private RewardedAd rewardedAd = null;
    private InterstitialAdLoader interstitialAdLoader;
    private InterstitialAd interstitialAd;

    /**
     * Set by cacheRewarded and cleared by either load callback, so a second cache request in
     * between gets onAdAlreadyLoading instead of a second request.
     */
    private Boolean isRewardedAdLoading = false;
    private Boolean isInterstitialAdLoading = false;
    /**
     * Shared by both fullscreen formats: set when show is accepted, cleared on show failure or
     * dismissal, so only one of them runs at a time.
     */
    private Boolean isAdRunning = false;
    /**
     * Separates a banner's first load from later refreshes, so the failure listener tears down
     * only a banner that never loaded.
     */
    private Boolean isBannerLoaded = false;

    private String rewardedId = "";
    private String interstitialId = "";
    private String bannerId = "";

    /**
     * Pixel height of the sticky banner, computed once in init and used for the banner's layout
     * height and for the padding math.
     */
    private int bannerHeight = 0;

    public YandexAdsPlugin(WebView view, BaseAppActivity activity) {
        super(view, activity);
    }

    public void init(JsCallContext context, JSONObject data) throws JSONException {
        Log.d(TAG, "init " + data);

        // optString yields an empty id for a missing key; only the banner id is checked for
        // emptiness, in showBanner.
        rewardedId = data.optString(REWARDED);
        interstitialId = data.optString(INTERSTITIAL);
        bannerId = data.optString("banner");

        // Each reported display frame change re-runs the padding calculation, so the padding
        // follows the new content height.
        activity.addDisplayFrameListener(displayFrameRect -> {
            Log.d(TAG, "onDisplayFrameUpdate - " + displayFrameRect);
            updateBannerPadding();
        });

        // cacheRewarded and cacheInterstitial dereference these loaders, so they need this block
        // to have run; the JS callback fires only after setup.
        runOnMainThread(() -> {
            rewardedAdLoader = new RewardedAdLoader(activity);
            rewardedAdLoader.setAdLoadListener(rewardedAdLoadListener);

            interstitialAdLoader = new InterstitialAdLoader(activity);
            interstitialAdLoader.setAdLoadListener(interstitialAdLoadListener);

            bannerHeight = getBannerAdHeightPx();
            Log.d(TAG, "SDK initialized");
            callJSCallback(context);
        });
    }

    public void cacheRewarded(JsCallContext context) throws JSONException {
        Log.d(TAG, "cacheRewarded");
        if (isRewardedAdLoading) {
            onAdAlreadyLoading(REWARDED);
            return;
        }
        // The flag is set before the request is queued, so a quick repeat call is rejected rather
        // than starting a second load.
        isRewardedAdLoading = true;
        runOnMainThread(() -> {
            rewardedAdLoader.loadAd(new AdRequestConfiguration.Builder(rewardedId).build());
        });
    }

    public void cacheInterstitial(JsCallContext context) throws JSONException {
        Log.d(TAG, "cacheInterstitial");
        if (isInterstitialAdLoading) {
            onAdAlreadyLoading(INTERSTITIAL);
            return;
        }
        isInterstitialAdLoading = true;
        runOnMainThread(() -> {
            interstitialAdLoader.loadAd(new AdRequestConfiguration.Builder(interstitialId).build());
        });
    }

    public void show(JsCallContext context, JSONObject data) throws JSONException {
        // getString throws JSONException when "name" is absent, which happens before isAdRunning
        // is touched.
        String name = data.getString("name");
        Log.d(TAG, "show " + name);
        if (isAdRunning) {
            onAdAlreadyRunning(name);
            return;
        }
        // Set before the deferred block so that a second show arriving meanwhile gets
        // onAdAlreadyRunning; the else branch below resets it when nothing can be shown.
        isAdRunning = true;
        runOnMainThread(() -> {
            // A shown ad is cleared when dismissed, so only a newly cached one shows here.
            if (rewardedAd != null && REWARDED.equals(name))
                rewardedAd.show(activity);
            else if (interstitialAd != null && INTERSTITIAL.equals(name))
                interstitialAd.show(activity);
            else {
                // Reached, for example, by show with name "sticky" or with "rewarded" before any
                // rewarded ad is cached; the page gets onAdFailedToShow and may call show again.
                isAdRunning = false;
                Log.d(TAG, "failed to show " + name);
                onAdFailedToShow(name);
            }
        });
    }

    public void showBanner(JsCallContext context) {
        // An existing banner is reported as onAdFailedToLoad, the same event as a real load
        // failure.
        if (bannerAd != null) {
            onAdFailedToLoad(BANNER);
            return;
        }
        if (TextUtils.isEmpty(bannerId)) {
            Log.d(TAG, "empty banner id");
            onAdFailedToLoad(BANNER);
            return;
        }

        runOnMainThread(() -> {
            // Checked again here: a second call may pass the guard above before this runs.
            if (bannerAd != null) {
                onAdFailedToLoad(BANNER);
                return;
            }
            bannerAd = new BannerAdView(activity);
            bannerAd.setAdSize(getBannerAdSize());
            bannerAd.setAdUnitId(bannerId);
            bannerAd.setBannerAdEventListener(bannerAdEventListener);

            // The banner takes full width, the precomputed height and bottom gravity, but it is
            // not added to the view tree here; the private showBanner attaches it after a
            // successful load.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bannerHeight, Gravity.BOTTOM);
            bannerAd.setLayoutParams(layoutParams);

            bannerAd.setBackgroundColor(Color.WHITE);

            // Reset so that a failure of this request counts as a first load and tears the banner
            // down.
            isBannerLoaded = false;
            AdRequest adRequest = new AdRequest.Builder().build();
            bannerAd.loadAd(adRequest);

            // The banner is not attached yet, so this sets the bottom padding to 0.
            updateBannerPadding();
        });
    }

    public void hideBanner(JsCallContext context) {
        hideBanner();
        callJSCallback(context);
    }

    /**
     * Called from the banner's onAdLoaded on each load; the parent check stops a refresh from
     * adding the view twice.
     */
    private void showBanner() {
        if (bannerAd == null) {
            return;
        }
        runOnMainThread(() -> {
            if (bannerAd.getParent() == null) {
                ViewGroup content = activity.findViewById(android.R.id.content);
                content.addView(bannerAd);
            }
            updateBannerPadding();
        });
    }

    /**
     * Detaches, destroys and clears the banner and then resets the padding; it does nothing when
     * no banner exists.
     */
    private void hideBanner() {
        runOnMainThread(() -> {
            if (bannerAd != null) {
                if (bannerAd.getParent() != null) {
                    ViewGroup content = activity.findViewById(android.R.id.content);
                    content.removeView(bannerAd);
                }
                bannerAd.destroy();
                bannerAd = null;

                isBannerLoaded = false;

                updateBannerPadding();
            }
        });
    }

    // Pads the page content so the attached banner does not cover its bottom
    private void updateBannerPadding() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The content view's first child is taken as the page layout, and the padding goes on that
        // child.
        ViewGroup realContent = (ViewGroup) content.getChildAt(0);

        int paddingBottom;
        if (bannerAd != null && bannerAd.getParent() != null) {
            // Example: a content height of 2000 px with bannerHeight 131 gives bannerTop 1869.
            int bannerTop = content.getHeight() - bannerHeight;

            int layoutBottom = realContent.getHeight();

            // Continuing the example, a layout 2000 px tall gives padding 131; a layout 1800 px
            // tall ends above the banner and is clamped to 0.
            paddingBottom = Math.max(layoutBottom - bannerTop, 0);

            Log.d(TAG, "updateBannerPadding bannerTop - " + bannerTop + ", layoutBottom - " + layoutBottom + ", bannerHeight - " + bannerHeight);
        } else {
            paddingBottom = 0;
        }

        realContent.setPadding(0, 0, 0, paddingBottom);

        Log.d(TAG, "updateBannerPadding setPadding bottom - " + paddingBottom);
    }

    @Override
    public void onDestroy() {
        // Only the banner is released here; the fullscreen ads and loaders are left as they are.
        if (bannerAd != null) {
            bannerAd.destroy();
            bannerAd = null;
        }
    }

    private BannerAdSize getBannerAdSize() {
        DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        // Example: 1080 px across at density 2.625 is 411.43 dp, rounded to 411 for the sticky
        // size.
        int widthInDp = Math.round(displayMetrics.widthPixels / displayMetrics.density);
        return BannerAdSize.stickySize(activity, widthInDp);
    }

    private int getBannerAdHeightPx() {
        DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        // The size's height is scaled by density as dp; a height of 50 at density 2.625 gives
        // 131.25, floored to 131 px.
        float bannerAdHeightPx = getBannerAdSize().getHeight() * displayMetrics.density;
        return (int) Math.floor(bannerAdHeightPx);
    }

    public void showDebugPanel(JsCallContext context) {
        MobileAds.showDebugPanel(activity);
    }

    private final RewardedAdLoadListener rewardedAdLoadListener = new RewardedAdLoadListener() {
        @Override
        public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
            // Detaching the replaced ad's listener stops its later events from reaching the page
            // or changing the flags.
            if (YandexAdsPlugin.this.rewardedAd != null)
                YandexAdsPlugin.this.rewardedAd.setAdEventListener(null);
            YandexAdsPlugin.this.rewardedAd = rewardedAd;
            rewardedAd.setAdEventListener(rewardedAdEventListener);
            isRewardedAdLoading = false;
            YandexAdsPlugin.this.onAdLoaded(REWARDED);
        }

        @Override
        public void onAdFailedToLoad(@NonNull AdRequestError error) {
            // Clearing the flag on failure lets the page retry cacheRewarded.
            isRewardedAdLoading = false;
            Log.d(TAG, "onAdFailedToLoad - " + error.getCode() + " - " + error.getDescription());
            YandexAdsPlugin.this.onAdFailedToLoad(REWARDED);
        }
    };

    private final InterstitialAdLoadListener interstitialAdLoadListener = new InterstitialAdLoadListener() {
        @Override
        public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
            if (YandexAdsPlugin.this.interstitialAd != null)
                YandexAdsPlugin.this.interstitialAd.setAdEventListener(null);

            YandexAdsPlugin.this.interstitialAd = interstitialAd;
            interstitialAd.setAdEventListener(interstitialAdEventListener);
            isInterstitialAdLoading = false;
            YandexAdsPlugin.this.onAdLoaded(INTERSTITIAL);
        }

        @Override
        public void onAdFailedToLoad(@NonNull AdRequestError error) {
            // Clearing the flag on failure lets the page retry cacheInterstitial.
            isInterstitialAdLoading = false;
            Log.d(TAG, "onAdFailedToLoad - " + error.getCode() + " - " + error.getDescription());
            YandexAdsPlugin.this.onAdFailedToLoad(INTERSTITIAL);
        }
    };

    /**
     * Clears isAdRunning on show failure or dismissal so the next show can proceed; onRewarded is
     * the event only this format has.
     */
    private final RewardedAdEventListener rewardedAdEventListener = new RewardedAdEventListener() {
        @Override
        public void onAdShown() {
            YandexAdsPlugin.this.onAdShown(REWARDED);
        }

        @Override
        public void onAdFailedToShow(@NotNull AdError adError) {
            isAdRunning = false;
            Log.d(TAG, "onAdFailedToShow - " + adError.getDescription());
            YandexAdsPlugin.this.onAdFailedToShow(REWARDED);
        }

        @Override
        public void onAdDismissed() {
            isAdRunning = false;
            // Dropping the shown ad means the page must cache again before the next rewarded show
            // succeeds.
            rewardedAd = null;
            YandexAdsPlugin.this.onAdDismissed(REWARDED);
        }

        @Override
        public void onAdClicked() {
            Log.d(TAG, "The ad was clicked.");
        }

        @Override
        public void onAdImpression(@Nullable ImpressionData impressionData) {
            YandexAdsPlugin.this.onAdImpression(REWARDED, impressionData);
        }

        @Override
        public void onRewarded(@NonNull Reward reward) {
            YandexAdsPlugin.this.onRewarded();
        }
    };

    /**
     * Mirrors the rewarded listener but has no reward event; dismissal clears the interstitial the
     * same way.
     */
    private InterstitialAdEventListener interstitialAdEventListener = new InterstitialAdEventListener() {
        @Override
        public void onAdShown() {
            YandexAdsPlugin.this.onAdShown(INTERSTITIAL);
        }

        @Override
        public void onAdFailedToShow(@NotNull AdError adError) {
            isAdRunning = false;
            Log.d(TAG, "onAdFailedToShow - " + adError.getDescription());
            YandexAdsPlugin.this.onAdFailedToShow(INTERSTITIAL);
        }

        @Override
        public void onAdDismissed() {
            isAdRunning = false;
            interstitialAd = null;
            YandexAdsPlugin.this.onAdDismissed(INTERSTITIAL);
        }

        @Override
        public void onAdClicked() {
            Log.d(TAG, "The ad was clicked.");
        }

        @Override
        public void onAdImpression(@Nullable ImpressionData impressionData) {
            YandexAdsPlugin.this.onAdImpression(INTERSTITIAL, impressionData);
        }
    };

    private BannerAdEventListener bannerAdEventListener = new BannerAdEventListener() {
        @Override
        public void onAdLoaded() {
            // A load that completes after the activity is destroyed releases the banner and sends
            // no event to the page.
            if (activity.isDestroyed() && bannerAd != null) {
                bannerAd.destroy();
                bannerAd = null;
            } else {
                // Marks the banner as loaded, so later refresh failures keep it on screen.
                isBannerLoaded = true;
                YandexAdsPlugin.this.onAdLoaded(BANNER);
                // Runs on every successful load, including refreshes; the parent check there
                // avoids a second add.
                showBanner();
            }
        }

        @Override
        public void onAdFailedToLoad(@NonNull AdRequestError error) {
            Log.d(TAG, "onAdFailedToLoad banner - " + error.getCode() + " - " + error.getDescription());
            // A failed refresh of a shown banner leaves it on screen.
            if (isBannerLoaded) {
                return;
            }
            YandexAdsPlugin.this.onAdFailedToLoad(BANNER);

            // A failed first load is torn down, so a later showBanner call starts from scratch.
            hideBanner();
        }

        @Override
        public void onAdClicked() {
            Log.d(TAG, "onAdClicked - " + BANNER);
        }

        @Override
        public void onLeftApplication() {
            Log.d(TAG, "onLeftApplication - " + BANNER);
        }

        @Override
        public void onReturnedToApplication() {
            Log.d(TAG, "onReturnedToApplication - " + BANNER);
        }

        @Override
        public void onImpression(@Nullable ImpressionData impressionData) {
            // This unqualified call resolves to the outer two-argument onAdImpression, which logs
            // the impression and forwards it.
            onAdImpression(BANNER, impressionData);
        }
    };

    /**
     * The event helpers below each send a named YandexAppAds event through onNativeEvent, with a
     * payload holding the ad's name.
     */
    private void onAdAlreadyLoading(String name) {
        onNativeEvent("YandexAppAds.onAdAlreadyLoading", Utils.jsonOf("name", name));
    }

    private void onAdAlreadyRunning(String name) {
        onNativeEvent("YandexAppAds.onAdAlreadyRunning", Utils.jsonOf("name", name));
    }

    private void onAdLoaded(String name) {
        onNativeEvent("YandexAppAds.onAdLoaded", Utils.jsonOf("name", name));
    }

    private void onAdFailedToLoad(String name) {
        onNativeEvent("YandexAppAds.onAdFailedToLoad", Utils.jsonOf("name", name));
    }

    private void onAdFailedToShow(String name) {
        onNativeEvent("YandexAppAds.onAdFailedToShow", Utils.jsonOf("name", name));
    }

    private void onRewarded() {
        // The name is always REWARDED, since only rewarded ads grant a reward.
        onNativeEvent("YandexAppAds.onRewarded", Utils.jsonOf("name", REWARDED));
    }

    private void onAdDismissed(String name) {
        onNativeEvent("YandexAppAds.onAdDismissed", Utils.jsonOf("name", name));
    }

    private void onAdShown(String name) {
        onNativeEvent("YandexAppAds.onAdShown", Utils.jsonOf("name", name));
    }

    private void onAdImpression(String name, ImpressionData impressionData) {
        Log.d(TAG, "The ad impression was tracked. " + name + " - impressionData - " + (impressionData != null ? impressionData.getRawData() : "null"));
        // When no impression data arrives, the string "null" is sent as the data value rather than
        // a JSON null.
        onNativeEvent("YandexAppAds.onAdImpression", Utils.jsonOf("name", name, "data", (impressionData != null ? impressionData.getRawData() : "null")));
    }
}
