/*
 * Searches games by keyword through "game/search" and, when a result is tapped, inserts it as a
 * game tag in AddGameTagToPostActivity's post. While the query is null, requestPage does nothing,
 * so no request is sent. The tap handler edits the activity's tag buffer and game edit text, using
 * the shared keywordStart, currentKeyword and restoring fields.
 */
package me.weltator.android.activity;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.view.View;

import me.weltator.android.R;
import me.weltator.android.bean.GameEntity;
import me.weltator.android.framework.CellTypeRegistry;
import me.weltator.android.framework.ChangeListener;
import me.weltator.android.framework.DataMap;
import me.weltator.android.framework.Entity;
import me.weltator.android.framework.EntityViewHolder;
import me.weltator.android.framework.PagedEntityAdapter;
import me.weltator.android.framework.RequestParams;
import me.weltator.android.post.GameHolder;
import me.weltator.android.util.ToastUtil;

class GameTagSearchTask extends PagedEntityAdapter {
	final AddGameTagToPostActivity activity;
	private String query;
	
	public GameTagSearchTask(AddGameTagToPostActivity activity, String query) {
		super("game/search", "games");
		this.activity = activity;
		this.query = query;
	}
	
	@Override
	public void requestPage(String path, ChangeListener stateListener) {
		if (query != null) {
			super.requestPage(path, stateListener);
		}
	}

	@Override
	protected Entity parseEntity(DataMap dataMap) {
		GameEntity entity = new GameEntity(dataMap);
		return entity;
	}
	
	@Override
	protected void configureRequest(RequestParams requestParams) {
		requestParams.addParam("word", query);
	}
	
	@Override
	protected void registerCellTypes(CellTypeRegistry registry) {
		registry.registerType(Entity.ENTITY_TYPE_GAME, R.layout.c_game_basic_info);
	}

	@Override
	protected EntityViewHolder<GameEntity> createCell(int entityType) {
		return new GameHolder(activity.getContext()) {
			@Override
			public void onItemClick() {
				// The limit is 10 game tags, and at the limit a toast is shown with no change
				// made. A game the activity already contains is ignored without a message.
				if (activity.gameEditText.getGames().size() >= 10) {
					ToastUtil.show(activity.getContext(), "游戏标签数已达到上限");
				} else if (!activity.containsGame(entity)) {
					// Replace the "<keyword>" placeholder, brackets included, with "{game name}"
					int start = activity.tagBuffer.indexOf("<" + activity.currentKeyword + ">", activity.keywordStart);
					if(start == -1) { ToastUtil.show(activity.getContext(), "光标定位异常"); return; }
					activity.tagBuffer.replace(start, start + 2 + activity.currentKeyword.length(),
							"{" + entity.name.trim() + "}");
					// The icon is captured once from the row's drawing cache and kept on the
					// entity. It is copied as a mutable ARGB_8888 bitmap first, so it stays usable
					// after the cache bitmap is recycled and destroyed.
					if(entity.refBitmap == null) {
						View view = findView(R.id.game_icon);
						view.setDrawingCacheEnabled(true);
						view.buildDrawingCache();
						Bitmap bitmap = view.getDrawingCache();
						entity.refBitmap = bitmap.copy(Config.ARGB_8888, true);
						bitmap.recycle();
						view.destroyDrawingCache();
					}
					activity.restoring = true;
					// With keywordStart at -1, the insertion point comes from the edit text's
					// cursor, mapped into buffer terms by toTextIndex; otherwise it comes from
					// keywordStart. countTagsBefore turns that index into the tag slot for
					// insertGame.
					if (activity.keywordStart == -1) {
						int pos = activity.gameEditText.getSelectionStart();
						int newPos = activity.toTextIndex(activity.tagBuffer, pos);
						activity.gameEditText.insertGame(activity.countTagsBefore(newPos), entity);
					} else {
						activity.gameEditText.insertGame(activity.countTagsBefore(activity.keywordStart), entity);
					}
				}
			}
		};
	}
}
