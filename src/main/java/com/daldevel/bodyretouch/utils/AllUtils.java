/*
 * Media, grouping, unit and pixel helpers. MediaUtils reads image rows, newest first, into
 * GalleryPhotoBeans, and loadAlbums folds them into one Album for each bucket. GroupUtils cuts
 * such a list into runs of the same day. ImageUtils.displace is the shared resampler for the
 * circle: warpBitmap supplies a drag-following offset and WarpUtils.warp supplies an enlarging
 * one, both through Displacement. The static unit values in DisplayUtils need MyApplication to
 * have been created before the class loads.
 */
package com.daldevel.bodyretouch.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.util.TypedValue;

import com.daldevel.bodyretouch.MyApplication;
import com.daldevel.bodyretouch.bean.AllBean;
import com.daldevel.bodyretouch.function.slim.SlimView;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class AllUtils {

    /**
     * loadAllPhotos takes this value, but its result does not depend on it.
     */
    public enum GroupBy {
        DEFAULT
    }

    /**
     * Reads MediaStore.Images, newest first.
     */
    public static class MediaUtils {
        /**
         * queryPhotos reads these columns by position 0 to 3, so their order here must match it.
         */
        private static final String[] PROJECTION = {
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DATE_TAKEN,
                MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME};

        /**
         * One album a bucket, in the order of their newest photos, which is also the cover.
         */
        public static ArrayList<AllBean.Album> loadAlbums(Context context) {
            // Insertion order is kept, and because photos arrive newest first, each bucket's first
            // photo is its newest: photos A1, B1 and A2 give album A (count 2, cover A1), then
            // album B (count 1).
            LinkedHashMap<String, AllBean.Album> albums = new LinkedHashMap<>();
            for (AllBean.GalleryPhotoBean photo : queryPhotos(context, null, null)) {
                AllBean.Album album = albums.get(photo.getBucketId());
                if (album == null) {
                    album = new AllBean.Album(photo.getBucketId(), photo.getBucketName(), photo.getPath());
                    albums.put(album.id, album);
                }
                // Every photo counts, including the one that created the album.
                album.count++;
            }
            return new ArrayList<>(albums.values());
        }

        public static ArrayList<AllBean.GalleryPhotoBean> loadPhotosInAlbum(Context context, String albumId) {
            // The bucket id is bound to the ? placeholder as an argument, not joined into the SQL
            // text.
            return queryPhotos(context, MediaStore.Images.Media.BUCKET_ID + "=?", new String[]{albumId});
        }

        public static ArrayList<AllBean.GalleryPhotoBean> loadAllPhotos(Context context, GroupBy groupBy) {
            return queryPhotos(context, null, null);
        }

        private static ArrayList<AllBean.GalleryPhotoBean> queryPhotos(Context context, String selection, String[] args) {
            ArrayList<AllBean.GalleryPhotoBean> photos = new ArrayList<>();
            // Sorted by DATE_TAKEN descending, which is the order that loadAlbums and groupPhotos
            // depend on.
            Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    PROJECTION, selection, args, MediaStore.Images.Media.DATE_TAKEN + " DESC");
            // ContentResolver.query can return null, and then the result is an empty list.
            if (cursor == null) {
                return photos;
            }
            // The finally block closes the cursor even if reading a row throws.
            try {
                while (cursor.moveToNext()) {
                    photos.add(new AllBean.GalleryPhotoBean(cursor.getString(0), cursor.getLong(1), cursor.getString(2), cursor.getString(3)));
                }
            } finally {
                cursor.close();
            }
            return photos;
        }
    }

    public static class GroupUtils {

        /**
         * Consecutive photos taken on one day form a group named by that date.
         */
        public static ArrayList<AllBean.PhotoGroup> groupPhotos(Context context, ArrayList<AllBean.GalleryPhotoBean> photos) {
            // Only neighbours are compared, so the input must be sorted by date: days 5, 5, 4 and
            // 5 give three groups, not two.
            ArrayList<AllBean.PhotoGroup> groups = new ArrayList<>();
            java.text.DateFormat format = android.text.format.DateFormat.getMediumDateFormat(context);
            AllBean.PhotoGroup group = null;
            for (AllBean.GalleryPhotoBean photo : photos) {
                // Groups are matched on the formatted date text in the device's medium date style.
                String day = format.format(photo.getDateTaken());
                if (group == null || !group.getName().equals(day)) {
                    group = new AllBean.PhotoGroup(day);
                    groups.add(group);
                }
                group.getPhotos().add(photo);
            }
            return groups;
        }
    }

    public static class DensityUtils {

        public static int dp2px(Context context, float dp) {
            // Rounds to the nearest pixel: 3 dp at density 2.0 gives 6 px, and 1.3 dp at density
            // 1.5 gives 1.95, so 2 px.
            return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
        }

        public static int sp2px(Context context, float sp) {
            return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics()));
        }
    }

    public static class DisplayUtils {
        /** Moves shorter than this, in pixels, are taken as no move. */
        public static final int minMoveDistance = DensityUtils.dp2px(MyApplication.getApplication(), 3F);
    }

    public static class ImageUtils {

        /**
         * Local translation warp: within circleRadius of the centre each pixel is taken from itself
         * less the drag (mouDx, mouDy), weighted by ((r² - d²) / (r² - d² + |drag|²))², so the
         * centre moves with the drag and the rim stays.
         */
        public static Bitmap warpBitmap(Context context, Bitmap bitmap, SlimView.WarpParams params) {
            // The squared drag length is the same for every pixel, so it is computed once.
            final double dragSq = params.mouDx * params.mouDx + params.mouDy * params.mouDy;
            return displace(bitmap, params, new Displacement() {
                @Override
                public void offset(double dx, double dy, double distSq, double[] out) {
                    // Always positive here, because displace calls this only strictly inside the
                    // circle; with r² = 100 and a (4, 0) drag, the centre gets (100/116)² × 4 ≈
                    // 2.97 px and d = 8 gets (36/52)² × 4 ≈ 1.92 px.
                    double rest = params.circleRadiusSq - distSq;
                    double weight = rest / (rest + dragSq);
                    weight *= weight;
                    out[0] = weight * params.mouDx;
                    out[1] = weight * params.mouDy;
                }
            });
        }

        interface Displacement {
            /** Writes into out the offset to sample from, for the point (dx, dy) from the centre at squared distance distSq. */
            void offset(double dx, double dy, double distSq, double[] out);
        }

        /**
         * Resamples, bilinearly, each pixel strictly inside the circle of params from its position
         * less the displacement. Pixels outside keep their values.
         */
        static Bitmap displace(Bitmap bitmap, SlimView.WarpParams params, Displacement displacement) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] src = new int[width * height];
            bitmap.getPixels(src, 0, width, 0, 0, width, height);
            // Reads always come from src, so pixels already written in this pass never feed other
            // samples.
            int[] dst = src.clone();
            // floor and ceil make the box cover the whole circle, clipped to the bitmap.
            int left = Math.max(0, (int) Math.floor(params.circleCenterX - params.circleRadius));
            int right = Math.min(width - 1, (int) Math.ceil(params.circleCenterX + params.circleRadius));
            int top = Math.max(0, (int) Math.floor(params.circleCenterY - params.circleRadius));
            int bottom = Math.min(height - 1, (int) Math.ceil(params.circleCenterY + params.circleRadius));
            double[] offset = new double[2];
            for (int y = top; y <= bottom; y++) {
                for (int x = left; x <= right; x++) {
                    double dx = x - params.circleCenterX;
                    double dy = y - params.circleCenterY;
                    double distSq = dx * dx + dy * dy;
                    // The test is strict, so pixels exactly on the rim keep their values.
                    if (distSq >= params.circleRadiusSq) {
                        continue;
                    }
                    displacement.offset(dx, dy, distSq, offset);
                    dst[y * width + x] = sample(src, width, height, x - offset[0], y - offset[1]);
                }
            }
            // Writes into the given bitmap, which must be mutable or setPixels throws, and returns
            // that same instance.
            bitmap.setPixels(dst, 0, width, 0, 0, width, height);
            return bitmap;
        }

        private static int sample(int[] px, int width, int height, double x, double y) {
            // Clamping makes samples past the edge take the nearest edge pixel.
            x = Math.max(0, Math.min(width - 1, x));
            y = Math.max(0, Math.min(height - 1, y));
            // Coordinates are non-negative after clamping, so the int cast rounds down.
            int x0 = (int) x;
            int y0 = (int) y;
            int x1 = Math.min(x0 + 1, width - 1);
            int y1 = Math.min(y0 + 1, height - 1);
            double fx = x - x0;
            double fy = y - y0;
            int c00 = px[y0 * width + x0], c10 = px[y0 * width + x1];
            int c01 = px[y1 * width + x0], c11 = px[y1 * width + x1];
            int out = 0;
            // Blends each 8-bit channel, alpha included at shift 24, on its own: fx = 0.5 between
            // channel values 100 and 200 gives 150.
            for (int shift = 0; shift < 32; shift += 8) {
                double top = ((c00 >>> shift) & 0xff) * (1 - fx) + ((c10 >>> shift) & 0xff) * fx;
                double bottom = ((c01 >>> shift) & 0xff) * (1 - fx) + ((c11 >>> shift) & 0xff) * fx;
                // A weighted mean of bytes rounds to 0 to 255, so the OR never spills into the
                // next channel.
                out |= ((int) Math.round(top * (1 - fy) + bottom * fy)) << shift;
            }
            return out;
        }
    }

    public static class WarpUtils {

        /**
         * Local enlargement: a pixel at distance d of radius r is taken from d * (1 - k(1 - d/r)²),
         * k = progress / 2, so the centre grows most and the rim, like strength 0, stays.
         */
        public static Bitmap warp(Context context, Bitmap bitmap, SlimView.WarpParams params, double progress) {
            // With progress 1, k = 0.5: for r = 100 and d = 50, pull = 0.5 × 0.5² = 0.125, so that
            // pixel takes its content from d = 43.75.
            final double strength = progress / 2;
            final double radius = params.circleRadius;
            return ImageUtils.displace(bitmap, params, new ImageUtils.Displacement() {
                @Override
                public void offset(double dx, double dy, double distSq, double[] out) {
                    // Each offset is along the pixel's own direction from the centre, so the
                    // content spreads outward.
                    double rest = 1 - Math.sqrt(distSq) / radius;
                    double pull = strength * rest * rest;
                    out[0] = dx * pull;
                    out[1] = dy * pull;
                }
            });
        }
    }

    public static class DialogUtils {

        /**
         * The dialog is already showing when it is returned, and the caller must dismiss it.
         */
        public static ProgressDialog showProgressDialog(Context context, boolean cancelable, boolean cancelOnTouchOutside) {
            ProgressDialog dialog = new ProgressDialog(context);
            dialog.setCancelable(cancelable);
            dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
            dialog.show();
            return dialog;
        }
    }

    public interface StatusListener {
        void onStatusChanged(boolean status);

        void onBitmapChanged(boolean changed);

        void onItemEdited(boolean edited);
    }
}
