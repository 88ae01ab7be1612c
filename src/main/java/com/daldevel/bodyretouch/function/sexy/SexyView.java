/*
 * A PhotoView that lets the user place a circle on a photo, then warps the pixels inside that
 * circle on a worker thread. Setting a bitmap of a new size clears initialized; the next layout
 * pass rebuilds the geometry, and the matrix listener then creates the circle item or keeps it in
 * step with zoom and pan. Touches decide whether the circle moves, scales or rotates, or whether
 * PhotoView's attacher gets the gesture. doBreast captures the screen-to-bitmap matrix, and
 * applyEffectAsync warps a copy of the source in the background. updateBitmap swaps the result in
 * on the main thread, and the processing flag keeps to one warp at a time.
 */
package com.daldevel.bodyretouch.function.sexy;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.chrisbanes.photoview.OnMatrixChangedListener;
import com.github.chrisbanes.photoview.PhotoView;
import com.daldevel.bodyretouch.R;
import com.daldevel.bodyretouch.bean.AllBean;
import com.daldevel.bodyretouch.function.slim.SlimView;
import com.daldevel.bodyretouch.utils.AllUtils;

public class SexyView extends PhotoView implements View.OnTouchListener {

    /**
     * Message code for handler; refresh keeps at most one such message queued.
     */
    public static final int DO_ON_DRAW = 0x101;
    /**
     * Touch modes chosen on ACTION_DOWN and read by ACTION_MOVE and the lift; MODE_SELECT_NONE
     * marks a multi-pointer gesture.
     */
    public static final int MODE_NONE = -1;
    public static final int MODE_MOVE = 1;
    public static final int MODE_SCALE_OR_ROTATION = 2;
    public static final int MODE_SELECT_MOVE = 3;
    public static final int MODE_SELECT_NONE = 4;

    /**
     * Latest on-screen bounds of the image from the matrix listener; null until the first
     * callback.
     */
    private RectF displayRect;

    /**
     * Warp strength as a fraction, e.g. setProgress(35) stores 0.35.
     */
    private double progress = 0;

    private Bitmap originalBitmap;

    /**
     * Bitmap now shown; each warp result replaces it.
     */
    private Bitmap currentBitmap;

    /**
     * Set by markEdited to the shown bitmap, so the next warp starts from it instead of
     * originalBitmap.
     */
    private Bitmap tempSrcBitmap;

    /**
     * Set while the circle is dragged and cleared on lift once onItemEdited has been sent.
     */
    private boolean modified;

    private AllBean.SexyItem sexyItem;

    /**
     * Screen-to-bitmap mapping, captured by doBreast before the worker starts.
     */
    private Matrix inverseMatrix = new Matrix();

    private RectF mappedRect = new RectF();

    /**
     * Whether baseRect, fitRect and drawableRect match the current bitmap; setImageBitmap clears
     * it on a null bitmap or a size change.
     */
    private boolean initialized = false;

    /**
     * True when the touch began outside the circle and handle; on lift the circle is moved to the
     * lift point.
     */
    private boolean panning = false;

    private Matrix drawMatrix;

    /**
     * The view's bounds shifted to start at 0,0.
     */
    private RectF baseRect;

    private RectF drawableRect;

    /**
     * Where the bitmap would sit if fitted and centred in the view, from computeFitRect.
     */
    private RectF fitRect;

    /**
     * Last touch point a move was applied from; it advances after each applied step, so deltas are
     * incremental.
     */
    private float touchStartX;
    private float touchStartY;
    private int mode;

    /**
     * Before init only displayRect is recorded; after it, the first callback creates the item and
     * later ones update it with the new image matrix.
     */
    private OnMatrixChangedListener matrixListener =
            new OnMatrixChangedListener() {
                @Override
                public void onMatrixChanged(RectF rectF) {
                    if (displayRect == null) {
                        displayRect = new RectF();
                    }
                    displayRect.set(rectF);
                    if (!initialized) {
                        return;
                    }
                    if (sexyItem == null) {
                        initSexyItem();
                    } else {
                        sexyItem.update(drawableRect, fitRect, getImageMatrix(), drawMatrix, baseRect);
                    }
                }
            };

    /**
     * When false, onDraw skips the item and overlay, and the next ACTION_DOWN shows them again.
     */
    private boolean circleVisible = true;
    private Paint strokePaint;
    private Drawable overlayDrawable;
    private Rect drawRect;

