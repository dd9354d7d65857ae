/*
 * Holder that createCell builds for ENTITY_TYPE_ATTENT rows. Its only addition to the base binding
 * is queueing a footer-padding measurement, and it does so only while the adapter's itemHeights
 * list is non-null.
 */
package me.weltator.android.feed;

import android.content.Context;

import me.weltator.android.post.FeedAttentAdapter;
import me.weltator.android.fragment.FeedListFragment;

class BatchAttentsItem extends FeedAttentAdapter {

    final FeedAdapter adapter;

    BatchAttentsItem(FeedAdapter adapter, Context context, FeedListFragment feedListFragment) {
        super(context, feedListFragment);
        this.adapter = adapter;
    }

    @Override
    public void bindData() {
        super.bindData();
        if (adapter.itemHeights != null) {
            adapter.postFooterPadding(view, position, 0);
        }
    }

}
