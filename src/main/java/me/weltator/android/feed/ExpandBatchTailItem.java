/*
 * Holder for the "expand all" row that follows a batch expanded to 13 games. Clicking it swaps the
 * row for the batch's remaining games and advances the batch's nextCursor. ExpandableBatchItem
 * later reads that same nextCursor to collapse the whole span.
 */
package me.weltator.android.feed;

import android.content.Context;

import me.weltator.android.post.ExpandAllHolder;

class ExpandBatchTailItem extends ExpandAllHolder {

    final FeedAdapter adapter;

    ExpandBatchTailItem(FeedAdapter adapter, Context context) {
        super(context);
        this.adapter = adapter;
    }

    @Override
    public void onItemClick() {
        super.onItemClick();
        // replace the "expand all" entry with the remaining items, up to 113
        int index = entity.getEntity().userGames.size() >= 113 ? 113 : entity.getEntity().userGames.size();
        // Example: with 200 games and nextCursor 13, games 13 to 112 go in this row's place and
        // nextCursor becomes 113. No new expand-all row is added after them.
        adapter.entities.remove(position);
        adapter.entities.addAll(position, entity.getEntity().userGames.subList(entity.getEntity().nextCursor, index));
        entity.getEntity().nextCursor = index;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void bindData() {
        super.bindData();

        if (adapter.itemHeights != null) {
            adapter.postFooterPadding(view, position, 0);
        }
    }
}
