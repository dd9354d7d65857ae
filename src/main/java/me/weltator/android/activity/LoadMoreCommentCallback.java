package me.weltator.android.activity;

import me.weltator.android.bean.LoadTotalCommentEntity;
import me.weltator.android.framework.ChangeListener;

class LoadMoreCommentCallback implements ChangeListener {
    final LoadMoreCommentHolder owner;

    LoadMoreCommentCallback(LoadMoreCommentHolder loadMoreCommentHolder) {
        this.owner = loadMoreCommentHolder;
    }

    @Override
    public void onChanged(boolean hasChanged) {
        // This runs for success and failure alike. It clears loading and drops the cursor, removes
        // the load-more footer and this load-more row by type and id, then scrolls to the end.
        this.owner.adapter.loading = false;
        ((ReplyAdapter) this.owner.adapter.activity.adapter).setCursor(null);
        this.owner.adapter.activity.adapter.removeLoadMore();
        this.owner.adapter.activity.adapter.deleteEntity(this.owner.entity.getEntityType(), this.owner.entity.id);
        this.owner.adapter.activity.listView.setSelection(this.owner.adapter.activity.adapter.getCount());
    }
}
