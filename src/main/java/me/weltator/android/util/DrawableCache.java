/*
 * Enum singleton that keeps a Context, set through setContext, next to a string-keyed map of
 * softly referenced drawables.
 */
package me.weltator.android.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public enum DrawableCache {

    INSTANCE;
    private Context context = null;
    private HashMap<String, SoftReference<Drawable>> cache = new HashMap<String, SoftReference<Drawable>>();

    public void setContext(Context context) {
        this.context = context;
    }
}
