/*
 * Shared test helpers: build a gradient bitmap, save it as a PNG under the app cache, open an
 * editor on that file and let it settle, render a view to a bitmap, and send it made-up
 * single-finger touches.
 */
package com.daldevel.bodyretouch;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Pictures written as files for the media-store stand-in and the editors, and touches. */
final class TestPhotos {

    /** Each pixel unique: red follows x, green follows y. */
    static Bitmap gradient(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Needs width and height of at least 2, since each channel divides by size minus
                // 1; width 200 gives red 255 at x 199 and 128 at x 100.
                bitmap.setPixel(x, y, Color.rgb(x * 255 / (width - 1), y * 255 / (height - 1), 128));
            }
        }
        return bitmap;
    }

    static File write(Bitmap bitmap, String album, String name) throws IOException {
        File folder = new File(RuntimeEnvironment.getApplication().getCacheDir(), album);
        folder.mkdirs();
        File file = new File(folder, name);
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect and the pixels read back
            // unchanged.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Opens the editor on photo, written as a file as the gallery would pass it, and lets it settle. */
    static <T extends Activity> T openEditor(Class<T> editor, Bitmap photo) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), editor)
                .putExtra(GalleryActivity.EXTRA_PHOTO, write(photo, "Camera", editor.getSimpleName() + ".png").getAbsolutePath());
        T activity = Robolectric.buildActivity(editor, intent).setup().get();
        Start.settle();
        return activity;
    }

    /** What the view draws, at its size. */
    static Bitmap drawn(View view) {
        // Call only after layout; the bitmap takes the view's current size.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // Recycled right after dispatch, so the view must not keep the event.
        event.recycle();
    }

    static void drag(View view, float x1, float y1, float x2, float y2) {
        touch(view, MotionEvent.ACTION_DOWN, x1, y1);
        // The midpoint move gives the view two move steps, not a single jump.
        touch(view, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2);
        touch(view, MotionEvent.ACTION_MOVE, x2, y2);
        touch(view, MotionEvent.ACTION_UP, x2, y2);
    }

    private TestPhotos() {
    }
}
