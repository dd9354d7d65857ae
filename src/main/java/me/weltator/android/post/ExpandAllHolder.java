/*
 * Binds a row that shows an expand icon and a message giving the number of hidden items, and
 * resets the separator line's left margin to zero. The hidden count is the wrapped entity's
 * userGames size minus its nextCursor. Clicking the row does nothing here.
 */
package me.weltator.android.post;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import me.weltator.android.R;
import me.weltator.android.bean.ExpandAllStatusEntity;
import me.weltator.android.framework.EntityViewHolder;

public class ExpandAllHolder extends EntityViewHolder<ExpandAllStatusEntity> {

    protected int previewCount = 3;

    protected boolean expanded = false;

    public ExpandAllHolder(Context context) {
        super(context);
    }

    @Override
    public void bindData() {
        // Example: 10 userGames with nextCursor 3 gives 7 hidden items in the message.
        int hiddenCount = entity.getEntity().userGames.size() - entity.getEntity().nextCursor;
        ImageView img = (ImageView) findView(R.id.expand_flag);
        img.setImageResource(R.drawable.icon_expand_more_game_status);
        setText(R.id.game_status_detail, context.getString(R.string.expand_more_message, hiddenCount));
        // margin
        View view = findView(R.id.split_line);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
        params.leftMargin = 0;
        view.setLayoutParams(params);
    }

    @Override
    public void onItemClick() {

    }
}
