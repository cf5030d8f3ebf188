// Stand-in for the Play Install Referrer library: answers the referrer the installer recorded for this app.
package com.android.installreferrer.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

public class InstallReferrerClient {
    public @interface InstallReferrerResponse {
        int OK = 0;
        int FEATURE_NOT_SUPPORTED = 2;
    }

    private final Context context;
    private boolean ready;

    private InstallReferrerClient(Context context) {
        this.context = context;
    }

    /**
     * The installer's part, played by a test or the host: records the referrer this app was
     * installed with. Until one is recorded the app has no install referrer (FEATURE_NOT_SUPPORTED).
     */
    public static void recordInstallReferrer(Context context, String referrer) {
        store(context).edit().putString("referrer", referrer).apply();
    }

    private static SharedPreferences store(Context context) {
        return context.getSharedPreferences("com.android.installreferrer", Context.MODE_PRIVATE);
    }

    public static Builder newBuilder(Context context) {
        return new Builder(new InstallReferrerClient(context.getApplicationContext()));
    }

    public static final class Builder {
        private final InstallReferrerClient client;

        private Builder(InstallReferrerClient client) {
            this.client = client;
        }

        public InstallReferrerClient build() {
            return client;
        }
    }

    /**
     * This stub never calls onInstallReferrerServiceDisconnected, which the library calls when its
     * referrer service connection drops.
     */
    public void startConnection(InstallReferrerStateListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            ready = store(context).contains("referrer");
            listener.onInstallReferrerSetupFinished(ready ? InstallReferrerResponse.OK : InstallReferrerResponse.FEATURE_NOT_SUPPORTED);
        });
    }

    public ReferrerDetails getInstallReferrer() throws RemoteException {
        if (!ready) throw new IllegalStateException("not connected");
        return new ReferrerDetails(store(context).getString("referrer", null));
    }

    public void endConnection() {
        ready = false;
    }
}
