// Stand-in for the AppLovin MAX SDK: full-screen ad shown on the SDK's own screen until the activity resumes.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

public class MaxInterstitialAd {
    /** The ad screen's intent; extras "adUnitId" and "format". The ad closes when the activity resumes. */
    public static final String ACTION_SHOW_AD = "com.applovin.mediation.SHOW_AD";

    private final Handler main = new Handler(Looper.getMainLooper());
    private final String adUnitId;
    private final Activity activity;
    private final MaxAdFormat format;
    private MaxAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private MaxAd ad;

    public MaxInterstitialAd(String adUnitId, Activity activity) {
        this(adUnitId, activity, MaxAdFormat.INTERSTITIAL);
    }

    MaxInterstitialAd(String adUnitId, Activity activity, MaxAdFormat format) {
        this.adUnitId = adUnitId;
        this.activity = activity;
        this.format = format;
    }

    public void setListener(MaxAdListener listener) { this.listener = listener; }
    public void setRevenueListener(MaxAdRevenueListener listener) { revenueListener = listener; }
    public boolean isReady() { return ad != null; }

    public void loadAd() {
        main.post(() -> {
            ad = TextUtils.isEmpty(adUnitId) ? null : new MaxAd(adUnitId, format);
            if (listener == null) return;
            if (ad == null) listener.onAdLoadFailed(adUnitId, new MaxError(-5001, "Empty ad unit id"));
            else listener.onAdLoaded(ad);
        });
    }

    public void showAd() {
        MaxAd shown = ad;
        ad = null;
        if (shown == null) {
            main.post(() -> {
                if (listener != null) listener.onAdDisplayFailed(new MaxAd(adUnitId, format), new MaxError(-24, "Ad not ready"));
            });
            return;
        }
        // Showing only starts an activity for ACTION_SHOW_AD, which the host must provide or
        // startActivity fails, whereas the real SDK opens its own ad screen.
        activity.startActivity(new Intent(ACTION_SHOW_AD).putExtra("adUnitId", adUnitId).putExtra("format", format.getLabel()));
        main.post(() -> {
            if (listener != null) listener.onAdDisplayed(shown);
            if (revenueListener != null) revenueListener.onAdRevenuePaid(shown);
        });
        // The person closes the ad by returning to the activity
        activity.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity a) {
                a.unregisterActivityLifecycleCallbacks(this);
                main.post(() -> {
                    // The reward is always 1 of "reward" and comes only once the activity resumes,
                    // while the real SDK takes the reward from the ad unit.
                    if (format == MaxAdFormat.REWARDED && listener instanceof MaxRewardedAdListener)
                        ((MaxRewardedAdListener) listener).onUserRewarded(shown, new MaxReward("reward", 1));
                    if (listener != null) listener.onAdHidden(shown);
                });
            }

            @Override public void onActivityCreated(Activity a, Bundle b) {}
            @Override public void onActivityStarted(Activity a) {}
            @Override public void onActivityPaused(Activity a) {}
            @Override public void onActivityStopped(Activity a) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            @Override public void onActivityDestroyed(Activity a) {}
        });
    }
}
