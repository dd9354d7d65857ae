/*
 * Callback for DoubleBackExit, invoked when the back press is repeated in time.
 */
package me.weltator.android.header;

public interface ExitListener {
    public void onExit();
}
