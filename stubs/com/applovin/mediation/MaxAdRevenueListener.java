// Stand-in for the AppLovin MAX SDK: called once an ad is on screen, with its revenue.
package com.applovin.mediation;

public interface MaxAdRevenueListener {
    void onAdRevenuePaid(MaxAd ad);
}
