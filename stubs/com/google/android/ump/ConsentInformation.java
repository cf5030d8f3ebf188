// Stand-in for Google UMP: decides from the device's country whether GDPR applies and records it as IAB TCF values.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.List;

public class ConsentInformation {
    static final String GDPR_APPLIES = "IABTCF_gdprApplies";
    static final String PURPOSE_CONSENTS = "IABTCF_PurposeConsents";

    /** EU, EEA, UK and Switzerland: the countries where the consent form is asked. */
    private static final List<String> GDPR_COUNTRIES = Arrays.asList(("AT BE BG CY CZ DE DK EE ES FI FR GR HR HU IE IT "
            + "LT LU LV MT NL PL PT RO SE SI SK IS LI NO GB CH").split(" "));

    private final SharedPreferences prefs;

    ConsentInformation(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    /** The device's country is the country of its configured locale. */
    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
            OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure) {
        // Here the locale's country decides; UMP decides from the device's location as Google's
        // servers see it, and its update can fail.
        String country = activity.getResources().getConfiguration().getLocales().get(0).getCountry();
        prefs.edit().putInt(GDPR_APPLIES, GDPR_COUNTRIES.contains(country) ? 1 : 0).apply();
        new Handler(Looper.getMainLooper()).post(onSuccess::onConsentInfoUpdateSuccess);
    }

    /** The form is required where GDPR applies and the person has not answered it yet. */
    boolean isFormRequired() {
        return prefs.getInt(GDPR_APPLIES, 0) == 1 && !prefs.contains(PURPOSE_CONSENTS);
    }
}
