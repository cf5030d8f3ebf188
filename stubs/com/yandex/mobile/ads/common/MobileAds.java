// Stand-in for the Yandex Mobile Ads SDK: opens the SDK's debug panel screen.
package com.yandex.mobile.ads.common;

import android.content.Context;
import android.content.Intent;

public class MobileAds {
    /** The debug panel screen's intent. */
    public static final String ACTION_DEBUG_PANEL = "com.yandex.mobile.ads.DEBUG_PANEL";

    public static void showDebugPanel(Context context) {
        context.startActivity(new Intent(ACTION_DEBUG_PANEL).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
