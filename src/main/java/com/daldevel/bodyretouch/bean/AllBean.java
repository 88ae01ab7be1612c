package com.daldevel.bodyretouch.bean;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import com.daldevel.bodyretouch.MyApplication;
import com.daldevel.bodyretouch.utils.AllUtils;

import java.util.ArrayList;

public class AllBean {

    /**
     * One bucket of the media store. The cover is the path of its newest photo.
     */
    public static class Album {
        public String id;
        public String name;
        /**
         * Starts at 0. loadAlbums adds one for each photo of the bucket.
         */
        public int count;
        private final String cover;

        public Album(String id, String name, String cover) {
            this.id = id;
            this.name = name;
            this.cover = cover;
        }

        public String getCover() {
            return cover;
        }
    }

    public static class GalleryPhotoBean {
        private final String path;
        private final long dateTaken;
        private final String bucketId;
        private final String bucketName;

        public GalleryPhotoBean(String path, long dateTaken, String bucketId, String bucketName) {
            this.path = path;
            this.dateTaken = dateTaken;
            this.bucketId = bucketId;
            this.bucketName = bucketName;
        }

        public String getPath() {
            return path;
        }

        public long getDateTaken() {
            return dateTaken;
        }

        public String getBucketId() {
            return bucketId;
        }

        public String getBucketName() {
            return bucketName;
        }
    }

    public static class PhotoGroup {
        private final String name;
        private final ArrayList<GalleryPhotoBean> photos = new ArrayList<>();

        public PhotoGroup(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public ArrayList<GalleryPhotoBean> getPhotos() {
            return photos;
        }
    }

    /**
     * The circle that SexyView enlarges, in view coordinates, with a control handle at its
     * bottom-right corner. The handle is placed in the item's unrotated space; the item is drawn
     * turned by rotation degrees about the circle's centre.
     */
    public static class SexyItem {
        /**
         * Read when the class loads, through the application. SexyItem must first be used after
         * MyApplication.onCreate.
         */
        private static final float handleSize = AllUtils.DensityUtils.dp2px(MyApplication.getApplication(), 28F);
        private static final float ringWidth = AllUtils.DensityUtils.dp2px(MyApplication.getApplication(), 1F);

        private float centerX;
        private float centerY;
        private float radius;
        private float rotation;
        private boolean selected;
        private final Matrix imageMatrix = new Matrix();
        private final Matrix invertMatrix = new Matrix();
        private final RectF circleRect = new RectF();
        private final RectF controlRect = new RectF();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        /**
         * Starts in the middle of baseRect with a radius of a sixth of its shorter side.
         */
        public SexyItem(RectF baseRect) {
            centerX = baseRect.centerX();
            centerY = baseRect.centerY();
            // Example: a 600x900 base gives a radius of 100.
            radius = Math.min(baseRect.width(), baseRect.height()) / 6F;
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.WHITE);
        }

        public void setImageMatrix(Matrix matrix) {
            imageMatrix.set(matrix);
        }

        /**
         * Moves and scales the circle with the picture: its centre and radius go back into bitmap
         * space through the last image matrix and out again through the new one. drawMatrix is
         * the scratch for that mapping.
         */
        public void update(RectF drawableRect, RectF fitRect, Matrix newImageMatrix, Matrix drawMatrix, RectF baseRect) {
            // If the last matrix cannot be inverted, as with zero scale, the item and its stored
            // matrix stay unchanged.
            if (!imageMatrix.invert(drawMatrix)) {
                return;
            }
            // drawMatrix now maps old view point to bitmap to new view point. Example: old scale 2
            // and new scale 3 make the radius 1.5 times larger.
            drawMatrix.postConcat(newImageMatrix);
            float[] center = {centerX, centerY};
            drawMatrix.mapPoints(center);
            centerX = center[0];
            centerY = center[1];
            radius = drawMatrix.mapRadius(radius);
            imageMatrix.set(newImageMatrix);
        }

        public void draw(Canvas canvas, RectF baseRect, RectF displayRect) {
            // A selected ring is drawn twice as wide.
            paint.setStrokeWidth(selected ? ringWidth * 2 : ringWidth);
            canvas.drawCircle(centerX, centerY, radius, paint);
        }

        public RectF getCircleRect() {
            // The same RectF is returned on every call, so callers copy it if they keep it past
            // the next call.
            circleRect.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
            return circleRect;
        }

        public float getRotation() {
            return rotation;
        }

        public RectF getControlRect() {
            float half = handleSize / 2F;
            // A handleSize square centred on the corner (cx + r, cy + r) of the circle's bounding
            // box, not on the circle.
            controlRect.set(centerX + radius - half, centerY + radius - half, centerX + radius + half, centerY + radius + half);
            return controlRect;
        }

        /**
         * Maps view points into the item's unrotated space, where getControlRect lies.
         */
        public Matrix getInvertMatrix() {
            // Rebuilt on each call from the current rotation and centre. The returned matrix is
            // shared.
            invertMatrix.setRotate(-rotation, centerX, centerY);
            return invertMatrix;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public void translate(float dx, float dy) {
            centerX += dx;
            centerY += dy;
        }

        /**
         * A handle drag from (x1, y1) to (x2, y2): the radius follows the ratio of their distances
         * from the centre and the rotation follows the change of their angle about it.
         */
        public void scaleAndRotate(float x1, float y1, float x2, float y2) {
            double from = Math.hypot(x1 - centerX, y1 - centerY);
            // A drag starting exactly on the centre has no distance to scale by, so the radius
            // stays.
            if (from > 0) {
                // Example: from 50 px to 75 px away, the radius grows by 1.5.
                radius *= (float) (Math.hypot(x2 - centerX, y2 - centerY) / from);
            }
            // Across the atan2 seam the difference can jump by 360 degrees, which leaves the drawn
            // angle unchanged.
            rotation += (float) Math.toDegrees(Math.atan2(y2 - centerY, x2 - centerX) - Math.atan2(y1 - centerY, x1 - centerX));
        }

        /**
         * Ends a handle drag: the rotation is brought back into 0..360 degrees.
         */
        public void finishScaleAndRotate() {
            // Java's % keeps the sign: -30 becomes 330 and 400 becomes 40.
            rotation = ((rotation % 360F) + 360F) % 360F;
        }
    }
}
