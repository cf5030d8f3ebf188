package com.telsaro.plugins;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.WebView;

import com.telsaro.AppActivity;
import com.telsaro.base.plugins.AndroidWebViewPlugin;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the current consent from the IAB TCF values that consent platforms keep in the app's
 * default SharedPreferences, and hands it to every registered listener. Not exposed to the page.
 */
public class ConsentPlugin extends AndroidWebViewPlugin {
    private static final String TAG = ConsentPlugin.class.getSimpleName();

    public interface ConsentUpdateListener {
        void onConsentUpdate(ConsentValue value);
    }

    public static class ConsentValue {
        public final boolean gdprApplies;
        public final boolean adPersonalization;
        public final boolean adUserData;

        public ConsentValue(boolean gdprApplies, boolean adPersonalization, boolean adUserData) {
            this.gdprApplies = gdprApplies;
            this.adPersonalization = adPersonalization;
            this.adUserData = adUserData;
        }
    }

    /**
     * Listeners run in the order they were registered. A listener added twice is called twice.
     */
    private final List<ConsentUpdateListener> listeners = new ArrayList<>();

    public ConsentPlugin(WebView webView, AppActivity activity) {
        super(webView, activity);
    }

    public void registerConsentUpdateListener(ConsentUpdateListener listener) {
        listeners.add(listener);
    }

    public void onConsentUpdate() {
        // Read fresh each time, so listeners get what the preferences hold at that moment.
        ConsentValue value = readConsent();
        Log.d(TAG, "onConsentUpdate gdprApplies - " + value.gdprApplies + ", adPersonalization - " + value.adPersonalization + ", adUserData - " + value.adUserData);
        for (ConsentUpdateListener listener : listeners) {
            listener.onConsentUpdate(value);
        }
    }

    /**
     * Where GDPR does not apply (or no platform has said it does), both signals are granted. Where
     * it applies they follow Google's mapping of TCF purposes: ad_user_data needs purposes 1 and
     * 7, ad_personalization purposes 3 and 4. No recorded answer counts as no consent.
     */
    private ConsentValue readConsent() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Any value other than 1, including a missing value, counts as GDPR not applying.
        boolean gdprApplies = prefs.getInt("IABTCF_gdprApplies", 0) == 1;
        // Empty when absent, so every hasPurpose check fails and no consent is granted.
        String purposes = prefs.getString("IABTCF_PurposeConsents", "");
        if (!gdprApplies) {
            return new ConsentValue(false, true, true);
        }
        return new ConsentValue(true,
                hasPurpose(purposes, 3) && hasPurpose(purposes, 4),
                hasPurpose(purposes, 1) && hasPurpose(purposes, 7));
    }

    // Purpose n is the n-th character of the consents string, '1' when consented
    private static boolean hasPurpose(String purposes, int n) {
        // Purposes are 1-based. For "1101", purpose 3 is charAt(2) = '0' and purpose 5 lies past
        // the end, so both are false.
        return purposes.length() >= n && purposes.charAt(n - 1) == '1';
    }
}
