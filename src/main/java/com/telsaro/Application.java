/*
 * Starts the Adjust attribution SDK when the application is created, but only if a token is
 * configured, and keeps its config so an attribution listener can be attached later. The
 * debug-mode flag from Utils chooses both the environment and the log level. A lifecycle callback
 * forwards each activity's resume and pause to Adjust.
 */
package com.telsaro;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnAttributionChangedListener;
import com.telsaro.base.BaseApplication;
import com.telsaro.base.Utils;

public class Application extends BaseApplication {
    private static final String TAG = Application.class.getSimpleName();
    /**
     * Stays null when no token is configured, and setOnAttributionChangedListener checks for that.
     */
    private AdjustConfig adjustConfig;

    @Override
    public void onCreate() {
        super.onCreate();
        initializeAdjust();
    }

    private void initializeAdjust() {
        String adjustToken = Utils.getAdjustToken(this);
        // An empty or null token skips all Adjust setup, including registering the lifecycle
        // callbacks.
        if (TextUtils.isEmpty(adjustToken)) {
            return;
        }
        // For example, debug mode true gives the sandbox environment with VERBOSE logging, while
        // false gives production with ERROR.
        String appEnvironment = Utils.getDebugMode(this) ? AdjustConfig.ENVIRONMENT_SANDBOX : AdjustConfig.ENVIRONMENT_PRODUCTION;

        adjustConfig = new AdjustConfig(this, adjustToken, appEnvironment);
        adjustConfig.setLogLevel(LogLevel.valueOf(Utils.getDebugMode(this) ? "VERBOSE" : "ERROR"));

        Adjust.initSdk(adjustConfig);
        // Registered only after initSdk, so resume and pause calls reach an initialized SDK.
        registerActivityLifecycleCallbacks(new AdjustLifecycleCallbacks());
    }

    public void setOnAttributionChangedListener(final OnAttributionChangedListener onAttributionChangedListener) {
        if (adjustConfig == null) {
            Log.d(TAG, "Empty adjust config error");
            return;
        }

        adjustConfig.setOnAttributionChangedListener(onAttributionChangedListener);
    }

    /**
     * Only resume and pause are forwarded, and the other callbacks do nothing.
     */
    private static final class AdjustLifecycleCallbacks implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityResumed(Activity activity) {
            Adjust.onResume();
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Adjust.onPause();
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

        @Override
        public void onActivityStarted(Activity activity) {}

        @Override
        public void onActivityStopped(Activity activity) {}

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

        @Override
        public void onActivityDestroyed(Activity activity) {}
    }
}
