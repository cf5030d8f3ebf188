/*
 * Keeps at most one loaded rewarded ad and one loaded interstitial ad; each is filled by its cache
 * call and emptied by show(). SDK work is posted to the main thread with runOnMainThread, and the
 * SDK callbacks update the loading and running flags before raising page events. init() should
 * come first so the ad unit ids are set; a cache call before it loads with an empty id. Only init
 * answers through a callback, while cache and show report only through native events.
 */
package com.telsaro.plugins;

import android.util.Log;
import android.webkit.WebView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.telsaro.AppActivity;
import com.telsaro.base.Utils;
import com.telsaro.base.plugins.AndroidWebViewPlugin;
import com.telsaro.base.plugins.JsCallContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridges the Google Mobile Ads SDK to the web page: rewarded and interstitial ads, with results
 * sent back as AdMobPlugin.* native events or callbacks.
 */
public class AdMobPlugin extends AndroidWebViewPlugin {
    private static final String TAG = "AdMobPlugin";

    /**
     * Ad names that serve as the keys of init's data, as the names show() accepts, and as the name
     * reported in events.
     */
    private static final String REWARDED = "rewarded";
    private static final String INTERSTITIAL = "interstitial";

    /**
     * Empty until init() stores the ids taken from its data.
     */
    private String rewardedAdId = "";
    private String interstitialAdId = "";
    /**
     * Null when no ad is loaded, or after show() has taken the ad.
     */
    private RewardedAd rewardedAd;
    private InterstitialAd interstitialAd;
    /**
     * Set before a load is queued and cleared in the load callbacks, so a second cache call while
     * loading emits onAdAlreadyLoading rather than loading twice.
     */
    private Boolean isRewardedAdLoading = false;
    private Boolean isInterstitialAdLoading = false;
    /**
     * Only one full-screen ad at a time. Set in show() and cleared on dismissal, on a failure to
     * show, or when no loaded ad matches the name.
     */
    private Boolean isAdRunning = false;

    public AdMobPlugin(WebView webView, AppActivity activity) {
        super(webView, activity);
    }

    /**
     * Missing ids become empty strings, whose loads fail. The page is answered once the SDK is
     * initialized.
     */
    public void init(JsCallContext ctx, JSONObject data) throws JSONException {
        rewardedAdId = data.optString(REWARDED);
        interstitialAdId = data.optString(INTERSTITIAL);
        Log.d(TAG, "init " + REWARDED + " - " + rewardedAdId + ", " + INTERSTITIAL + " - " + interstitialAdId);
        // The SDK is initialized on the main thread, and ctx is answered with success from the
        // completion listener whatever status that listener receives.
        runOnMainThread(() -> MobileAds.initialize(activity, status -> callJSCallback(ctx)));
    }

