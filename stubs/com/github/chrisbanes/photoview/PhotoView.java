/*
 * Stand-in for com.github.chrisbanes.photoview.PhotoView, written for this project from how
 * SlimView and SexyView use it (the library is not served in the form they extend): an ImageView
 * shown through a matrix that its PhotoViewAttacher keeps, the fit-centre base times the user's
 * zoom and pan.
 */
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PhotoView extends ImageView {

    protected PhotoViewAttacher attacher;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attr) {
        this(context, attr, 0);
    }

    public PhotoView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        attacher = new PhotoViewAttacher(this);
        setScaleType(ScaleType.MATRIX);
    }

    /**
     * resetSuppMatrix true drops the user's zoom and pan; false keeps them for the new bitmap.
     */
    public void setImageBitmap(Bitmap bm, boolean resetSuppMatrix) {
        if (resetSuppMatrix && attacher != null) {
            attacher.resetZoom();
        }
        super.setImageBitmap(bm);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (attacher != null) {
            attacher.update();
        }
    }

    public void setOnMatrixChangeListener(OnMatrixChangedListener listener) {
        attacher.setOnMatrixChangeListener(listener);
    }

    public void setOnSingleFlingListener(OnSingleFlingListener listener) {
        attacher.setOnSingleFlingListener(listener);
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        attacher.setOnPhotoTapListener(listener);
    }

    public void setMaximumScale(float scale) {
        attacher.setMaximumScale(scale);
    }

    public void setMediumScale(float scale) {
        attacher.setMediumScale(scale);
    }
}
