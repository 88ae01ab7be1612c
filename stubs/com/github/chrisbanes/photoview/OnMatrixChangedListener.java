/*
 * Stand-in for PhotoView's listener of the same name (the library is not served in the form this
 * project extends): told the displayed rect of the picture, in view coordinates, on every change.
 */
package com.github.chrisbanes.photoview;

import android.graphics.RectF;

public interface OnMatrixChangedListener {
    void onMatrixChanged(RectF rect);
}
