/*
 * Shows a section entity's count as text in this row; opening a reply does nothing for this row
 * type.
 */
package me.weltator.android.post;

import android.content.Context;

import me.weltator.android.R;
import me.weltator.android.bean.SectionEntity;
import me.weltator.android.framework.EntityViewHolder;

public class GameItemView extends EntityViewHolder<SectionEntity> {
    public GameItemView(Context context) {
        super(context);
    }

    @Override
    public void openReply() {

    }

    @Override
    public void bindData() {
        setText(R.id.game_count, String.valueOf(entity.count));
    }
}
