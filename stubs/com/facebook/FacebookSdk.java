// Stand-in for the Facebook SDK: initialised once it has the app context and the app id meta-data is set.
package com.facebook;

import android.app.ActivityThread;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

public final class FacebookSdk {
    private static Context appContext;

    private FacebookSdk() {
    }

    public static synchronized boolean isInitialized() {
        return getApplicationContext() != null && !TextUtils.isEmpty(getApplicationId());
    }

    /** The app id from the manifest meta-data, or null. */
    public static synchronized String getApplicationId() {
        if (getApplicationContext() == null) {
            return null;
        }
        try {
            Bundle metaData = appContext.getPackageManager()
                .getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData != null ? metaData.getString("com.facebook.sdk.ApplicationId") : null;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The SDK starts with the app, as the real one does at process start. A new application
     * context loads the access token that context kept.
     */
    static synchronized Context getApplicationContext() {
        // Gives null when no application is running, whereas the SDK throws when it is not
        // initialized.
        Context app = ActivityThread.currentApplication();
        if (app != null && app != appContext) {
            appContext = app;
            AccessToken.load(app);
        }
        return appContext;
    }
}
