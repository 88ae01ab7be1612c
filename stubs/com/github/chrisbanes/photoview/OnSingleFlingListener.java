/*
 * Stand-in for PhotoView's listener of the same name: asked first about a fling; true consumes it.
 */
package com.github.chrisbanes.photoview;

import android.view.MotionEvent;

public interface OnSingleFlingListener {
    boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);
}
