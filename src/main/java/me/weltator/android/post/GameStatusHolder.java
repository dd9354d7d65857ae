package me.weltator.android.post;

import android.content.Context;

import me.weltator.android.R;
import me.weltator.android.bean.GameStatusEntity;
import me.weltator.android.bean.UserGameEntity;
import me.weltator.android.framework.EntityViewHolder;
import me.weltator.android.util.DateFormatter;

import org.apache.commons.lang3.StringUtils;

/**
 * A status change on a user-game timeline: the state the game was in after the change, and the
 * rating and comment when this change set them (the first record shows all it has).
 */
public class GameStatusHolder extends EntityViewHolder<GameStatusEntity> {

    public GameStatusHolder(Context context) {
        super(context);
    }

    @Override
    public void bindData() {
        UserGameEntity userGame = entity.userGame;
        setText(R.id.time, DateFormatter.INSTANCE.format(entity.createTime));
        setText(R.id.game_state, entity.getTypeDesc());

        if ((entity.isRatingChanged || entity.isFirst) && userGame.rating > 0) {
            showView(R.id.rating);
            setRating(R.id.rating, userGame.rating);
        } else {
            hideView(R.id.rating);
        }

        if ((entity.isCommentChanged || entity.isFirst) && !StringUtils.isEmpty(userGame.comment)) {
            showView(R.id.comment);
            setText(R.id.comment, userGame.comment);
        } else {
            hideView(R.id.comment);
        }
    }
}
