/*
 * Asks Google Play's in-app review API for review info, then launches the review flow with it. The
 * page gets one callback. A failed request answers CODE_FAILED. Once the flow is launched, its
 * completion answers CODE_SUCCEED without the launch task's success being checked.
 */
package com.telsaro.plugins;

import android.util.Log;
import android.webkit.WebView;

import com.telsaro.base.BaseAppActivity;
import com.telsaro.base.plugins.AndroidWebViewPlugin;
import com.telsaro.base.plugins.JsCallContext;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

public class ReviewPlugin extends AndroidWebViewPlugin {
    private static final String TAG = "ReviewPlugin";

    public ReviewPlugin(WebView webView, BaseAppActivity activity) {
        super(webView, activity);
    }

    public void requestReview(JsCallContext ctx) {
        Log.d(TAG, "requestReview - start");

        // A new manager is made for each call. The two tasks run one after the other because
        // launchReviewFlow needs the ReviewInfo from the first.
        ReviewManager manager = ReviewManagerFactory.create(activity);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(reviewInfoTask -> {
            Log.d(TAG, "requestReview - finish");

            if (reviewInfoTask.isSuccessful()) {
                ReviewInfo reviewInfo = reviewInfoTask.getResult();

                Log.d(TAG, "launchReviewFlow - start");
                Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
                flow.addOnCompleteListener(task -> {
                    Log.d(TAG, "launchReviewFlow - finish");
                    callJSCallback(ctx, CODE_SUCCEED);
                });
            } else {
                callJSCallback(ctx, CODE_FAILED);
            }
        });
    }
}
