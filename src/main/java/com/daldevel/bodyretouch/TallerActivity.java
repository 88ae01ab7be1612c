/*
 * The taller editor hands the original bitmap straight to TallerView. The slider and the view
 * update each other: a slider move goes to tallerView.setProgress, and if the view returns a
 * different value the slider is moved to it; the view's ProgressListener also sets the slider.
 * Reset and compare are handed on to the view.
 */
package com.daldevel.bodyretouch;

import android.widget.SeekBar;

import com.daldevel.bodyretouch.function.NumberSeekBar;
import com.daldevel.bodyretouch.function.taller.TallerView;

/**
 * The taller editor: the slider stretches (above 50) or shrinks (below) the band between
 * TallerView's handles; its label shows -50..50.
 */
public class TallerActivity extends EditorActivity {

    private TallerView tallerView;
    private NumberSeekBar seekBar;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_taller;
    }

    @Override
    protected void initViews() {
        tallerView = findViewById(R.id.taller_view);
        tallerView.setImageBitmap(original);
        seekBar = findViewById(R.id.number_seek_bar);
        // Progress runs from 0 to 100, and the minimum value of -50 shifts only the shown number.
        seekBar.setMax(100);
        seekBar.setMinValue(-50);
        // Starts in the middle of the range, shown as 0.
        seekBar.setProgress(50);
        seekBar.setOnSeekbarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // The view may hold the stretch at a limit: the slider then follows its value.
                int value = tallerView.setProgress(progress);
                // Moves the slider only when the view returned something other than the requested
                // progress.
                if (value != progress) {
                    seekBar.setProgress(value);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        tallerView.setProgressListener(new TallerView.ProgressListener() {
            @Override
            public void onProgress(int progress) {
                // Changes that start in the view, such as a reset or a handle drag, are reflected
                // on the slider.
                seekBar.setProgress(progress);
            }
        });
    }

    @Override
    protected void reset() {
        // Only the view is reset; the slider follows through the progress listener.
        tallerView.reset();
    }

    @Override
    protected void showOriginal(boolean shown) {
        if (shown) {
            tallerView.showOriginalBitmap();
        } else {
            tallerView.showEffect();
        }
    }
}
