/*
 * Lists the current user's games for the given game ids in one page, with a section header row at
 * the top. configureRequest sends the activity's gameIds and the stored user id. addEntities puts
 * a SectionEntity in front of the rows. createCell gives that header a GameItemView that shows the
 * activity's totalCount with its reset control unbound, and gives game rows a UserGameAdapter
 * built with the activity's handler.
 */
package me.weltator.android.activity;

import java.util.List;

import me.weltator.android.R;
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
import me.weltator.android.storage.TicketStore;

public class LocalGamesList extends PagedEntityAdapter{
	final LocalGamesActivity activity;
	
	public LocalGamesList(LocalGamesActivity activity) {
		super("usergames", "usergames");
		this.activity = activity;
	}
	

	@Override
	protected Entity parseEntity(DataMap map) {
		return new UserGameEntity(map);
	}
	
	
	// load all games in a single page
	@Override
	protected int initList() {
		// The value equals 2^30 − 1.
		return 1073741823;
	}
	
	@Override
	protected void addEntities(List<Entity> entities, boolean replace) {
		super.addEntities(entities, replace);
		// A header goes in only when the new batch is non-empty and does not already start with a
		// section, so an empty result gets no header. It is inserted at index 0 of the whole list,
		// for example three games become header, game, game, game. The section gets the intent's
		// count extra, 0 if absent.
		if (entities.size() > 0 && entities.get(0).getEntityType() != Entity.ENTITY_TYPE_SECTION) {
			this.entities.add(0, new SectionEntity(activity.getIntent().getIntExtra("count", 0)));
		}
	}
	
	@Override
	protected void configureRequest(RequestParams params) {
		params.addParam("gameId",activity.gameIds);
		params.addParam("userId",TicketStore.userId);
	}

	@Override
	protected void registerCellTypes(CellTypeRegistry registry) {
		registry.registerType(Entity.ENTITY_TYPE_USER_GAME, R.layout.c_douban_game);
		registry.registerType(Entity.ENTITY_TYPE_SECTION, R.layout.c_douban_section);
	}
	
	@Override
	protected EntityViewHolder<?> createCell(int type) {
		if (type == Entity.ENTITY_TYPE_USER_GAME) {
			return new UserGameAdapter(activity.getContext(),false,activity.handler);
		} else if (type == Entity.ENTITY_TYPE_SECTION) {
			return new GameItemView(this.activity.getContext()) {
				@Override
				public void bindData() {
					super.bindData();
					// The reset control in the section layout gets no click action here, and the
					// count text comes from activity.totalCount.
					unbindClick(R.id.reset_lead);
					setText(R.id.game_count,""+activity.totalCount);
				}
			};
		}
		return null;
	}

	
}
