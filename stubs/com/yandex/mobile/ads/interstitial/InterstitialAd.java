// Stand-in for the Yandex Mobile Ads SDK: a loaded full-screen ad, shown once on the SDK's own screen until the activity resumes.
package com.yandex.mobile.ads.interstitial;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.yandex.mobile.ads.common.AdError;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.rewarded.Reward;
import com.yandex.mobile.ads.rewarded.RewardedAdEventListener;

public class InterstitialAd {
    /** The ad screen's intent; extras "adUnitId" and "adType". The ad closes when the activity resumes. */
    public static final String ACTION_SHOW_AD = "com.yandex.mobile.ads.SHOW_AD";

    private final Handler main = new Handler(Looper.getMainLooper());
    private final String adUnitId;
    private final boolean rewarded;
    private InterstitialAdEventListener listener;
    private boolean shown;

    protected InterstitialAd(String adUnitId, boolean rewarded) {
        this.adUnitId = adUnitId;
        this.rewarded = rewarded;
    }

    public void setAdEventListener(InterstitialAdEventListener listener) { this.listener = listener; }

    public void show(Activity activity) {
        if (shown) {
            main.post(() -> {
                if (listener != null) listener.onAdFailedToShow(new AdError("Ad already shown"));
            });
            return;
        }
        shown = true;
        String adType = rewarded ? "rewarded" : "interstitial";
        activity.startActivity(new Intent(ACTION_SHOW_AD).putExtra("adUnitId", adUnitId).putExtra("adType", adType));
        main.post(() -> {
            if (listener == null) return;
            listener.onAdShown();
            // Revenue here is fixed at 0.008 USD for rewarded and 0.004 USD for interstitial ads,
            // while the Yandex SDK reports what the served ad earned.
            listener.onAdImpression(new ImpressionData(adUnitId, adType, (rewarded ? 8.0 : 4.0) / 1000));
        });
        // The person closes the ad by returning to the activity
        activity.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity a) {
                // Dismissal here follows the host activity's next resume, not the person closing
                // the ad as in the Yandex SDK.
                a.unregisterActivityLifecycleCallbacks(this);
                main.post(() -> {
                    if (rewarded && listener instanceof RewardedAdEventListener)
                        ((RewardedAdEventListener) listener).onRewarded(new Reward(1, "reward"));
                    if (listener != null) listener.onAdDismissed();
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
