/*
 * Callback run when a refresh is requested; it takes no arguments.
 */
package me.weltator.android.framework;

public interface RefreshListener {

    void onRefresh();

}
