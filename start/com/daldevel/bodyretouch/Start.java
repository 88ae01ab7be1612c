package com.daldevel.bodyretouch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import mediastore.MediaStoreProvider;

/**
 * The program's start in its host, Robolectric (the README's start command; not a test). It fills
 * the media-store stand-in from the folder -Dphotos (each sub-folder an album, each picture taken
 * at its file's time), opens -Dscreen (launcher, gallery, slim, taller or sexy; an editor on the
 * picture -Dphoto) on a phone-sized screen and writes a PNG of what it shows to -Dout.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // listFiles gives null for a path that is not a folder, and that counts as no albums.
        File[] albums = new File(System.getProperty("photos", "")).listFiles();
        for (File album : albums == null ? new File[0] : albums) {
            File[] pictures = album.listFiles();
            // A plain file among the albums gives null here and adds no pictures.
            for (File picture : pictures == null ? new File[0] : pictures) {
                addPhoto(app, picture, album.getName(), picture.lastModified());
            }
        }
        String screen = System.getProperty("screen", "launcher");
        Class<? extends Activity> activity;
        switch (screen) {
            case "launcher": activity = MainActivity.class; break;
            case "gallery": activity = GalleryActivity.class; break;
            case "slim": activity = SlimActivity.class; break;
            case "taller": activity = TallerActivity.class; break;
            case "sexy": activity = SexyActivity.class; break;
            default: throw new IllegalArgumentException("no screen " + screen);
        }
        // Every screen gets the same extras. The gallery is told to open SlimActivity, and the
        // editors get the -Dphoto path, which is null when that property is not set.
        Intent intent = new Intent(app, activity)
                .putExtra(GalleryActivity.EXTRA_EDITOR, SlimActivity.class.getName())
                .putExtra(GalleryActivity.EXTRA_PHOTO, System.getProperty("photo"));
        Activity shown = Robolectric.buildActivity(activity, intent).setup().get();
        settle();
        // The user allows what the screen asks for.
        ShadowActivity.PermissionsRequest request = shadowOf(shown).getLastRequestedPermission();
        // Only the last permission request is answered.
        if (request != null) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            int[] granted = new int[request.requestedPermissions.length]; // all PERMISSION_GRANTED
            shown.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
            settle();
        }
        File out = new File(System.getProperty("out", "screen.png"));
        try (OutputStream stream = new FileOutputStream(out)) {
            screenshot(shown).compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Start: " + screen + " written to " + out.getAbsolutePath());
    }

    /** Puts a picture into the media-store stand-in as the media scanner would. */
    public static void addPhoto(Context context, File picture, String album, long dateTaken) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, picture.getAbsolutePath());
        values.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken);
        // The album id is the hash of the folder's lower-cased path, so two paths that differ only
        // in case share one album.
        values.put(MediaStore.Images.Media.BUCKET_ID, picture.getParentFile().getAbsolutePath().toLowerCase().hashCode());
        values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, album);
        context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /** Lets background work (loads, warps, Glide) finish and the main thread run what it posts. */
    public static void settle() throws InterruptedException {
        // Forty rounds of 25 ms give background work about a second, with posted main-thread work
        // run between sleeps.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // A last idle runs whatever was posted during the final sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Bitmap screenshot(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // The bitmap is sized to the decor view, so this needs a laid-out window; a zero size
        // makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        return bitmap;
    }
}
