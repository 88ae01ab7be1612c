/*
 * Wraps an inflated SeekBar and a TextView label, keeping the label's text at the bar's progress
 * plus minValue and moving the label so it sits centred over the thumb's position. Callbacks from
 * the inner bar first refresh the label, then go on to the one external listener, if one is set.
 * The child views are looked up in onFinishInflate, so the methods that touch the bar need
 * inflation to have finished.
 */
package com.daldevel.bodyretouch.function;

import android.content.Context;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.text.StaticLayout;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.daldevel.bodyretouch.R;
import com.daldevel.bodyretouch.function.slim.SlimView;

public class NumberSeekBar extends LinearLayout {
    private SeekBar seekBar;
    private TextView progressLabel;
    /**
     * Holds one external listener; a later call to setOnSeekbarChangeListener replaces it, and
     * null stops the forwarding.
     */
    private SeekBar.OnSeekBarChangeListener changeListener;
    /**
     * Added only to the displayed number; getProgress and setProgress work on the raw bar
     * progress.
     */
    private int minValue = 0;

    public NumberSeekBar(Context context) {
        super(context);
    }

    public NumberSeekBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public NumberSeekBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        seekBar = findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateLabel(progress);
                if (changeListener != null) changeListener.onProgressChanged(seekBar, progress, fromUser);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (changeListener != null) changeListener.onStartTrackingTouch(seekBar);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (changeListener != null) changeListener.onStopTrackingTouch(seekBar);
            }
        });
        progressLabel = findViewById(R.id.progress);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The label position depends on laid-out widths, so it is recomputed when the bounds
        // change; progress changes reach updateLabel through the bar's listener instead.
        if (changed) updateLabel(seekBar.getProgress());
    }

    /**
     * Example: a 300 px wide bar with 16 px padding on each side gives a 268 px track; with max
     * 100 and value 50 the thumb sits at 134 + 16 = 150 px, and a 20 px wide label gets a margin
     * of 140 px plus the bar's left offset inside this layout.
     */
    private void updateLabel(int value) {
        RectF seekRect = SlimView.CustomSeekButton.getViewRect(seekBar);
        RectF rect = SlimView.CustomSeekButton.getViewRect(this);
        float trackWidth = seekRect.width() - seekBar.getPaddingLeft() - seekBar.getPaddingRight();
        float progress = trackWidth * value / seekBar.getMax();
        float left = progress + seekBar.getPaddingLeft();
        float width = StaticLayout.getDesiredWidth(String.valueOf(minValue + value), progressLabel.getPaint());
        progressLabel.setText(String.valueOf(value + minValue));
        LinearLayout.LayoutParams params = (LayoutParams) progressLabel.getLayoutParams();
        params.leftMargin = Math.round(left - width / 2.0f + seekRect.left - rect.left);
        progressLabel.setLayoutParams(params);
    }

    public void setMax(int max) {
        seekBar.setMax(max);
    }

    /**
     * The label is not refreshed here, so the new offset shows from the next progress change or
     * layout change.
     */
    public void setMinValue(int minValue) {
        this.minValue = minValue;
    }

    public void setProgress(int progress) {
        seekBar.setProgress(progress);
    }

    public int getProgress() {
        return seekBar.getProgress();
    }

    public void setOnSeekbarChangeListener(SeekBar.OnSeekBarChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    @Override
    public void setEnabled(boolean enabled) {
        seekBar.setEnabled(enabled);
    }
}
