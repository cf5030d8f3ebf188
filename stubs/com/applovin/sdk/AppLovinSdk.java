// Stand-in for the AppLovin MAX SDK: the SDK singleton; initializes on the main looper, opens its debugger screen.
package com.applovin.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class AppLovinSdk {
    /** The mediation debugger screen's intent. */
    public static final String ACTION_MEDIATION_DEBUGGER = "com.applovin.sdk.MEDIATION_DEBUGGER";

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    private static AppLovinSdk instance;

    final Handler main = new Handler(Looper.getMainLooper());
    private final AppLovinSdkSettings settings = new AppLovinSdkSettings();
    private final AppLovinCmpService cmpService = new AppLovinCmpService(this);
    private Context context;
    private boolean initialized;

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) instance = new AppLovinSdk();
        instance.context = context;
        return instance;
    }

    public AppLovinSdkSettings getSettings() { return settings; }
    public AppLovinCmpService getCmpService() { return cmpService; }
    public boolean isInitialized() { return initialized; }

    public void initialize(AppLovinSdkInitializationConfiguration configuration, SdkInitializationListener listener) {
        // Initialization always succeeds on the next main-looper turn and ignores the
        // configuration, while the real SDK first contacts its servers.
        main.post(() -> {
            initialized = true;
            if (listener != null) listener.onSdkInitialized(new AppLovinSdkConfiguration());
        });
    }

    public void showMediationDebugger() {
        context.startActivity(new Intent(ACTION_MEDIATION_DEBUGGER).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
