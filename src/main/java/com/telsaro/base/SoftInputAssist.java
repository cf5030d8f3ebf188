/*
 * Keeps the activity's root view sized to the window's visible display frame, which shrinks when,
 * for example, the soft keyboard covers part of the window. A global layout listener, added in
 * onResume and removed in onPause, compares the frame height with the last one seen. On a change
 * it sets the root view's height and bounds and passes the frame to registered listeners.
 * onDestroy drops the views, so later layout callbacks return early.
 */
package com.telsaro.base;

import android.app.Activity;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SoftInputAssist {
    private static final String TAG = SoftInputAssist.class.getSimpleName();

    private ViewTreeObserver.OnGlobalLayoutListener listener = () -> possiblyResizeChildOfContent();
    private Rect contentAreaOfWindowBounds = new Rect();
    /**
     * Starts at 0, so the first layout pass with a non-zero height always applies the frame.
     */
    private int usableHeightPrevious = 0;

    private List<OnDisplayFrameUpdateListener> listeners = new ArrayList<>();

    private ViewGroup contentContainer;
    private View rootView;
    private ViewTreeObserver viewTreeObserver;

    private FrameLayout.LayoutParams rootViewLayout;

    /**
     * Must be built after setContentView: it takes the content container's first child and casts
     * its layout params to FrameLayout params.
     */
    public SoftInputAssist(Activity activity) {
        contentContainer = activity.findViewById(android.R.id.content);

        rootView = contentContainer.getChildAt(0);
        rootViewLayout = (FrameLayout.LayoutParams) rootView.getLayoutParams();
    }

    /**
     * Assumes onResume ran first, because the observer is only fetched there.
     */
    public void onPause() {
        // A replaced observer has handed its listeners on to the view's live one
        if (!viewTreeObserver.isAlive()) {
            viewTreeObserver = rootView.getViewTreeObserver();
        }
        viewTreeObserver.removeOnGlobalLayoutListener(listener);
    }

    public void onResume() {
        // A dead observer is replaced by the view's current one, so the listener goes where layout
        // events are delivered.
        if (viewTreeObserver == null || !viewTreeObserver.isAlive()) {
            viewTreeObserver = rootView.getViewTreeObserver();
        }
        viewTreeObserver.addOnGlobalLayoutListener(listener);
    }

    public void onDestroy() {
        rootView = null;
        contentContainer = null;
        viewTreeObserver = null;
    }

    private void possiblyResizeChildOfContent() {
        if (contentContainer == null) {
            return;
        }
        contentContainer.getWindowVisibleDisplayFrame(contentAreaOfWindowBounds);
        int usableHeightNow = contentAreaOfWindowBounds.height();
        // Example: the visible height drops from 2000 to 1200, so the root view gets height 1200
        // and the frame's bounds, and the listeners get the frame. An equal height does nothing,
        // even if the frame has moved.
        if (usableHeightNow != usableHeightPrevious) {
            Log.d(TAG, "update layout - " + contentAreaOfWindowBounds);
            rootViewLayout.height = usableHeightNow;
            rootView.layout(contentAreaOfWindowBounds.left, contentAreaOfWindowBounds.top, contentAreaOfWindowBounds.right, contentAreaOfWindowBounds.bottom);
            rootView.requestLayout();
            usableHeightPrevious = usableHeightNow;
            notifyListeners();
        }
    }

    public void addListener(OnDisplayFrameUpdateListener listener) {
        listeners.add(listener);
    }

    private void notifyListeners() {
        for (OnDisplayFrameUpdateListener listener : listeners) {
            listener.onDisplayFrameUpdate(contentAreaOfWindowBounds);
        }
    }
}
