/*
 * Callback that receives a Bitmap once it has been loaded.
 */
package me.weltator.android.framework;

import android.graphics.Bitmap;

public interface BitmapCallback {
    void onBitmapLoaded(Bitmap view);
}
