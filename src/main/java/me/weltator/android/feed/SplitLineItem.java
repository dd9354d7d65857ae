/*
 * Holder for a game row inside a batch. After the base binding, it checks the entry that follows
 * it in the adapter's list to decide how this row's split line is drawn. It then queues a
 * footer-padding measurement.
 */
package me.weltator.android.feed;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import me.weltator.android.R;
import me.weltator.android.framework.Entity;
import me.weltator.android.post.UserGameHolder;
import me.weltator.android.fragment.FeedListFragment;
import me.weltator.android.util.DensityUtil;

class SplitLineItem extends UserGameHolder {

    final FeedAdapter adapter;

    SplitLineItem(FeedAdapter adapter, Context context, FeedListFragment feedListFragment) {
        super(context, feedListFragment);
        this.adapter = adapter;
    }

    @Override
    public void bindData() {
        super.bindData();
        // hide the split line before a batch header, indent it between batch items
        if (adapter.entities.size() > position + 1 &&
                (adapter.entities.get(position + 1).getEntityType() == Entity.ENTITY_TYPE_BATCH_ATTENTS ||
                        adapter.entities.get(position + 1).getEntityType() == Entity.ENTITY_TYPE_EXPAND_ALL_STATUS)) {
            hideView(R.id.split_line);
        } else if (adapter.entities.size() > position + 1 && adapter.entities.get(position + 1).getEntityType() == Entity.ENTITY_TYPE_USER_GAME) {
            showView(R.id.split_line);
            View splitLine = findView(R.id.split_line);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) splitLine.getLayoutParams();
            params.leftMargin = (int) DensityUtil.INSTANCE.dpToPx(55.f);
            splitLine.setLayoutParams(params);
        } else {
            // The last entry, or one followed by any other row type, gets a full-width line. Each
            // branch sets both visibility and margin, so the result depends only on the next
            // entry.
            showView(R.id.split_line);
            View splitLine = findView(R.id.split_line);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) splitLine.getLayoutParams();
            params.leftMargin = 0;
            splitLine.setLayoutParams(params);
        }
        if (adapter.itemHeights != null) {
            adapter.postFooterPadding(view, position, 0);
        }
    }
}
