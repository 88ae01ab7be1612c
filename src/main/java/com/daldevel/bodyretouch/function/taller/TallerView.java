/*
 * Shows a bitmap fitted into the view between a top and bottom padding, and lets the user stretch
 * or squeeze the horizontal band between two draggable dashed handles. setProgress turns a 0 to
 * 100 value into a pixel offset. onDraw then draws the cache bitmap as three slices, with the
 * middle slice resized by that offset. Releasing a dragged handle, or calling getCurBitmap, bakes
 * the resize into a new cache bitmap and returns progress to 50. The matrix, scale, displayRect
 * and the init handle positions are shared state that layoutImage, reset and commitBitmap
 * recompute together, and nothing is drawn until a bitmap is set and layout has run. The scratch
 * rects (areaCacheRect, topCacheRect, bottomCacheRect, bitmapCacheRect, tmpDrawRect) are reused by
 * every draw and commit, so their contents only hold until the next such call.
 */
package com.daldevel.bodyretouch.function.taller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.daldevel.bodyretouch.MyApplication;
import com.daldevel.bodyretouch.R;
import com.daldevel.bodyretouch.function.slim.SlimView;
import com.daldevel.bodyretouch.utils.AllUtils;

public class TallerView extends View {
    /**
     * Largest stretch in either direction, in pixels: progress 100 adds this much height to the
     * image and progress 0 removes it, before the limits in setProgress apply.
     */
    private static final int maxOffset = AllUtils.DensityUtils.dp2px(MyApplication.getApplication(), 25F);
    /**
     * The displayed image height may not shrink below this; setProgress clamps offset so that
     * displayRect height plus offset stays above it.
     */
    private static final int minHeight = AllUtils.DensityUtils.dp2px(MyApplication.getApplication(), 60F);
    /**
     * Smallest distance clampHandles leaves between the two handles when a negative offset
     * squeezes the band.
     */
    private static final int minGap = AllUtils.DensityUtils.dp2px(MyApplication.getApplication(), 2F);
    /**
     * Vertical shift, in pixels, between the two ends of each dashed handle line; also used to
     * centre the handle icons on the line.
     */
    private static final float lineWidth = AllUtils.DensityUtils.dp2px(MyApplication.getApplication(), 2F);
    /**
     * Gap between the right edge of the view and each handle icon.
     */
    private static final float iconMargin = AllUtils.DensityUtils.dp2px(MyApplication.getApplication(), 30F);

    /**
     * Set once layoutImage has computed the matrix, displayRect and handles; until then onDraw
     * draws nothing and touches get default handling.
     */
    private boolean initialized;
    /**
     * Becomes true at the first onLayout, so setImageBitmap knows whether it can lay the image out
     * at once.
     */
    private boolean laidOut = false;
    /**
     * Half-height, in pixels, of the touch zone around each handle line.
     */
    private final int touchSlop;
    /**
     * View bounds moved to the origin.
     */
    private RectF viewRect;
    /**
     * viewRect less topPadding and bottomPadding; the image is fitted inside it.
     */
    private RectF imageRect;
    /**
     * On-screen bounds of the cache bitmap as mapped by matrix.
     */
    private RectF displayRect;
    /**
     * displayRect grown by offset / 2 above and below; the area the stretched image covers and the
     * range that handle drags are clamped to.
     */
    private RectF expandedRect;
    private RectF tmpRect;
    /**
     * Bitmap as given to setImageBitmap; reset and the original view go back to it.
     */
    private Bitmap srcBitmap;
    /**
     * Bitmap with every committed stretch baked in; it is the same object as srcBitmap until the
     * first commit.
     */
    private Bitmap cacheBitmap;
    private Drawable operationDrawable;
    private Drawable operationClickDrawable;
    /**
     * Maps cache bitmap pixels to view pixels: a uniform fit-center scale plus a translation.
     */
    private Matrix matrix;

    /**
     * Equals the matrix's x scale, so bitmap row r sits at displayRect.top + r * scale.
     */
    private float scale = 1.0F;//图片缩放比例
    private float topPadding = AllUtils.DensityUtils.dp2px(MyApplication.getApplication(), 32F);
    private float bottomPadding = AllUtils.DensityUtils.dp2px(MyApplication.getApplication(), 32F);

    private int dragTarget = 0;  // 0 none, 1 top handle, 2 bottom handle
    private boolean showTips = true;

