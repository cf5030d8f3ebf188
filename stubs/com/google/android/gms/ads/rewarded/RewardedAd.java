// Stand-in for the Google Mobile Ads SDK: a rewarded ad; the reward is earned by watching it for REWARD_AFTER_MS.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.ads.AdActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd {
    /** The person earns the reward by keeping the ad open this long before closing it. */
    private static final long REWARD_AFTER_MS = 30_000;

    private FullScreenContentCallback callback;
    private boolean shown;

    /** Loads only ids in the AdMob ad unit form, ca-app-pub-<16 digits>/<10 digits>. */
    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback loadCallback) {
        Handler main = new Handler(Looper.getMainLooper());
        if (adUnitId == null || !adUnitId.matches("ca-app-pub-\\d{16}/\\d{10}")) {
            main.post(() -> loadCallback.onAdFailedToLoad(new LoadAdError(1, "Invalid ad unit id: '" + adUnitId + "'")));
        } else {
            main.post(() -> loadCallback.onAdLoaded(new RewardedAd()));
        }
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        long start = SystemClock.elapsedRealtime();
        shown |= AdActivity.show(activity, callback, shown, () -> {
            // Here the reward depends only on how long the ad stayed open; the SDK grants it when
            // the ad itself reports it earned.
            if (SystemClock.elapsedRealtime() - start >= REWARD_AFTER_MS) {
                listener.onUserEarnedReward(new RewardItem() {});
            }
        });
    }
}
