package com.telsaro.base;

/**
 * What an app build tells the shared activity: its debug flag, theme, layout and web view id.
 */
public interface IAppConfig {
    boolean isDebug();

    /**
     * Theme, layout and web view are all given as Android resource ids.
     */
    int getAppTheme();

    int getContentView();

    int getWebViewId();
}
