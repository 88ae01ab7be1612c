package com.daldevel.bodyretouch;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

/**
 * An editor screen on the photo that the gallery passes as GalleryActivity.EXTRA_PHOTO: the
 * decoded photo is kept as original, reset starts over from it, and holding compare shows it.
 */
public abstract class EditorActivity extends Activity {

    protected Bitmap original;

    protected abstract int getLayoutId();

    protected abstract void initViews();

    protected abstract void reset();

    protected abstract void showOriginal(boolean shown);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing path or an undecodable file gives null. The screen then closes before any
        // layout exists, so initViews and the subclasses can rely on original.
        original = BitmapFactory.decodeFile(getIntent().getStringExtra(GalleryActivity.EXTRA_PHOTO));
        if (original == null) {
            finish();
            return;
        }
        setContentView(getLayoutId());
        initViews();
        findViewById(R.id.btn_reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reset();
            }
        });
        findViewById(R.id.btn_compare).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // getActionMasked strips the pointer index, so a second finger's down or up
                // matches neither branch.
                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN) {
                    showOriginal(true);
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    showOriginal(false);
                }
                // The button still takes the touch, to show itself pressed.
                return false;
            }
        });
    }
}
