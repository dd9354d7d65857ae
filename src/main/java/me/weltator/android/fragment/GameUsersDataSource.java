/*
 * Pages the players of one game from "game/users", reading the "usergames" results, with the
 * gameId taken from the owning GameUsersFragment. Each result becomes a UserGameEntity shown in a
 * c_usergame_player row. Each row binds its avatar, name and status, and shows its rating, comment
 * and tags only when present. After layout, the row appends its height to fragment.heights. When
 * the last row reports, a blank footer is added if the rows are shorter than the header. Tapping a
 * row opens GameTimerShaftActivity for that user-game; tapping the avatar or name opens
 * UserActivity.
 */
package me.weltator.android.fragment;

import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;

import me.weltator.android.R;
import me.weltator.android.activity.GameTimerShaftActivity;
import me.weltator.android.activity.UserActivity;
import me.weltator.android.bean.UserGameEntity;
import me.weltator.android.framework.CellTypeRegistry;
import me.weltator.android.framework.DataMap;
import me.weltator.android.framework.Entity;
import me.weltator.android.framework.EntityViewHolder;
import me.weltator.android.framework.PagedEntityAdapter;
import me.weltator.android.framework.RequestParams;
import me.weltator.android.util.StringUtil;
import org.apache.commons.lang3.StringUtils;

class GameUsersDataSource extends PagedEntityAdapter {

	/**
	 * This supplies gameId for requests, and the heights list, headerHeight, dp2px and listView
	 * used to size the footer.
	 */
	final GameUsersFragment fragment;

	public GameUsersDataSource(GameUsersFragment fragment) {
		super("game/users", "usergames");
		this.fragment = fragment;
	}

	@Override
	protected void configureRequest(RequestParams params) {
		params.addParam("gameId", this.fragment.gameId);
	}

	@Override
	protected Entity parseEntity(DataMap dataMap) {
		return new UserGameEntity(dataMap);
	}

	@Override
	protected void registerCellTypes(CellTypeRegistry registry) {
		registry.registerType(Entity.ENTITY_TYPE_USER_GAME, R.layout.c_usergame_player);
	}

	@Override
	protected EntityViewHolder<?> createCell(int type) {
		return new EntityViewHolder<UserGameEntity>(fragment.getActivity()) {

			@Override
			public void bindData() {
				loadImage(R.id.avatar, entity.user.avatar);
				setText(R.id.author_name, entity.user.nickName);
				setText(R.id.game_status, entity.getTypeStr());
				// The rating shows only when it is positive; zero or a negative value hides the
				// view.
				if (entity.rating > 0) {
					setRating(R.id.rating, entity.rating);
					showView(R.id.rating);
				} else {
					hideView(R.id.rating);
				}

				if (!StringUtils.isEmpty(entity.comment)) {
					setText(R.id.comment, entity.comment);
					showView(R.id.comment);
				} else {
					hideView(R.id.comment);
				}

				// tags must be non-null here; the tags are joined with single spaces.
				if (entity.tags.size() == 0) {
					hideView(R.id.tags);
				} else {
					setText(R.id.tags, StringUtil.join(entity.tags, " "));
					showView(R.id.tags);
				}

				// once every row has been measured, pad the list so it can scroll under the header
				view.post(new Runnable() {

					@Override
					public void run() {

						// A height is stored only when this row's position equals the number
						// already stored, so each position is counted once and in order; a rebind
						// of an already recorded row adds nothing.
						if (fragment.heights.size() == position) {
							fragment.heights.add(view.getHeight());

							if (position == GameUsersDataSource.this.getCount() - 1) {
								int totalHeight = 0;
								for (Integer height : fragment.heights)
									totalHeight += height;

								// For example, with a header of 800, rows of 300 and 250, and
								// dp2px(5) = 15, the footer is 265. If the rows add up to 900 the
								// result is -85 and no footer is added; a second footer is never
								// added once one exists.
								int footerHeight = fragment.headerHeight - totalHeight
										+ fragment.dp2px(5);
								if (footerHeight > 0
										&& fragment.listView
												.getFooterViewsCount() == 0) {
									View footer = new View(
											fragment.getActivity());
									AbsListView.LayoutParams newOptions = new AbsListView.LayoutParams(
											AbsListView.LayoutParams.MATCH_PARENT,
											footerHeight);
									footer.setLayoutParams(newOptions);
									fragment.listView.addFooterView(footer);
								}
							}
						}
					}
				});

				// The avatar and the name are bound with the same "avatar" key, so both taps share
				// one handler.
				bindClick(R.id.avatar, "avatar");
				bindClick(R.id.author_name, "avatar");
			}

			@Override
			public void onItemClick() {
				Intent intent = new Intent(context, GameTimerShaftActivity.class);
				// The entity is handed over through a static setter rather than an intent extra;
				// the source extra is the home_attend_game string.
				GameTimerShaftActivity.setUserGame(entity);
				intent.putExtra(context.getString(R.string.source_activity),
						context.getString(R.string.home_attend_game));
				context.startActivity(intent);
			}

			public void onClickAvatar(View v) {
				Intent intent = new Intent(fragment.getActivity(),
						UserActivity.class);
				intent.putExtra("id", entity.user.id);
				intent.putExtra(fragment.getActivity().getString(
						R.string.source_activity), fragment.getActivity()
						.toString());
				startActivity(intent);
			}
		};
	}
}
