// Stand-in for the Google Mobile Ads SDK: the SDK's own full-screen ad screen; an ad is over when the app's screen resumes.
package com.google.android.gms.ads;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class AdActivity extends Activity {
    /** Watches the activities of the current application; one per application. */
    private static Watcher watcher;

    /**
     * Starts the ad screen over host and returns true, or reports the failure and returns false.
     * When host resumes again the person has closed the ad: onClosed runs, then the dismissal.
     */
    public static boolean show(Activity host, FullScreenContentCallback callback, boolean shownBefore, Runnable onClosed) {
        FullScreenContentCallback cb = callback != null ? callback : new FullScreenContentCallback() {};
        Handler main = new Handler(Looper.getMainLooper());
        Application app = host.getApplication();
        if (watcher == null || watcher.app != app) {
            watcher = new Watcher(app);
            app.registerActivityLifecycleCallbacks(watcher);
        }
        if (shownBefore || watcher.host != null) {
            AdError error = shownBefore ? new AdError(1, "The ad has already been shown.") : new AdError(2, "Another ad is showing.");
            main.post(() -> cb.onAdFailedToShowFullScreenContent(error));
            return false;
        }
        watcher.host = host;
        watcher.callback = cb;
        watcher.onClosed = onClosed;
        host.startActivity(new Intent(host, AdActivity.class));
        main.post(cb::onAdShowedFullScreenContent);
        return true;
    }

    private static class Watcher implements Application.ActivityLifecycleCallbacks {
        final Application app;
        Activity host;
        FullScreenContentCallback callback;
        Runnable onClosed;

        Watcher(Application app) {
            this.app = app;
        }

        @Override
        public void onActivityResumed(Activity activity) {
            if (activity != host) {
                return;
            }
            host = null;
            onClosed.run();
            callback.onAdDismissedFullScreenContent();
        }

        @Override public void onActivityCreated(Activity activity, Bundle state) {}
        @Override public void onActivityStarted(Activity activity) {}
        @Override public void onActivityPaused(Activity activity) {}
        @Override public void onActivityStopped(Activity activity) {}
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
        @Override public void onActivityDestroyed(Activity activity) {}
    }
}
