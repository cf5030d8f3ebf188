// Stand-in for the Yandex Mobile Ads SDK: rewarded ad events.
package com.yandex.mobile.ads.rewarded;

import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener;

public interface RewardedAdEventListener extends InterstitialAdEventListener {
    void onRewarded(Reward reward);
}
