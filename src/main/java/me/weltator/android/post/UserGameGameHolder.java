/*
 * Binds a user's entry for one game: the game icon and name, plus the user's own rating, comment
 * and space-joined tags. Each optional part is hidden when it is empty or the rating is zero or
 * less. Tapping the row hands the entity to GameTimerShaftActivity through a static setter before
 * starting it. Tapping the icon opens the game page by id.
 */
package me.weltator.android.post;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import me.weltator.android.R;
import me.weltator.android.activity.GameActivity;
import me.weltator.android.activity.GameTimerShaftActivity;
import me.weltator.android.bean.UserGameEntity;
import me.weltator.android.framework.EntityViewHolder;
import me.weltator.android.util.StringUtil;
import org.apache.commons.lang3.StringUtils;

public class UserGameGameHolder extends EntityViewHolder<UserGameEntity>  {

    public UserGameGameHolder(Context context) {
        super(context);
    }

    @Override
    public void bindData() {
        //game icon
        loadImage(R.id.game_icon, entity.game.icon);
        //game name
        setText(R.id.game_name, entity.game.name);

        //game rating
        if (entity.rating <= 0.0f) {
            // A rating of zero or less hides the stars instead of drawing an empty bar.
            hideView(R.id.rating);
        } else {
            setRating(R.id.rating, entity.rating);
        }

        //message
        if (StringUtils.isEmpty(entity.comment)) {
            hideView(R.id.comment);
        } else {
            setText(R.id.comment, entity.comment);
        }

        //tag
        if (entity.tags.size() == 0) {
            hideView(R.id.tags);
        } else {
            // The tags are joined with single spaces into one line, e.g. ["a","b"] gives "a b".
            setText(R.id.tags, StringUtil.join(entity.tags, " "));
        }

        bindClick(R.id.game_icon, "game");
    }

    @Override
    public void onItemClick() {
        Intent intent = new Intent(context, GameTimerShaftActivity.class);
        // The entity goes through a static setter rather than an intent extra, and it is set
        // before the activity starts.
        GameTimerShaftActivity.setUserGame(entity);
        intent.putExtra(context.getString(R.string.source_activity), context.getString(R.string.home_attend_game));
        context.startActivity(intent);
    }

    public void onClickGame(View v) {
        Intent intent = new Intent(context, GameActivity.class);
        intent.putExtra(context.getString(R.string.source_activity), context.getString(R.string.home_attend_game));
        intent.putExtra("id",entity.game.id);
        context.startActivity(intent);
    }
}
