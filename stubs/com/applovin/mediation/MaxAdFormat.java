// Stand-in for the AppLovin MAX SDK: ad formats, each with a fixed CPM (USD) used as the ad's price.
package com.applovin.mediation;

import android.app.Activity;
import android.util.DisplayMetrics;

import com.applovin.sdk.AppLovinSdkUtils;

public class MaxAdFormat {
    public static final MaxAdFormat BANNER = new MaxAdFormat("BANNER", 0.5);
    public static final MaxAdFormat INTERSTITIAL = new MaxAdFormat("INTER", 4.0);
    public static final MaxAdFormat REWARDED = new MaxAdFormat("REWARDED", 8.0);

    private final String label;
    final double cpm;

    private MaxAdFormat(String label, double cpm) {
        this.label = label;
        this.cpm = cpm;
    }

    public String getLabel() { return label; }

    // Size in dp for the activity's width: 50 high below 728 dp wide, else 90
    public AppLovinSdkUtils.Size getAdaptiveSize(Activity activity) {
        DisplayMetrics m = activity.getResources().getDisplayMetrics();
        int width = Math.round(m.widthPixels / m.density);
        return new AppLovinSdkUtils.Size(width, width < 728 ? 50 : 90);
    }
}
