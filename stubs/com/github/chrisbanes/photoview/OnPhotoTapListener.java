/*
 * Stand-in for PhotoView's listener of the same name: a tap on the picture, at x and y as
 * fractions (0..1) of the displayed picture.
 */
package com.github.chrisbanes.photoview;

import android.widget.ImageView;

public interface OnPhotoTapListener {
    void onPhotoTap(ImageView view, float x, float y);
}
