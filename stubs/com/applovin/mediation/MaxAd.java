// Stand-in for the AppLovin MAX SDK: a loaded ad; its revenue is its format's CPM / 1000.
package com.applovin.mediation;

public class MaxAd {
    private final String adUnitId;
    private final MaxAdFormat format;

    public MaxAd(String adUnitId, MaxAdFormat format) {
        this.adUnitId = adUnitId;
        this.format = format;
    }

    public String getAdUnitId() { return adUnitId; }
    public String getNetworkName() { return "AppLovin"; }
    public String getPlacement() { return null; }
    public String getCreativeId() { return format.getLabel() + "-" + Integer.toHexString(adUnitId.hashCode()); }
    public String getDspName() { return null; }
    /**
     * The price is fixed at the format's CPM / 1000, so a banner gives 0.0005; the real SDK
     * reports actual revenue.
     */
    public double getRevenue() { return format.cpm / 1000; }

    @Override
    public String toString() {
        return "MaxAd{adUnitId=" + adUnitId + ", format=" + format.getLabel() + ", revenue=" + getRevenue() + "}";
    }
}
