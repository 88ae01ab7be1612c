/*
 * Drives the slimming editor. A 200 px gradient photo is opened in SlimActivity, and strokes given
 * in bitmap coordinates are converted to view coordinates through the shown drawable rectangle and
 * dragged across the SlimView. The tests check where a stroke moves pixels, the undo and redo
 * buttons with their four-step history, compare and reset, and the brush size selector. stroke
 * settles after each drag, so the source bitmap holds the finished warp before it is read.
 */
package com.daldevel.bodyretouch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.daldevel.bodyretouch.function.slim.SlimView;
import com.daldevel.bodyretouch.utils.AllUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SlimTest {
    private static final int SIZE = 200;

    private SlimActivity activity;
    private SlimView view;
    private Bitmap photo;

    @Before
    public void open() throws Exception {
        photo = TestPhotos.gradient(SIZE, SIZE);
        activity = TestPhotos.openEditor(SlimActivity.class, photo);
        view = activity.findViewById(R.id.slim_view);
    }

    /** Bitmap pixels per view pixel. */
    private float bitmapScale() {
        // For example, a photo shown 400 px wide gives 200 / 400 = 0.5 bitmap pixels per view
        // pixel.
        return SIZE / view.getDrawableRect().width();
    }

    /** A stroke from (x1, y) to (x2, y) in bitmap pixels. */
    private void stroke(float x1, float x2, float y) throws Exception {
        RectF shown = view.getDrawableRect();
        float scale = bitmapScale();
        // Each bitmap x is divided by the scale and offset by the rectangle's corner: with the
        // photo shown from left 50 at scale 0.5, bitmap x 60 becomes view x 170.
        TestPhotos.drag(view, shown.left + x1 / scale, shown.top + y / scale, shown.left + x2 / scale, shown.top + y / scale);
        Start.settle();
    }

    private static int changedPixels(Bitmap before, Bitmap after) {
        int changed = 0;
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                if (before.getPixel(x, y) != after.getPixel(x, y)) {
                    changed++;
                }
            }
        }
        return changed;
    }

    /** Whether the view, drawn, has the colour somewhere in the column at x. */
    private static boolean drawnInColumn(View view, float x, int color) {
        Bitmap drawn = TestPhotos.drawn(view);
        for (int y = 0; y < drawn.getHeight(); y++) {
            // x is rounded to the nearest column, so a fractional dot position still hits a pixel.
            if (drawn.getPixel(Math.round(x), y) == color) {
                return true;
            }
        }
        return false;
    }

    private Bitmap shown() {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void strokeMovesPixelsAlongTheDragOnlyWithinTheRadius() throws Exception {
        stroke(60, 140, 100);
        Bitmap after = view.getSrcBitmap();

        // The warp is centred one brush radius along the drag; its radius is 1.8 brush radii.
        float centerX = 60 + view.getCurRadius() * bitmapScale();
        float radius = view.getCurRadius() * bitmapScale() * 1.8F;
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                // Pixels more than one pixel beyond the warp radius must match the photo exactly.
                if (Math.hypot(x - centerX, y - 100) > radius + 1) {
                    assertEquals(photo.getPixel(x, y), after.getPixel(x, y));
                }
            }
        }
        // Dragged rightwards, the centre now shows what lay to its left: less red.
        int x = Math.round(centerX);
        assertTrue(Color.red(after.getPixel(x, 100)) < Color.red(photo.getPixel(x, 100)));
        // The view shows its source bitmap itself, not a copy.
        assertSame(after, shown());
    }

    @Test
    public void undoRestoresThePreviousPixelsAndRedoTheStroke() throws Exception {
        View undo = activity.findViewById(R.id.btn_undo);
        View redo = activity.findViewById(R.id.btn_redo);
        stroke(60, 140, 100);
        // An immutable copy keeps the stroked pixels for comparison after undo and redo change the
        // source.
        Bitmap stroked = view.getSrcBitmap().copy(Bitmap.Config.ARGB_8888, false);
        assertTrue(undo.isEnabled());
        assertFalse(redo.isEnabled());

        // Undo takes effect without a settle, while the redo below needs one before its pixels are
        // checked.
        undo.performClick();
        assertTrue(view.getSrcBitmap().sameAs(photo));
        assertFalse(undo.isEnabled());
        assertTrue(redo.isEnabled());

        redo.performClick();
        Start.settle();
        assertTrue(view.getSrcBitmap().sameAs(stroked));
        assertFalse(redo.isEnabled());
    }

    @Test
    public void redoAfterTheViewDroppedItsBitmapLeavesItReady() throws Exception {
        stroke(60, 140, 100);
        activity.findViewById(R.id.btn_undo).performClick();
        // reset drops the view's bitmap between the undo and the redo.
        view.reset();

        activity.findViewById(R.id.btn_redo).performClick();
        Start.settle();
        // Once the redo has finished, the view is no longer marked busy.
        assertFalse(view.isDealing());
    }

    @Test
    public void historyKeepsTheLastFourStrokes() throws Exception {
        // Five strokes, each shifted 20 px to the right of the one before.
        for (int i = 0; i < 5; i++) {
            stroke(40 + 20 * i, 120 + 20 * i, 100);
        }
        for (int i = 0; i < 4; i++) {
            view.undo();
        }
        // Four undos empty the history but leave the first stroke in place, so only the last four
        // strokes are kept and the bitmap stays changed.
        assertFalse(view.isUndoListNotEmpty());
        assertFalse(view.getSrcBitmap().sameAs(photo));
        assertTrue(view.isChanged());
    }

    @Test
    public void compareShowsTheOriginalWhileHeldAndResetDropsTheEdits() throws Exception {
        View compare = activity.findViewById(R.id.btn_compare);
        stroke(60, 140, 100);

        TestPhotos.touch(compare, MotionEvent.ACTION_DOWN, 1, 1);
        assertTrue(shown().sameAs(photo));
        TestPhotos.touch(compare, MotionEvent.ACTION_UP, 1, 1);
        // On release, the view shows its source bitmap again.
        assertSame(view.getSrcBitmap(), shown());
        assertFalse(shown().sameAs(photo));

        activity.findViewById(R.id.btn_reset).performClick();
        Start.settle();
        assertTrue(view.getSrcBitmap().sameAs(photo));
        // Reset clears the history as well as restoring the pixels, and a new stroke after it
        // still edits the photo.
        assertFalse(view.isUndoListNotEmpty());
        stroke(60, 140, 100);
        assertFalse(view.getSrcBitmap().sameAs(photo));
    }

    @Test
    public void selectorTapChoosesTheBrushSizeUnlessAWarpIsRunning() throws Exception {
        SlimView.CustomSeekButton brushSize = activity.findViewById(R.id.brush_size);
        stroke(60, 140, 100);
        // The number of pixels a stroke changes with the starting brush, kept for comparison with
        // the largest brush later.
        int mediumChanges = changedPixels(photo, view.getSrcBitmap());
        activity.findViewById(R.id.btn_reset).performClick();
        Start.settle();

        // The last of the three dots sits a side padding and half a thumb from the right.
        float x = brushSize.getWidth() - AllUtils.DensityUtils.dp2px(activity, 48 + 16);
        TestPhotos.touch(brushSize, MotionEvent.ACTION_DOWN, x, brushSize.getHeight() / 2F);
        TestPhotos.touch(brushSize, MotionEvent.ACTION_UP, x, brushSize.getHeight() / 2F);
        // The third dot selects the largest radius.
        assertEquals(2, brushSize.getCurSelectIndex());
        assertEquals(SlimView.getMaxRadiusProgress(), view.getCurRadius(), 0);
        // The centre circle shows the new size only briefly; after a second of idle main-looper
        // time it is gone.
        assertTrue(view.isDrawCenterCircle());
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(view.isDrawCenterCircle());
        // The thumb has slid to the last dot, which is now drawn selected.
        assertTrue(drawnInColumn(brushSize, x, activity.getColor(R.color.seek_bar_cilcle_select_color)));

        stroke(60, 140, 100);
        // The same stroke with the largest brush changes more pixels than it did with the starting
        // brush.
        assertTrue(changedPixels(photo, view.getSrcBitmap()) > mediumChanges);

        // While the view is marked busy, the selector ignores the change: the index stays 2 and
        // the radius is not set to a third of the maximum.
        view.setDealing(true);
        brushSize.setCurSelectIndex(0, false);
        assertEquals(2, brushSize.getCurSelectIndex());
        assertNotEquals(SlimView.getMaxRadiusProgress() / 3F, view.getCurRadius(), 0);
    }
}
