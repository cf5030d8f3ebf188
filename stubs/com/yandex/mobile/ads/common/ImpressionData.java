// Stand-in for the Yandex Mobile Ads SDK: impression data, raw JSON built from the shown ad.
package com.yandex.mobile.ads.common;

import org.json.JSONObject;

public class ImpressionData {
    private final String rawData;

    public ImpressionData(String adUnitId, String adType, double revenueUsd) {
        rawData = "{\"adUnitId\":" + JSONObject.quote(adUnitId) + ",\"adType\":\"" + adType
                + "\",\"currency\":\"USD\",\"revenueUSD\":" + revenueUsd + "}";
    }

    public String getRawData() { return rawData; }
}
