/*
 * Robolectric tests of the taller editor: each test opens a gradient photo through TestPhotos,
 * works out where the picture sits on screen, then moves the slider, drags a handle or presses the
 * compare and reset buttons. It checks the drawn pixels, the cached bitmap's height and the
 * slider's progress. open must run first, because it fills the view, bar and display fields that
 * every helper reads.
 */
package com.daldevel.bodyretouch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.daldevel.bodyretouch.function.NumberSeekBar;
import com.daldevel.bodyretouch.function.taller.TallerView;
import com.daldevel.bodyretouch.utils.AllUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TallerTest {
    /**
     * 25 dp in pixels, the furthest the bottom edge is taken to move; progress 0 and 100 map to
     * minus and plus this offset, and 50 to none.
     */
    private static final float MAX_OFFSET = AllUtils.DensityUtils.dp2px(RuntimeEnvironment.getApplication(), 25);

    private TallerActivity activity;
    private TallerView view;
    private NumberSeekBar bar;
    private final RectF display = new RectF();

    private void open(int width, int height) throws Exception {
        activity = TestPhotos.openEditor(TallerActivity.class, TestPhotos.gradient(width, height));
        view = activity.findViewById(R.id.taller_view);
        bar = activity.findViewById(R.id.number_seek_bar);
        // The photo as fitted and centred in the image area.
        RectF area = view.getImageRect();
        // Fit-centre: the smaller ratio wins, so for a 400 by 300 area a 200 by 300 photo keeps
        // scale 1 and is centred at x 100 to 300.
        float scale = Math.min(area.width() / width, area.height() / height);
        display.set(0, 0, width * scale, height * scale);
        display.offset(area.centerX() - display.centerX(), area.centerY() - display.centerY());
    }

    /** Whether the view shows the picture at (display.left + 2, y). */
    private boolean showsPictureAt(float y) {
        // Alpha is zero only where nothing is drawn; two pixels in from the left edge stays inside
        // the picture's column.
        return Color.alpha(TestPhotos.drawn(view).getPixel(Math.round(display.left + 2), Math.round(y))) != 0;
    }

    private void dragTopHandle() {
        // Presses a quarter of the way down the picture and moves up one pixel, a move just big
        // enough to count as a drag.
        float handleY = display.top + display.height() / 4;
        TestPhotos.touch(view, MotionEvent.ACTION_DOWN, display.centerX(), handleY);
        TestPhotos.touch(view, MotionEvent.ACTION_MOVE, display.centerX(), handleY - 1);
        TestPhotos.touch(view, MotionEvent.ACTION_UP, display.centerX(), handleY - 1);
    }

    @Test
    public void sliderStretchesAndShrinksThePictureOnScreen() throws Exception {
        open(200, 300);
        // Probes a quarter of MAX_OFFSET outside and inside the bottom edge; before any change
        // only the inside probe hits the picture.
        float belowBottom = display.bottom + MAX_OFFSET / 4;
        float aboveBottom = display.bottom - MAX_OFFSET / 4;
        assertTrue(!showsPictureAt(belowBottom) && showsPictureAt(aboveBottom));

        bar.setProgress(100);
        assertTrue(showsPictureAt(belowBottom));
        bar.setProgress(0);
        assertTrue(!showsPictureAt(aboveBottom));
        // A tall photo never reaches the minimum height, so the slider stays where it was set.
        assertEquals(0, bar.getProgress());
    }

    @Test
    public void releasingAHandleBakesTheStretchAndResetBringsBackTheOriginal() throws Exception {
        open(200, 300);
        bar.setProgress(80);
        dragTopHandle();
        // The release bakes the stretch into a taller cache bitmap and sets the slider back to 50.
        assertTrue(view.getCacheBitmap().getHeight() > 300);
        assertEquals(50, bar.getProgress());
        int taller = view.getCacheBitmap().getHeight();

        bar.setProgress(20);
        dragTopHandle();
        assertTrue(view.getCacheBitmap().getHeight() < taller);

        View compare = activity.findViewById(R.id.btn_compare);
        bar.setProgress(100);
        float belowBottom = display.bottom + MAX_OFFSET / 4;
        TestPhotos.touch(compare, MotionEvent.ACTION_DOWN, 1, 1);
        // While compare is held the stretch from progress 100 is not drawn; on release it is drawn
        // again.
        assertTrue(!showsPictureAt(belowBottom));
        TestPhotos.touch(compare, MotionEvent.ACTION_UP, 1, 1);
        assertTrue(showsPictureAt(belowBottom));

        activity.findViewById(R.id.btn_reset).performClick();
        // Reset must hand back the very source bitmap, not a copy of it.
        assertSame(view.getSrcBitmap(), view.getCacheBitmap());
        assertEquals(300, view.getCacheBitmap().getHeight());
        assertEquals(50, bar.getProgress());
    }

    @Test
    public void sliderFollowsTheLimitTheViewSets() throws Exception {
        // A wide photo: shown a quarter of the screen's width high, less than 25 dp above the minimum.
        open(100, 25);
        float minHeight = AllUtils.DensityUtils.dp2px(activity, 60);

        bar.setProgress(0);

        // Negative, since the picture is shorter than the minimum; for example with MAX_OFFSET 50
        // and offset -20 the progress is -0.4 times 50, plus 50, plus 0.5, giving 30.
        float offset = minHeight - display.height();
        // The added 0.5 rounds to the nearest step before the int cast truncates.
        assertEquals((int) (offset / MAX_OFFSET * 50 + 50 + 0.5F), bar.getProgress());
    }

    @Test
    public void numberLabelShowsMinValuePlusProgressAboveTheThumb() throws Exception {
        open(200, 300);
        SeekBar seekBar = bar.findViewById(R.id.seekbar);
        TextView label = bar.findViewById(R.id.progress);

        bar.setProgress(80);
        Start.settle();

        // The label shows the value, not the raw progress: progress 80 reads 30, so the range
        // starts at -50.
        assertEquals("30", label.getText().toString());
        float track = seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight();
        float thumbX = seekBar.getLeft() + seekBar.getPaddingLeft() + track * 0.8F;
        // The label is centred over the thumb at 80 percent of the track inside the padding,
        // within 2 pixels.
        assertEquals(thumbX, label.getLeft() + label.getWidth() / 2F, 2);
    }
}
