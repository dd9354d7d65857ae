/*
 * Enum singleton that keeps the last Context passed to setContext.
 */
package me.weltator.android.util;

import android.content.Context;

public enum AccountManager {
    INSTANCE;

    private Context context;

    public void setContext(Context context) {
        this.context = context;
    }
}
