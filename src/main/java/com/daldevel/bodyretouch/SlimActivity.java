/*
 * The slim editor keeps the decoded original and gives SlimView a mutable copy to warp. SlimView
 * reports each finished operation through OperationListener, and the activity then enables undo
 * and redo from SlimView's two history lists. Picking a brush size sets the radius from the
 * label's index and shows the brush circle, and hidePreview hides it again PREVIEW_MILLIS later.
 * Reset clears the view and hands it a fresh copy of the original.
 */
package com.daldevel.bodyretouch;

import android.graphics.Bitmap;
import android.view.View;

import com.daldevel.bodyretouch.function.slim.SlimView;

/**
 * The slim editor: strokes on SlimView warp a copy of the photo; the selector sets the brush size.
 */
public class SlimActivity extends EditorActivity {
    /** How long the brush preview stays after a size is chosen, in milliseconds. */
    private static final long PREVIEW_MILLIS = 800;

    private SlimView slimView;
    private View undoButton;
    private View redoButton;
    /**
     * A single shared Runnable, so that removeCallbacks can cancel a pending hide before a new one
     * is posted.
     */
    private final Runnable hidePreview = new Runnable() {
        @Override
        public void run() {
            slimView.setDrawCenterCircle(false);
            slimView.invalidate();
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_slim;
    }

    @Override
    protected void initViews() {
        slimView = findViewById(R.id.slim_view);
        slimView.setOriginalBitmap(original);
        // ARGB_8888 and mutable, as the pixel warp writes back into the bitmap with setPixels.
        slimView.setImageBitmap(original.copy(Bitmap.Config.ARGB_8888, true));
        undoButton = findViewById(R.id.btn_undo);
        redoButton = findViewById(R.id.btn_redo);
        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slimView.undo();
            }
        });
        redoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slimView.redo();
            }
        });
        slimView.setOperationListener(new OperationListener() {
            @Override
            public void onOperationDone() {
                updateHistoryButtons();
            }
        });

        SlimView.CustomSeekButton brushSize = findViewById(R.id.brush_size);
        SlimView.CustomSeekButton.Builder builder = new SlimView.CustomSeekButton.Builder();
        // The number of labels in R.array.brush_sizes sets the number of brush sizes.
        final String[] labels = getResources().getStringArray(R.array.brush_sizes);
        for (String label : labels) {
            builder.addLabel(label);
        }
        brushSize.create(builder);
        brushSize.setSelectedListener(new SlimView.CustomSeekButton.OnSelectListener() {
            @Override
            public boolean onSelected(boolean fromUser, int index) {
                // The size stays while a stroke is being warped.
                if (slimView.isDealing()) {
                    return false;
                }
                slimView.setProgress(brushRadius(index, labels.length));
                slimView.setDrawCenterCircle(true);
                slimView.invalidate();
                // Cancels the earlier hide so that each new choice keeps the circle for a full
                // PREVIEW_MILLIS.
                slimView.removeCallbacks(hidePreview);
                slimView.postDelayed(hidePreview, PREVIEW_MILLIS);
                return true;
            }
        });
        // Sets the radius for the selector's starting index before any size is chosen.
        slimView.setProgress(brushRadius(brushSize.getCurSelectIndex(), labels.length));
    }

    /**
     * The sizes split the maximum radius evenly: the last one is the maximum.
     */
    private static int brushRadius(int index, int count) {
        // Integer division, so with a maximum of 100 and 4 labels the indexes 0 to 3 give 25, 50,
        // 75 and 100; the count must not be zero.
        return SlimView.getMaxRadiusProgress() * (index + 1) / count;
    }

    private void updateHistoryButtons() {
        undoButton.setEnabled(slimView.isUndoListNotEmpty());
        redoButton.setEnabled(slimView.isRedoListNotEmpty());
    }

    @Override
    protected void reset() {
        // The view is reset before it gets the fresh copy of the original, and the buttons are
        // then refreshed from the history lists.
        slimView.reset();
        slimView.setImageBitmap(original.copy(Bitmap.Config.ARGB_8888, true));
        updateHistoryButtons();
    }

    @Override
    protected void showOriginal(boolean shown) {
        if (shown) {
            slimView.showOriginalBitmap();
        } else {
            slimView.showEffect();
        }
    }

    /**
     * Told by SlimView after each warp and undo.
     */
    public interface OperationListener {
        void onOperationDone();
    }
}
