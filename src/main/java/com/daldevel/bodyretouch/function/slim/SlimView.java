/*
 * Hosts a zoomable image on which a single-finger drag warps the bitmap: the drag from the down
 * point to the lift point becomes a WarpParams in bitmap pixels, which a pool thread applies to a
 * copy of the current bitmap before the result is posted back and shown. Each finished warp pushes
 * its params and the bitmap it replaced onto two parallel stacks, which gives undo, and redo
 * replays undone params on the current bitmap. PhotoView's matrix callback keeps drawableRect, the
 * on-screen rect of the image, and every view-to-bitmap conversion, cursor clamp and clip relies
 * on it, so that callback must have fired before touches become warps. Gestures with more than one
 * finger go to the PhotoView attacher for zoom and pan. The nested CustomSeekButton draws a row of
 * labelled dots of growing size with an animated selection, and WarpParams carries one stroke.
 */
package com.daldevel.bodyretouch.function.slim;

import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.chrisbanes.photoview.OnMatrixChangedListener;
import com.github.chrisbanes.photoview.OnSingleFlingListener;
import com.github.chrisbanes.photoview.PhotoView;
import com.daldevel.bodyretouch.MyApplication;
import com.daldevel.bodyretouch.R;
import com.daldevel.bodyretouch.SlimActivity;
import com.daldevel.bodyretouch.utils.AllUtils;

import java.util.ArrayList;
import java.util.Stack;

public class SlimView extends PhotoView implements View.OnTouchListener {

    /**
     * Upper bound in pixels for touchSize, fixed when the class loads; initRect and the matrix
     * listener cap the touch square at this value and at the image's width and height.
     */
    private static final float maxTouchSize = AllUtils.DensityUtils.dp2px(MyApplication.getApplication(), 80F);
    /**
     * Radius in pixels that curRadius starts at, converted once from 30 dp when the class loads.
     */
    private static final int maxRadiusProgress = AllUtils.DensityUtils.dp2px(MyApplication.getApplication(), 30F);
    /**
     * Set to 1 while a single finger is down and its lift should warp, and to 0 while PhotoView
     * owns the gesture; apart from setTouchMode, only onTouch writes it.
     */
    private int touchMode = 0;
    /**
     * False until initRect has laid out the rects for the current bitmap size. setImageBitmap
     * clears it when the size changes, and while it is false onTouch passes every event to the
     * superclass.
     */
    private boolean init = false;
    /**
     * Picks the corner where the matrix listener puts touchRect: top-left when true, top-right
     * otherwise.
     */
    private boolean touchIsInLeft = true;
    private float touchSize;
    private RectF touchRect;
    private RectF cacheRect;
    private Paint circlePaint;
    private Paint centerPaint;
    private Paint linePaint;
    private Paint touchOutSidePaint;
    /**
     * True while a warp is in flight. While it is set, runWarpAsync refuses new work and undo does
     * nothing; onWarpFinished clears it on the UI thread.
     */
    private boolean dealing;
    private ProgressDialog progressDialog;
    /**
     * undoList and undoBmps are pushed together in onWarpFinished and popped together in undo, so
     * the same depth in each holds a stroke's params and the bitmap that was shown before that
     * stroke.
     */
    private Stack<WarpParams> undoList;
    /**
     * Params of undone strokes. redo takes the top one, and a new stroke from applyWarpStroke
     * empties the stack.
     */
    private Stack<WarpParams> redoList;
    private Stack<Bitmap> undoBmps;
    /**
     * Unedited bitmap that showOriginalBitmap displays; setting it through setOriginalBitmap
     * starts a fresh history.
     */
    private Bitmap originalBitmap;
    /**
     * Bitmap currently shown and edited. Every setImageBitmap call on this class replaces it,
     * including a call with null.
     */
    private Bitmap srcBitmap;
    private Paint ringPaint;
    private Paint curRingPaint;
    private RectF circleBox;
    /**
     * curX and curY follow the finger for the cursor, downX and downY keep the down point, and
     * actionX and actionY hold the warp centre worked out by updateTouchPoint; all are in view
     * coordinates.
     */
    private float curX, curY, actionX, actionY, downX, downY;
    /**
     * Set once the history has had to drop its oldest entry, so isChanged stays true even after
     * every remaining step is undone.
     */
    private boolean maxUndoSteps = false;
    /**
     * When true, setDrawCurrentCircle also reports the cursor state to statusListener.
     */
    private boolean detailMirror = false;
    /**
     * Cursor radius in view pixels; getRealRadius scales it into bitmap pixels for the warp.
     */
    private float curRadius = maxRadiusProgress;
    /**
     * View rect in window coordinates, stored by initRect. onDraw moves a copy to the origin to
     * find the view centre, and the matrix listener uses its width to place the right-hand touch
     * square.
     */
    private RectF rect;
    /**
     * On-screen rect of the image, refreshed by the matrix listener after each zoom or pan. It
     * clips the overlays, clamps the cursor and anchors every view-to-bitmap conversion.
     */
    private RectF drawableRect;
    private boolean drawCenterCircle = false;
    /**
     * Inset in pixels of touchRect from the view edges; the outline paint uses twice this width.
     */
    private int touchOutSideBoundsWidth = AllUtils.DensityUtils.dp2px(MyApplication.getApplication(), 2F);
    private boolean drawCurrentCircle;
    /**
     * Intrinsic size of the drawable, set in initRect; its width divided by drawableRect's width
     * is the view-to-bitmap scale.
     */
    private RectF bitmapRect;
    /**
     * Fit-centre rect of the bitmap inside rect, built by fitBitmapTo and used to size the first
     * touch square.
     */
    private RectF fitRect;

    public int getTouchMode() {
        return this.touchMode;
    }

    public void setTouchMode(int touchMode) {
        this.touchMode = touchMode;
    }

    public boolean isInit() {
        return this.init;
    }

    public void setInit(boolean init) {
        this.init = init;
    }

    public RectF getRect() {
        return this.rect;
    }

    public void setRect(RectF rect) {
        this.rect = rect;
    }

    public RectF getDrawableRect() {
        return this.drawableRect;
    }

    public void setDrawableRect(RectF drawableRect) {
        this.drawableRect = drawableRect;
    }

    public RectF getTouchRect() {
        return this.touchRect;
    }

    public void setTouchRect(RectF touchRect) {
        this.touchRect = touchRect;
    }

    public RectF getCacheRect() {
        return this.cacheRect;
    }

    public void setCacheRect(RectF cacheRect) {
        this.cacheRect = cacheRect;
    }

    public Bitmap getOriginalBitmap() {
        return this.originalBitmap;
    }

    public void setSrcBitmap(Bitmap srcBitmap) {
        this.srcBitmap = srcBitmap;
    }

    public float getTouchSize() {
        return this.touchSize;
    }

    public void setTouchSize(float touchSize) {
        this.touchSize = touchSize;
    }

    public boolean isTouchIsInLeft() {
        return this.touchIsInLeft;
    }

