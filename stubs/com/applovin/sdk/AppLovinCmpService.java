// Stand-in for the AppLovin MAX SDK: the consent (CMP) service; completes on the main looper, errs before initialize.
package com.applovin.sdk;

import android.app.Activity;

public class AppLovinCmpService {
    public interface OnCompletedListener {
        void onCompleted(AppLovinCmpError error);
    }

    private final AppLovinSdk sdk;

    AppLovinCmpService(AppLovinSdk sdk) { this.sdk = sdk; }

    /**
     * Shows no consent form and only completes.
     */
    public void showCmpForExistingUser(Activity activity, OnCompletedListener listener) {
        sdk.main.post(() -> listener.onCompleted(sdk.isInitialized() ? null : new AppLovinCmpError("SDK not initialized")));
    }
}
