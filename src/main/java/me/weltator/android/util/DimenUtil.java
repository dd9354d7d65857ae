package me.weltator.android.util;

import me.weltator.android.MyApplication;

/**
 * Whole-pixel sizes from the screen metrics MyApplication reads at startup.
 */
public enum DimenUtil {
    INSTANCE;

    public int dpToPx(int dp) {
        return Math.round(dp * MyApplication.screenDensity);
    }

    public int getScreenWidth() {
        return MyApplication.screenWidth;
    }
}
