/*
 * Calls the AllUtils helpers and the SexyItem model directly, with no activity, and checks their
 * results against inputs worked out by hand. Only the media test registers the content provider.
 * The others work on plain lists, bitmaps and matrices.
 */
package com.daldevel.bodyretouch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.daldevel.bodyretouch.bean.AllBean;
import com.daldevel.bodyretouch.function.slim.SlimView;
import com.daldevel.bodyretouch.utils.AllUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import mediastore.MediaStoreProvider;

/** The rules the screens rest on: media queries, grouping, the enlarging warp, the circle's geometry. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private static final long DAY = 24L * 3600 * 1000;

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Builds a fixed local noon afresh on each call, so no Calendar is shared between tests.
     */
    private static long noon() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(2026, Calendar.DECEMBER, 10, 12, 0, 0);
        return calendar.getTimeInMillis();
    }

    @Test
    public void mediaStoreIsReadNewestFirstAndByAlbum() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // Taken times of 100, 200 and 300 make the expected order plain: a larger value is newer.
        Start.addPhoto(app, new File("/photos/Camera/old.jpg"), "Camera", 100);
        Start.addPhoto(app, new File("/photos/Mine's/a.jpg"), "Mine's", 200);
        Start.addPhoto(app, new File("/photos/Camera/new.jpg"), "Camera", 300);

        // Camera comes first with two photos, and its cover is its newest photo, new.jpg at 300,
        // not old.jpg at 100.
        ArrayList<AllBean.Album> albums = AllUtils.MediaUtils.loadAlbums(app);
        assertEquals(2, albums.size());
        assertEquals("Camera", albums.get(0).name);
        assertEquals(2, albums.get(0).count);
        assertEquals("/photos/Camera/new.jpg", albums.get(0).getCover());

        // The second album is Mine's; its id alone finds its one photo, even with an apostrophe in
        // the album name and path.
        ArrayList<AllBean.GalleryPhotoBean> mine = AllUtils.MediaUtils.loadPhotosInAlbum(app, albums.get(1).id);
        assertEquals(1, mine.size());
        assertEquals("/photos/Mine's/a.jpg", mine.get(0).getPath());
        // All photos come newest first across albums, with 300 at the head and 100 at the tail of
        // the three.
        ArrayList<AllBean.GalleryPhotoBean> all = AllUtils.MediaUtils.loadAllPhotos(app, AllUtils.GroupBy.DEFAULT);
        assertEquals(300, all.get(0).getDateTaken());
        assertEquals(100, all.get(2).getDateTaken());
    }

    @Test
    public void onlyConsecutivePhotosOfOneDayShareAGroup() {
        long noon = noon();
        ArrayList<AllBean.GalleryPhotoBean> photos = new ArrayList<>();
        // Taken order: noon, an hour earlier, a day earlier, then a minute after noon, which is
        // back on the first day.
        for (long taken : new long[]{noon, noon - 3600 * 1000, noon - DAY, noon + 60 * 1000}) {
            photos.add(new AllBean.GalleryPhotoBean("/p" + taken, taken, "1", "Camera"));
        }

        ArrayList<AllBean.PhotoGroup> groups = AllUtils.GroupUtils.groupPhotos(app, photos);

        // The first two photos share a day and a group. The photo from a day earlier breaks the
        // run, so the last photo starts a third group even though its day matches the first, as
        // the equal names show.
        assertEquals(3, groups.size());
        assertEquals(Arrays.asList(2, 1, 1), Arrays.asList(groups.get(0).getPhotos().size(), groups.get(1).getPhotos().size(), groups.get(2).getPhotos().size()));
        assertEquals(groups.get(0).getName(), groups.get(2).getName());
        assertNotEquals(groups.get(0).getName(), groups.get(1).getName());
    }

    @Test
    public void enlargingLeavesTheRimAndStrengthZeroUntouched() {
        Bitmap photo = TestPhotos.gradient(100, 100);
        SlimView.WarpParams params = new SlimView.WarpParams();
        params.circleCenterX = 50;
        params.circleCenterY = 50;
        params.circleRadius = 30;
        // The squared radius is set by hand to match the radius: 30 squared is 900.
        params.circleRadiusSq = 900;

        // Each warp gets its own mutable copy, so photo stays the untouched reference.
        Bitmap none = AllUtils.WarpUtils.warp(app, photo.copy(Bitmap.Config.ARGB_8888, true), params, 0);
        Bitmap strong = AllUtils.WarpUtils.warp(app, photo.copy(Bitmap.Config.ARGB_8888, true), params, 1);

        assertTrue(none.sameAs(photo));
        // (79, 50) is 29 px from the centre, just inside the radius of 30, yet full strength
        // leaves it unchanged; the centre itself is unchanged too.
        assertEquals(photo.getPixel(79, 50), strong.getPixel(79, 50));
        assertEquals(photo.getPixel(50, 50), strong.getPixel(50, 50));
        // Red follows x: 5 px right of the centre now shows what lay between 1 and 4 px out.
        int red = Color.red(strong.getPixel(55, 50));
        assertTrue(red > Color.red(photo.getPixel(51, 50)) && red < Color.red(photo.getPixel(54, 50)));
    }

    @Test
    public void circleStaysOnItsSpotOfThePictureThroughZoomAndPan() {
        AllBean.SexyItem item = new AllBean.SexyItem(new RectF(0, 0, 300, 600));
        Matrix fitted = new Matrix();
        // The fitted matrix maps the picture to the view at twice its size, so view point (150,
        // 300) is picture point (75, 150).
        fitted.setScale(2, 2);
        item.setImageMatrix(fitted);
        Matrix zoomed = new Matrix(fitted);
        // The zoom triples the scale around (40, 70) and the pan shifts by (-25, 10), both applied
        // after fitting. A radius of 50 times 3 gives the asserted width of 300.
        zoomed.postScale(3, 3, 40, 70);
        zoomed.postTranslate(-25, 10);

        // Only the image matrix is supplied here; the other arguments are null or the identity.
        item.update(null, null, zoomed, new Matrix(), null);

        // The centre (150, 300) lies on picture point (75, 150); the radius of 50 grows with the zoom.
        RectF circle = item.getCircleRect();
        float[] spot = {75, 150};
        zoomed.mapPoints(spot);
        assertEquals(spot[0], circle.centerX(), 0.01);
        assertEquals(spot[1], circle.centerY(), 0.01);
        assertEquals(300, circle.width(), 0.01);
    }

    @Test
    public void handleDragScalesByDistanceAndTurnsByAngleAboutTheCentre() {
        AllBean.SexyItem item = new AllBean.SexyItem(new RectF(0, 0, 300, 300));

        // Measured from the centre (150, 150), the drag goes from 50 px to the right to 150 px
        // below: three times the distance and an angle from 0 to 90 degrees.
        item.scaleAndRotate(200, 150, 150, 300);
        // Ends the gesture before the result is read.
        item.finishScaleAndRotate();

        assertEquals(300, item.getCircleRect().width(), 0.01);
        assertEquals(90, item.getRotation(), 0.01);
        // Turned a quarter clockwise, the corner handle shows at the bottom left of the circle.
        float[] handle = {0, 300};
        // Mapping the bottom-left corner (0, 300) through the inverse matrix lands on the control
        // handle's centre, which ties the handle to the turned circle.
        item.getInvertMatrix().mapPoints(handle);
        assertEquals(item.getControlRect().centerX(), handle[0], 0.01);
        assertEquals(item.getControlRect().centerY(), handle[1], 0.01);
    }
}
