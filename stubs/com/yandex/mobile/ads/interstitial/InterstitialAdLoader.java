// Stand-in for the Yandex Mobile Ads SDK: loads interstitials on the main looper; an empty ad unit id fails.
package com.yandex.mobile.ads.interstitial;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.yandex.mobile.ads.common.AdRequestConfiguration;
import com.yandex.mobile.ads.common.AdRequestError;

public class InterstitialAdLoader {
    private final Handler main = new Handler(Looper.getMainLooper());
    private InterstitialAdLoadListener listener;

    public InterstitialAdLoader(Context context) {}

    public void setAdLoadListener(InterstitialAdLoadListener listener) { this.listener = listener; }

    public void loadAd(AdRequestConfiguration configuration) {
        String adUnitId = configuration.getAdUnitId();
        main.post(() -> {
            if (listener == null) return;
            // Any non-empty id loads here; the Yandex SDK can also fail on network errors or no
            // fill.
            if (TextUtils.isEmpty(adUnitId)) listener.onAdFailedToLoad(new AdRequestError(2, "Empty ad unit id"));
            else listener.onAdLoaded(new InterstitialAd(adUnitId, false));
        });
    }
}
