/*
 * A load-more row inside the reply list. A click while no load is running sets the loading flag
 * and asks the activity's adapter for the replies after this entity's cursors.
 * LoadMoreCommentCallback later clears the flag and removes this row.
 */
package me.weltator.android.activity;

import android.content.Context;

import me.weltator.android.bean.LoadTotalCommentEntity;
import me.weltator.android.post.LoadTotalCommentItem;

class LoadMoreCommentHolder extends LoadTotalCommentItem {
    final ReplyAdapter adapter;

    LoadMoreCommentHolder(ReplyAdapter adapter, Context context) {
        super(context);
        this.adapter = adapter;
    }

    @Override
    public void onItemClick() {
        if (!adapter.loading) {
            adapter.loading = true;
            ((ReplyAdapter) this.adapter.activity.adapter).loadPosts(this.entity.loadNextCursor, this.entity.currentNextCursor, this.entity.loadCount, new LoadMoreCommentCallback(this));
        }
    }
}
