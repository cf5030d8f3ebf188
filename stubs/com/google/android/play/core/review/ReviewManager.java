// Stand-in for Play In-App Review: opens the review sheet for result; the task completes when it closes.
package com.google.android.play.core.review;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class ReviewManager {
    /** The review sheet, started for result with the extra packageName (the app to review). */
    public static final String ACTION_REVIEW_SHEET = "com.google.android.play.core.review.REVIEW_SHEET";

    public Task<ReviewInfo> requestReviewFlow() {
        TaskCompletionSource<ReviewInfo> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> source.setResult(new ReviewInfo()));
        return source.getTask();
    }

    /** Completes however the sheet closes: the API does not tell whether a review was left. */
    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        Intent intent = new Intent(ACTION_REVIEW_SHEET).putExtra("packageName", activity.getPackageName());
        activity.runOnUiThread(() -> {
            Sheet sheet = new Sheet();
            sheet.source = source;
            activity.getFragmentManager().beginTransaction().add(sheet, null).commitNow();
            // Always opens the sheet; Play may show no sheet at all once its quota is used.
            sheet.startActivityForResult(intent, 1);
        });
        return source.getTask();
    }

    /** A headless fragment that starts the review sheet for result and hears it close. */
    public static class Sheet extends Fragment {
        private TaskCompletionSource<Void> source;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (source != null) source.trySetResult(null);
        }
    }
}
