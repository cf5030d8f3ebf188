// Stand-in for the AppLovin MAX SDK: SDK settings (terms and privacy policy flow).
package com.applovin.sdk;

import android.net.Uri;

public class AppLovinSdkSettings {
    /**
     * These settings are only stored and never read here, while the real SDK uses them for its
     * consent flow.
     */
    public static class TermsAndPrivacyPolicyFlowSettings {
        private boolean enabled;
        private Uri privacyPolicyUri;
        private Uri termsOfServiceUri;

        public void setEnabled(boolean enabled) { this.enabled = enabled; }
        public void setPrivacyPolicyUri(Uri uri) { privacyPolicyUri = uri; }
        public void setTermsOfServiceUri(Uri uri) { termsOfServiceUri = uri; }
    }

    private final TermsAndPrivacyPolicyFlowSettings termsFlow = new TermsAndPrivacyPolicyFlowSettings();

    public TermsAndPrivacyPolicyFlowSettings getTermsAndPrivacyPolicyFlowSettings() { return termsFlow; }
}
