// Stand-in for the Yandex Mobile Ads SDK: a loaded rewarded ad; the reward comes when the person closes it.
package com.yandex.mobile.ads.rewarded;

import com.yandex.mobile.ads.interstitial.InterstitialAd;

public class RewardedAd extends InterstitialAd {
    RewardedAd(String adUnitId) { super(adUnitId, true); }
}
