// Stand-in for the AppLovin MAX SDK: banner view; loads on the main looper, pays revenue once on screen.
package com.applovin.mediation.ads;

import android.app.ActivityThread;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxAdViewConfiguration;
import com.applovin.mediation.MaxError;

public class MaxAdView extends FrameLayout {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final String adUnitId;
    private MaxAdViewAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private MaxAd unpaid;

    // The SDK keeps the application context; the stand-in takes the running application's
    public MaxAdView(String adUnitId, MaxAdViewConfiguration configuration) {
        super(ActivityThread.currentApplication());
        // The configuration argument is ignored here, while the real SDK applies it, for example
        // the adaptive banner type.
        this.adUnitId = adUnitId;
    }

    public void setListener(MaxAdViewAdListener listener) { this.listener = listener; }
    public void setRevenueListener(MaxAdRevenueListener listener) { revenueListener = listener; }

    public void loadAd() {
        main.post(() -> {
            if (listener == null) return;
            if (TextUtils.isEmpty(adUnitId)) {
                listener.onAdLoadFailed(adUnitId, new MaxError(-5001, "Empty ad unit id"));
                return;
            }
            // Each loadAd call makes one ad at once, with no network and no auto-refresh, unlike
            // real MAX banners, which refresh on their own.
            unpaid = new MaxAd(adUnitId, MaxAdFormat.BANNER);
            listener.onAdLoaded(unpaid);
            pay();
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        main.post(this::pay);
    }

    private void pay() {
        if (unpaid != null && isAttachedToWindow() && revenueListener != null) {
            revenueListener.onAdRevenuePaid(unpaid);
            unpaid = null;
        }
    }

    public void destroy() {
        main.removeCallbacksAndMessages(null);
        listener = null;
        revenueListener = null;
    }
}