    public void setTouchIsInLeft(boolean touchIsInLeft) {
        this.touchIsInLeft = touchIsInLeft;
    }

    public Stack<WarpParams> getRedoList() {
        return this.redoList;
    }

    public void setRedoList(Stack<WarpParams> redoList) {
        this.redoList = redoList;
    }

    public Stack<Bitmap> getUndoBmps() {
        return this.undoBmps;
    }

    public void setUndoBmps(Stack<Bitmap> undoBmps) {
        this.undoBmps = undoBmps;
    }

    public boolean isDetailMirror() {
        return this.detailMirror;
    }

    public void setDetailMirror(boolean detailMirror) {
        this.detailMirror = detailMirror;
    }

    public float getCurRadius() {
        return this.curRadius;
    }

    public void setCurRadius(float curRadius) {
        this.curRadius = curRadius;
    }

    public boolean isDrawCenterCircle() {
        return this.drawCenterCircle;
    }

    public void setDrawCenterCircle(boolean drawCenterCircle) {
        this.drawCenterCircle = drawCenterCircle;
    }

    public static int getMaxRadiusProgress() {
        return maxRadiusProgress;
    }

    public Paint getRingPaint() {
        return this.ringPaint;
    }

    public void setRingPaint(Paint ringPaint) {
        this.ringPaint = ringPaint;
    }

    public Paint getCirclePaint() {
        return this.circlePaint;
    }

    public void setCirclePaint(Paint circlePaint) {
        this.circlePaint = circlePaint;
    }

    public Paint getCenterPaint() {
        return this.centerPaint;
    }

    public void setCenterPaint(Paint centerPaint) {
        this.centerPaint = centerPaint;
    }

    public Paint getTouchOutSidePaint() {
        return this.touchOutSidePaint;
    }

    public void setTouchOutSidePaint(Paint touchOutSidePaint) {
        this.touchOutSidePaint = touchOutSidePaint;
    }

    public Paint getLinePaint() {
        return this.linePaint;
    }

    public void setLinePaint(Paint linePaint) {
        this.linePaint = linePaint;
    }

    public Paint getCurRingPaint() {
        return this.curRingPaint;
    }

    public void setCurRingPaint(Paint curRingPaint) {
        this.curRingPaint = curRingPaint;
    }

    public int getTouchOutSideBoundsWidth() {
        return this.touchOutSideBoundsWidth;
    }

    public void setTouchOutSideBoundsWidth(int touchOutSideBoundsWidth) {
        this.touchOutSideBoundsWidth = touchOutSideBoundsWidth;
    }

    public boolean isDealing() {
        return this.dealing;
    }

    public void setDealing(boolean dealing) {
        this.dealing = dealing;
    }

    public ProgressDialog getProgressDialog() {
        return this.progressDialog;
    }

    public void setProgressDialog(ProgressDialog progressDialog) {
        this.progressDialog = progressDialog;
    }

    public boolean isDrawCurrentCircle() {
        return this.drawCurrentCircle;
    }

    public float getCurX() {
        return this.curX;
    }

    public void setCurX(float curX) {
        this.curX = curX;
    }

    public float getCurY() {
        return this.curY;
    }

    public void setCurY(float curY) {
        this.curY = curY;
    }

    public float getActionX() {
        return this.actionX;
    }

    public void setActionX(float actionX) {
        this.actionX = actionX;
    }

    public float getActionY() {
        return this.actionY;
    }

    public void setActionY(float actionY) {
        this.actionY = actionY;
    }

    public float getDownX() {
        return this.downX;
    }

    public void setDownX(float downX) {
        this.downX = downX;
    }

    public float getDownY() {
        return this.downY;
    }

    public void setDownY(float downY) {
        this.downY = downY;
    }

    public SlimView(Context context) {
        this(context, null);
    }

