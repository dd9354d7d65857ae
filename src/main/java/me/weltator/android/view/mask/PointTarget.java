package me.weltator.android.view.mask;

import android.graphics.Rect;

/**
 * A target given as a point in screen coordinates; it is the top-left corner of the open area,
 * whose size comes from MaskBuilder.setSize.
 */
public class PointTarget extends MaskTarget {

    final int x;
    final int y;

    public PointTarget(int x, int y) {
        super(null);
        this.x = x;
        this.y = y;
    }

    @Override
    Rect getScreenRect() {
        return new Rect(x, y, x, y);
    }
}