    private TextPaint textPaint;
    private StaticLayout tipLayout;
    private String tipText;
    private float tipWidth;
    /**
     * Handle positions that define the band being stretched; drawing and commit slice the bitmap
     * here, not at the live handle positions.
     */
    private float initTopY;
    private float initBottomY;
    /**
     * Live handle positions drawn on screen; they move with offset and with drags.
     */
    private float topHandleY;
    private float bottomHandleY;
    /**
     * Extra on-screen height, in pixels, given to the band; a negative value squeezes it and zero
     * means no pending change.
     */
    private float offset = 0F;
    /**
     * True after setProgress hit the minimum-height limit, false after it hit the view-height
     * limit.
     */
    private boolean limitReached;
    private Paint maskPaint;
    private Paint dashPaint;

    private boolean needsRebuild;
    private boolean showOriginal;

    /**
     * Bounds of cacheBitmap, rebuilt whenever cacheBitmap changes.
     */
    private Rect bitmapRect;
    private RectF areaCacheRect;
    private RectF topCacheRect;
    private RectF bottomCacheRect;
    private Rect bitmapCacheRect;
    private RectF tmpDrawRect;
    private RectF spareRect;
    /**
     * Receives 50 whenever a commit or reset returns the view to its neutral progress.
     */
    private ProgressListener progressListener;

    public boolean isInit() {
        return initialized;
    }

    public void setInit(boolean initialized) {
        this.initialized = initialized;
    }

    public RectF getRect() {
        return viewRect;
    }

    public void setRect(RectF viewRect) {
        this.viewRect = viewRect;
    }

    public RectF getImageRect() {
        return imageRect;
    }

    public void setImageRect(RectF imageRect) {
        this.imageRect = imageRect;
    }

    public Bitmap getSrcBitmap() {
        return srcBitmap;
    }

    public void setSrcBitmap(Bitmap srcBitmap) {
        this.srcBitmap = srcBitmap;
    }

    public Bitmap getCacheBitmap() {
        return cacheBitmap;
    }

    public void setCacheBitmap(Bitmap cacheBitmap) {
        this.cacheBitmap = cacheBitmap;
    }

    public Drawable getOperationDrawable() {
        return operationDrawable;
    }

    public void setOperationDrawable(Drawable operationDrawable) {
        this.operationDrawable = operationDrawable;
    }

    public Drawable getOperationClickDrawable() {
        return operationClickDrawable;
    }

    public void setOperationClickDrawable(Drawable operationClickDrawable) {
        this.operationClickDrawable = operationClickDrawable;
    }

    /**
     * Overrides View.getMatrix, so callers get the image-fitting matrix rather than the view's own
     * transformation matrix.
     */
    @Override
    public Matrix getMatrix() {
        return matrix;
    }

    public void setMatrix(Matrix matrix) {
        this.matrix = matrix;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    /**
     * These cache rect getters return the shared scratch rects, whose contents change on every
     * draw and commit.
     */
    public RectF getAreaCacheRect() {
        return areaCacheRect;
    }

    public void setAreaCacheRect(RectF areaCacheRect) {
        this.areaCacheRect = areaCacheRect;
    }

    public RectF getTopCacheRect() {
        return topCacheRect;
    }

    public void setTopCacheRect(RectF topCacheRect) {
        this.topCacheRect = topCacheRect;
    }

    public RectF getBottomCacheRect() {
        return bottomCacheRect;
    }

    public void setBottomCacheRect(RectF bottomCacheRect) {
        this.bottomCacheRect = bottomCacheRect;
    }

    public Rect getBitmapCacheRect() {
        return bitmapCacheRect;
    }

    public void setBitmapCacheRect(Rect bitmapCacheRect) {
        this.bitmapCacheRect = bitmapCacheRect;
    }

    public TallerView(Context context) {
        this(context, null);
    }

    public TallerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TallerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = AllUtils.DensityUtils.dp2px(MyApplication.getApplication(), 20F);
        initView();
    }

