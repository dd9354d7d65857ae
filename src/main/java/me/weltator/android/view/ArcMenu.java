/*
 * A full-window overlay with a dimmed mask, a round centre button anchored bottom-right, and item
 * views that share that corner anchor and are pushed out onto an arc by their margins. Tapping the
 * centre button runs its action and toggles between expand and collapse. Expand shows the mask and
 * items and turns the plus into a close mark; collapse hides them again, either animated or at
 * once. The expanded flag is read by both and by the animation listeners that hide items after
 * folding.
 */
package me.weltator.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import me.weltator.android.animation.RotateTranslateAnimation;

/**
 * Quick-post button laid over a whole window: a round centre button in the bottom-right corner
 * whose items fan out on a quarter circle when it is tapped, over a dimmed mask that closes the
 * menu when touched. Add it to the decor view with MATCH_PARENT.
 */
public class ArcMenu extends FrameLayout {

    /**
     * Sizes are in dp and converted through dp(); DURATION is the item animation time in
     * milliseconds.
     */
    private static final int BUTTON_DP = 52;
    private static final int MARGIN_DP = 16;
    private static final int RADIUS_DP = 110;
    private static final int DURATION = 300;

    private final float density;
    private final View maskLayout;
    private final FrameLayout controlLayout;
    private final ImageView centerButton;
    /**
     * Arc items in the order added; the index decides each item's angle in layoutItems.
     */
    private final List<View> items = new ArrayList<View>();

    private ActionListener onCenterClick;
    private boolean expandEnable = true;
    private boolean expanded;
    /**
     * Zero means no image was set, so collapse keeps the plus drawable.
     */
    private int centerShrinkResId;

