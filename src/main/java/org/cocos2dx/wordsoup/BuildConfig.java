package org.cocos2dx.wordsoup;

public final class BuildConfig {
    public final static boolean DEBUG = false;
    public final static String APPLICATION_ID = "org.cocos2dx.wordsoup";
    public final static String BUILD_TYPE = "release";
    public final static String VERSION_NAME = "1.457.7";
    public final static int VERSION_CODE = 10457072;
}
