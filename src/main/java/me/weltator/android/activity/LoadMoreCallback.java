package me.weltator.android.activity;

import me.weltator.android.framework.ChangeListener;
import me.weltator.android.framework.LoadListener;

class LoadMoreCallback implements ChangeListener {
    final ReplyAdapter adapter;
    private final LoadListener callback;

    /**
     * Clears loading first so another page can be requested. onLoad runs only when hasChanged is
     * false, which ReplyPageCallback passes when there is no next page.
     */
    LoadMoreCallback(ReplyAdapter adapter, LoadListener loadListener) {
        this.adapter = adapter;
        this.callback = loadListener;
    }

    @Override
    public void onChanged(boolean hasChanged) {
        adapter.loading = false;
        if (!hasChanged && callback != null) {
            callback.onLoad();
        }

    }
}
