/*
 * Callback interface that hands a listener an updated display frame rectangle.
 */
package com.telsaro.base;

import android.graphics.Rect;

public interface OnDisplayFrameUpdateListener {
    void onDisplayFrameUpdate(Rect displayFrame);
}
