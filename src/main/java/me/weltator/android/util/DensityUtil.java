package me.weltator.android.util;

import android.content.Context;

public enum DensityUtil {
    INSTANCE;

    private Context context;

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Pixels for a size in dp, unrounded; callers cast to int. 10dp at density 2.0 gives 20.
     */
    public float dpToPx(float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