    private void initView() {
        setWillNotDraw(false);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        initialized = false;

        // Both icons load the same resource, so a dragged handle looks like an idle one until
        // setOperationClickDrawable supplies another drawable.
        operationDrawable = getResources().getDrawable(R.mipmap.taller_operation_icon);
        operationClickDrawable = getResources().getDrawable(R.mipmap.taller_operation_icon);
        matrix = new Matrix();

        tipText = getResources().getString(R.string.image_edit_taller_tips);
        // Taps that onTouchEvent hands to the default handling end here and only redraw.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                invalidate();
            }
        });

        viewRect = new RectF();
        spareRect = new RectF();

        areaCacheRect = new RectF();
        topCacheRect = new RectF();
        bottomCacheRect = new RectF();
        bitmapCacheRect = new Rect();
        tmpDrawRect = new RectF();

        tmpRect = new RectF();
        imageRect = new RectF();
        displayRect = new RectF();
        bitmapRect = new Rect();

        expandedRect = new RectF();

        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(AllUtils.DensityUtils.dp2px(MyApplication.getApplication(), 16F));

        maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        maskPaint.setColor(Color.parseColor("#33000000"));

        dashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Dashes of 12 px separated by 12 px gaps.
        dashPaint.setPathEffect(new DashPathEffect(new float[]{12, 12}, 1));
        dashPaint.setStyle(Paint.Style.STROKE);
        dashPaint.setStrokeWidth(AllUtils.DensityUtils.dp2px(getContext(), 2F));
        dashPaint.setColor(Color.parseColor("#ffffff"));

        // Runs before any layout, while displayRect and viewRect are still empty: 0 + 0 >= 0 takes
        // the first branch, offset stays 0, and isCollapsed (both init positions at 0) puts the
        // handles at 0.
        this.setProgress(50);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        this.laidOut = true;

        // If the bitmap arrived before layout, it is placed here; once initialized, later layouts
        // skip this.
        if (initialized == false) {
            if (this.srcBitmap != null && !srcBitmap.isRecycled()) {
                layoutImage(SlimView.CustomSeekButton.getViewRect(this));
            }
        }
    }

    /**
     * Recomputes placement from the current view rect; layoutImage only redoes the work when
     * nothing is initialized yet or the rect differs from viewRect.
     */
    public void reInit() {
        if (this.srcBitmap != null) {
            layoutImage(SlimView.CustomSeekButton.getViewRect(this));
            invalidate();
        }
    }

    private void layoutImage(RectF rect) {
        if (initialized == false || !viewRect.equals(rect)) {
            this.viewRect.set(rect);
            // Normalise to the view's own coordinates so every later rect is relative to 0,0.
            this.viewRect.offset(-this.viewRect.left, -this.viewRect.top);

            this.imageRect.set(this.viewRect.left, this.viewRect.top + topPadding, this.viewRect.right, this.viewRect.bottom - bottomPadding);
            // Fit the bitmap into an origin-based copy of imageRect and then translate by
            // imageRect's corner; this also sets displayRect, expandedRect and scale.
            RectF src = new RectF(this.imageRect);
            src.offset(-this.imageRect.left, -this.imageRect.top);
            updateMatrix(src, this.imageRect.left, this.imageRect.top);

            // Handles start at one quarter and three quarters of the displayed height, e.g. a 1600
            // px tall image with its top at 100 gives 500 and 1300.
            float displayHeight = this.displayRect.height();
            this.initTopY = this.displayRect.top + displayHeight / 4F;
            this.initBottomY = this.displayRect.bottom - displayHeight / 4F;
            this.topHandleY = initTopY;
            this.bottomHandleY = initBottomY;

            float desiredTextWidth = StaticLayout.getDesiredWidth(this.tipText, this.textPaint);
            // The tip wraps to displayRect's width; tipWidth keeps the widest line so onDraw can
            // centre the block horizontally.
            this.tipLayout = new StaticLayout(this.tipText, 0, this.tipText.length(), this.textPaint, (int) this.displayRect.width(), Layout.Alignment.ALIGN_NORMAL, 1F, 0.0F, false, TextUtils.TruncateAt.END, (int) (desiredTextWidth + 1));
            int lines = this.tipLayout.getLineCount();
            this.tipWidth = this.tipLayout.getLineWidth(0);
            for (int i = 1; i < lines; ++i) {
                float width = this.tipLayout.getLineWidth(i);
                if (width > this.tipWidth) {
                    this.tipWidth = width;
                }
            }

            initialized = true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until layoutImage has run.
        if (!initialized) return;

        // The slices use the init band. handleRect is the shared areaCacheRect, so topRect and
        // bottomRect must be computed before it is overwritten below.
        RectF handleRect = getHandleRect(false);
        RectF topRect = computeTopArea(this.displayRect, handleRect);
        RectF bottomRect = computeBottomArea(this.displayRect, handleRect);

        // The original view skips the handles, the mask and the tip.
        if (this.showOriginal) {
            drawOriginal(canvas);
        } else {
            drawCacheParts(canvas, this.bitmapRect, this.displayRect, topRect, handleRect, bottomRect, cacheBitmap, offset, scale);
            // Handles crossed by dragging: each line and icon is shifted by lineWidth in the
            // opposite direction to the normal case.
            if (this.topHandleY > this.bottomHandleY) {
                canvas.drawLine(viewRect.left, topHandleY, viewRect.right, topHandleY + lineWidth, dashPaint);
                canvas.drawLine(viewRect.left, bottomHandleY - lineWidth, viewRect.right, bottomHandleY, dashPaint);
                // The icon of the handle being dragged uses operationClickDrawable.
                Drawable topIcon = dragTarget == 1 ? operationClickDrawable : operationDrawable;
                Drawable bottomIcon = dragTarget == 2 ? operationClickDrawable : operationDrawable;

                int topLeft = Math.round(viewRect.right - iconMargin - topIcon.getIntrinsicWidth());
                // The icon is centred half a line width below topHandleY; its intrinsic height is
                // halved with integer division, so odd heights round down.
                int topTop = Math.round(topHandleY + lineWidth / 2F - topIcon.getIntrinsicHeight() / 2);
                topIcon.setBounds(topLeft, topTop, topLeft + topIcon.getIntrinsicWidth(), topTop + topIcon.getIntrinsicHeight());
                topIcon.draw(canvas);

                int bottomLeft = Math.round(viewRect.right - iconMargin - bottomIcon.getIntrinsicWidth());
                int bottomTop = Math.round(bottomHandleY - lineWidth / 2 - bottomIcon.getIntrinsicHeight() / 2);
                bottomIcon.setBounds(bottomLeft, bottomTop, bottomLeft + bottomIcon.getIntrinsicWidth(), bottomTop + bottomIcon.getIntrinsicHeight());
                bottomIcon.draw(canvas);
            } else {
                canvas.drawLine(viewRect.left, topHandleY - lineWidth, viewRect.right, topHandleY, dashPaint);
                canvas.drawLine(viewRect.left, bottomHandleY, viewRect.right, bottomHandleY + lineWidth, dashPaint);
                Drawable topIcon = dragTarget == 1 ? operationClickDrawable : operationDrawable;
                Drawable bottomIcon = dragTarget == 2 ? operationClickDrawable : operationDrawable;

                int topLeft = Math.round(viewRect.right - iconMargin - topIcon.getIntrinsicWidth());
                int topTop = Math.round(topHandleY - lineWidth / 2 - topIcon.getIntrinsicHeight() / 2);
                topIcon.setBounds(topLeft, topTop, topLeft + topIcon.getIntrinsicWidth(), topTop + topIcon.getIntrinsicHeight());
                topIcon.draw(canvas);

                int bottomLeft = Math.round(viewRect.right - iconMargin - bottomIcon.getIntrinsicWidth());
                int bottomTop = Math.round(bottomHandleY + lineWidth / 2 - bottomIcon.getIntrinsicHeight() / 2);
                bottomIcon.setBounds(bottomLeft, bottomTop, bottomLeft + bottomIcon.getIntrinsicWidth(), bottomTop + bottomIcon.getIntrinsicHeight());
                bottomIcon.draw(canvas);
            }
            if (isShowTips()) {
                // getHandleRect(true) rewrites areaCacheRect with the live handle positions, so
                // from here handleRect also holds the live band and the tip is centred in it.
                canvas.drawRect(getHandleRect(true), maskPaint);
                float textWidth = tipWidth;
                float textHeight = tipLayout.getHeight();
                // Centres the tip block in the band, e.g. a 300 px band and a 60 px tip give a 120
                // px top inset.
                float diffX = (handleRect.width() - textWidth) / 2F;
                float diffY = (handleRect.height() - textHeight) / 2F;
                float textLeft = handleRect.left + diffX;
                float textTop = handleRect.top + diffY;
                // Save and restore keep the translation from affecting later drawing.
                int saveCount = canvas.save();
                canvas.translate(textLeft, textTop);
                tipLayout.draw(canvas);
                canvas.restoreToCount(saveCount);
            }
        }
    }

    /**
     * Draws the bitmap in three horizontal slices split at the band's bitmap rows. The top slice
     * keeps its height but moves up by offset / 2, the band is resized by offset, and the bottom
     * slice moves down by offset / 2. E.g. with displayRect.top 100, scale 0.5, a band from 200 to
     * 400 and offset 40: rows 200 to 600 draw from 180 to 420, and rows 0 to 200 draw from 80 to
     * 180.
     */
    private void drawCacheParts(Canvas canvas, Rect bitmapRect, RectF displayRect, RectF topRect, RectF handleRect, RectF bottomRect, Bitmap bitmap, float offset, float scale) {
        // A slice with zero height is skipped; an empty band still fixes the split row, so the
        // other slices meet there.
        boolean emptyTop = topRect.height() == 0F;
        boolean emptyHandle = handleRect.height() == 0F;
        boolean emptyBottom = bottomRect.height() == 0F;

        int width = bitmapRect.width();
        float topY, bottomY;
        int startRow, endRow;
        if (!emptyHandle) {
            // Screen positions become bitmap rows by dividing by scale and rounding, so every
            // slice starts on a whole row.
            startRow = Math.round((handleRect.top - displayRect.top) / scale);
            endRow = Math.round((handleRect.bottom - displayRect.top) / scale);
            bitmapCacheRect.set(0, startRow, width, endRow);
            this.tmpDrawRect.set(handleRect.left, displayRect.top + (startRow * scale) - offset / 2, handleRect.right, displayRect.top + (endRow * scale) + offset / 2);
            canvas.drawBitmap(bitmap, this.bitmapCacheRect, this.tmpDrawRect, null);
            // The middle slice's drawn edges are kept so the outer slices butt against it.
            topY = this.tmpDrawRect.top;
            bottomY = this.tmpDrawRect.bottom;
        } else {
            startRow = Math.round((handleRect.top - displayRect.top) / scale);
            endRow = startRow;
            topY = displayRect.top + (startRow * scale);
            bottomY = topY;
        }
        if (!emptyTop) {
            this.bitmapCacheRect.set(0, 0, width, startRow);
            this.tmpDrawRect.set(topRect.left, displayRect.top - offset / 2F, topRect.right, topY);
            canvas.drawBitmap(bitmap, this.bitmapCacheRect, this.tmpDrawRect, null);
        }
        if (!emptyBottom) {
            // bitmapRect.bottom is the cache bitmap height.
            this.bitmapCacheRect.set(0, endRow, width, bitmapRect.bottom);
            this.tmpDrawRect.set(bottomRect.left, bottomY, bottomRect.right, displayRect.bottom + offset / 2F);
            canvas.drawBitmap(bitmap, this.bitmapCacheRect, this.tmpDrawRect, null);
        }
    }

    /**
     * Fits the whole srcBitmap into imageRect, centred, ignoring matrix and any stretch. E.g. a
     * 1000x1000 bitmap in a 1080x1600 area has the wider ratio (1 > 0.675), so it is drawn
     * 1080x1080 and moved down by 260.
     */
    private void drawOriginal(Canvas canvas) {
        this.bitmapCacheRect.set(0, 0, srcBitmap.getWidth(), srcBitmap.getHeight());
        float width = imageRect.width();
        float height = imageRect.height();
        float srcWidth = this.bitmapCacheRect.width();
        float srcHeight = this.bitmapCacheRect.height();
        float ratio = srcWidth / srcHeight;
        if (ratio > width / height) {
            float adjusted = width / srcWidth * srcHeight;
            this.tmpDrawRect.set(0F, 0F, width, adjusted);
            this.tmpDrawRect.offset(this.imageRect.left, this.imageRect.top + ((height - adjusted) / 2F));
        } else {
            float adjusted = height / srcHeight * srcWidth;
            this.tmpDrawRect.set(0F, 0F, adjusted, height);
            this.tmpDrawRect.offset(this.imageRect.left + ((width - adjusted) / 2F), this.imageRect.top);
        }
        canvas.drawBitmap(srcBitmap, this.bitmapCacheRect, this.tmpDrawRect, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!initialized) {
            return super.onTouchEvent(event);
        }
        int action = event.getAction();

        // A touch within touchSlop of both handles picks the top one, because it is tested first.
        boolean isNearTopHandle = isNearHandle(event.getY(), topHandleY);
        boolean isNearBottomHandle = isNearHandle(event.getY(), bottomHandleY);

        if (action == MotionEvent.ACTION_DOWN) {
            if (isNearTopHandle) {
                this.dragTarget = 1;
                setShowTips(true);
                return true;
            }

            if (isNearBottomHandle) {
                this.dragTarget = 2;
                setShowTips(true);
                return true;
            }
            // A press anywhere else hides the tip and falls through to default handling.
            this.dragTarget = 0;
            setShowTips(false);
        } else if (action == MotionEvent.ACTION_MOVE) {
            if (this.dragTarget == 1) {
                // Drags are confined to expandedRect, the area the stretched image currently
                // covers.
                this.topHandleY = clamp(event.getY(), expandedRect.top, expandedRect.bottom);
                // With no pending offset, the band follows the handles.
                saveHandles();
                invalidate();
            } else if (this.dragTarget == 2) {
                this.bottomHandleY = clamp(event.getY(), expandedRect.top, expandedRect.bottom);
                saveHandles();
                invalidate();
            }
        } else if (action == MotionEvent.ACTION_UP) {
            // Releasing a handle bakes any pending stretch into cacheBitmap and resets progress to
            // 50.
            if (this.dragTarget == 1 || this.dragTarget == 2) {
                commitChanges();
            }
            this.dragTarget = 0;
            setShowTips(false);
        } else {
            this.dragTarget = 0;
            setShowTips(false);
        }
        return super.onTouchEvent(event);
    }

    /**
     * Strict bounds: a y exactly touchSlop away does not count.
     */
    private boolean isNearHandle(float y, float handleY) {
        return handleY - touchSlop < y && handleY + touchSlop > y;
    }

    private float clamp(float value, float min, float max) {
        if (value < min) return min;
        else if (value > max) return max;
        else return value;
    }

    /**
     * Returns the shared areaCacheRect holding the band, ordered so top <= bottom even after the
     * handles cross; false uses the init positions, true the live ones. Each call overwrites the
     * previous result.
     */
    private RectF getHandleRect(boolean currentValue) {
        if (currentValue) {
            float bottom = Math.max(topHandleY, bottomHandleY);
            float top = Math.min(topHandleY, bottomHandleY);
            this.areaCacheRect.set(displayRect.left, top, displayRect.right, bottom);
        } else {
            float bottom = Math.max(initTopY, initBottomY);
            float top = Math.min(initTopY, initBottomY);
            this.areaCacheRect.set(displayRect.left, top, displayRect.right, bottom);
        }
        return areaCacheRect;
    }

    /**
     * Both area helpers write into shared rects that span the full display width above and below
     * handleRect.
     */
    private RectF computeTopArea(RectF display, RectF handleRect) {
        this.topCacheRect.set(display.left, display.top, display.right, handleRect.top);
        return topCacheRect;
    }

    private RectF computeBottomArea(RectF display, RectF handleRect) {
        this.bottomCacheRect.set(display.left, handleRect.bottom, display.right, display.bottom);
        return bottomCacheRect;
    }

    /**
     * Null is ignored. cacheBitmap becomes the same object as srcBitmap, which is what isChanged
     * compares against. The image is laid out here only if onLayout already ran; otherwise
     * onLayout does it.
     */
    public void setImageBitmap(Bitmap bitmap) {
        if (bitmap == null) return;
        srcBitmap = bitmap;

        cacheBitmap = srcBitmap;

        if (laidOut && !initialized && srcBitmap != null && !srcBitmap.isRecycled()) {
            layoutImage(SlimView.CustomSeekButton.getViewRect(this));
        }

        this.bitmapRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        needsRebuild = false;
        invalidate();
    }

    /**
     * Maps progress to offset linearly: 50 gives 0, 100 gives maxOffset and 0 gives -maxOffset.
     * Returns the progress that matches the offset actually applied.
     */
    public int setProgress(int value) {
        this.offset = (value - 50F) / 50F * maxOffset;

        invalidate();
        // Growth is capped so the stretched image fits the view height. E.g. with maxOffset 75,
        // view height 1000 and display height 940, progress 100 gives 75. That is capped to 60 and
        // reported as (60 / 75) * 50 + 50 + 0.5 = 90.5, cast to 90.
        if (this.displayRect.height() + this.offset >= viewRect.height()) {
            this.offset = viewRect.height() - this.displayRect.height();
            // clampHandles may change offset again, so expandedRect and the returned value are
            // computed after it.
            clampHandles();

            this.expandedRect.set(this.displayRect.left, this.displayRect.top - this.offset / 2F, this.displayRect.right, this.displayRect.bottom + this.offset / 2F);
            this.limitReached = false;

            return (int) ((this.offset / maxOffset) * 50F + 50F + 0.5F);
        } else if (this.displayRect.height() + this.offset <= minHeight) {
            this.offset = minHeight - this.displayRect.height();

            clampHandles();
            this.expandedRect.set(this.displayRect.left, this.displayRect.top - this.offset / 2F, this.displayRect.right, this.displayRect.bottom + this.offset / 2F);
            this.limitReached = true;

            return (int) ((this.offset / maxOffset) * 50F + 50F + 0.5F);
        } else {
            clampHandles();
            this.expandedRect.set(this.displayRect.left, this.displayRect.top - this.offset / 2F, this.displayRect.right, this.displayRect.bottom + this.offset / 2F);
            return value;
        }
    }

    /**
     * Moves the live handles to the init band spread by offset / 2 each way, and stops a negative
     * offset from squeezing the band below minGap. E.g. init 300 and 700, minGap 6, offset -500:
     * the limit is -394, so the handles end at 497 and 503.
     */
    private void clampHandles() {
        // A band covering no whole bitmap row cannot be stretched, so the offset is dropped.
        if (isCollapsed()) {
            this.offset = 0F;
            this.topHandleY = initTopY;
            this.bottomHandleY = initBottomY;
            return;
        }

        // Crossed handles: top lies below bottom, so the signs of the offset / 2 shifts flip.
        if (this.topHandleY > this.bottomHandleY) {
            if (this.offset < 0f) {
                this.offset = Math.max(Math.min(-(initTopY - initBottomY - minGap), 0f), offset);
            }
            this.topHandleY = initTopY + this.offset / 2F;
            this.bottomHandleY = initBottomY - this.offset / 2F;
        } else if (this.topHandleY < this.bottomHandleY) {
            if (this.offset < 0f) {
                this.offset = Math.max(Math.min(-(initBottomY - initTopY - minGap), 0f), offset);
            }
            this.topHandleY = initTopY - this.offset / 2F;
            this.bottomHandleY = initBottomY + this.offset / 2F;
        } else {
            this.offset = 0F;
            this.topHandleY = initTopY;
            this.bottomHandleY = initBottomY;
        }
    }

    /**
     * True when both edges of the init band round to the same bitmap row. E.g. at scale 0.8, edges
     * 100 and 100.3 below displayRect.top give rows 125 and 125.
     */
    private boolean isCollapsed() {
        RectF handle = getHandleRect(false);
        if (Math.round((handle.top - this.displayRect.top) / this.scale) == Math.round((handle.bottom - this.displayRect.top) / this.scale)) {
            return true;
        }
        return false;
    }

    /**
     * Builds a fit-center mapping from srcBitmap's size into src, then shifts it by tx and ty. For
     * a 1000x2000 bitmap in a 1080x1600 area the scale is min(1.08, 0.8) = 0.8, giving an 800x1600
     * image 140 px from the left. Needs srcBitmap set, and resets displayRect, expandedRect and
     * scale.
     */
    private void updateMatrix(RectF src, float tx, float ty) {
        this.matrix.reset();
        float srcWidth = this.srcBitmap.getWidth();
        float srcHeight = this.srcBitmap.getHeight();
        RectF srcRect = new RectF(0.0F, 0.0F, srcWidth, srcHeight);
        this.matrix.setRectToRect(srcRect, src, Matrix.ScaleToFit.CENTER);
        this.matrix.postTranslate(tx, ty);

        this.matrix.mapRect(this.displayRect, new RectF(0.0F, 0.0F, srcWidth, srcHeight));
        this.expandedRect.set(this.displayRect);

        float[] values = new float[9];
        this.matrix.getValues(values);
        // Fit-center scales both axes equally, so the x scale alone describes it.
        scale = values[Matrix.MSCALE_X];
    }

    /**
     * The handles redefine the band only while no stretch is pending; otherwise the init band
     * stays until the next commit.
     */
    private void saveHandles() {
        if (this.offset == 0f) {
            this.initTopY = this.topHandleY;
            this.initBottomY = this.bottomHandleY;
        }
    }

    private void commitChanges() {
        commitBitmap(false);
    }

    /**
     * Renders the stretched image into a new bitmap at bitmap resolution, makes it the cache, and
     * realigns the matrix so the screen looks the same. E.g. a 1000x2000 bitmap at scale 0.8 with
     * offset 40: gap is 25 and the output is round(1640 / 0.8) = 2050 rows. Band rows 500 to 1500
     * fill rows 500 to 1550, and rows 1500 to 2000 fill 1550 to 2050.
     */
    private void commitBitmap(boolean isReset) {
        // Nothing is rebuilt while expandedRect still matches displayRect, that is, while no
        // stretch is pending.
        if (!expandedRect.equals(this.displayRect)) {
            int outputHeight = Math.round(expandedRect.height() / scale);

            Bitmap output = Bitmap.createBitmap(this.cacheBitmap.getWidth(), outputHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);

            RectF handleRect = getHandleRect(false);
            RectF topRect = computeTopArea(this.displayRect, handleRect);
            RectF bottomRect = computeBottomArea(this.displayRect, handleRect);

            boolean emptyTop = topRect.height() == 0F;
            boolean emptyHandle = handleRect.height() == 0F;
            boolean emptyBottom = bottomRect.height() == 0F;

            int width = this.bitmapRect.width();
            // Half the offset, converted to bitmap rows.
            float gap = this.offset / 2F / scale;

            float topY, bottomY;
            int startRow, endRow;
            if (!emptyHandle) {
                startRow = Math.round((handleRect.top - this.displayRect.top) / scale);
                endRow = Math.round((handleRect.bottom - this.displayRect.top) / scale);

                this.bitmapCacheRect.set(0, startRow, width, endRow);
                // Unlike on screen, the top slice stays at row 0, so all of the extra rows go
                // below startRow.
                this.tmpDrawRect.set(0F, startRow, width, endRow + (gap * 2));
                canvas.drawBitmap(this.cacheBitmap, this.bitmapCacheRect, this.tmpDrawRect, null);

                topY = this.tmpDrawRect.top;
                bottomY = this.tmpDrawRect.bottom;
            } else {
                startRow = Math.round((handleRect.top - this.displayRect.top) / scale);
                endRow = startRow;

                topY = startRow;
                bottomY = topY;
            }
            if (!emptyTop) {
                this.bitmapCacheRect.set(0, 0, width, startRow);
                this.tmpDrawRect.set(0F, 0F, width, topY);
                canvas.drawBitmap(this.cacheBitmap, this.bitmapCacheRect, this.tmpDrawRect, null);
            }
            if (!emptyBottom) {
                this.bitmapCacheRect.set(0, endRow, width, this.bitmapRect.bottom);
                this.tmpDrawRect.set(0F, bottomY, width, outputHeight);
                canvas.drawBitmap(this.cacheBitmap, this.bitmapCacheRect, this.tmpDrawRect, null);
            }

            this.cacheBitmap = output;
            this.bitmapRect.set(0, 0, this.cacheBitmap.getWidth(), this.cacheBitmap.getHeight());
            // The new bitmap is taller by offset / scale rows; moving the matrix up by half the
            // growth makes the new displayRect match the old expandedRect.
            this.matrix.postTranslate(0, -(expandedRect.height() - displayRect.height()) / 2F);
            this.matrix.mapRect(this.displayRect, new RectF(0, 0, this.cacheBitmap.getWidth(), cacheBitmap.getHeight()));
            this.expandedRect.set(this.displayRect);

            // The live handles become the new band.
            this.initTopY = topHandleY;
            this.initBottomY = bottomHandleY;
        }
        // With isReset true, progress and the listener are left alone.
        if (!isReset) {
            this.setProgress(50);
            if (progressListener != null)
                progressListener.onProgress(50);
        }
    }

    /**
     * Bakes any pending stretch before returning the cache; passing true skips the return to
     * progress 50 and the listener call.
     */
    public Bitmap getCurBitmap(boolean isReset) {
        commitBitmap(isReset);
        return cacheBitmap;
    }

    /**
     * Drops every committed stretch by going back to srcBitmap, refits the matrix, puts the
     * handles back at the quarter points, returns progress to 50 and shows the tip again.
     */
    public void reset() {
        this.cacheBitmap = this.srcBitmap;
        this.bitmapRect.set(0, 0, this.cacheBitmap.getWidth(), this.cacheBitmap.getHeight());
        RectF src = new RectF(this.imageRect);
        src.offset(-this.imageRect.left, -this.imageRect.top);
        updateMatrix(src, this.imageRect.left, this.imageRect.top);

        float displayHeight = this.displayRect.height();
        this.initTopY = this.displayRect.top + displayHeight / 4F;
        this.initBottomY = this.displayRect.bottom - displayHeight / 4F;
        this.topHandleY = initTopY;
        this.bottomHandleY = initBottomY;

        // Runs after the handles are reset, so clampHandles works from the new init positions.
        this.setProgress(50);
        if (progressListener != null)
            progressListener.onProgress(50);

        setShowTips(true);
    }

    public void setProgressListener(ProgressListener listener) {
        this.progressListener = listener;
    }

    /**
     * showEffect and showOriginalBitmap switch onDraw between the stretched cache with its handles
     * and the unedited srcBitmap.
     */
    public void showEffect() {
        this.showOriginal = false;
        invalidate();
    }

    public void showOriginalBitmap() {
        this.showOriginal = true;
        invalidate();
    }

    public boolean isShowTips() {
        return this.showTips;
    }

    /**
     * Every change redraws, including the calls from onTouchEvent on each down and up.
     */
    public void setShowTips(boolean showTips) {
        this.showTips = showTips;
        invalidate();
    }

    /**
     * Reference comparison: true once a commit has replaced cacheBitmap, even if the result looks
     * the same, or while a stretch is pending.
     */
    public boolean isChanged() {
        return offset != 0F || cacheBitmap != srcBitmap;
    }

    /**
     * Told the progress value the view sets when it returns itself to neutral.
     */
    public interface ProgressListener {
        void onProgress(int progress);
    }

}