    public void cacheRewarded(JsCallContext ctx) throws JSONException {
        Log.d(TAG, "cacheRewarded");
        // The check and the set happen on the calling thread before the load is posted, so a
        // second call that arrives before the SDK callback already sees true.
        if (isRewardedAdLoading) {
            onAdAlreadyLoading(REWARDED);
            return;
        }
        isRewardedAdLoading = true;
        runOnMainThread(() -> RewardedAd.load(activity, rewardedAdId, new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(RewardedAd ad) {
                isRewardedAdLoading = false;
                // The content callback is attached before the ad is stored, so its displayed,
                // hidden and failed events carry this ad's name.
                ad.setFullScreenContentCallback(new ContentCallback(REWARDED));
                // A newer load replaces any rewarded ad that is still held.
                rewardedAd = ad;
                AdMobPlugin.this.onAdLoaded(REWARDED);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                Log.d(TAG, "onAdLoadFailed " + REWARDED + " - " + error.getCode() + " - " + error.getMessage());
                isRewardedAdLoading = false;
                onAdLoadFailed(REWARDED);
            }
        }));
    }

    /**
     * Mirrors cacheRewarded for the interstitial ad, with its own loading flag and its own slot.
     */
    public void cacheInterstitial(JsCallContext ctx) throws JSONException {
        Log.d(TAG, "cacheInterstitial");
        if (isInterstitialAdLoading) {
            onAdAlreadyLoading(INTERSTITIAL);
            return;
        }
        isInterstitialAdLoading = true;
        runOnMainThread(() -> InterstitialAd.load(activity, interstitialAdId, new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                isInterstitialAdLoading = false;
                ad.setFullScreenContentCallback(new ContentCallback(INTERSTITIAL));
                interstitialAd = ad;
                AdMobPlugin.this.onAdLoaded(INTERSTITIAL);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                Log.d(TAG, "onAdLoadFailed " + INTERSTITIAL + " - " + error.getCode() + " - " + error.getMessage());
                isInterstitialAdLoading = false;
                onAdLoadFailed(INTERSTITIAL);
            }
        }));
    }

    /**
     * An AdMob ad shows once, so the loaded ad is dropped when shown and must be cached again.
     * Any other name, or no loaded ad, reports onAdDisplayFailed.
     */
    public void show(JsCallContext ctx, JSONObject data) throws JSONException {
        // getString throws JSONException when name is missing, before any flag changes.
        String adName = data.getString("name");
        Log.d(TAG, "show " + adName);

        // A second show while an ad is on screen is refused with onAdAlreadyRunning, and the
        // running ad keeps the flag.
        if (isAdRunning) {
            onAdAlreadyRunning(adName);
            return;
        }
        // Set before posting, so the flag is held from here until the content callback or the
        // fallback branch below clears it.
        isAdRunning = true;

        runOnMainThread(() -> {
            if (rewardedAd != null && REWARDED.equals(adName)) {
                RewardedAd ad = rewardedAd;
                // The slot is cleared before showing. For example, cache, show, dismiss, then show
                // again reports onAdDisplayFailed until the ad is cached again.
                rewardedAd = null;
                // The reward listener raises onUserRewarded separately from the displayed and
                // hidden events.
                ad.show(activity, reward -> onUserRewarded());
            } else if (interstitialAd != null && INTERSTITIAL.equals(adName)) {
                InterstitialAd ad = interstitialAd;
                interstitialAd = null;
                ad.show(activity);
            } else {
                // Reached for an unknown name, or for a known name with nothing loaded. The flag
                // is cleared here because no content callback will run.
                Log.d(TAG, "failed to show " + adName);
                isAdRunning = false;
                onAdDisplayFailed(adName);
            }
        });
    }

    /**
     * Attached to each loaded ad so its full-screen events are reported under the name it was
     * loaded as. Dismissal and a failed show both release isAdRunning.
     */
    private class ContentCallback extends FullScreenContentCallback {
        private final String name;

        ContentCallback(String name) {
            this.name = name;
        }

        @Override
        public void onAdShowedFullScreenContent() {
            Log.d(TAG, "onAdDisplayed - " + name);
            onAdDisplayed(name);
        }

        @Override
        public void onAdDismissedFullScreenContent() {
            Log.d(TAG, "onAdHidden - " + name);
            isAdRunning = false;
            onAdHidden(name);
        }

        @Override
        public void onAdFailedToShowFullScreenContent(AdError error) {
            Log.d(TAG, "onAdDisplayFailed - " + name + " - " + error.getCode() + " - " + error.getMessage());
            isAdRunning = false;
            onAdDisplayFailed(name);
        }
    }

    /**
     * Each helper raises a page event named AdMobPlugin. followed by the event, with an object
     * holding the ad name as its data.
     */
    private void onAdAlreadyRunning(String name) {
        onNativeEvent("AdMobPlugin.onAdAlreadyRunning", Utils.jsonOf("name", name));
    }

    private void onAdAlreadyLoading(String name) {
        onNativeEvent("AdMobPlugin.onAdAlreadyLoading", Utils.jsonOf("name", name));
    }

    private void onAdDisplayFailed(String name) {
        onNativeEvent("AdMobPlugin.onAdDisplayFailed", Utils.jsonOf("name", name));
    }

    private void onAdLoaded(String name) {
        onNativeEvent("AdMobPlugin.onAdLoaded", Utils.jsonOf("name", name));
    }

    private void onAdLoadFailed(String name) {
        onNativeEvent("AdMobPlugin.onAdLoadFailed", Utils.jsonOf("name", name));
    }

    private void onAdDisplayed(String name) {
        onNativeEvent("AdMobPlugin.onAdDisplayed", Utils.jsonOf("name", name));
    }

    private void onAdHidden(String name) {
        onNativeEvent("AdMobPlugin.onAdHidden", Utils.jsonOf("name", name));
    }

    private void onUserRewarded() {
        Log.d(TAG, "onUserRewarded");
        // Always reported under the rewarded name, because only the rewarded show passes a reward
        // listener.
        onNativeEvent("AdMobPlugin.onUserRewarded", Utils.jsonOf("name", REWARDED));
    }
}
