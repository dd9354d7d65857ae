/*
 * Callback fired when the user asks to retry a failed load.
 */
package me.weltator.android.framework;

public interface OnRetryListener {
    void onRetry();
}
