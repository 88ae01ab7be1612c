package com.daldevel.bodyretouch;

import android.graphics.Bitmap;
import android.widget.SeekBar;

import com.daldevel.bodyretouch.function.NumberSeekBar;
import com.daldevel.bodyretouch.function.sexy.SexyView;
import com.daldevel.bodyretouch.utils.AllUtils;

/**
 * The sexy editor: the picture inside SexyView's circle is enlarged by the slider's strength when
 * the finger lifts from it.
 */
public class SexyActivity extends EditorActivity implements AllUtils.StatusListener {

    private SexyView sexyView;
    private NumberSeekBar strength;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_sexy;
    }

    @Override
    protected void initViews() {
        sexyView = findViewById(R.id.sexy_view);
        // The decoded photo stays as the original, used for compare and reset.
        sexyView.setOriginalBitmap(original);
        // The view recycles the bitmaps it shows, so it gets a copy.
        sexyView.setImageBitmap(original.copy(Bitmap.Config.ARGB_8888, true));
        sexyView.setStatusListener(this);
        strength = findViewById(R.id.number_seek_bar);
        // Strength runs 0..100 and starts at 0.
        strength.setMax(100);
        strength.setProgress(0);
        strength.setOnSeekbarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Moving the slider only sets the strength. The enlargement is applied once, in
                // onStopTrackingTouch.
                sexyView.setProgress(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                sexyView.doBreast();
            }
        });
    }

    @Override
    protected void reset() {
        // The slider returns to 0 only when the view reports that it reset.
        if (sexyView.reset()) {
            strength.setProgress(0);
        }
    }

    @Override
    protected void showOriginal(boolean shown) {
        if (shown) {
            sexyView.showOriginalBitmap();
        } else {
            sexyView.showEffect();
        }
    }

    // The view shows its own state: this screen has nothing to add on these reports.
    @Override
    public void onStatusChanged(boolean status) {
    }

    @Override
    public void onBitmapChanged(boolean changed) {
    }

    @Override
    public void onItemEdited(boolean edited) {
    }
}
