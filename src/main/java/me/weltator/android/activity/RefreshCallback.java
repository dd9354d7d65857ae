package me.weltator.android.activity;

import me.weltator.android.framework.ChangeListener;

class RefreshCallback implements ChangeListener {

    final ReplyAdapter adapter;

    RefreshCallback(ReplyAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onChanged(boolean hasChanged) {
        // The load-more row is removed only when hasChanged is false. loading is cleared and the view scrolls
        // to the end in every case.
        if (!hasChanged) {
            adapter.activity.adapter.removeLoadMore();
        }
        adapter.loading = false;
        adapter.activity.listView.setSelection(adapter.activity.adapter.getCount());
    }
    
}
