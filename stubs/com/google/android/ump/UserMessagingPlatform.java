// Stand-in for Google UMP: shows the consent form as a screen started for a result; the answer is recorded as IAB TCF values.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

public class UserMessagingPlatform {
    /** The form screen's action. It answers RESULT_OK with the extra IABTCF_PurposeConsents: '0'/'1' per purpose, purpose 1 first. */
    public static final String ACTION_CONSENT_FORM = "com.google.android.ump.CONSENT_FORM";

    private static final String FORM_TAG = "com.google.android.ump.ConsentForm";

    public static ConsentInformation getConsentInformation(Context context) {
        return new ConsentInformation(context);
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        Handler main = new Handler(Looper.getMainLooper());
        if (!getConsentInformation(activity).isFormRequired()) {
            main.post(() -> listener.onConsentFormDismissed(null));
            return;
        }
        // This stub needs a FragmentActivity and throws ClassCastException for a plain Activity,
        // which the real UMP method accepts.
        FragmentManager fragments = ((FragmentActivity) activity).getSupportFragmentManager();
        if (fragments.findFragmentByTag(FORM_TAG) != null) {
            main.post(() -> listener.onConsentFormDismissed(new FormError(3, "The consent form is already showing.")));
            return;
        }
        FormFragment form = new FormFragment();
        form.listener = listener;
        fragments.beginTransaction().add(form, FORM_TAG).commitNowAllowingStateLoss();
        form.startActivityForResult(new Intent(ACTION_CONSENT_FORM), 1);
    }

    /** Headless fragment through which the form screen's result comes back. */
    public static class FormFragment extends Fragment {
        ConsentForm.OnConsentFormDismissedListener listener;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            String answer = data != null ? data.getStringExtra(ConsentInformation.PURPOSE_CONSENTS) : null;
            // Closing the form without an answer records nothing, so the form stays required.
            if (resultCode == Activity.RESULT_OK && answer != null && answer.matches("[01]+")) {
                PreferenceManager.getDefaultSharedPreferences(requireContext()).edit()
                        .putString(ConsentInformation.PURPOSE_CONSENTS, answer).apply();
            }
            requireFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (listener != null) {
                listener.onConsentFormDismissed(null);
            }
        }
    }
}
