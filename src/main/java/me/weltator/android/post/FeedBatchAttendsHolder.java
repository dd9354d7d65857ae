/*
 * Binds a toggle row for a batch of attended games. When nextCursor is above 3 it shows a shrink
 * icon, a shrink message and a separator indented by 55dp; otherwise it shows an expand icon, the
 * hidden count and an unindented separator.
 */
package me.weltator.android.post;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import me.weltator.android.R;
import me.weltator.android.bean.FeedBatchAttendsEntity;
import me.weltator.android.framework.EntityViewHolder;
import me.weltator.android.util.DensityUtil;

public class FeedBatchAttendsHolder extends EntityViewHolder<FeedBatchAttendsEntity> {

    public FeedBatchAttendsHolder(Context context) {
        super(context);
    }

    @Override
    public void bindData() {
        // Example: 8 userGames with nextCursor 3 gives the expand state with 5 hidden, while
        // nextCursor 8 gives the shrink state.
        int hiddenCount = entity.userGames.size() - entity.nextCursor;

        // icon  
        ImageView img = (ImageView) findView(R.id.expand_flag);
        // Icon, message and margin all test nextCursor > 3, so the three stay in step.
        img.setImageResource((entity.nextCursor > 3) ? R.drawable.icon_shrink_more_game_status : R.drawable.icon_expand_more_game_status);

        // detail
        setText(R.id.game_status_detail, 
            (entity.nextCursor > 3)
            ? context.getString(R.string.shrink_message)
            : context.getString(R.string.expand_more_message, hiddenCount));

        // margin
        View view = findView(R.id.split_line);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
        // dpToPx converts 55dp to pixels for the screen density, and the int cast drops the
        // fraction.
        params.leftMargin = (entity.nextCursor > 3) ? (int) DensityUtil.INSTANCE.dpToPx(55.0f) : 0;
        view.setLayoutParams(params);
    }

    @Override
    public void onItemClick() {

    }

}
