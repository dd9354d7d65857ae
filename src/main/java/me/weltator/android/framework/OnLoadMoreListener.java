/*
 * Callback fired when the list should load its next page.
 */
package me.weltator.android.framework;

public interface OnLoadMoreListener {
    void onLoadMore();
}
