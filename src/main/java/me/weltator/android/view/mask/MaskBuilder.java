package me.weltator.android.view.mask;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.ViewGroup;

import me.weltator.android.R;

/**
 * Builds a MaskView over an activity's window. Offsets of images and of the button are measured
 * from the top-left corner of their target.
 */
public class MaskBuilder {

    private final Activity activity;
    private final MaskView view;
    private final MaskView.Spot first = new MaskView.Spot();
    private final MaskView.Spot second = new MaskView.Spot();
    private boolean showButton = true;

    public MaskBuilder(Activity activity) {
        this(activity, false);
    }

    /**
     * @param rectangle true for a rectangular open area (the target's bounds or setSize, plus
     *                  padding), false for a round one
     */
    public MaskBuilder(Activity activity, boolean rectangle) {
        this.activity = activity;
        this.view = new MaskView(activity);
        this.view.rectangle = rectangle;
        this.view.spots.add(first);
        this.view.spots.add(second);
    }

    public MaskBuilder setTarget(MaskTarget target) {
        first.target = target;
        return this;
    }

    /**
     * A target without a view (a list row that is not on screen) leaves no second open area.
     */
    public MaskBuilder setSecondTarget(MaskTarget target) {
        second.target = target.view != null ? target : null;
        return this;
    }

    /**
     * A round open area of this radius, its circle touching the target's top and left edges.
     */
    public MaskBuilder setFirstRadius(int radius) {
        first.radius = radius;
        return this;
    }

    public MaskBuilder setSecondRadius(int radius) {
        second.radius = radius;
        return this;
    }

    public MaskBuilder setFirstImage(Bitmap image, int x, int y) {
        first.image = image;
        first.imageX = x;
        first.imageY = y;
        return this;
    }

    public MaskBuilder setSecondImage(Bitmap image, int x, int y) {
        second.image = image;
        second.imageX = x;
        second.imageY = y;
        return this;
    }

    public MaskBuilder setGuideImage(Bitmap image, int offsetY, int offsetX) {
        return setFirstImage(image, offsetX, offsetY);
    }

    /**
     * Space left open around the target.
     */
    public MaskBuilder setPadding(int padding) {
        view.padding = padding;
        return this;
    }

    /**
     * Size of the open area, for a PointTarget.
     */
    public MaskBuilder setSize(int width, int height) {
        view.width = width;
        view.height = height;
        return this;
    }

    public MaskBuilder setTextPosition(int x, int y) {
        view.buttonX = x;
        view.buttonY = y;
        view.buttonPlaced = true;
        return this;
    }

    public MaskBuilder setButtonPosition(int offsetY, int offsetX) {
        return setTextPosition(offsetX, offsetY);
    }

    public MaskBuilder hideButton() {
        showButton = false;
        return this;
    }

    /**
     * A darker shade over the rest of the screen.
     */
    public MaskBuilder setDimmed() {
        view.dimColor = 0xCC000000;
        return this;
    }

    /**
     * Lays the mask over the activity's window and returns it.
     */
    public MaskView build() {
        if (showButton) {
            view.addButton(activity.getString(R.string.mask_got_it));
        }
        ((ViewGroup) activity.getWindow().getDecorView()).addView(view,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }
}
