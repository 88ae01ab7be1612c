/*
 * Stand-in for PhotoView's attacher, written for this project from how SlimView and SexyView use
 * it: keeps the base matrix (the picture fitted and centred in the view) and the user's zoom and
 * pan, takes pinch zoom, pan, fling and taps in onTouch, and tells the matrix listener the
 * displayed rect after each change.
 */
package com.github.chrisbanes.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class PhotoViewAttacher implements View.OnTouchListener {
    private static final float MIN_SCALE = 1F;
    /** A fling not consumed by the listener pans by this many seconds of its velocity. */
    private static final float FLING_SECONDS = 0.1F;

    private final ImageView imageView;
    private final Matrix baseMatrix = new Matrix();
    private final Matrix suppMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final RectF displayRect = new RectF();
    private final GestureDetector gestureDetector;
    private float mediumScale = 1.75F;
    private float maxScale = 3F;
    private OnMatrixChangedListener matrixChangeListener;
    private OnSingleFlingListener singleFlingListener;
    private OnPhotoTapListener photoTapListener;
    private int lastPointers;
    private float lastFocusX;
    private float lastFocusY;
    private float lastSpan;

    public PhotoViewAttacher(ImageView imageView) {
        this.imageView = imageView;
        // Unlike PhotoView's attacher, this one does not set itself as the view's touch or layout
        // listener. onTouch and update run only when they are called.
        gestureDetector = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (singleFlingListener == null || !singleFlingListener.onFling(e1, e2, velocityX, velocityY)) {
                    // PhotoView animates a fling with a scroller. Here the picture jumps at once
                    // by 0.1 s of the velocity, so 2000 px/s moves it 200 px.
                    suppMatrix.postTranslate(velocityX * FLING_SECONDS, velocityY * FLING_SECONDS);
                    apply();
                }
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (photoTapListener != null && displayRect.contains(e.getX(), e.getY())) {
                    photoTapListener.onPhotoTap(PhotoViewAttacher.this.imageView,
                            (e.getX() - displayRect.left) / displayRect.width(), (e.getY() - displayRect.top) / displayRect.height());
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Steps up through medium and maximum scale, then back to the fitted picture.
                float scale = getScale();
                float target = scale < mediumScale ? mediumScale : scale < maxScale ? maxScale : MIN_SCALE;
                zoomBy(target / scale, e.getX(), e.getY());
                apply();
                return true;
            }
        });
    }

    public void setOnMatrixChangeListener(OnMatrixChangedListener listener) {
        matrixChangeListener = listener;
    }

    public void setOnSingleFlingListener(OnSingleFlingListener listener) {
        singleFlingListener = listener;
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        photoTapListener = listener;
    }

    public void setMaximumScale(float scale) {
        maxScale = scale;
    }

    public void setMediumScale(float scale) {
        mediumScale = scale;
    }

    /** The user's zoom on top of the fitted picture: 1 is the fitted picture. */
    public float getScale() {
        float[] values = new float[9];
        suppMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    public void resetZoom() {
        suppMatrix.reset();
    }

    /**
     * Fits the picture to the view again, keeps the user's zoom and pan within bounds and tells
     * the listener the displayed rect. Does nothing before layout or without a picture.
     */
    public void update() {
        Drawable drawable = imageView.getDrawable();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0
                || imageView.getWidth() == 0 || imageView.getHeight() == 0) {
            return;
        }
        // PhotoView's attacher resets the user's zoom whenever it fits the picture again. This one
        // keeps suppMatrix.
        baseMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                new RectF(0, 0, imageView.getWidth(), imageView.getHeight()), Matrix.ScaleToFit.CENTER);
        apply();
    }

    /**
     * One finger pans; two or more pinch about their focus, which also pans with it. The zoom
     * stays between the fitted picture and the maximum scale.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        int count = event.getPointerCount();
        float focusX = 0;
        float focusY = 0;
        for (int i = 0; i < count; i++) {
            focusX += event.getX(i) / count;
            focusY += event.getY(i) / count;
        }
        float span = 0;
        for (int i = 0; i < count; i++) {
            span += (float) Math.hypot(event.getX(i) - focusX, event.getY(i) - focusY) / count;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (count != lastPointers) {
                    break;
                }
                if (count > 1 && lastSpan > 0) {
                    zoomBy(span / lastSpan, focusX, focusY);
                }
                suppMatrix.postTranslate(focusX - lastFocusX, focusY - lastFocusY);
                apply();
                break;
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                break;
            default:
                // A lift changes the pointers: tracking starts again at the next move.
                count = 0;
                break;
        }
        lastPointers = count;
        lastFocusX = focusX;
        lastFocusY = focusY;
        lastSpan = span;
        return true;
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        float scale = getScale();
        float target = Math.max(MIN_SCALE, Math.min(maxScale, scale * factor));
        suppMatrix.postScale(target / scale, target / scale, focusX, focusY);
    }

    /**
     * Keeps the picture centred where it is smaller than the view and its edges at the view's
     * where it is larger, then shows the matrix and tells the listener.
     */
    private void apply() {
        Drawable drawable = imageView.getDrawable();
        if (drawable == null) {
            return;
        }
        mapDisplayRect(drawable);
        suppMatrix.postTranslate(correction(displayRect.left, displayRect.right, imageView.getWidth()),
                correction(displayRect.top, displayRect.bottom, imageView.getHeight()));
        mapDisplayRect(drawable);
        imageView.setImageMatrix(drawMatrix);
        if (matrixChangeListener != null) {
            matrixChangeListener.onMatrixChanged(new RectF(displayRect));
        }
    }

    private void mapDisplayRect(Drawable drawable) {
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        displayRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawMatrix.mapRect(displayRect);
    }

    private static float correction(float start, float end, float size) {
        if (end - start <= size) {
            return (size - (end - start)) / 2 - start;
        }
        if (start > 0) {
            return -start;
        }
        return end < size ? size - end : 0;
    }
}
