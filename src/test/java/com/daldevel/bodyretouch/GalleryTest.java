/*
 * Exercises the gallery screen under Robolectric against a media provider registered for the
 * "media" authority, which tests fill through add before opening the activity. Photos are stamped
 * at a fixed noon or whole hours and days before it, so the day headers the screen builds are
 * predictable. open builds and shows the activity and then settles, so the lists are already
 * loaded when they are asserted. The tests read the album grid, the per-album photo list and the
 * all-photos list by their view ids, and check empty views, permission refreshes, back navigation
 * and the editor launch.
 */
package com.daldevel.bodyretouch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Bitmap;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Calendar;

import mediastore.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    /**
     * Milliseconds in a day, used to put photos on calendar days earlier than noon's.
     */
    private static final long DAY = 24L * 3600 * 1000;

    private final Context app = RuntimeEnvironment.getApplication();
    private long noon;

    @Before
    public void setUp() {
        // Registered before any photo is added, since add writes through this provider and the
        // activity reads from it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        Calendar calendar = Calendar.getInstance();
        calendar.set(2026, Calendar.DECEMBER, 10, 12, 0, 0);
        noon = calendar.getTimeInMillis();
    }

    private File add(String album, String name, long taken) throws Exception {
        // Each photo is a fresh 2 by 2 bitmap of four colours written as a file under the album
        // name; only the album, the file name and the taken time differ between calls.
        File file = TestPhotos.write(Bitmap.createBitmap(new int[]{Color.RED, Color.BLUE, Color.GREEN, Color.WHITE}, 2, 2, Bitmap.Config.ARGB_8888), album, name);
        // Registers the file with the provider so the gallery's queries find it in the given album
        // with the given taken time.
        Start.addPhoto(app, file, album, taken);
        return file;
    }

    private GalleryActivity open(Intent intent) throws Exception {
        GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
        // Settles after setup so the lists the activity loads are filled before a test counts
        // children.
        Start.settle();
        return activity;
    }

    private GalleryActivity open() throws Exception {
        return open(new Intent(app, GalleryActivity.class));
    }

    private static RecyclerView recycler(GalleryActivity activity, int id) {
        return activity.findViewById(id);
    }

    private static String caption(RecyclerView recycler, int index) {
        return ((TextView) recycler.getChildAt(index).findViewById(R.id.tv_gall_name)).getText().toString();
    }

    /**
     * Joins the view type at every adapter position into one string. In the assertions below, 1 is
     * a full-row day header (span 4 at position 0) and 0 is a photo, so "10010" reads header, two
     * photos, header, photo.
     */
    private static String viewTypes(RecyclerView recycler) {
        StringBuilder types = new StringBuilder();
        for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
            types.append(recycler.getAdapter().getItemViewType(i));
        }
        return types.toString();
    }

    @Test
    public void albumsShowInThreeColumnsWithNameAndCount() throws Exception {
        add("Camera", "a.png", noon);
        add("Camera", "b.png", noon - DAY);
        add("Shots", "c.png", noon - 2 * DAY);
        RecyclerView albums = recycler(open(), R.id.all_gallery_rv);

        // Albums are laid out three to a row.
        assertEquals(3, ((GridLayoutManager) albums.getLayoutManager()).getSpanCount());
        // Three photos in two albums give two album cells, with Camera first and its two photos
        // counted in its caption.
        assertEquals(2, albums.getChildCount());
        assertEquals("Camera(2)", caption(albums, 0));
        assertEquals("Shots(1)", caption(albums, 1));
    }

    private static void allowReadingImages(GalleryActivity activity) throws Exception {
        // Calls the result callback directly, as if the system had granted READ_MEDIA_IMAGES; the
        // request code 1 is passed through as it is.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_MEDIA_IMAGES}, new int[]{PackageManager.PERMISSION_GRANTED});
        Start.settle();
    }

    @Test
    public void emptyStoreShowsBothEmptyViewsOncePermitted() throws Exception {
        GalleryActivity activity = open();
        allowReadingImages(activity);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_no_photos).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_photos_layout).getVisibility());
    }

    @Test
    public void emptyStoreLoadedBeforeThePagesShowsBothEmptyViews() throws Exception {
        // Granting before create lets the activity load the empty store during create. The settle
        // before start and resume makes that load finish before the pages are shown, which is the
        // order this test covers.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        ActivityController<GalleryActivity> controller = Robolectric.buildActivity(GalleryActivity.class).create();
        Start.settle();
        GalleryActivity activity = controller.start().resume().visible().get();
        Start.settle();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_no_photos).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_photos_layout).getVisibility());
    }

    @Test
    public void albumTapShowsItsPhotosByDayAndBackReturns() throws Exception {
        add("Camera", "a.png", noon);
        add("Camera", "b.png", noon - DAY);
        add("Shots", "c.png", noon - DAY);
        GalleryActivity activity = open();
        RecyclerView albums = recycler(activity, R.id.all_gallery_rv);
        RecyclerView photos = recycler(activity, R.id.gallery_rv);

        // Camera is the first album, and its two photos lie on different days, so its photo list
        // reads header, photo, header, photo.
        albums.getChildAt(0).performClick();
        Start.settle();
        assertEquals(View.VISIBLE, photos.getVisibility());
        assertEquals(View.GONE, albums.getVisibility());
        assertEquals("1010", viewTypes(photos));

        // The first back only leaves the album's photos for the album grid and does not finish;
        // the second back finishes the activity.
        activity.onBackPressed();
        assertEquals(View.GONE, photos.getVisibility());
        assertEquals(View.VISIBLE, albums.getVisibility());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void allPhotosAreGroupedByDayUnderFullRowHeaders() throws Exception {
        add("Camera", "a.png", noon);
        // An hour before noon is still the same day, so a and b share one header while c gets its
        // own.
        add("Shots", "b.png", noon - 3600 * 1000);
        add("Camera", "c.png", noon - DAY);
        RecyclerView all = recycler(open(), R.id.mygallery_rv);

        assertEquals("10010", viewTypes(all));
        GridLayoutManager grid = (GridLayoutManager) all.getLayoutManager();
        // A header spans all 4 columns of the photo grid, and a photo spans one column.
        assertEquals(4, grid.getSpanSizeLookup().getSpanSize(0));
        assertEquals(1, grid.getSpanSizeLookup().getSpanSize(1));
    }

    @Test
    public void grantedPermissionRefreshesBothPages() throws Exception {
        add("Camera", "a.png", noon);
        GalleryActivity activity = open();
        // This photo is added after the activity has loaded, so it only shows if the permission
        // grant reloads both pages.
        add("Shots", "b.png", noon - DAY);

        allowReadingImages(activity);

        assertEquals(2, recycler(activity, R.id.all_gallery_rv).getChildCount());
        assertEquals("1010", viewTypes(recycler(activity, R.id.mygallery_rv)));
    }

    @Test
    public void photoTapOpensTheEditorChosenOnTheLauncher() throws Exception {
        File photo = add("Camera", "a.png", noon);
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Tapping this launcher button starts the gallery; opening the gallery with that started
        // intent carries the launcher's choice of editor.
        launcher.findViewById(R.id.btn_taller).performClick();
        GalleryActivity gallery = open(shadowOf(launcher).getNextStartedActivity());

        // Child 0 is the day header, so child 1 is the only photo.
        recycler(gallery, R.id.mygallery_rv).getChildAt(1).performClick();

        Intent editor = shadowOf(gallery).getNextStartedActivity();
        assertEquals(TallerActivity.class.getName(), editor.getComponent().getClassName());
        // The editor receives the photo's absolute file path as its extra.
        assertEquals(photo.getAbsolutePath(), editor.getStringExtra(GalleryActivity.EXTRA_PHOTO));
    }
}
