/*
 * Binds a UserEntity to a profile detail view with a description, a grid of games in common, a
 * grid of recently collected games, a post summary and links to further lists. The column width is
 * worked out once in the constructor and read by each GameIconAdapter through its parent
 * reference, so both grids share one icon size. Each section is hidden when its data is missing.
 * bindData reads the inherited entity, view and context, and the name strings passed to bindClick
 * match the onClick methods below.
 */
package me.weltator.android.post;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import me.weltator.android.MyApplication;
import me.weltator.android.R;
import me.weltator.android.activity.BothCollectionActivity;
import me.weltator.android.activity.UserGamesActivity;
import me.weltator.android.activity.UserPostsActivity;
import me.weltator.android.bean.UserEntity;
import me.weltator.android.framework.BaseActivity;
import me.weltator.android.framework.EntityViewHolder;
import me.weltator.android.storage.TicketStore;
import me.weltator.android.util.DensityUtil;
import org.apache.commons.lang3.StringUtils;

public class UserDetailHolder extends EntityViewHolder<UserEntity> {
    /**
     * Package-private so GameIconAdapter can size its icons from it; it stays 0 until the
     * constructor sets it.
     */
    int columnWidth = 0;

    /**
     * For example, a 1080px screen with 15dp equal to 45px gives (1080 - 270) / 5 = 162px per
     * column, truncated to an int.
     */
    public UserDetailHolder(Context context) {
        super(context);
        // Five columns with six 15dp gaps across the screen width
        this.columnWidth = (int) ((MyApplication.screenWidth - 6 * DensityUtil.INSTANCE.dpToPx(15f)) / 5f);
    }

    @Override
    public void bindData() {
        // isBlank treats null, empty and whitespace-only text alike, so any of them hides the
        // description block.
        if (StringUtils.isBlank(entity.description)) {
            hideView(R.id.user_decription_layout);
        } else {
            setText(R.id.user_decription, entity.description);
        }

        GridView bothCollection = (GridView) findView(R.id.both_collection_gridview);
        bothCollection.setColumnWidth(columnWidth);
        // The common-games grid shows only for a non-empty list on a profile whose id differs from
        // TicketStore.userId, and entity.id must not be null or equals throws. The count shown is
        // sameGameCount, not the list size, so it can be larger than the number of icons.
        if (entity.sameGames != null && entity.sameGames.size() != 0 && !entity.id.equals(TicketStore.userId)) {
            System.out.println(entity.sameGames + " ------- ");
            setText(R.id.both_collection_count, context.getString(R.string.both_collection_count, entity.sameGameCount));
            bothCollection.setAdapter(new GameIconAdapter(this, entity.sameGames, context));
        } else {
            hideView(R.id.both_collection_layout);
        }

        GridView userCollection = (GridView) findView(R.id.user_collection_gridview);
        userCollection.setColumnWidth(columnWidth);
        // The header count comes from attentGameCount, and the three status counts come from their
        // own fields rather than from recentGames.
        if (entity.recentGames == null || entity.recentGames.size() == 0) {
            hideView(R.id.user_collection_layout);
        } else {
            userCollection.setAdapter(new GameIconAdapter(this, entity.recentGames, context));
            setCount(R.id.user_collection_count, entity.attentGameCount);
            setText(R.id.has_played_count, String.valueOf(entity.hasPlayedCount));
            setText(R.id.is_playing_count, String.valueOf(entity.isPlayingCount));
            setText(R.id.want_play_count, String.valueOf(entity.wantPlayCount));
        }

        // A post count of zero or less hides the whole post summary.
        if (entity.postCount <= 0) {
            hideView(R.id.user_post_layout);
        } else {
            setCount(R.id.user_post_count, entity.postCount);
            setText(R.id.post_vote_count, context.getString(R.string.get_post_vote_count, entity.votedCount));
        }

        // Each name matches an onClick method below, for example "wantPlay" and onClickWantPlay.
        bindClick(R.id.want_play_layout, "wantPlay");
        bindClick(R.id.is_playing_layout, "isPlaying");
        bindClick(R.id.has_played_layout, "hasPlayed");
        bindClick(R.id.user_post_layout, "post");
        bindClick(R.id.more_both_collection_layout, "bothCollection");

        // A clickable root consumes its own touch events, so taps on empty parts of the view are
        // not passed up to its parent.
        view.setClickable(true);
    }

    @Override
    public void release() {

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
    }

    /**
     * The cast means the holder must be created with a BaseActivity context, or this throws
     * ClassCastException. The activity's toString is passed under the key read from
     * R.string.user_activity.
     */
    public void onClickPost(View v) {
        Intent intent = new Intent(context, UserPostsActivity.class);
        intent.putExtra("id", entity.id);
        intent.putExtra(context.getString(R.string.user_activity), ((BaseActivity) context).toString());
        startActivity(intent);
    }

    public void onClickBothCollection(View v) {
        Intent intent = new Intent(context, BothCollectionActivity.class);
        intent.putExtra("id", entity.id);
        intent.putExtra(context.getString(R.string.user_activity), ((BaseActivity) context).toString());
        startActivity(intent);
    }

    /**
     * These three handlers differ only in the currentItem extra: 0 for want-to-play, 1 for
     * playing, 2 for played.
     */
    public void onClickWantPlay(View v) {
        Intent intent = new Intent(context, UserGamesActivity.class);
        intent.putExtra("id", entity.id);
        intent.putExtra(context.getString(R.string.user_activity), ((BaseActivity) context).toString());
        intent.putExtra("currentItem", 0);
        startActivity(intent);
    }

    public void onClickIsPlaying(View v) {
        Intent intent = new Intent(context, UserGamesActivity.class);
        intent.putExtra("id", entity.id);
        intent.putExtra(context.getString(R.string.user_activity), ((BaseActivity) context).toString());
        intent.putExtra("currentItem", 1);
        startActivity(intent);
    }

    public void onClickHasPlayed(View v) {
        Intent intent = new Intent(context, UserGamesActivity.class);
        intent.putExtra("id", entity.id);
        intent.putExtra(context.getString(R.string.user_activity), ((BaseActivity) context).toString());
        intent.putExtra("currentItem", 2);
        startActivity(intent);
    }
}
