/*
 * Drives the enlarge editor end to end. A 200 px gradient photo is opened in SexyActivity, and the
 * tests move or grow the circle with touches on the SexyView, lift the strength slider to run the
 * warp, and compare the shown bitmap with the original pixel by pixel. View positions are turned
 * into bitmap pixels through the inverted image matrix, so the checks hold at whatever scale the
 * photo is shown. The circle's starting values are read from the view before each test.
 */
package com.daldevel.bodyretouch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.daldevel.bodyretouch.function.NumberSeekBar;
import com.daldevel.bodyretouch.function.sexy.SexyView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SexyTest {
    private static final int SIZE = 200;
    /**
     * The handle is drawn in this colour, so finding this colour on screen locates the handle.
     */
    private static final int HANDLE_COLOR = Color.rgb(0xFF, 0x40, 0x81);

    private SexyActivity activity;
    private SexyView view;
    private Bitmap photo;
    /** The circle as it starts: centred in the view, a sixth of its shorter side in radius. */
    private float centerX;
    private float centerY;
    private float radius;

    @Before
    public void open() throws Exception {
        photo = TestPhotos.gradient(SIZE, SIZE);
        activity = TestPhotos.openEditor(SexyActivity.class, photo);
        view = activity.findViewById(R.id.sexy_view);
        centerX = view.getWidth() / 2F;
        centerY = view.getHeight() / 2F;
        // For example, a 600 by 900 view gives a centre at (300, 450) and a radius of 100.
        radius = Math.min(view.getWidth(), view.getHeight()) / 6F;
    }

    /** Lets the finger go from the strength slider at percent of its track, and lets the warp finish. */
    private void liftStrengthAt(int percent) throws Exception {
        // Touches down and up on the slider, then settles so that the warp started on release has
        // finished.
        startWarpAt(percent);
        Start.settle();
    }

    private void startWarpAt(int percent) {
        NumberSeekBar bar = activity.findViewById(R.id.number_seek_bar);
        SeekBar seekBar = bar.findViewById(R.id.seekbar);
        // Maps percent onto the track between the paddings: a 500 px bar with 20 px of padding on
        // each side puts 80 percent at 20 + 460 × 0.8 = 388.
        float x = seekBar.getPaddingLeft() + (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) * percent / 100F;
        TestPhotos.touch(seekBar, MotionEvent.ACTION_DOWN, x, seekBar.getHeight() / 2F);
        // No settle follows, so the warp started by this release may still be running when the
        // method returns.
        TestPhotos.touch(seekBar, MotionEvent.ACTION_UP, x, seekBar.getHeight() / 2F);
    }

    private Bitmap shown() {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    private int screenPixel(float x, float y) {
        // Renders the whole view, circle and handle included, and reads the pixel nearest the
        // given view point.
        return TestPhotos.drawn(view).getPixel(Math.round(x), Math.round(y));
    }

    /** The view's image matrix inverted: view space to bitmap pixels. */
    private Matrix toBitmap() {
        Matrix toBitmap = new Matrix();
        view.getImageMatrix().invert(toBitmap);
        return toBitmap;
    }

    /** Asserts that before and after differ, and only within the circle at (x, y) of radius r, in view space. */
    private void assertChangedOnlyWithin(Bitmap before, Bitmap after, float x, float y, float r) {
        Matrix toBitmap = toBitmap();
        float[] center = {x, y};
        toBitmap.mapPoints(center);
        // The radius is scaled by the same matrix, so a view radius of 100 over a photo shown at
        // twice its size becomes 50 bitmap pixels.
        float bitmapRadius = toBitmap.mapRadius(r);
        int changed = 0;
        for (int py = 0; py < SIZE; py++) {
            for (int px = 0; px < SIZE; px++) {
                if (before.getPixel(px, py) != after.getPixel(px, py)) {
                    changed++;
                    // One pixel of slack covers rounding at the circle's edge.
                    assertTrue(Math.hypot(px - center[0], py - center[1]) <= bitmapRadius + 1);
                }
            }
        }
        // A warp that changed nothing would pass the bound check, so at least one changed pixel is
        // required.
        assertTrue(changed > 0);
    }

    @Test
    public void strengthEnlargesThePictureInsideTheShownCircleOnly() throws Exception {
        // The picture's blue is 128 everywhere: only the white ring is bluer.
        assertTrue(Color.blue(screenPixel(centerX + radius, centerY)) > 200);
        // The corner of the circle's bounding square holds the handle.
        assertEquals(HANDLE_COLOR, screenPixel(centerX + radius, centerY + radius));

        liftStrengthAt(80);

        // This is the shown bitmap, not the screen, so the ring and handle drawn over it do not
        // count as changes.
        Bitmap after = shown();
        assertChangedOnlyWithin(photo, after, centerX, centerY, radius);
        // Halfway out to the right, the pixel now comes from nearer the centre: less red.
        float[] half = {centerX + radius / 2, centerY};
        toBitmap().mapPoints(half);
        int x = Math.round(half[0]);
        int y = Math.round(half[1]);
        assertTrue(Color.red(after.getPixel(x, y)) < Color.red(photo.getPixel(x, y)));
    }

    @Test
    public void movedCircleEnlargesItsNewSpotOnTopOfTheFirstEdit() throws Exception {
        liftStrengthAt(80);
        // An immutable copy keeps the first result fixed while the second warp edits the shown
        // bitmap.
        Bitmap first = shown().copy(Bitmap.Config.ARGB_8888, false);

        // Dragging from the centre moves the circle one and a half radii to the left, clear of its
        // first spot.
        TestPhotos.drag(view, centerX, centerY, centerX - radius * 1.5F, centerY);
        liftStrengthAt(80);

        Bitmap second = shown();
        assertChangedOnlyWithin(first, second, centerX - radius * 1.5F, centerY, radius);
        assertChangedOnlyWithin(photo, first, centerX, centerY, radius);
        // The bitmap pixel 10 right of the centre lies in the first circle, so the first edit
        // changed it, and outside the moved circle, so the second edit left it as it was.
        assertNotEquals(first.getPixel(SIZE / 2 + 10, SIZE / 2), photo.getPixel(SIZE / 2 + 10, SIZE / 2));
        assertEquals(first.getPixel(SIZE / 2 + 10, SIZE / 2), second.getPixel(SIZE / 2 + 10, SIZE / 2));
    }

    @Test
    public void handleDragGrowsAndTurnsTheCircleAndATapMovesIt() throws Exception {
        // From the corner handle to 1.5 times as far from the centre and 45 degrees further round.
        float far = (float) (radius * Math.sqrt(2) * 1.5);
        TestPhotos.drag(view, centerX + radius, centerY + radius, centerX, centerY + far);
        assertEquals(HANDLE_COLOR, screenPixel(centerX, centerY + far));
        // The old corner no longer shows the handle, so the handle moved with the turn.
        assertNotEquals(HANDLE_COLOR, screenPixel(centerX + radius, centerY + radius));

        // Out of the grown circle's square, which is what a touch is tested against.
        float tapX = centerX;
        // The grown radius is 1.5 r, so its square reaches 1.5 r above the centre; 2.5 r up is one
        // radius beyond that square, where a tap moves the circle.
        float tapY = centerY - radius * 2.5F;
        TestPhotos.touch(view, MotionEvent.ACTION_DOWN, tapX, tapY);
        TestPhotos.touch(view, MotionEvent.ACTION_UP, tapX, tapY);
        liftStrengthAt(80);

        // The warp at the tapped spot keeps the grown radius of 1.5 r.
        assertChangedOnlyWithin(photo, shown(), tapX, tapY, radius * 1.5F);
        float[] grown = {tapX + radius * 1.2F, tapY};
        toBitmap().mapPoints(grown);
        // A point 1.2 r out lies beyond the original radius but inside the grown one, so a change
        // there shows the circle kept its grown size.
        assertNotEquals(photo.getPixel(Math.round(grown[0]), Math.round(grown[1])), shown().getPixel(Math.round(grown[0]), Math.round(grown[1])));
    }

    @Test
    public void compareShowsTheOriginalWhileHeldAndResetDropsTheEdits() throws Exception {
        View compare = activity.findViewById(R.id.btn_compare);
        liftStrengthAt(80);

        // While the compare button is held, the original photo is shown; on release the edited
        // bitmap comes back.
        TestPhotos.touch(compare, MotionEvent.ACTION_DOWN, 1, 1);
        assertTrue(shown().sameAs(photo));
        TestPhotos.touch(compare, MotionEvent.ACTION_UP, 1, 1);
        assertFalse(shown().sameAs(photo));

        activity.findViewById(R.id.btn_reset).performClick();
        Start.settle();
        assertTrue(shown().sameAs(photo));
        // Reset also puts the strength slider back to zero.
        assertEquals(0, ((NumberSeekBar) activity.findViewById(R.id.number_seek_bar)).getProgress());
    }

    @Test
    public void resetWaitsForTheRunningWarp() throws Exception {
        TestPhotos.drag(view, centerX, centerY, centerX - radius, centerY);
        // There is no settle here, so the reset click arrives while this warp is still running.
        startWarpAt(80);
        NumberSeekBar strength = activity.findViewById(R.id.number_seek_bar);
        int chosen = strength.getProgress();
        activity.findViewById(R.id.btn_reset).performClick();
        Start.settle();

        // The reset had no effect: the chosen strength remains, the shown bitmap was not recycled,
        // and the edit in the moved circle is kept.
        assertEquals(chosen, strength.getProgress());
        assertFalse(shown().isRecycled());
        assertChangedOnlyWithin(photo, shown(), centerX - radius, centerY, radius);
    }
}
