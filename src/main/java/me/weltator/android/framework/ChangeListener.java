/*
 * Callback reporting that a change finished, and whether it succeeded.
 */
package me.weltator.android.framework;

public interface ChangeListener {

    void onChanged(boolean isSuccess);
}
