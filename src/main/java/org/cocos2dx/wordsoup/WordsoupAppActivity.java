/*
 * Supplies the shared activity base with this app's single configuration instance through
 * getAppConfig.
 */
package org.cocos2dx.wordsoup;

import com.telsaro.android.AndroidAppActivity;
import com.telsaro.base.IAppConfig;

public class WordsoupAppActivity extends AndroidAppActivity{

    @Override
    public IAppConfig getAppConfig() {
        return WordsoupAppConfig.INSTANCE;
    }
}
