package me.weltator.android.activity;

import me.weltator.android.framework.ChangeListener;
import me.weltator.android.framework.LoadListener;

class LoadMoreCallback implements ChangeListener {
    final ReplyAdapter adapter;
    private final LoadListener callback;

    /**
     * Clears loading first so another page can be requested. When hasChanged is false, which
     * ReplyPageCallback passes when there is no next page, the load-more row goes (binding it
     * again would load the first page once more) and onLoad runs.
     */
    LoadMoreCallback(ReplyAdapter adapter, LoadListener loadListener) {
        this.adapter = adapter;
        this.callback = loadListener;
    }

    @Override
    public void onChanged(boolean hasChanged) {
        adapter.loading = false;
        if (!hasChanged) {
            adapter.removeLoadMore();
        }
        if (!hasChanged && callback != null) {
            callback.onLoad();
        }

    }
}
