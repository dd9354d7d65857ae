package me.weltator.android.view.mask;

import android.graphics.Rect;
import android.view.View;

/**
 * The area a guide mask leaves open: the bounds of a view, read on screen when the mask is drawn.
 */
public class MaskTarget {

    final View view;

    public MaskTarget(View view) {
        this.view = view;
    }

    /**
     * The target's bounds in screen coordinates.
     */
    Rect getScreenRect() {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }
}
