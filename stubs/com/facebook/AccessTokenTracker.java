// Stand-in for the Facebook SDK: hears of access token changes from construction until stopTracking().
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public abstract class AccessTokenTracker {
    private static final List<AccessTokenTracker> trackers = new ArrayList<>();

    /**
     * The constructor has no SDK-initialized check, unlike the real one, which throws when the SDK
     * is not initialized.
     */
    public AccessTokenTracker() {
        synchronized (trackers) {
            trackers.add(this);
        }
    }

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

    public void stopTracking() {
        synchronized (trackers) {
            trackers.remove(this);
        }
    }

    static void notifyTrackers(AccessToken oldToken, AccessToken newToken) {
        new Handler(Looper.getMainLooper()).post(() -> {
            List<AccessTokenTracker> copy;
            synchronized (trackers) {
                copy = new ArrayList<>(trackers);
            }
            for (AccessTokenTracker tracker : copy) {
                tracker.onCurrentAccessTokenChanged(oldToken, newToken);
            }
        });
    }
}
