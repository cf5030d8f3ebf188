// Stand-in for Firebase Crashlytics: recorded exceptions are logged and kept instead of sent.
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    /** The stand-in's record of recorded exceptions, oldest first. */
    private static final List<Throwable> recordedExceptions = Collections.synchronizedList(new ArrayList<>());

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    /** Stand-in only: what was recorded; tests may read and clear it. */
    public static List<Throwable> getRecordedExceptions() {
        return recordedExceptions;
    }

    public void recordException(Throwable throwable) {
        if (throwable == null) {
            Log.w(TAG, "recordException: null ignored");
            return;
        }
        Log.e(TAG, "recordException", throwable);
        recordedExceptions.add(throwable);
    }
}
