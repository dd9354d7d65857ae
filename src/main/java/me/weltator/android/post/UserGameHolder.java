/*
 * Binds a feed card for one user's game status. It shows the author's avatar and name, the status
 * text, the game icon and time, vote and reply counts, and the game's score, names and platform
 * icons. It also shows the user's own rating, comment and tags, and hides optional parts when they
 * are empty or not positive. Taps on the avatar or name open the user, taps on the game block open
 * the game, and taps on the card open the timeline, with the entity passed through a static
 * setter.
 */
package me.weltator.android.post;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import me.weltator.android.R;
import me.weltator.android.activity.GameActivity;
import me.weltator.android.activity.GameTimerShaftActivity;
import me.weltator.android.activity.UserActivity;
import me.weltator.android.bean.CategoryEntity;
import me.weltator.android.bean.UserGameEntity;
import me.weltator.android.fragment.FeedListFragment;
import me.weltator.android.framework.EntityViewHolder;
import me.weltator.android.util.DateFormatter;
import me.weltator.android.util.ImageLoader;
import me.weltator.android.util.StringUtil;
import org.apache.commons.lang3.StringUtils;

public class UserGameHolder extends EntityViewHolder<UserGameEntity> {

    private FeedListFragment listener;

    public UserGameHolder(Context context, FeedListFragment listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    public void bindData() {
        //avatar
        loadImage(R.id.avatar, entity.user.avatar);
        //user name
        setText(R.id.user_name, entity.user.nickName);
        //desc
        setText(R.id.user_status, entity.getTypeStr());
        //game icon
        loadImage(R.id.game_icon, entity.game.icon);
        //time
        setText(R.id.time, DateFormatter.INSTANCE.format(entity.createTime));
        //zan
        setText(R.id.status_vote, String.valueOf(entity.votedCount));
        //comment
        setText(R.id.status_comment, String.valueOf(entity.replyCount));
        //game score
        if (entity.game.ratingValue > 0.0f) {
            setRating(R.id.game_score, entity.game.ratingValue);
        } else {
            hideView(R.id.game_score);
        }

        //game name
        if (StringUtils.isEmpty(entity.game.name)) {
            hideView(R.id.game_name);
        } else {
            setText(R.id.game_name, entity.game.name);
        }

        //game ename
        if (StringUtils.isEmpty(entity.game.ename)) {
            hideView(R.id.game_ename);
        } else {
            setText(R.id.game_ename, entity.game.ename);
        }

        //platform icon
        if (entity.game.platforms.size() > 0) {
            // When non-empty, the strip is made visible, then cleared and refilled in sorted
            // order; an empty list hides it with GONE.
            LinearLayout contain = (LinearLayout) findView(R.id.game_platforms);
            contain.setVisibility(View.VISIBLE);
            renderPlatforms(entity.game.platforms, contain);
        } else {
            findView(R.id.game_platforms).setVisibility(View.GONE);
        }

        //game rating
        if (entity.rating <= 0.0f) {
            // A user rating of zero or less hides the stars.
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
            // The tags are joined with single spaces, e.g. ["a","b"] gives "a b".
            setText(R.id.tags, StringUtil.join(entity.tags, " "));
        }

        // Avatar and name share the user tag, so both open the same profile.
        bindClick(R.id.avatar, "user");
        bindClick(R.id.user_name,"user");
        bindClick(R.id.game_msg,"game");
    }

    @Override
    public void onItemClick() {
        Intent intent = new Intent(context, GameTimerShaftActivity.class);
        // The entity goes to the timeline through a static setter and is set before startActivity.
        GameTimerShaftActivity.setUserGame(entity);
        intent.putExtra(context.getString(R.string.source_activity), context.getString(R.string.home_attend_game));
        context.startActivity(intent);
    }

    public void onClickUser(View v) {
        Intent intent = new Intent(context, UserActivity.class);
        intent.putExtra("id", entity.user.id);
        // The source extra is the calling activity's toString(); the cast needs the context to be
        // an Activity.
        intent.putExtra(context.getString(R.string.source_activity), ((Activity) context).toString());
        context.startActivity(intent);
    }

    public void onClickGame(View v) {
        Intent intent = new Intent(context, GameActivity.class);
        intent.putExtra("id", entity.game.id);
        intent.putExtra(context.getString(R.string.source_activity), ((Activity) context).toString());
        context.startActivity(intent);
    }

    private void renderPlatforms(List<CategoryEntity> platforms, LinearLayout contain) {
        // Clearing first keeps repeated binds from stacking icons from an earlier entity.
        contain.removeAllViews();
        // The in-place sort reorders the game's own platforms list.
        sortPlatforms(platforms);

        for (int i = 0; i < platforms.size(); i++) {
            CategoryEntity pCategory = platforms.get(i);

            // Entries without a photo are skipped, so there can be fewer icons than platforms.
            if (pCategory.photo == null) continue;
            ImageView imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imageView.setAdjustViewBounds(true);
            imageView.setPadding(0, 0, 0, 0);

            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, context.getResources().getDimensionPixelSize(R.dimen.platform_icon_height));
            params.bottomMargin = 0;
            params.topMargin = 0;
            params.leftMargin = 0;
            params.rightMargin = 0;

            ImageLoader.INSTANCE.displayImage(pCategory.photo, imageView);
            contain.addView(imageView, params);
        }

    }

    private void sortPlatforms(List<CategoryEntity> platforms) {
        Collections.sort(platforms, new Comparator() {
            public int compareWeight(CategoryEntity categoryEntity, CategoryEntity categoryEntity2) {
                // Descending by weight: 5 against 2 returns -1, so 5 comes first, and equal
                // weights return 0, leaving their order to the stable sort.
                return categoryEntity.weight > categoryEntity2.weight ? -1
                        : ((categoryEntity.weight == categoryEntity2.weight) ? 0 : 1);
            }

            public int compare(Object p1, Object p2) {
                CategoryEntity pp1 = (CategoryEntity) p1;
                CategoryEntity pp2 = (CategoryEntity) p2;
                return compareWeight(pp1, pp2);
            }
        });
    }


}
