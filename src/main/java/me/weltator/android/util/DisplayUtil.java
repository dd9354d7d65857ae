package me.weltator.android.util;

import android.app.Activity;
import android.graphics.Point;

public class DisplayUtil {

    /**
     * Size of the activity's display in pixels: x is the width, y the height.
     */
    public static Point getScreenSize(Activity activity) {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        return size;
    }
}
