package me.weltator.android.post;

import android.content.Context;

import me.weltator.android.R;
import me.weltator.android.bean.UserGameEntity;
import me.weltator.android.framework.EntityViewHolder;
import me.weltator.android.util.DateFormatter;
import me.weltator.android.util.StringUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * First row of a user-game timeline: the user's rating, short comment and tags, and when the game
 * was marked. The game and the user are shown by the screen's own header above the list.
 */
public class GameTimelineHeaderHolder extends EntityViewHolder<UserGameEntity> {

    public GameTimelineHeaderHolder(Context context) {
        super(context);
    }

    @Override
    public void bindData() {
        if (entity.rating > 0) {
            showView(R.id.rating);
            setRating(R.id.rating, entity.rating);
        } else {
            hideView(R.id.rating);
        }

        if (StringUtils.isEmpty(entity.comment)) {
            hideView(R.id.comment);
        } else {
            showView(R.id.comment);
            setText(R.id.comment, entity.comment);
        }

        if (entity.tags == null || entity.tags.size() == 0) {
            hideView(R.id.tags);
        } else {
            showView(R.id.tags);
            setText(R.id.tags, StringUtil.join(entity.tags, " "));
        }

        setText(R.id.time, DateFormatter.INSTANCE.format(entity.createTime));
    }
}