    public SlimView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The three listeners are attached before initPaints runs; the matrix listener is what later
     * fills drawableRect, once PhotoView reports a display matrix.
     */
    public SlimView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnMatrixChangeListener(this.matrixChangeListener);
        setOnSingleFlingListener(this.singleFlingListener);
        setOnTouchListener(this);
        initPaints();
    }

    public static float getMaxTouchSize() {
        return maxTouchSize;
    }

  /**
   * Creates the paints, rects and history stacks that drawing and editing use. It also sets a
   * software layer for the whole view and a zoom range whose medium step is 1 and whose maximum is
   * 8.
   */
  private void initPaints()
  {
      // Without this the view may skip onDraw, and the overlays drawn above the image would not
      // appear.
      setWillNotDraw(false);
      setLayerType(View.LAYER_TYPE_SOFTWARE, null);
      setMaximumScale(8);
      setMediumScale(1);
      undoList = new Stack<>();
      redoList = new Stack<>();
      undoBmps = new Stack<>();
      curRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      curRingPaint.setStyle(Paint.Style.STROKE);
      curRingPaint.setColor(Color.WHITE);
      curRingPaint.setStrokeWidth(AllUtils.DensityUtils.dp2px(MyApplication.getApplication(), 1F));
      touchOutSidePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      touchOutSidePaint.setStyle(Paint.Style.STROKE);
      touchOutSidePaint.setColor(Color.WHITE);
      touchOutSidePaint.setStrokeWidth(touchOutSideBoundsWidth * 2);
      circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      circlePaint.setStyle(Paint.Style.FILL);
      circlePaint.setColor(Color.parseColor("#33000000"));
      centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      centerPaint.setStyle(Paint.Style.FILL_AND_STROKE);
      centerPaint.setColor(Color.WHITE);
      centerPaint.setStrokeCap(Paint.Cap.ROUND);
      centerPaint.setStrokeJoin(Paint.Join.ROUND);
      linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      linePaint.setStyle(Paint.Style.FILL);
      linePaint.setColor(Color.parseColor("#99FFFFFF"));
      linePaint.setStrokeWidth(AllUtils.DensityUtils.dp2px(MyApplication.getApplication(), 2F));
      ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      ringPaint.setStyle(Paint.Style.STROKE);
      ringPaint.setColor(Color.WHITE);
      ringPaint.setStrokeWidth(AllUtils.DensityUtils.dp2px(MyApplication.getApplication(), 2F));
      touchRect = new RectF();
      cacheRect = new RectF();
      circleBox = new RectF();
  }

  /**
   * True while any stroke is still undoable, or once older strokes have been trimmed; after every
   * kept stroke is undone it becomes false only if nothing was ever trimmed.
   */
  public boolean isChanged() {
        return this.maxUndoSteps || this.undoList.size() > 0;
  }

    public boolean isUndoListNotEmpty() {
        return this.undoList.size() != 0;
    }

    public boolean isRedoListNotEmpty() {
        return this.redoList.size() != 0;
    }

    /**
     * Only records the bitmap. It neither displays it nor touches srcBitmap.
     */
    public void setOriginalBitmap(Bitmap originalBitmap) {
        this.originalBitmap = originalBitmap;
        // History, redo included, is cleared with a new original.
        this.redoList.clear();
        this.undoBmps.clear();
        this.undoList.clear();
        this.maxUndoSteps = false;
    }

    /**
     * Displays the unedited bitmap for comparison and leaves the history alone; showEffect then
     * puts srcBitmap back on screen, passing false for resetSuppMatrix.
     */
    public void showOriginalBitmap() {
        super.setImageBitmap(this.originalBitmap);
    }

    public void showEffect() {
        setImageBitmap(this.srcBitmap, false);
    }

    /**
     * Runs entirely on the calling thread: it moves the top params to redoList and shows the
     * bitmap saved before that stroke. The dialog is shown and dismissed within the same call, and
     * dealing is set around the swap just as it is for a warp.
     */
    public void undo() {
        if (!this.dealing && this.undoList.size() > 0) {
            if (this.progressDialog == null) {
                this.progressDialog = AllUtils.DialogUtils.showProgressDialog(getContext(), false, false);
            } else {
                this.progressDialog.show();
            }
            this.dealing = true;
            // Both stacks are popped in the same call, which keeps their depths equal.
            this.redoList.push(this.undoList.pop());
            setImageBitmap(this.undoBmps.pop(), false);
            this.dealing = false;
            if (this.operationListener != null) {
                this.operationListener.onOperationDone();
            }
            if (this.progressDialog != null) {
                this.progressDialog.dismiss();
            }
        }
    }

    /**
     * Replays the most recently undone params on the current bitmap through the normal warp path,
     * so the result lands on the undo stacks again. Unlike a new stroke, this does not clear
     * redoList, so the remaining undone steps stay available.
     */
    public void redo() {
        if (this.redoList.size() > 0) {
            runWarpAsync(this.srcBitmap, this.redoList.remove(this.redoList.size() - 1));
        }
    }

    /**
     * Recycles the shown bitmap and empties the undo history, while redoList and originalBitmap
     * are kept. Afterwards srcBitmap is null, so onDraw draws nothing and onLayout skips initRect
     * until a new bitmap arrives.
     */
    public void reset() {
        if (this.srcBitmap != null) {
            this.srcBitmap.recycle();
        }
        this.srcBitmap = null;
        this.maxUndoSteps = false;
        this.undoList.clear();
        this.undoBmps.clear();
        setImageBitmap(null);
    }

    public Bitmap getSrcBitmap() {
        return this.srcBitmap;
    }

    /**
     * Example: swapping in a warp result of the same size keeps init true, so the rects and the
     * touch square stay as they are; passing null or a bitmap of another size clears init, and the
     * next onLayout runs initRect again.
     */
    @Override
    public void setImageBitmap(Bitmap bm, boolean resetSuppMatrix) {
        super.setImageBitmap(bm, resetSuppMatrix);
        // A bitmap of another size needs the rects to be laid out again
        if (this.srcBitmap == null || bm == null || this.srcBitmap != bm
                && (this.srcBitmap.getWidth() != bm.getWidth() || this.srcBitmap.getHeight() != bm.getHeight())) {
            this.init = false;
        }
        // Assigned only after the check, because the check compares against the previous bitmap.
        this.srcBitmap = bm;
    }

    /**
     * Sends the one-argument form through the two-argument override, so the init bookkeeping
     * applies to every caller.
     */
    @Override
    public void setImageBitmap(Bitmap bitmap) {
        setImageBitmap(bitmap, false);
    }

    /**
     * Scales the bitmap to fit box while keeping its aspect ratio, then centres it. Example: a
     * 2000 x 1000 bitmap in a 1000 x 1000 box at the origin has ratio 2 > 1, so drawW = 1000 and
     * drawH = 500, and fitRect becomes (0, 250, 1000, 750). A taller bitmap takes the other branch
     * and fills the height instead. srcBitmap must be non-null; initRect only reaches this from
     * onLayout after that has been checked.
     */
    private void fitBitmapTo(RectF box) {
        this.fitRect = new RectF();
        float bitmapW = this.srcBitmap.getWidth();
        float bitmapH = this.srcBitmap.getHeight();
        float boxW = box.width();
        float boxH = box.height();
        float drawW, drawH;
        if (bitmapW / bitmapH > boxW / boxH) {
            drawW = boxW;
            drawH = boxW / bitmapW * bitmapH;
        } else {
            drawH = boxH;
            drawW = bitmapW * (boxH / bitmapH);
        }
        this.fitRect.left = ((boxW - drawW) / 2.0f) + box.left;
        this.fitRect.top = ((boxH - drawH) / 2.0f) + box.top;
        this.fitRect.right = this.fitRect.left + drawW;
        this.fitRect.bottom = this.fitRect.top + drawH;
    }

    /**
     * Drops the original, recycles the shown bitmap and clears the image; unlike reset, it leaves
     * the history stacks as they are.
     */
    public void cancel() {
        this.originalBitmap= null;
        if (this.srcBitmap != null && !this.srcBitmap.isRecycled()) {
            this.srcBitmap.recycle();
        }
        setImageBitmap(null, false);
    }

    /**
     * Clears the image and the progress dialog when the view leaves its window; the dialog
     * reference is set to null so the next operation builds a new one.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        setImageBitmap(null);
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
    }

  /**
   * Runs initRect once for each bitmap size, using the view's window rect. It then updates the
   * attacher so that PhotoView recomputes its matrix and reports the displayed rect to
   * matrixChangeListener.
   */
  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom)
  {
      super.onLayout(changed, left, top, right, bottom);
      if ((!this.init) && (this.srcBitmap != null) && (!this.srcBitmap.isRecycled()))
      {
          initRect(CustomSeekButton.getViewRect(this));
          attacher.update();
      }
  }

  /**
   * Does nothing once init is set. touchSize becomes the smallest of the fitted width, the fitted
   * height and maxTouchSize; for example, a 1000 x 500 fit with a cap of 240 px gives 240. The
   * touch square starts at the top-left, inset by touchOutSideBoundsWidth on both axes.
   */
  public void initRect(RectF rect)
  {
      if (!this.init)
      {
          this.rect = rect;
          fitBitmapTo(rect);
          // Uses the drawable's intrinsic size, which is the size of the bitmap that the warp
          // works on.
          this.bitmapRect = new RectF(0.0F, 0.0F, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
          this.touchSize = Math.min(this.fitRect.width(), maxTouchSize);
          this.touchSize = Math.min(this.fitRect.height(), this.touchSize);
          this.touchRect.set(0.0F, 0.0F, this.touchSize, this.touchSize);
          this.touchRect.offset(this.touchOutSideBoundsWidth, this.touchOutSideBoundsWidth);
          this.touchIsInLeft = true;
          this.init = true;
      }
  }

    /**
     * Draws nothing at all, not even the image, while srcBitmap is null or recycled. Overlays are
     * added only after init; they are clipped to the on-screen image rect and the canvas is
     * restored afterwards so the clip does not reach later drawing.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (this.srcBitmap != null && !this.srcBitmap.isRecycled()) {
            super.onDraw(canvas);
            if (this.init && this.srcBitmap != null && !this.srcBitmap.isRecycled()) {
                int count = canvas.save();
                canvas.clipRect(this.drawableRect);
                if (this.drawCenterCircle) {
                    // cacheRect is rect moved to the origin, so its centre is the view's own
                    // centre in local coordinates.
                    this.cacheRect.set(this.rect);
                    this.cacheRect.offset(-this.rect.left, -this.rect.top);
                    // The box is 100 dp square with 10 dp corners, centred on the view, and inside
                    // it a white circle previews the current radius.
                    float left = this.cacheRect.centerX() - AllUtils.DensityUtils.dp2px(MyApplication.getApplication(), 50F);
                    float top = this.cacheRect.centerY() - AllUtils.DensityUtils.dp2px(MyApplication.getApplication(), 50F);
                    float right = this.cacheRect.centerX() + AllUtils.DensityUtils.dp2px(MyApplication.getApplication(), 50F);
                    float bottom = this.cacheRect.centerY() + AllUtils.DensityUtils.dp2px(MyApplication.getApplication(), 50F);
                    float rectR = AllUtils.DensityUtils.dp2px(MyApplication.getApplication(), 10F);
                    this.circlePaint.setColor(Color.parseColor("#33000000"));
                    this.circleBox.set(left, top, right, bottom);
                    canvas.drawRoundRect(this.circleBox, rectR, rectR, this.circlePaint);
                    // The translucent colour is restored afterwards for the cursor fill.
                    this.circlePaint.setColor(Color.WHITE);
                    canvas.drawCircle(this.cacheRect.centerX(), this.cacheRect.centerY(), this.curRadius, this.circlePaint);
                    this.circlePaint.setColor(Color.parseColor("#33000000"));
                }
                // Clamps the cursor centre into the image rect; for example, with
                // drawableRect.left = 100 and curX = 40, pX becomes 100.
                float pX = Math.min(this.drawableRect.right, Math.max(this.drawableRect.left, this.curX));
                float pY = Math.min(this.drawableRect.bottom, Math.max(this.drawableRect.top, this.curY));
                if (this.drawCurrentCircle) {
                    drawCursor(canvas, pX, pY, this.curRingPaint);
                }
                canvas.restoreToCount(count);
            }
        }
    }

  /**
   * Fills the circle with circlePaint's translucent colour, then strokes its outline with the
   * given ring paint, both at curRadius.
   */
  private void drawCursor(Canvas canvas, float pX, float pY, Paint ringPaint)
  {
      canvas.drawCircle(pX, pY, this.curRadius, this.circlePaint);
      canvas.drawCircle(pX, pY, this.curRadius, ringPaint);
  }

  // Places the action point one radius away from the down point along the drag direction,
  // falling back to the down point when it leaves the drawable rect.
  private void updateTouchPoint(float x1, float y1, float x2, float y2, float radius)
  {
      // A vertical drag has no slope, so the point moves straight down or up by radius.
      if (x2 == x1)
      {
          this.actionX = x1;
          if (y2 > y1) {
              this.actionY = (y1 + radius);
          } else {
              this.actionY = (y1 - radius);
          }
      }
      else
      {
          // atan returns an angle between -pi/2 and pi/2, so rx is never negative and direction
          // chooses the sign. Example: from (0, 0) to (3, 4) with radius 10, the slope is 4/3,
          // giving ry = 8 and rx = 6; the quadrant is 4, so the point becomes (6, 8).
          float lineK = (y2 - y1) / (x2 - x1);
          int direction = getLocation(x2 - x1, y2 - x1);
          double radian = Math.atan(lineK);
          double ry = radius * Math.sin(radian);
          double rx = radius * Math.cos(radian);
          if ((direction == 1) || (direction == 4))
          {
              this.actionX = ((float)(x1 + rx));
              this.actionY = ((float)(y1 + ry));
          }
          else
          {
              // For quadrants 2 and 3 the drag points left, so the offsets are subtracted. From
              // (0, 0) to (-3, 4) the slope is -4/3, giving rx = 6 and ry = -8, and the point
              // becomes (-6, 8).
              this.actionX = ((float)(x1 - rx));
              this.actionY = ((float)(y1 - ry));
          }
      }
      // Each axis falls back on its own, so a point that leaves past one side keeps its other
      // coordinate.
      if ((this.actionX < this.drawableRect.left) || (this.actionX > this.drawableRect.right)) {
          this.actionX = this.downX;
      }
      if ((this.actionY < this.drawableRect.top) || (this.actionY > this.drawableRect.bottom)) {
          this.actionY = this.downY;
      }
      invalidate();
  }

    // Quadrant (1 to 4) of the vector (x, y), 0 for the origin
    public static int getLocation(float x, float y) {
        // The axes are shared out so that each direction belongs to exactly one quadrant: positive
        // x goes to 1, negative y to 2, negative x to 3 and positive y to 4. Because screen y
        // grows downward, quadrant 1 is up and to the right on screen.
        if (x > 0.0f && y <= 0.0f) {
            return 1;
        }
        if (x <= 0.0f && y < 0.0f) {
            return 2;
        }
        if (x < 0.0f && y >= 0.0f) {
            return 3;
        }
        if (x >= 0.0f && y > 0.0f) {
            return 4;
        }
        return 0;
    }

  /**
   * Converts the cursor radius to bitmap pixels and enlarges it by 1.8. Example: a 2000 px wide
   * bitmap shown 500 px wide gives a scale of 4, so a curRadius of 30 becomes 30 * 4 * 1.8 = 216.
   */
  private float getRealRadius()
  {
      float scaleX = this.bitmapRect.width() / this.drawableRect.width();
      return this.curRadius * scaleX * 1.8F;
  }

  /**
   * Takes the value as a radius in view pixels, with no clamping, and redraws.
   */
  public void setProgress(int value)
  {
      this.curRadius = value;
      invalidate();
  }

  /**
   * Shows or hides the cursor and redraws; statusListener hears about the change only in
   * detail-mirror mode.
   */
  public void setDrawCurrentCircle(boolean drawCurrentCircle)
  {
      this.drawCurrentCircle = drawCurrentCircle;
      if ((this.statusListener != null) && (this.detailMirror)) {
          this.statusListener.onStatusChanged(drawCurrentCircle);
      }
      invalidate();
  }

    /**
     * Reports each fling as handled and does nothing else with it.
     */
    OnSingleFlingListener singleFlingListener = new OnSingleFlingListener() {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return true;
        }
    };

  /**
   * Notified after every finished warp and after each undo.
   */
  private SlimActivity.OperationListener operationListener;
  /**
   * Notified when the cursor appears or disappears, but only while detailMirror is set.
   */
  private AllUtils.StatusListener statusListener;

  public void setOperationListener(SlimActivity.OperationListener operationListener)
  {
      this.operationListener = operationListener;
  }

  public void setStatusListener(AllUtils.StatusListener statusListener)
  {
      this.statusListener = statusListener;
  }

  // Converts the drag from view to bitmap coordinates and starts the warp
  private void applyWarpStroke(float oldX, float oldY, float newX, float newY)
  {
      // Runs first because the circle centre below reads actionX and actionY, which this call
      // sets.
      updateTouchPoint(oldX, oldY, newX, newY, this.curRadius);
      WarpParams params = new WarpParams();
      // One scale factor serves both axes. Example: a 2000 px wide bitmap shown 500 px wide gives
      // scaleX = 4, so a view point 50 px right of drawableRect.left maps to bitmap x = 200.
      float scaleX = this.bitmapRect.width() / this.drawableRect.width();
      int x1 = (int)((oldX - this.drawableRect.left) * scaleX);
      int y1 = (int)((oldY - this.drawableRect.top) * scaleX);
      int x2 = (int)((this.actionX - this.drawableRect.left) * scaleX);
      int y2 = (int)((this.actionY - this.drawableRect.top) * scaleX);
      params.circleCenterX = x2;
      params.circleCenterY = y2;
      int mx1 = (int)((newX - this.drawableRect.left) * scaleX);
      int my1 = (int)((newY - this.drawableRect.top) * scaleX);
      // The drag vector runs from the down point to the lift point in bitmap pixels, while the
      // circle centre sits one radius from the down point along that drag.
      int mouX = mx1 - x1;
      int mouY = my1 - y1;
      params.circleRadius = getRealRadius();
      params.circleRadiusSq = (params.circleRadius * params.circleRadius);
      float md = mouX * mouX + mouY * mouY;
      float scale = 1.0F;
      if (md > params.circleRadiusSq) {
          scale = (float)(params.circleRadius / Math.sqrt(md));
      }
      // Caps the drag at one radius and then divides it by 9. For example, with circleRadius = 100
      // and a drag of 200 px to the right, md = 40000 is more than circleRadiusSq = 10000, so
      // scale = 0.5 and mouDx = 0.5 * 200 / 9 ≈ 11.1. A drag shorter than the radius is only
      // divided by 9.
      params.mouDx = (scale * mouX / 9.0F);
      params.mouDy = (scale * mouY / 9.0F);
      // A new stroke means the undone strokes can no longer be replayed, so the redo history is
      // emptied.
      this.redoList.clear();
      runWarpAsync(this.srcBitmap, params);
  }

    private void runWarpAsync(Bitmap bmp, WarpParams params) {
        // While a warp is running, a new request is dropped rather than queued, as is one without a
        // usable bitmap, since only a finished warp clears dealing.
        if (!this.dealing && bmp != null && !bmp.isRecycled()) {
            if (this.progressDialog == null) {
                this.progressDialog = AllUtils.DialogUtils.showProgressDialog(getContext(), false, false);
            } else {
                this.progressDialog.show();
            }
            this.dealing = true;
            // The warp runs on AsyncTask's shared pool, off the UI thread. It works on a mutable
            // ARGB_8888 copy, so bmp itself stays intact for the undo stack.
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    if (bmp != null && !bmp.isRecycled()) {
                        Bitmap dstBmp = AllUtils.ImageUtils.warpBitmap(SlimView.this.getContext(), bmp.copy(Bitmap.Config.ARGB_8888, true), params);
                        // Hands the result back; onWarpFinished posts it to the UI thread.
                        SlimView.this.onWarpFinished(dstBmp, params);
                    }
                }
            });
        }
    }

    /**
     * Runs on the UI thread through post. Before pushing, a stack that already holds more than
     * three entries loses its bottom, oldest entry, and a dropped bitmap is recycled; with only
     * this method adding to them, each stack holds four entries at most.
     */
    private void onWarpFinished(final Bitmap result, final WarpParams params) {
        post(new Runnable() {
            @Override
            public void run() {
                if (SlimView.this.undoList.size() > 3) {
                    SlimView.this.undoList.remove(0);
                    SlimView.this.maxUndoSteps = true;
                }
                if (SlimView.this.undoBmps.size() > 3) {
                    Bitmap bmp = SlimView.this.undoBmps.remove(0);
                    if (bmp != null && !bmp.isRecycled()) {
                        bmp.recycle();
                    }
                    SlimView.this.maxUndoSteps = true;
                }
                SlimView.this.undoList.push(params);
                // srcBitmap is still the bitmap from before the warp at this point, which is why
                // it is pushed before setImageBitmap replaces it.
                SlimView.this.undoBmps.push(SlimView.this.srcBitmap);
                SlimView.this.setImageBitmap(result, false);
                if (SlimView.this.progressDialog != null) {
                    SlimView.this.progressDialog.dismiss();
                }
                // dealing is cleared only after the result is on screen, so no other warp can
                // start against the older bitmap.
                SlimView.this.dealing = false;
                if (SlimView.this.operationListener != null) {
                    SlimView.this.operationListener.onOperationDone();
                }
            }
        });
    }

    /**
     * Until init is set, events go to the superclass. With two or more pointers the gesture goes
     * to the attacher for zoom and pan, the cursor is hidden and touchMode drops to 0, so the
     * final lift of that gesture does not warp.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (!this.init) {
            return super.onTouchEvent(event);
        }
        if (event.getPointerCount() != 1) {
            setDrawCurrentCircle(false);
            attacher.onTouch(this, event);
            this.touchMode = 0;
        } else {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                // A single-finger down arms a stroke and shows the cursor; the event still reaches
                // the attacher so that it sees the gesture start.
                this.touchMode = 1;
                this.curX = event.getX();
                this.curY = event.getY();
                this.downX = event.getX();
                this.downY = event.getY();
                setDrawCurrentCircle(true);
                attacher.onTouch(this, event);
                return true;
            } else if (action == MotionEvent.ACTION_MOVE) {
                this.curX = event.getX();
                this.curY = event.getY();
                // In stroke mode a move only redraws the cursor, and the image is not panned.
                if (this.touchMode == 1) {
                    invalidate();
                } else {
                    attacher.onTouch(this, event);
                }
            } else if (action == MotionEvent.ACTION_UP) {
                setDrawCurrentCircle(false);
                // On lift the stroke is applied as one warp from the down point to the lift point;
                // returning here keeps the attacher out of the end of the stroke.
                if (this.touchMode == 1) {
                    this.curX = event.getX();
                    this.curY = event.getY();
                    applyWarpStroke(this.downX, this.downY, this.curX, this.curY);
                    return true;
                }
                attacher.onTouch(this, event);
                this.touchMode = 0;
            } else {
                this.touchMode = 0;
                setDrawCurrentCircle(false);
                attacher.onTouch(this, event);
            }
        }
        return true;
    }

    /**
     * Called by PhotoView with the image's displayed rect whenever its matrix changes. It copies
     * that rect into drawableRect, sizes touchSize against the displayed size and places the touch
     * square in the top-left or top-right corner, inset by touchOutSideBoundsWidth. Example: a
     * displayed image 150 px tall caps touchSize at 150 even when maxTouchSize is larger.
     */
    private OnMatrixChangedListener matrixChangeListener = new OnMatrixChangedListener() {
        @Override
        public void onMatrixChanged(RectF rect) {
            if (SlimView.this.drawableRect == null) {
                SlimView.this.drawableRect = new RectF();
            }
            SlimView.this.drawableRect.set(rect);
            SlimView.this.touchSize = Math.min(SlimView.this.drawableRect.width(), SlimView.maxTouchSize);
            SlimView.this.touchSize = Math.min(SlimView.this.drawableRect.height(), SlimView.this.touchSize);
            if (SlimView.this.touchIsInLeft) {
                SlimView.this.touchRect.set(0.0f, 0.0f, SlimView.this.touchSize, SlimView.this.touchSize);
                SlimView.this.touchRect.offset(SlimView.this.touchOutSideBoundsWidth, SlimView.this.touchOutSideBoundsWidth);
                return;
            }
            // The right corner is measured from the view width held in rect, then moved left by
            // the inset.
            SlimView.this.touchRect.set(SlimView.this.rect.width() - SlimView.this.touchSize, 0.0f, SlimView.this.rect.width(), SlimView.this.touchSize);
            SlimView.this.touchRect.offset(-SlimView.this.touchOutSideBoundsWidth, SlimView.this.touchOutSideBoundsWidth);
        }
    };

    public static int getMaxUndoStep() {
        return 3;
    }

    public static int getRectDirect() {
        return 50;
    }

    public boolean isMaxUndoSteps() {
        return this.maxUndoSteps;
    }

    public void setMaxUndoSteps(boolean maxUndoSteps) {
        this.maxUndoSteps = maxUndoSteps;
    }

    /**
     * Returns the live stack rather than a copy, so a caller's changes affect undo directly.
     */
    public Stack<WarpParams> getUndoList() {
        return this.undoList;
    }

    /**
     * Replaces undoList but not undoBmps; undo pops both together, so callers must keep the two at
     * the same depth.
     */
    public void setUndoList(Stack<WarpParams> undoList) {
        this.undoList = undoList;
    }

    /**
     * Draws a row of dots whose size grows from startRadius to thumbSize, joined by a line, with
     * labels underneath, and colours the dots up to the selection. Labels and sizes come from
     * create(Builder), the track is built on the first onLayout, and a tap on a dot animates the
     * selection to it.
     */
    public static class CustomSeekButton
            extends View {
        private ArrayList<String> labels;
        private OnSelectListener selectedListener;
        private int thumbSize = AllUtils.DensityUtils.dp2px(MyApplication.getApplication(), 32F);
        private int startRadius;
        private int selectedColor;
        private int unselectedColor;
        private int topPadding;
        private int sidePadding;
        private int textSize;
        private int lineWidth;
        private boolean hideLine;
        private boolean rightToLeft;
        private boolean labelInline;
        private TextPaint unselectedTextPaint;
        private TextPaint selectedTextPaint;
        private Paint unselectedLinePaint;
        private Paint selectedPaint;
        private Paint unselectedDotPaint;
        private ArrayList<RectF> trackRects;
        private ArrayList<RectF> dotRects;
        private ArrayList<StaticLayout> unselectedLayouts;
        private ArrayList<StaticLayout> selectedLayouts;
        private RectF bounds;
        private RectF lineRect;
        private RectF unselectedLineRect;
        private float labelY;
        private float labelBottom;
        private float stepWidth;
        private boolean laidOut;
        /**
         * Starts at 1, so layoutTrack reads the second track; it returns early when there are
         * fewer than two labels.
         */
        private int curSelectIndex = 1;
        private ObjectAnimator posAnimator;
        /**
         * x position of the selection in view coordinates; onDraw colours every dot on the
         * selected side of it.
         */
        private float curPos;

        public CustomSeekButton(Context context) {
            this(context, null);
        }

        public CustomSeekButton(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public CustomSeekButton(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            initFromAttributes(context, attrs);
        }

        /**
         * Reads colours and flags from the XML attributes. Without attrs the colours stay 0 and
         * all three flags stay false, including labelInline, whose XML default is true.
         */
        private void initFromAttributes(Context context, AttributeSet attrs) {
            this.labels = new ArrayList<>();
            this.dotRects = new ArrayList<>();
            this.trackRects = new ArrayList<>();
            this.unselectedLayouts = new ArrayList<>();
            this.selectedLayouts = new ArrayList<>();
            this.bounds = new RectF();
            this.lineRect = new RectF();
            this.unselectedLineRect = new RectF();
            this.unselectedTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            this.selectedTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            this.unselectedLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            this.selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            this.unselectedDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            if (attrs != null) {
                TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomSeekButton);
                this.selectedColor = typedArray.getColor(R.styleable.CustomSeekButton_selectedColor, context.getResources().getColor(R.color.seek_bar_cilcle_select_color));
                this.unselectedColor = typedArray.getColor(R.styleable.CustomSeekButton_unselectedColor, context.getResources().getColor(R.color.seek_bar_cilcle_unselect_color));
                this.hideLine = typedArray.getBoolean(R.styleable.CustomSeekButton_hideLine, false);
                this.rightToLeft = typedArray.getBoolean(R.styleable.CustomSeekButton_rightToLeft, false);
                this.labelInline = typedArray.getBoolean(R.styleable.CustomSeekButton_labelInline, true);
                typedArray.recycle();
            }
        }

        /**
         * Must run before the first layout, because layoutTrack and the paints need the labels,
         * sizes and colours. Labels are appended, so a second call adds to the list. topPadding,
         * textSize and lineWidth have no setters in Builder, so they always keep its defaults.
         */
        public void create(Builder builder) {
            this.labels.addAll(builder.labels);
            this.startRadius = builder.startRadius;
            this.thumbSize = builder.thumbSize;
            this.topPadding = builder.topPadding;
            this.sidePadding = builder.sidePadding;
            this.textSize = builder.textSize;
            this.lineWidth = builder.lineWidth;
            this.unselectedTextPaint.setTextSize(this.textSize);
            this.unselectedTextPaint.setColor(this.unselectedColor);
            this.selectedTextPaint.setTextSize(this.textSize);
            this.selectedTextPaint.setColor(this.selectedColor);
            this.unselectedLinePaint.setColor(this.unselectedColor);
            this.selectedPaint.setColor(this.selectedColor);
            this.unselectedDotPaint.setStyle(Paint.Style.FILL);
            this.unselectedDotPaint.setStrokeWidth(this.lineWidth);
            this.unselectedDotPaint.setColor(this.unselectedColor);
        }

        /**
         * Example with 600 px of width, sidePadding 48, thumbSize 32, startRadius 20 and three
         * labels: radiusStep = 6, spacing = (600 - 96 - 32) / 2 = 236, stepWidth = min(200, 128,
         * 236) = 128, and the tracks start at x = 48, 284 and 520, with dot radii 10, 13 and 16.
         */
        private void layoutTrack(RectF rect) {
            // Moving rect to the origin means that only a change of size, not of position, counts
            // as new bounds.
            rect.offset(-rect.left, -rect.top);
            if (!this.bounds.equals(rect)) {
                // Set before the label count check, so even with fewer than two labels onDraw and
                // onTouchEvent treat the view as laid out.
                this.laidOut = true;
                this.bounds.set(rect);
                int count = this.labels.size();
                if (count < 2) {
                    return;
                }
                float height = rect.height();
                float width = rect.width();
                float radiusStep = (this.thumbSize - this.startRadius) * 1.0f / (count - 1);
                float spacing = (width - this.sidePadding * 2 - this.thumbSize) / (count - 1);
                this.stepWidth = (this.bounds.width() / count);
                this.stepWidth = Math.min(this.stepWidth, (this.sidePadding + this.thumbSize / 2) * 2);
                this.stepWidth = Math.min(this.stepWidth, spacing);
                buildLabelLayouts(count);
                // Centres the thumb row vertically; when labels are not inline, topPadding and one
                // label's height are added so that thumbs and labels are centred together.
                float top = (height - (this.thumbSize + (this.labelInline ? 0 : this.topPadding + this.unselectedLayouts.get(0).getHeight()))) / 2.0f;
                float bottom = this.thumbSize + top;
                float left = this.sidePadding;
                this.labelY = this.topPadding + bottom;
                int index = 0;
                this.labelBottom = (this.labelY + this.unselectedLayouts.get(0).getHeight());
                this.trackRects.clear();
                this.dotRects.clear();
                for (; ; ) {
                    if (index >= count) {
                        // Once every track is built, the selection snaps to the centre of the
                        // current index's track.
                        this.curPos = this.trackRects.get(this.curSelectIndex).centerX();
                        return;
                    }
                    RectF trackRect = new RectF();
                    RectF dotRect = new RectF();
                    // The dot diameter grows linearly from startRadius at the first index to
                    // thumbSize at the last, and halving it gives the radius.
                    float radius = (this.startRadius + index * radiusStep) / 2.0f;
                    float x = index * spacing + left;
                    trackRect.set(x, top, x + this.thumbSize, bottom);
                    dotRect.set(trackRect.centerX() - radius, trackRect.centerY() - radius, trackRect.centerX() + radius, trackRect.centerY() + radius);
                    this.trackRects.add(trackRect);
                    this.dotRects.add(dotRect);
                    index++;
                }
            }
        }

        /**
         * An unspecified height larger than thumbSize is pinned to exactly thumbSize, and any
         * width that is not exact becomes at most the offered size. Example: an unspecified width
         * of 600 is measured as at most 600.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int heightSpec;
            int mode = View.MeasureSpec.getMode(heightMeasureSpec);
            int size = View.MeasureSpec.getSize(heightMeasureSpec);
            if (mode == View.MeasureSpec.UNSPECIFIED) {
                heightSpec = heightMeasureSpec;
                if (size > this.thumbSize) {
                    heightSpec = View.MeasureSpec.makeMeasureSpec(this.thumbSize, View.MeasureSpec.EXACTLY);
                }
            } else {
                heightSpec = heightMeasureSpec;
            }
            mode = View.MeasureSpec.getMode(widthMeasureSpec);
            size = View.MeasureSpec.getSize(widthMeasureSpec);
            if (mode != View.MeasureSpec.EXACTLY) {
                widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.AT_MOST);
            }
            super.onMeasure(widthMeasureSpec, heightSpec);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            // Only the first layout builds the track; later layout passes keep it.
            if (this.laidOut) return;
            layoutTrack(getViewRect(this));
        }

        /**
         * Returns the view's rect in window coordinates, built from its window position and its
         * current width and height.
         */
        public static RectF getViewRect(View v) {
            int[] location = new int[2];
            v.getLocationInWindow(location);
            int x = location[0];
            int y = location[1];
            return new RectF(x, y, x + v.getWidth(), y + v.getHeight());
        }

        /**
         * Walks the dots in order, drawing for each the line segment that joins it to the previous
         * dot, the dot itself and its label, all coloured by which side of curPos it lies on.
         * During an animation a moving thumb is drawn on top.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (!this.laidOut) {
                return;
            }
            int count = this.trackRects.size();
            for (int index = 0; index < count; index++) {
                RectF trackRect = this.trackRects.get(index);
                RectF dotRect = this.dotRects.get(index);
                StaticLayout label = this.unselectedLayouts.get(index);
                // A dot is on the selected side when its centre is at or before curPos in the
                // reading direction.
                if (((this.rightToLeft) && (dotRect.centerX() >= this.curPos)) || ((!this.rightToLeft) && (dotRect.centerX() <= this.curPos))) {
                    if ((!this.hideLine) && (index != 0)) {
                        this.lineRect.set(this.dotRects.get(index - 1).right, dotRect.centerY() - this.lineWidth / 2, this.dotRects.get(index).left, dotRect.centerY() + this.lineWidth / 2);
                        canvas.drawRect(this.lineRect, this.selectedPaint);
                    }
                    canvas.drawCircle(dotRect.centerX(), dotRect.centerY(), dotRect.width() / 2.0f, this.selectedPaint);
                    // Only the dot exactly at curPos gets the selected label, so while curPos sits
                    // between dots no label is highlighted.
                    if (dotRect.centerX() == this.curPos)
                        label = this.selectedLayouts.get(index);
                } else {
                    if ((!this.hideLine) && (index != 0)) {
                        RectF prevDotRect = this.dotRects.get(index - 1);
                        // The segment before this dot is fully unselected if curPos is left of the
                        // previous dot, fully selected if curPos has reached this dot, and split
                        // at curPos otherwise.
                        if (prevDotRect.right > this.curPos) {
                            this.unselectedLineRect.set(prevDotRect.right, dotRect.centerY() - this.lineWidth / 2, dotRect.left, dotRect.centerY() + this.lineWidth / 2);
                            canvas.drawRect(this.unselectedLineRect, this.unselectedLinePaint);
                        } else if (dotRect.left <= this.curPos) {
                            this.lineRect.set(prevDotRect.right, dotRect.centerY() - this.lineWidth / 2, dotRect.left, dotRect.centerY() + this.lineWidth / 2);
                            canvas.drawRect(this.lineRect, this.selectedPaint);
                        } else {
                            this.lineRect.set(prevDotRect.right, dotRect.centerY() - this.lineWidth / 2, this.curPos, dotRect.centerY() + this.lineWidth / 2);
                            canvas.drawRect(this.lineRect, this.selectedPaint);
                            this.unselectedLineRect.set(this.curPos, dotRect.centerY() - this.lineWidth / 2, dotRect.left, dotRect.centerY() + this.lineWidth / 2);
                            canvas.drawRect(this.unselectedLineRect, this.unselectedLinePaint);
                        }
                    }
                    // Unselected dots are drawn with a radius smaller by half of lineWidth.
                    canvas.drawCircle(dotRect.centerX(), dotRect.centerY(), dotRect.width() / 2.0f - this.lineWidth / 2, this.unselectedDotPaint);
                }
                // Labels are drawn only when hideLine is false, centred under each track at
                // labelY.
                if (!this.hideLine) {
                    float labelX = trackRect.centerX() - label.getLineWidth(0) / 2.0f;
                    int saveCount = canvas.save();
                    canvas.translate(labelX, this.labelY);
                    label.draw(canvas);
                    canvas.restoreToCount(saveCount);
                }
            }
            // While animating, the moving thumb grows from the first dot's size to the full thumb size
            if ((this.posAnimator != null) && (this.posAnimator.isRunning())) {
                float startSize = this.startRadius;
                float offset = this.curPos - this.trackRects.get(0).centerX();
                float trackLength = this.bounds.width() - this.sidePadding * 2;
                // Example with the layoutTrack numbers: the first centre is 64 and curPos is 300,
                // so offset = 236; trackLength - thumbSize = 472, which gives size = 20 + 236 /
                // 472 * 12 = 26.
                float size = startSize + offset / (trackLength - this.thumbSize) * (this.thumbSize - this.startRadius);
                canvas.drawCircle(this.curPos, this.trackRects.get(0).centerY(), size / 2.0f, this.selectedPaint);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (!this.laidOut) {
                return super.onTouchEvent(event);
            }
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                // Consuming the down event is what makes the matching up event arrive here.
                return true;
            }
            if (action == MotionEvent.ACTION_UP) {
                float x = event.getX();
                float y = event.getY();
                for (int index = 0; index < this.trackRects.size(); index++) {
                    RectF trackRect = this.trackRects.get(index);
                    // A hit covers the track's column from its top down to the bottom of the
                    // labels; the first match wins and counts as a user choice.
                    if ((x <= trackRect.right) && (x >= trackRect.left) && (y <= this.labelBottom) && (y >= trackRect.top)) {
                        selectIndex(index, true, true);
                        break;
                    }
                }
            }
            return super.onTouchEvent(event);
        }

        /**
         * Builds two one-line layouts for each label, one per text paint. Each is as wide as its
         * text plus one pixel and ends in an ellipsis, with stepWidth + 1 as the ellipsize width.
         * Both lists are appended to, and onDraw reads them by index.
         */
        private void buildLabelLayouts(int count) {
            for (int index = 0; index < count; index++) {
                String label = this.labels.get(index);
                float width = StaticLayout.getDesiredWidth(label, this.unselectedTextPaint);
                StaticLayout layout = new StaticLayout(label, 0, label.length(), this.unselectedTextPaint, (int) (width + 1.0f), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false, TextUtils.TruncateAt.END, (int) (this.stepWidth + 1.0f));
                this.unselectedLayouts.add(layout);
                width = StaticLayout.getDesiredWidth(label, this.selectedTextPaint);
                layout = new StaticLayout(label, 0, label.length(), this.selectedTextPaint, (int) (width + 1.0f), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false, TextUtils.TruncateAt.END, (int) (this.stepWidth + 1.0f));
                this.selectedLayouts.add(layout);
            }
        }

        public int getCurSelectIndex() {
            return this.curSelectIndex;
        }

        /**
         * Selection from code; the listener receives fromUser as false.
         */
        public void setCurSelectIndex(int index, boolean animate) {
            selectIndex(index, animate, false);
        }

        /**
         * A listener can refuse the index by returning false; the old index then stays and the
         * thumb still moves to it. Before layout only the index is stored, and layoutTrack later
         * places curPos from it. index must lie within the built tracks.
         */
        private void selectIndex(int index, boolean animate, boolean fromUser) {
            if (this.selectedListener != null) {
                if (this.selectedListener.onSelected(fromUser, index))
                    this.curSelectIndex = index;
            } else {
                this.curSelectIndex = index;
            }
            if (!this.laidOut) return;
            if (animate) {
                animateTo(this.curSelectIndex);
                return;
            }
            // A running animation is stopped first so that it cannot overwrite the jump.
            if (this.posAnimator != null)
                this.posAnimator.cancel();
            setCurPos(this.trackRects.get(this.curSelectIndex).centerX());
        }

        /**
         * Reuses one animator of the curPos property lasting 300 ms; a running animation is
         * cancelled and the new one starts from wherever the thumb is now.
         */
        private void animateTo(int index) {
            float target = this.trackRects.get(index).centerX();
            if (this.posAnimator == null) {
                this.posAnimator = ObjectAnimator.ofFloat(this, "curPos", getCurPos(), target).setDuration(300L);
            } else {
                this.posAnimator.cancel();
                this.posAnimator.setFloatValues(getCurPos(), target);
            }
            this.posAnimator.start();
        }

        private float getCurPos() {
            return this.curPos;
        }

        /**
         * Invalidates so that onDraw redraws the thumb at the new position.
         */
        private void setCurPos(float curPos) {
            this.curPos = curPos;
            invalidate();
        }

        public void setSelectedListener(OnSelectListener listener) {
            this.selectedListener = listener;
        }

        /**
         * Holds the track sizes in pixels, converted from dp or sp when the builder is created;
         * only the start radius, thumb size and side padding can be changed.
         */
        public static class Builder {
            int startRadius = AllUtils.DensityUtils.dp2px(MyApplication.getApplication(), 20F);
            int thumbSize = AllUtils.DensityUtils.dp2px(MyApplication.getApplication(), 32F);
            int topPadding = AllUtils.DensityUtils.dp2px(MyApplication.getApplication(), 8F);
            int sidePadding = AllUtils.DensityUtils.dp2px(MyApplication.getApplication(), 48F);
            int textSize = AllUtils.DensityUtils.sp2px(MyApplication.getApplication(), 12F);
            int lineWidth = AllUtils.DensityUtils.dp2px(MyApplication.getApplication(), 2F);
            ArrayList<String> labels = new ArrayList<>();

            public Builder addLabel(String label) {
                this.labels.add(label);
                return this;
            }

            public Builder setStartRadius(int startRadius) {
                this.startRadius = startRadius;
                return this;
            }

            public Builder setThumbSize(int thumbSize) {
                this.thumbSize = thumbSize;
                return this;
            }

            public Builder setSidePadding(int sidePadding) {
                this.sidePadding = sidePadding;
                return this;
            }
        }

        /**
         * Return true to accept the index; fromUser is true only for a tap.
         */
        public interface OnSelectListener {
            boolean onSelected(boolean fromUser, int index);
        }
    }

    /**
     * Parameters of one warp stroke, all in bitmap pixels as applyWarpStroke fills them:
     * circleCenterX and circleCenterY are the circle centre, circleRadius is the radius,
     * circleRadiusSq is its square, and mouDx and mouDy are the clamped drag offset divided by 9.
     */
    public static class WarpParams
    {
        public double circleCenterX;
        public double circleCenterY;
        public double circleRadius;
        public double circleRadiusSq;
        public double mouDx;
        public double mouDy;

        @Override
        public String toString()
        {
            return "WarpParams{circle_center_x=" + this.circleCenterX + ", circle_center_y=" + this.circleCenterY + ", circle_radio=" + this.circleRadius + ", circle_radio_sq=" + this.circleRadiusSq + ", mou_dx=" + this.mouDx + ", mou_dy=" + this.mouDy + '}';
        }
    }
}
