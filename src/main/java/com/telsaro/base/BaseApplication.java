package com.telsaro.base;

import android.app.Application;

/**
 * Application that keeps itself reachable from code that has no context of its own.
 */
public class BaseApplication extends Application {
    private static BaseApplication instance;

    @Override
    public void onCreate() {
        // Set before super.onCreate(), so getInstance() already returns this app for anything
        // startup reaches.
        instance = this;
        super.onCreate();
    }

    public static BaseApplication getInstance() {
        return instance;
    }
}