    public ArcMenu(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;

        maskLayout = new View(context);
        maskLayout.setBackgroundColor(0x99000000);
        maskLayout.setVisibility(View.INVISIBLE);
        maskLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                collapse(true);
            }
        });
        // Added first, so the mask draws below the items and the centre button.
        addView(maskLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        int size = dp(BUTTON_DP);
        controlLayout = new FrameLayout(context);
        // The centre button's corner spot; every item starts from the same gravity and margins, so
        // its offset from here is its arc position.
        LayoutParams controlParams = new LayoutParams(size, size, Gravity.BOTTOM | Gravity.RIGHT);
        controlParams.rightMargin = dp(MARGIN_DP);
        controlParams.bottomMargin = dp(MARGIN_DP);
        addView(controlLayout, controlParams);

        centerButton = new ImageView(context);
        centerButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        ShapeDrawable circle = new ShapeDrawable(new OvalShape());
        circle.getPaint().setColor(0xFFFF6A3D);
        centerButton.setBackgroundDrawable(circle);
        centerButton.setImageDrawable(new PlusDrawable(dp(2)));
        centerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click action runs even when expanding is off, and before any toggle.
                if (onCenterClick != null) {
                    onCenterClick.onAction();
                }
                if (expandEnable) {
                    if (expanded) {
                        collapse(true);
                    } else {
                        expand(true);
                    }
                }
            }
        });
        controlLayout.addView(centerButton, new LayoutParams(size, size));
    }

    private int dp(float value) {
        // Rounds to the nearest pixel: 52 dp at density 1.5 is 78 px, and 110 dp is 165 px.
        return (int) (value * density + 0.5f);
    }

    /**
     * The dimmed layer shown while the items are out.
     */
    public View getMaskLayout() {
        return maskLayout;
    }

    /**
     * The corner area holding the centre button.
     */
    public FrameLayout getControlLayout() {
        return controlLayout;
    }

    /**
     * Adds an item to the arc; a tap folds the menu back and then runs the listener.
     */
    public void addItem(View item, final View.OnClickListener listener) {
        int size = dp(BUTTON_DP);
        LayoutParams params = new LayoutParams(size, size, Gravity.BOTTOM | Gravity.RIGHT);
        params.rightMargin = dp(MARGIN_DP);
        params.bottomMargin = dp(MARGIN_DP);
        item.setVisibility(View.GONE);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu folds without animation, so the items are gone before the listener
                // runs.
                collapse(false);
                listener.onClick(v);
            }
        });
        items.add(item);
        // Items sit under the control layout, so the centre button stays on top.
        addView(item, indexOfChild(controlLayout), params);
        // Every item is placed again, since each angle depends on the item count.
        layoutItems();
    }

    /**
     * Spreads the items evenly from left (180 degrees) to straight up (270 degrees) around the
     * centre button, through their margins.
     */
    private void layoutItems() {
        int count = items.size();
        int radius = dp(RADIUS_DP);
        for (int i = 0; i < count; i++) {
            // Angles run from pi (left) to 1.5 pi (up) in equal steps, e.g. three items sit at pi,
            // 1.25 pi and 1.5 pi; a single item sits on the diagonal at 1.25 pi.
            double angle = count == 1 ? Math.PI * 1.25 : Math.PI + Math.PI / 2 * i / (count - 1);
            LayoutParams params = (LayoutParams) items.get(i).getLayoutParams();
            // With bottom-right gravity a larger margin pushes the item left or up; cos and sin
            // are zero or negative here, so subtracting them adds. At density 1 a single item gets
            // both margins 16 + 78 = 94 px.
            params.rightMargin = dp(MARGIN_DP) - (int) Math.round(radius * Math.cos(angle));
            params.bottomMargin = dp(MARGIN_DP) - (int) Math.round(radius * Math.sin(angle));
            items.get(i).setLayoutParams(params);
        }
    }

    public void setCenterShrinkResId(int resId) {
        this.centerShrinkResId = resId;
        // While expanded the close mark stays, and collapse applies the new image later.
        if (!expanded) {
            centerButton.setImageResource(resId);
        }
    }

    /**
     * With expanding off, the centre button only runs its click action.
     */
    public void setExpandEnable(boolean expandEnable) {
        this.expandEnable = expandEnable;
    }

    public void setOnCenterClick(ActionListener onCenterClick) {
        this.onCenterClick = onCenterClick;
    }

    /**
     * Hides the whole menu.
     */
    public void hideMenu() {
        // Folding at once also hides the mask and all items before the corner button goes.
        collapse(false);
        controlLayout.setVisibility(View.GONE);
    }

    /**
     * Shows the menu with its items out.
     */
    public void showMenu() {
        controlLayout.setVisibility(View.VISIBLE);
        // Items appear at their arc spots straight away, with no animation.
        expand(false);
    }

    /**
     * Shows the menu folded.
     */
    public void resetMenu() {
        controlLayout.setVisibility(View.VISIBLE);
        collapse(false);
    }

    private void expand(boolean animate) {
        expanded = true;
        maskLayout.setVisibility(View.VISIBLE);
        // The plus is put back because collapse may have swapped in the shrink image.
        centerButton.setImageDrawable(new PlusDrawable(dp(2)));
        centerButton.setRotation(45);
        for (View item : items) {
            item.setVisibility(View.VISIBLE);
            if (animate) {
                LayoutParams params = (LayoutParams) item.getLayoutParams();
                // dx and dy are how far the item sits left of and above the centre spot; expand
                // passes them as the first values and collapse as the second, so the two
                // animations mirror each other.
                float dx = params.rightMargin - dp(MARGIN_DP);
                float dy = params.bottomMargin - dp(MARGIN_DP);
                Animation animation = new RotateTranslateAnimation(dx, 0, dy, 0, 0, 720);
                animation.setDuration(DURATION);
                animation.setInterpolator(new OvershootInterpolator(1.5f));
                item.startAnimation(animation);
            }
        }
    }

    private void collapse(boolean animate) {
        expanded = false;
        maskLayout.setVisibility(View.INVISIBLE);
        centerButton.setRotation(0);
        // Without a shrink image the plus stays, just turned back upright.
        if (centerShrinkResId != 0) {
            centerButton.setImageResource(centerShrinkResId);
        }
        for (final View item : items) {
            // Only visible items fold back with animation; the rest, or every item when animate is
            // false, are hidden at once and lose any running animation.
            if (animate && item.getVisibility() == View.VISIBLE) {
                LayoutParams params = (LayoutParams) item.getLayoutParams();
                float dx = params.rightMargin - dp(MARGIN_DP);
                float dy = params.bottomMargin - dp(MARGIN_DP);
                Animation animation = new RotateTranslateAnimation(0, dx, 0, dy, 0, 720);
                animation.setDuration(DURATION);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation a) {
                    }

                    @Override
                    public void onAnimationEnd(Animation a) {
                        // An expand started during the fold-back sets expanded again, and then the
                        // item must stay visible.
                        if (!expanded) {
                            item.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation a) {
                    }
                });
                item.startAnimation(animation);
            } else {
                item.clearAnimation();
                item.setVisibility(View.GONE);
            }
        }
    }

    /**
     * White plus sign for the centre button; turned 45 degrees it reads as a close mark.
     */
    private static class PlusDrawable extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        PlusDrawable(int stroke) {
            paint.setColor(0xFFFFFFFF);
            paint.setStrokeWidth(stroke);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            float half = Math.min(b.width(), b.height()) / 4f;
            canvas.drawLine(b.exactCenterX() - half, b.exactCenterY(), b.exactCenterX() + half, b.exactCenterY(), paint);
            canvas.drawLine(b.exactCenterX(), b.exactCenterY() - half, b.exactCenterX(), b.exactCenterY() + half, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            // Translucent because only two lines are drawn and the rest of the bounds stays clear.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
