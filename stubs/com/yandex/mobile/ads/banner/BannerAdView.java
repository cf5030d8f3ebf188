// Stand-in for the Yandex Mobile Ads SDK: banner view; loads on the main looper, impression once on screen.
package com.yandex.mobile.ads.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.FrameLayout;

import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;

public class BannerAdView extends FrameLayout {
    private final Handler main = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private BannerAdSize adSize;
    private BannerAdEventListener listener;
    private boolean unseen;

    public BannerAdView(Context context) { super(context); }

    public void setAdSize(BannerAdSize size) { adSize = size; }
    public void setAdUnitId(String id) { adUnitId = id; }
    public void setBannerAdEventListener(BannerAdEventListener listener) { this.listener = listener; }

    public void loadAd(AdRequest request) {
        main.post(() -> {
            if (listener == null) return;
            // This stub fails only on a missing unit id or size, while the Yandex SDK also fails
            // on network errors or when no ad is served.
            if (TextUtils.isEmpty(adUnitId) || adSize == null) {
                listener.onAdFailedToLoad(new AdRequestError(2, "Empty ad unit id or no ad size"));
                return;
            }
            unseen = true;
            listener.onAdLoaded();
            impress();
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        main.post(this::impress);
    }

    private void impress() {
        if (unseen && isAttachedToWindow() && listener != null) {
            unseen = false;
            // Revenue is a fixed value here, not what the served ad earned.
            listener.onImpression(new ImpressionData(adUnitId, "banner", 0.5 / 1000));
        }
    }

    public void destroy() {
        main.removeCallbacksAndMessages(null);
        listener = null;
    }
}
