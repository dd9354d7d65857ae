/*
 * Holder for a progress-success row. It binds no data and ignores clicks, so the row shows only
 * its c_post_progress_success layout.
 */
package me.weltator.android.feed;

import android.content.Context;

import me.weltator.android.bean.PostProgressEntity;
import me.weltator.android.framework.EntityViewHolder;

class PostSuccessItem extends EntityViewHolder<PostProgressEntity> {

    final FeedAdapter adapter;

    PostSuccessItem(FeedAdapter adapter, Context context) {
        super(context);
        this.adapter = adapter;
    }

    @Override
    public void bindData() {

    }

    @Override
    public void onItemClick() {

    }
}
