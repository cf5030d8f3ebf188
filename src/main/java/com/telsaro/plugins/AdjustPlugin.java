/*
 * Forwards consent, purchase, event and ad-revenue data from JavaScript to the Adjust SDK and
 * sends Adjust attribution back. The constructor registers this object as the activity's consent
 * listener and as the application's attribution listener. Consent changes become
 * third-party-sharing updates, and each attribution change is cached and pushed to JavaScript as a
 * native event. getAttribution answers from that cache and fails until the first attribution
 * arrives.
 */
package com.telsaro.plugins;

import android.util.Log;
import android.webkit.WebView;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAdRevenue;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.AdjustThirdPartySharing;
import com.adjust.sdk.OnAttributionChangedListener;
import com.telsaro.AppActivity;
import com.telsaro.Application;
import com.telsaro.base.BaseApplication;
import com.telsaro.base.Utils;
import com.telsaro.base.plugins.AndroidWebViewPlugin;
import com.telsaro.base.plugins.JsCallContext;

import org.json.JSONException;
import org.json.JSONObject;

public class AdjustPlugin extends AndroidWebViewPlugin implements ConsentPlugin.ConsentUpdateListener, OnAttributionChangedListener {

    private static final String TAG = AdjustPlugin.class.getSimpleName();

    /**
     * Latest attribution from onAttributionChanged; it stays null until the first callback, and
     * getAttribution reports that as a failure.
     */
    private AdjustAttribution attribution;

    public AdjustPlugin(WebView webView, AppActivity activity) {
        super(webView, activity);

        activity.registerConsentUpdateListener(this);
        ((Application) BaseApplication.getInstance()).setOnAttributionChangedListener(this);
    }

    @Override
    public void onConsentUpdate(ConsentPlugin.ConsentValue value) {
        Log.d(TAG, "onUpdateConsent" + " gdprApplies - " + value.gdprApplies + ", adPersonalization - " + value.adPersonalization + ", adUserData - " + value.adUserData);
        AdjustThirdPartySharing adjustThirdPartySharing = new AdjustThirdPartySharing(null);
        adjustThirdPartySharing.addGranularOption("google_dma", "eea", value.gdprApplies ? "1" : "0");
        adjustThirdPartySharing.addGranularOption("google_dma", "ad_personalization", value.adPersonalization ? "1" : "0");
        adjustThirdPartySharing.addGranularOption("google_dma", "ad_user_data", value.adUserData ? "1" : "0");

        Adjust.trackThirdPartySharing(adjustThirdPartySharing);
    }

    public void logPurchase(JsCallContext jsCallContext, JSONObject params) throws JSONException {
        // eventToken, transactionID, currency and amount are all required, since getString and
        // getDouble throw JSONException when a key is absent; the transaction id becomes the
        // event's order id.
        String eventToken = params.getString("eventToken");
        String transactionID = params.getString("transactionID");
        String currency = params.getString("currency");
        float amount = (float)params.getDouble("amount");

        AdjustEvent event = new AdjustEvent(eventToken);
        event.setRevenue(amount, currency);
        event.setOrderId(transactionID);
        Adjust.trackEvent(event);

        Log.d(TAG, "logPurchase " + eventToken + " " + amount + " " + currency + " " + transactionID);
    }

    public void logEvent(JsCallContext jsCallContext, JSONObject params) throws JSONException {
        String eventToken = params.getString("eventToken");
        AdjustEvent event = new AdjustEvent(eventToken);
        Adjust.trackEvent(event);

        Log.d(TAG, "logEvent " + eventToken);
    }

    public void logAdRevenue(JsCallContext jsCallContext, JSONObject params) throws JSONException{
        double revenue = params.getDouble("revenue");

        // revenue is required, but source falls back to ad_mob when absent.
        String source = params.optString("source", "ad_mob");
        // Sources that no case matches keep this default, so e.g. "unity" is reported as
        // admob_sdk.
        String adSource = "admob_sdk";
        switch (source) {
            case "app_lovin":
                adSource = "applovin_max_sdk";
                break;
            case "yandex_app_ads":
                adSource = "publisher_sdk";
                break;
            case "ad_mob":
                adSource = "admob_sdk";
                break;
        }

        AdjustAdRevenue adRevenue = new AdjustAdRevenue(adSource);
        // Revenue is always tagged as USD.
        adRevenue.setRevenue(revenue, "USD");
        Adjust.trackAdRevenue(adRevenue);

        Log.d(TAG, "logAdRevenue " + adSource + " - " + revenue);
    }

    @Override
    public void onAttributionChanged(AdjustAttribution attribution) {
        Log.d(TAG, "onAttributionChanged " + attribution);
        this.attribution = attribution;

        onNativeEvent("AdjustPlugin.onAttributionChanged", getAttributionJson());
    }

    public void getAttribution(JsCallContext jsCallContext) throws JSONException {
        if (this.attribution != null) {
            callJSCallback(jsCallContext, CODE_SUCCEED, getAttributionJson());
        } else {
            Log.d(TAG, "empty attribution");
            callJSCallback(jsCallContext, CODE_FAILED);
        }
    }

    /**
     * Missing or organic attribution (compared case-insensitively) gives an empty network and
     * channel; otherwise channel comes from the campaign, e.g. network X with campaign Y gives
     * network X and channel Y.
     */
    private JSONObject getAttributionJson() {
        Log.d(TAG, "getAttribution " + attribution);

        String network = "";
        String channel = "";
        if (attribution != null && !"organic".equalsIgnoreCase(attribution.network)) {
            network = attribution.network;
            channel = attribution.campaign;
        }

        return Utils.jsonOf("network", network, "channel", channel);
    }
}