    private RectF tempRect;

    /**
     * Bound to the main looper, so refresh may be called from the warp worker.
     */
    private Handler handler =
            new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case DO_ON_DRAW:
                            postInvalidate();
                            break;
                        default:
                            break;
                    }
                }
            };
    private ProgressDialog progressDialog;
    private AllUtils.StatusListener statusListener;

    public SexyView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);

        // Registered before setup so the first matrix change already reaches displayRect.
        setOnMatrixChangeListener(matrixListener);
        setOnPhotoTapListener(null);
        setup();
    }

    public SexyView(Context context, AttributeSet attr) {
        this(context, attr, 0);
    }

    public SexyView(Context context) {
        this(context, null, 0);
    }

    /**
     * The view is its own touch listener, so onTouch decides which events reach the attacher.
     */
    private void setup() {
        setWillNotDraw(false);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        setMaximumScale(8f);
        setMediumScale(1f);
        drawMatrix = new Matrix();
        overlayDrawable = getResources().getDrawable(R.mipmap.sexy_spend);
        drawRect = new Rect();
        setOnTouchListener(this);
    }

    public void setOriginalBitmap(Bitmap originalBitmap) {
        this.originalBitmap = originalBitmap;
        // The next warp then starts from the new original.
        this.tempSrcBitmap = null;
    }

    @Override
    public void setImageBitmap(Bitmap bm, boolean fitWidth) {
        super.setImageBitmap(bm, fitWidth);
        // A same-size replacement such as a warp result keeps initialized, so the circle keeps its
        // place; a 1000x800 bitmap replaced by a 900x800 one forces a rebuild.
        if (currentBitmap == null
                || bm == null
                || (currentBitmap != bm
                && (currentBitmap.getWidth() != bm.getWidth()
                || currentBitmap.getHeight() != bm.getHeight()))) {
            initialized = false;
        }
        currentBitmap = bm;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        setImageBitmap(bitmap, false);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Builds geometry on the first layout after a size change, then updates the attacher so
        // the matrix listener runs with initialized true.
        if (!initialized && currentBitmap != null && !currentBitmap.isRecycled()) {
            init(SlimView.CustomSeekButton.getViewRect(this));
            attacher.update();
        }
    }

    /**
     * Runs once per reset of initialized. r is kept as baseRect and shifted, e.g.
     * (20,50,1100,1970) becomes (0,0,1080,1920), so computeFitRect sees the shifted rect.
     */
    public void init(RectF r) {
        if (!initialized) {
            if (strokePaint == null) {
                strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                strokePaint.setColor(getResources().getColor(R.color.white));
                strokePaint.setAntiAlias(true);
                strokePaint.setStrokeWidth(AllUtils.DensityUtils.dp2px(getContext(), 1f));
                strokePaint.setStyle(Paint.Style.STROKE);
            }
            if (tempRect == null) {
                tempRect = new RectF();
            }
            baseRect = r;
            baseRect.offset(-baseRect.left, -baseRect.top);
            computeFitRect(r);
            // Needs a drawable set; intrinsic size gives the image's own frame for
            // sexyItem.update.
            drawableRect = new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
            initialized = true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Checked before super.onDraw, as drawing a recycled bitmap throws.
        if (currentBitmap == null || currentBitmap.isRecycled()) {
            return;
        }

        super.onDraw(canvas);

        if (!initialized) {
            return;
        }
        if (!circleVisible) {
            return;
        }
        if (currentBitmap == null || currentBitmap.isRecycled()) {
            return;
        }
        // The item draws first and the handle overlay second, so the handle sits on top.
        sexyItem.draw(canvas, baseRect, displayRect);
        drawSexyItem(canvas, sexyItem);
    }

    /**
     * Rotates the canvas about the circle centre by the item's rotation and draws the handle
     * drawable over the control rect; restoreToCount undoes the rotation.
     */
    private void drawSexyItem(Canvas canvas, AllBean.SexyItem item) {
        RectF r = item.getCircleRect();

        int count = canvas.save();

        canvas.rotate(item.getRotation(), r.centerX(), r.centerY());

        convertToRect(drawRect, item.getControlRect());
        overlayDrawable.setBounds(drawRect);

        overlayDrawable.draw(canvas);

        canvas.restoreToCount(count);
    }

    public static void convertToRect(@NonNull Rect out, RectF rect) {
        // Each edge is rounded on its own, e.g. 10.4 becomes 10 and 10.5 becomes 11.
        out.set(Math.round(rect.left), Math.round(rect.top), Math.round(rect.right), Math.round(rect.bottom));
    }

    private void markEdited() {
        modified = true;
        // A later warp then builds on the shown result instead of the original.
        tempSrcBitmap = currentBitmap;
    }

    public void refresh() {
        // Skipping when a message is pending merges bursts of calls into one redraw.
        if (!handler.hasMessages(DO_ON_DRAW)) {
            handler.sendEmptyMessage(DO_ON_DRAW);
        }
    }

    public void setProgress(int progress) {
        // Only stores the value; nothing is warped until doBreast.
        this.progress = progress / 100.0f;
    }

    public void doBreast() {
        // The running warp still maps through inverseMatrix, so it is left alone until then.
        if (processing) {
            return;
        }
        inverseMatrix.reset();
        // The inverse is taken here on the calling thread, so the worker maps with the matrix from
        // the moment of the request.
        getImageMatrix().invert(inverseMatrix);

        applyEffectAsync();
    }

    public void setStatusListener(AllUtils.StatusListener statusListener) {
        this.statusListener = statusListener;
    }

    private boolean processing;

    private void applyEffectAsync() {
        // Ignored without an item or while a warp runs; processing is cleared only in
        // updateBitmap.
        if (sexyItem == null) {
            return;
        }
        if (processing) {
            return;
        }
        processing = true;

        AsyncTask.THREAD_POOL_EXECUTOR.execute(
                new Runnable() {
                    @Override
                    public void run() {
                        Bitmap bm = null;
                        // Works on a mutable ARGB_8888 copy, so the source bitmap is never
                        // written.
                        if (tempSrcBitmap != null && !tempSrcBitmap.isRecycled()) {
                            bm = tempSrcBitmap.copy(Bitmap.Config.ARGB_8888, true);
                        } else {
                            bm = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
                        }
                        refresh();
                        if (sexyItem != null) {
                            SlimView.WarpParams params = new SlimView.WarpParams();
                            // Maps the on-screen circle into bitmap pixels; at 2x zoom a circle
                            // 200 wide on screen becomes 100 px, radius 50, radiusSq 2500.
                            inverseMatrix.mapRect(mappedRect, sexyItem.getCircleRect());
                            params.circleCenterX = mappedRect.centerX();
                            params.circleCenterY = mappedRect.centerY();
                            // The radius is half the mapped width, so the warp stays inside the
                            // circle shown.
                            params.circleRadius = mappedRect.width() / 2;
                            params.circleRadiusSq = params.circleRadius * params.circleRadius;

                            bm =
                                    AllUtils.WarpUtils.warp(
                                            getContext(),
                                            bm,
                                            params,
                                            progress);
                        }
                        // The result is handed back to the main thread for display.
                        updateBitmap(bm);
                    }
                });
    }

    private void updateBitmap(final Bitmap bitmap) {
        post(
                new Runnable() {
                    @Override
                    public void run() {
                        // The old shown bitmap is recycled unless it is still tempSrcBitmap, the
                        // source for later warps.
                        if (currentBitmap != null
                                && !currentBitmap.isRecycled()
                                && currentBitmap != tempSrcBitmap) {
                            currentBitmap.recycle();
                        }
                        setImageBitmap(bitmap);
                        if (statusListener != null) {
                            statusListener.onBitmapChanged(false);
                        }
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }

                        // Cleared last, so another warp cannot start before the new bitmap is in
                        // place.
                        processing = false;
                    }
                });
    }

    public void showOriginalBitmap() {
        // Shows the original for comparison; showEffect shows currentBitmap again.
        super.setImageBitmap(originalBitmap);
    }

    public void showEffect() {
        setImageBitmap(currentBitmap, false);
    }

    /**
     * Both working bitmaps are recycled. A fresh copy of the original is shown, so originalBitmap
     * itself is never displayed or recycled here. initialized is forced true so the layout pass
     * does not rebuild the geometry. While a warp runs, its worker still reads these bitmaps, so
     * the reset is refused and false returned.
     */
    public boolean reset() {
        if (processing) {
            return false;
        }
        if (tempSrcBitmap != null && !tempSrcBitmap.isRecycled()) {
            tempSrcBitmap.recycle();
        }
        tempSrcBitmap = null;
        if (currentBitmap != null && !currentBitmap.isRecycled()) {
            currentBitmap.recycle();
        }
        currentBitmap = null;
        setImageBitmap(originalBitmap.copy(Bitmap.Config.ARGB_8888, true), true);
        if (attacher != null) {
            attacher.update();
        }
        // Does nothing if an item already exists, so the circle stays where it was.
        initSexyItem();
        initialized = true;
        if (statusListener != null) {
            statusListener.onBitmapChanged(false);
        }
        return true;
    }

    /**
     * Recycles only when the bitmap is neither shown nor the original; the reference is cleared
     * either way.
     */
    public void recycleTempSrcBitmap() {
        if (tempSrcBitmap != null
                && currentBitmap != tempSrcBitmap
                && originalBitmap != tempSrcBitmap
                && !tempSrcBitmap.isRecycled()) {
            tempSrcBitmap.recycle();
        }
        tempSrcBitmap = null;
    }

    /**
     * Fits the bitmap inside r keeping its aspect ratio; 2000x1000 in 1080x1920 is width-bound,
     * giving 1080x540 with top (1920-540)/2 = 690.
     */
    private void computeFitRect(RectF r) {
        fitRect = new RectF();

        float dwidth = currentBitmap.getWidth();
        float dheight = currentBitmap.getHeight();

        float vwidth = r.width();
        float vheight = r.height();

        float fittedHeight = 0;
        float fittedWidth = 0;

        if (dwidth / dheight > vwidth / vheight) {
            fittedWidth = vwidth;
            fittedHeight = fittedWidth / dwidth * dheight;
        } else {
            fittedHeight = vheight;
            fittedWidth = fittedHeight / dheight * dwidth;
        }

        fitRect.left = (vwidth - fittedWidth) / 2 + r.left;
        fitRect.top = (vheight - fittedHeight) / 2 + r.top;
        fitRect.right = fitRect.left + fittedWidth;
        fitRect.bottom = fitRect.top + fittedHeight;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The dialog is dropped with the window so it does not outlive the view.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Before init, touches go to the view's own onTouchEvent.
        if (!initialized) {
            return super.onTouchEvent(motionEvent);
        }
        // A multi-pointer gesture goes to the attacher and switches to MODE_SELECT_NONE, so its
        // later moves and the lift are forwarded too.
        if (motionEvent.getPointerCount() != 1) {
            attacher.onTouch(this, motionEvent);
            panning = false;
            mode = MODE_SELECT_NONE;
        } else {
            // A down counts only when it lies in the image or on the handle; otherwise it is
            // swallowed.
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                touchStartX = motionEvent.getX();
                touchStartY = motionEvent.getY();
                float mapTouchX = touchStartX;
                float mapTouchY = touchStartY;
                float p[] = new float[2];
                RectF controlRect = null;
                if (sexyItem != null) {
                    // Maps the touch into the item's unrotated frame, where its circle and control
                    // rects are kept.
                    sexyItem.getInvertMatrix().mapPoints(p, new float[]{touchStartX, touchStartY});
                    mapTouchX = p[0];
                    mapTouchY = p[1];
                    controlRect = sexyItem.getControlRect();
                }
                if (!displayRect.contains(touchStartX, touchStartY)
                        && (controlRect == null || !controlRect.contains(mapTouchX, mapTouchY))) {
                    return true;
                }

                // The attacher sees the down so a later pinch has a start point.
                attacher.onTouch(this, motionEvent);

                // A hidden circle is shown again, and only the circle is hit-tested, not the
                // handle.
                if (!circleVisible) {
                    circleVisible = true;
                    sexyItem.getInvertMatrix().mapPoints(p, new float[]{touchStartX, touchStartY});
                    mapTouchX = p[0];
                    mapTouchY = p[1];
                    RectF circleRect = sexyItem.getCircleRect();

                    if (circleRect.contains(mapTouchX, mapTouchY)) {
                        sexyItem.setSelected(true);
                        refresh();
                        mode = MODE_MOVE;
                    } else {
                        panning = true;
                    }
                    return true;
                }

                sexyItem.getInvertMatrix().mapPoints(p, new float[]{touchStartX, touchStartY});
                mapTouchX = p[0];
                mapTouchY = p[1];
                RectF circleRect = sexyItem.getCircleRect();
                // The handle is tested before the circle, so an overlap counts as scale or rotate.
                if (sexyItem.getControlRect().contains(mapTouchX, mapTouchY)) {
                    sexyItem.setSelected(true);
                    refresh();
                    mode = MODE_SCALE_OR_ROTATION;
                } else if (circleRect.contains(mapTouchX, mapTouchY)) {
                    sexyItem.setSelected(true);
                    refresh();
                    mode = MODE_MOVE;
                } else {
                    panning = true;
                }

                return true;
            } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                // Only multi-pointer gestures or a hidden circle pass moves to the attacher.
                if (mode == MODE_SELECT_NONE || !circleVisible) {
                    attacher.onTouch(this, motionEvent);
                }
                float touchX = motionEvent.getX();
                float touchY = motionEvent.getY();

                float dx = touchX - touchStartX;
                float dy = touchY - touchStartY;

                // Moves smaller than minMoveDistance build up from the last applied point; with a
                // limit of 10, steps of 4 and 8 are held and 12 is applied.
                if (Math.abs(dx) >= AllUtils.DisplayUtils.minMoveDistance
                        || Math.abs(dy) >= AllUtils.DisplayUtils.minMoveDistance) {
                    panning = false;
                    switch (mode) {
                        case MODE_SELECT_NONE:
                            refresh();
                            break;
                        case MODE_MOVE:
                        case MODE_SELECT_MOVE:
                            sexyItem.translate(dx, dy);
                            touchStartX = touchX;
                            touchStartY = touchY;
                            refresh();
                            markEdited();
                            break;
                        case MODE_SCALE_OR_ROTATION:
                            // Takes the old and new points; unlike a move it does not mark the
                            // bitmap edited.
                            sexyItem.scaleAndRotate(touchStartX, touchStartY, touchX, touchY);
                            touchStartX = touchX;
                            touchStartY = touchY;
                            refresh();
                            break;
                        default:
                            break;
                    }
                }
            } else {
                // Any other action, such as lift or cancel, ends the gesture here.
                if (mode == MODE_SCALE_OR_ROTATION && sexyItem != null) {
                    sexyItem.finishScaleAndRotate();
                }
                if (mode == MODE_SELECT_NONE) {
                    attacher.onTouch(this, motionEvent);
                }
                // A tap away from the circle moves it by the gap between the lift point and the
                // circle centre, when that gap reaches minMoveDistance and the lift is inside the
                // image.
                if (panning) {
                    float touchX = motionEvent.getX();
                    float touchY = motionEvent.getY();

                    RectF r = sexyItem.getCircleRect();

                    float dx = touchX - r.centerX();
                    float dy = touchY - r.centerY();

                    if (Math.abs(dx) < AllUtils.DisplayUtils.minMoveDistance
                            && Math.abs(dy) < AllUtils.DisplayUtils.minMoveDistance) {
                    } else {
                        if (displayRect.contains(touchX, touchY)) {
                            markEdited();
                            sexyItem.translate(dx, dy);
                        }
                    }
                    panning = false;
                }
                // Sent once per gesture, not on every move.
                if (modified) {
                    if (statusListener != null) {
                        statusListener.onItemEdited(true);
                    }
                    modified = false;
                }
                mode = MODE_NONE;
                refresh();
            }
        }
        // Returning false lets the view's own onTouchEvent see moves and lifts too.
        return false;
    }

    /**
     * Creates the item only once, while none exists, and resets progress to 0.
     */
    public void initSexyItem() {
        if (currentBitmap != null && sexyItem == null) {
            sexyItem = new AllBean.SexyItem(baseRect);
            sexyItem.setImageMatrix(getImageMatrix());
            circleVisible = true;
            progress = 0;
            refresh();
        }
    }

    public Bitmap getSrcBitmap() {
        return currentBitmap;
    }

    public void destory() {
        recycleTempSrcBitmap();
        // A null bitmap also clears initialized.
        setImageBitmap(null);
    }

    public void setCircleVisiable(boolean circleVisiable) {
        this.circleVisible = circleVisiable;
        refresh();
    }
}
