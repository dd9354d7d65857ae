/*
 * Callback run when a load is requested; it takes no arguments.
 */
package me.weltator.android.framework;

public interface LoadListener {

    void onLoad();

}
