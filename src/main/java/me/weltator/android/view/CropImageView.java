package me.weltator.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a bitmap fitted and centered in the view and draws the crop overlays over it. A touch
 * inside an overlay moves it; a touch near one of its edges resizes it.
 */
public class CropImageView extends ImageView {

    public final List<CropOverlay> overlays = new ArrayList<CropOverlay>();

    // maps bitmap coordinates to view coordinates
    private final Matrix baseMatrix = new Matrix();

    private CropOverlay motionOverlay;
    private int motionEdge;
    private float lastX;
    private float lastY;

    public CropImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        updateBaseMatrix();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        updateBaseMatrix();
    }

    /**
     * Scales the bitmap to fit the view, keeping its ratio, and centers it.
     */
    private void updateBaseMatrix() {
        baseMatrix.reset();
        if (getDrawable() != null && getWidth() > 0 && getHeight() > 0) {
            float width = getDrawable().getIntrinsicWidth();
            float height = getDrawable().getIntrinsicHeight();
            float scale = Math.min(getWidth() / width, getHeight() / height);
            baseMatrix.postScale(scale, scale);
            baseMatrix.postTranslate((getWidth() - width * scale) / 2, (getHeight() - height * scale) / 2);
        }
        setImageMatrix(baseMatrix);
    }

    /**
     * The bitmap-to-view matrix; images are never rotated here.
     */
    public Matrix getUnrotatedMatrix() {
        return new Matrix(baseMatrix);
    }

    public void addOverlay(CropOverlay overlay) {
        overlays.add(overlay);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (CropOverlay overlay : overlays) {
            // draw() may leave a save unrestored, so each overlay gets its own save level
            int count = canvas.save();
            overlay.draw(canvas);
            canvas.restoreToCount(count);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                for (CropOverlay overlay : overlays) {
                    int edge = overlay.getHandleAt(event.getX(), event.getY());
                    // 1 means the touch missed this overlay
                    if (edge != 1) {
                        motionOverlay = overlay;
                        motionEdge = edge;
                        lastX = event.getX();
                        lastY = event.getY();
                        overlay.setCropMode(edge == 32 ? CropMode.Move : CropMode.Grow);
                        break;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (motionOverlay != null) {
                    motionOverlay.dragHandle(motionEdge, event.getX() - lastX, event.getY() - lastY);
                    lastX = event.getX();
                    lastY = event.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (motionOverlay != null) {
                    motionOverlay.setCropMode(CropMode.None);
                    motionOverlay = null;
                }
                break;
        }
        return true;
    }
}
