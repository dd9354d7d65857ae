/*
 * Pages user-game entries from "user/same/usergames" and binds each one to a UserGameGameHolder
 * with its own layout. Only one cell type is registered, so createCell ignores entityType.
 */
package me.weltator.android.activity;

import me.weltator.android.R;
import me.weltator.android.bean.UserGameEntity;
import me.weltator.android.framework.CellTypeRegistry;
import me.weltator.android.framework.DataMap;
import me.weltator.android.framework.Entity;
import me.weltator.android.framework.EntityViewHolder;
import me.weltator.android.framework.PagedEntityAdapter;
import me.weltator.android.framework.RequestParams;
import me.weltator.android.post.UserGameGameHolder;

class BothCollectionTask extends PagedEntityAdapter {
	final BothCollectionActivity activity;
	
	public BothCollectionTask(BothCollectionActivity activity) {
		super("user/same/usergames", "usergames");
		this.activity = activity;
	}
	
	@Override
	protected void registerCellTypes(CellTypeRegistry registry) {
		registry.registerType(Entity.ENTITY_TYPE_USER_GAME, R.layout.c_usergame_game);
	}
	
	@Override
	protected EntityViewHolder<UserGameEntity> createCell(int entityType) {
		return new UserGameGameHolder(activity.getContext());
	}
	
	@Override
	protected Entity parseEntity(DataMap dataMap) {
		return new UserGameEntity(dataMap);
	}
	
	@Override
	protected void configureRequest(RequestParams requestParams) {
		// The id is read from activity.itemId each time a request is configured, so it must be set
		// before the first page loads.
		requestParams.addParam("userId", activity.itemId);
	}
}
