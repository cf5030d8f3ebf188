/*
 * Answers the configuration interface with this build's debug flag and generated Android resource
 * IDs for the theme, main layout and web view.
 */
package org.cocos2dx.wordsoup;

import com.telsaro.base.IAppConfig;

public class WordsoupAppConfig implements IAppConfig {

    /**
     * Single shared instance that the activity returns.
     */
    public final static WordsoupAppConfig INSTANCE = new WordsoupAppConfig();

    @Override
    public boolean isDebug() {
        return BuildConfig.DEBUG;
    }

    @Override
    public int getAppTheme() {
        return R.style.AppTheme;
    }

    @Override
    public int getContentView() {
        return R.layout.activity_main;
    }

    @Override
    public int getWebViewId() {
        return R.id.webview;
    }
}
