/*
 * Callback that receives the list view when it scrolls.
 */
package me.weltator.android.framework;

import android.widget.AbsListView;

public interface OnListScrollListener {
    void onListScroll(AbsListView view);
}
