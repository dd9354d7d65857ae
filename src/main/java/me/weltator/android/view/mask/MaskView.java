package me.weltator.android.view.mask;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * First-use guide laid over the whole window: the screen is dimmed except around its targets,
 * guide images are drawn next to them, and a "got it" button closes it. Built by MaskBuilder.
 */
public class MaskView extends FrameLayout {

    /** One open area with its guide image; image offsets are from the target's top-left corner. */
    static class Spot {
        MaskTarget target;
        int radius = -1;
        Bitmap image;
        int imageX;
        int imageY;
    }

    final List<Spot> spots = new ArrayList<Spot>();
    boolean rectangle;
    int padding;
    int width;
    int height;
    int dimColor = 0x99000000;
    TextView button;
    int buttonX;
    int buttonY;
    boolean buttonPlaced;

    private boolean enableIntercept;
    private OnClickInsideListener onClickInsideListener;
    private final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int[] location = new int[2];

    MaskView(Context context) {
        super(context);
        setWillNotDraw(false);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    /**
     * With interception on, taps outside the open area are swallowed and the mask stays; only a
     * tap inside (or the button) closes it. Otherwise any tap closes it.
     */
    public void setEnableIntercept(boolean enableIntercept) {
        this.enableIntercept = enableIntercept;
    }

    public void setOnClickInsideListener(OnClickInsideListener listener) {
        this.onClickInsideListener = listener;
    }

    public void dismiss() {
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    /**
     * The target's bounds in this view's coordinates, with the size from setSize if one was set.
     */
    private Rect targetRect(Spot spot) {
        Rect rect = spot.target.getScreenRect();
        getLocationOnScreen(location);
        rect.offset(-location[0], -location[1]);
        if (width > 0 || height > 0) {
            rect.right = rect.left + width;
            rect.bottom = rect.top + height;
        }
        return rect;
    }

    /**
     * The open area: a circle of the given radius inset at the target's top-left corner, the
     * padded rectangle in rectangle mode, or else a circle around the target's centre.
     */
    private RectF holeRect(Spot spot) {
        Rect rect = targetRect(spot);
        if (spot.radius >= 0) {
            return new RectF(rect.left, rect.top, rect.left + spot.radius * 2, rect.top + spot.radius * 2);
        }
        if (rectangle) {
            return new RectF(rect.left - padding, rect.top - padding, rect.right + padding, rect.bottom + padding);
        }
        float r = Math.max(rect.width(), rect.height()) / 2f + padding;
        return new RectF(rect.centerX() - r, rect.centerY() - r, rect.centerX() + r, rect.centerY() + r);
    }

    private boolean isInside(float x, float y) {
        for (Spot spot : spots) {
            if (spot.target == null) {
                continue;
            }
            RectF hole = holeRect(spot);
            if (rectangle && spot.radius < 0) {
                if (hole.contains(x, y)) {
                    return true;
                }
            } else {
                float dx = x - hole.centerX();
                float dy = y - hole.centerY();
                float r = hole.width() / 2;
                if (dx * dx + dy * dy <= r * r) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The button offset is taken from the last spot with a target.
     */
    private Spot anchorSpot() {
        Spot anchor = null;
        for (Spot spot : spots) {
            if (spot.target != null) {
                anchor = spot;
            }
        }
        return anchor;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        Spot anchor = anchorSpot();
        if (button != null && buttonPlaced && anchor != null) {
            Rect rect = targetRect(anchor);
            int x = rect.left + buttonX;
            int y = rect.top + buttonY;
            button.layout(x, y, x + button.getMeasuredWidth(), y + button.getMeasuredHeight());
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        int saved = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        canvas.drawColor(dimColor);
        for (Spot spot : spots) {
            if (spot.target == null) {
                continue;
            }
            RectF hole = holeRect(spot);
            if (rectangle && spot.radius < 0) {
                canvas.drawRect(hole, clearPaint);
            } else {
                canvas.drawOval(hole, clearPaint);
            }
        }
        canvas.restoreToCount(saved);
        for (Spot spot : spots) {
            if (spot.target != null && spot.image != null) {
                Rect rect = targetRect(spot);
                canvas.drawBitmap(spot.image, rect.left + spot.imageX, rect.top + spot.imageY, null);
            }
        }
        super.dispatchDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            boolean inside = isInside(event.getX(), event.getY());
            if (inside) {
                dismiss();
                if (onClickInsideListener != null) {
                    onClickInsideListener.onClickInside();
                }
            } else if (!enableIntercept) {
                dismiss();
            }
        }
        return true;
    }

    void addButton(String text) {
        button = new TextView(getContext());
        button.setText(text);
        button.setTextColor(0xFFFFFFFF);
        int p = (int) (8 * getResources().getDisplayMetrics().density);
        button.setPadding(p * 2, p, p * 2, p);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = android.view.Gravity.BOTTOM | android.view.Gravity.CENTER_HORIZONTAL;
        params.bottomMargin = p * 8;
        addView(button, params);
    }
}
