/*
 * Loads pages of user-game entries from the "usergames" endpoint for the activity's game ids and
 * the stored user id, and shows them under a header row that carries a game count. The base
 * adapter calls configureRequest to fill in each request, parseEntity to turn each returned map
 * into an entity, and registerCellTypes with createCell to pick a layout and holder for each
 * entity type. After each merge, addEntities puts the header back at index 0 if it is missing.
 */
package me.weltator.android.activity;

import android.view.View;

import java.util.List;

import me.weltator.android.R;
import me.weltator.android.storage.TicketStore;
import me.weltator.android.bean.SectionEntity;
import me.weltator.android.bean.UserGameEntity;
import me.weltator.android.framework.CellTypeRegistry;
import me.weltator.android.framework.DataMap;
import me.weltator.android.framework.Entity;
import me.weltator.android.framework.EntityViewHolder;
import me.weltator.android.framework.PagedEntityAdapter;
import me.weltator.android.framework.RequestParams;
import me.weltator.android.post.GameItemView;
import me.weltator.android.post.UserGameAdapter;

public class AttendGamesTask extends PagedEntityAdapter {
	final AttendGamesActivity activity;
	
	public AttendGamesTask(AttendGamesActivity activity) {
		super("usergames", "usergames");
		this.activity = activity;
	}

	@Override
	protected Entity parseEntity(DataMap dataMap) {
		return new UserGameEntity(dataMap);
	}
	
	@Override
	public void addEntities(List<Entity> appendEntities, boolean cleanList) {
		// The base merge runs first, so the check below looks at the merged list, and a list that
		// no longer starts with a section row gets one again.
		super.addEntities(appendEntities, cleanList);
		// Put a section header first unless the list already starts with one
		if (entities.size() > 0 && 
				entities.get(0).getEntityType() != Entity.ENTITY_TYPE_SECTION) {
			// The count comes from the launching intent's "count" extra, and getIntExtra gives 0
			// when that extra is absent.
			entities.add(0, new SectionEntity(activity.getIntent().getIntExtra("count", 0)));
			notifyDataSetChanged();
		}
	}
	
	@Override
	protected void configureRequest(RequestParams requestParams) {
		requestParams.addParam("gameId", activity.gameIds);
		requestParams.addParam("userId", TicketStore.userId);
	}

	@Override
	protected void registerCellTypes(CellTypeRegistry registry) {
		registry.registerType(Entity.ENTITY_TYPE_USER_GAME, R.layout.c_douban_game);
		registry.registerType(Entity.ENTITY_TYPE_SECTION, R.layout.c_douban_section);
	}
	
	@Override
	protected EntityViewHolder<?> createCell(int entityType) {
		if (entityType == Entity.ENTITY_TYPE_USER_GAME) return new UserGameAdapter(activity.getContext(), activity.loadDoubanGame, activity.handler);
		else if (entityType == Entity.ENTITY_TYPE_SECTION) return new GameItemView(activity.getContext()) {
			@Override
			public void bindData() {
				super.bindData();
				// The reset link gets its click handler only while the activity flag is set, and
				// onClickResetBind below forwards the tap. Otherwise the click is removed, so a
				// later bind with the flag off drops any earlier handler.
				if (activity.loadDoubanGame) {
			        bindClick(R.id.reset_lead, "resetBind");
				} else {
					unbindClick(R.id.reset_lead);
				}
				// This label shows activity.initialGameCount, not the intent's "count" value that
				// was passed to SectionEntity.
				setText(R.id.game_count, String.valueOf(activity.initialGameCount));
			}
			
	        public void onClickResetBind(View view) {
				activity.onClickResetBind(view);
	        }
		};
		else return null;
	}
}
