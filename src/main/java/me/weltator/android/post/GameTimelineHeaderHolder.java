package me.weltator.android.post;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import me.weltator.android.R;
import me.weltator.android.activity.VoteGameUsersActivity;
import me.weltator.android.bean.UserEntity;
import me.weltator.android.bean.UserGameEntity;
import me.weltator.android.framework.EntityViewHolder;
import me.weltator.android.util.DateFormatter;
import me.weltator.android.util.StringUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * First row of a user-game timeline: the user's rating, short comment and tags, when the game
 * was marked, and who voted for it. The game and the user are shown by the screen's own header
 * above the list.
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

        // Who voted for this entry, as a post shows its voters; a tap lists them all.
        if (entity.votedCount <= 0 || entity.votes == null) {
            hideView(R.id.vote_persons_view);
        } else {
            List<String> names = new ArrayList<String>();
            for (UserEntity voter : entity.votes) {
                names.add(voter.nickName);
            }
            showView(R.id.vote_persons_view);
            setText(R.id.vote_persons_view, StringUtil.join(names, "，") + context.getString(entity.votedCount > names.size()
                    ? R.string.vote_people_list_more : R.string.vote_people_list_less, entity.votedCount));
            bindClick(R.id.vote_persons_view, "voters");
        }
    }

    public void onClickVoters(View v) {
        Intent intent = new Intent(context, VoteGameUsersActivity.class);
        intent.putExtra("id", entity.id);
        intent.putExtra(context.getString(R.string.source_activity), context.toString());
        context.startActivity(intent);
    }
}
