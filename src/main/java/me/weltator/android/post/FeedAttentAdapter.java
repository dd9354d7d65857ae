/*
 * Binds one feed entry about a user's game: the user, their state and its time, vote and reply
 * counts, the game's details and platform icons, and the user's own rating, comment and tags. Any
 * part that is empty or zero is hidden rather than shown blank. Tapping the row opens the timeline
 * for that user game, while the avatar, name and game area get their own click bindings. The user
 * and game pages are opened by id. Platform icons are rebuilt on each bind from the game's list,
 * sorted by weight.
 */
package me.weltator.android.post;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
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
import me.weltator.android.bean.FeedAttentEntity;
import me.weltator.android.fragment.FeedListFragment;
import me.weltator.android.framework.EntityViewHolder;
import me.weltator.android.util.DateFormatter;
import me.weltator.android.util.ImageLoader;
import me.weltator.android.util.StringUtil;
import org.apache.commons.lang3.StringUtils;

public class FeedAttentAdapter extends EntityViewHolder<FeedAttentEntity> {

	private FeedListFragment listener;

	public FeedAttentAdapter(Context context, FeedListFragment listener) {
		super(context);

		this.listener = listener;
	}

	@Override
	public void bindData() {
		loadImage(R.id.avatar, entity.userGame.user.avatar);
		setText(R.id.user_name, entity.userGame.user.nickName);
		setText(R.id.user_status, entity.userGame.getTypeStr());

		loadImage(R.id.game_icon, entity.userGame.game.icon);

		setText(R.id.time, DateFormatter.INSTANCE.format(entity.createTime));
		setText(R.id.status_vote, String.valueOf(entity.userGame.votedCount));
		setText(R.id.status_comment,
				String.valueOf(entity.userGame.replyCount));

		// Only a positive game score is drawn; zero means no score and hides the stars.
		if (entity.userGame.game.ratingValue > 0) {
			setRating(R.id.game_score, entity.userGame.game.ratingValue);
		} else {
			hideView(R.id.game_score);
		}

		// The name and ename lines are checked separately, so either can show alone;
		// StringUtils.isEmpty treats null and "" alike.
		if (StringUtils.isEmpty(entity.userGame.game.name)) {
			hideView(R.id.game_name);
		} else {
			setText(R.id.game_name, entity.userGame.game.name);
		}
		if (StringUtils.isEmpty(entity.userGame.game.ename)) {
			hideView(R.id.game_ename);
		} else {
			setText(R.id.game_ename, entity.userGame.game.ename);
		}

		// The platforms list must not be null. The container stays visible even if no platform has
		// a photo, and is then empty.
		if (entity.userGame.game.platforms.size() > 0) {
			findView(R.id.game_platforms).setVisibility(View.VISIBLE);
			fillPlatforms(entity.userGame.game.platforms,
					(LinearLayout) findView(R.id.game_platforms));
		} else {
			findView(R.id.game_platforms).setVisibility(View.GONE);
		}
		// A rating of zero or below means the user gave none.
		if (entity.userGame.rating <= 0) {
			hideView(R.id.rating);
		} else {
			setRating(R.id.rating, entity.userGame.rating);
		}

		if (StringUtils.isEmpty(entity.userGame.comment)) {
			hideView(R.id.comment);
		} else {
			setText(R.id.comment, entity.userGame.comment);
		}

		// An empty tag list hides the line rather than leaving blank text.
		if (entity.userGame.tags.size() == 0) {
			hideView(R.id.tags);
		} else {
			setText(R.id.tags, StringUtil.join(entity.userGame.tags, " "));
		}

		bindClick(R.id.avatar, "user");
		bindClick(R.id.user_name, "user");
		bindClick(R.id.game_msg, "game");

	}

	@Override
	public void onItemClick() {
		Intent intent = new Intent(context, GameTimerShaftActivity.class);
		// The user game reaches the timeline through a static setter, not the intent, so it is set
		// before startActivity.
		GameTimerShaftActivity.setUserGame(entity.userGame);
		intent.putExtra(context.getString(R.string.source_activity),
				context.getString(R.string.home_attend_game));
		context.startActivity(intent);
	}

	public void onClickUser(View view) {
		Intent intent = new Intent(context, UserActivity.class);
		intent.putExtra("id", entity.userGame.user.id);
		// context must be an Activity here or the cast throws; its toString is sent as the source
		// extra.
		intent.putExtra(context.getString(R.string.source_activity),
				((Activity) context).toString());
		context.startActivity(intent);
	}

	public void onClickGame(View view) {
		Intent intent = new Intent(context, GameActivity.class);
		intent.putExtra("id", entity.userGame.game.id);
		intent.putExtra(context.getString(R.string.source_activity),
				((Activity) context).toString());
		context.startActivity(intent);
	}

	/**
	 * 填充游戏平台图标
	 */
	private void fillPlatforms(List<CategoryEntity> platforms,
			LinearLayout layout) {
		// Clearing first makes each call replace the icons instead of adding to earlier ones.
		layout.removeAllViews();

		sortByWeight(platforms);
		for (int i = 0; i < platforms.size(); i++) {
			// A platform without a photo gets no icon, so fewer icons than platforms may appear.
			if (platforms.get(i).photo == null) {
				continue;
			}

			ImageView imageView = new ImageView(context);
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			imageView.setAdjustViewBounds(true);
			imageView.setPadding(0, 0, 0, 0);

			// Every icon has the same fixed height; the width wraps, and adjustViewBounds lets it
			// follow the image's aspect ratio.
			int height = context.getResources().getDimensionPixelSize(
					R.dimen.platform_icon_height);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, height);
			params.bottomMargin = 0;
			params.topMargin = 0;
			params.leftMargin = 0;
			params.rightMargin = 0;

			ImageLoader.INSTANCE.displayImage(platforms.get(i).photo, imageView);
			layout.addView(imageView, params);
		}
	}

	private void sortByWeight(List<CategoryEntity> platforms) {
		// Sorts the game's own list in place, highest weight first: weights 1, 5, 3 become 5, 3,
		// 1. Collections.sort is stable, so ties keep their order.
		Collections.sort(platforms, new Comparator() {
			@Override
			public int compare(Object obj, Object targetObj) {
				return compareWeight((CategoryEntity) obj,
						(CategoryEntity) targetObj);
			}

			public int compareWeight(CategoryEntity platform,
					CategoryEntity targetPlatform) {
				if (platform.weight > targetPlatform.weight) {
					return -1;
				} else if (platform.weight == targetPlatform.weight) {
					return 0;
				}
				return 1;
			}
		});
	}
}
