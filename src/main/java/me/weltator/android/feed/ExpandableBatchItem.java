/*
 * Holder for a batch row, which addEntities places right after the batch's first three games. Each
 * click toggles between showing more games after this row and collapsing them. The batch entity's
 * nextCursor, shared with ExpandBatchTailItem, records how many games are shown and picks the
 * branch.
 */
package me.weltator.android.feed;

import android.content.Context;

import me.weltator.android.bean.ExpandAllStatusEntity;
import me.weltator.android.bean.FeedBatchAttendsEntity;
import me.weltator.android.framework.Entity;
import me.weltator.android.post.FeedBatchAttendsHolder;

class ExpandableBatchItem extends FeedBatchAttendsHolder {

    final FeedAdapter adapter;

    ExpandableBatchItem(FeedAdapter adapter, Context context) {
        super(context);
        this.adapter = adapter;
    }

    @Override
    public void onItemClick() {
        super.onItemClick();
        int nextCursor = entity.nextCursor;
        if (nextCursor <= 3) {
            // expand up to 13 items, followed by an "expand all" entry if there are more
            int index = entity.userGames.size() > 13 ? 13 : entity.userGames.size();
            adapter.entities.addAll(position + 1, entity.userGames.subList(entity.nextCursor, index));
            entity.nextCursor = index;
            if (entity.userGames.size() > 13) {
                // position + 11 is just past the 10 games inserted from index 3 to 13. Example:
                // with 20 games, games 3 to 12 land at position + 1 to position + 10.
                adapter.entities.add(position + 11, new ExpandAllStatusEntity(entity));
            }
            adapter.notifyDataSetChanged();
        } else {
            // collapse back to the first 3 items
            adapter.removeRange(position + 1, position + entity.nextCursor - 2);
            entity.nextCursor = 3;
            // The expand-all row only remains when the batch was expanded to 13 and no further.
            // Once the tail row has been clicked, it is already gone.
            if (adapter.entities.size() > position + 1 && adapter.entities.get(position + 1).getEntityType() == Entity.ENTITY_TYPE_EXPAND_ALL_STATUS) {
                adapter.entities.remove(position + 1);
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void bindData() {
        super.bindData();

        if (adapter.itemHeights != null) {
            adapter.postFooterPadding(view, position, 0);
        }
    }
}
