/*
 * Pages games from "category/filtering" for the activity's category and shows each one with the
 * basic game-info layout and a GameHolder. The category id is read when each request is built, so
 * it must be set before the first page is requested.
 */
package me.weltator.android.activity;

import me.weltator.android.R;
import me.weltator.android.bean.GameEntity;
import me.weltator.android.framework.CellTypeRegistry;
import me.weltator.android.framework.DataMap;
import me.weltator.android.framework.Entity;
import me.weltator.android.framework.EntityViewHolder;
import me.weltator.android.framework.PagedEntityAdapter;
import me.weltator.android.framework.RequestParams;
import me.weltator.android.post.GameHolder;

class CategoryGamesTask extends PagedEntityAdapter {
    final CategoryActivity activity;
    
    public CategoryGamesTask(CategoryActivity activity) {
        super("category/filtering", "games");
        this.activity = activity;
    }
    
    @Override
    protected Entity parseEntity(DataMap dataMap) {
        return new GameEntity(dataMap);
    }
    
    @Override
    protected void configureRequest(RequestParams requestParams) {
        requestParams.addParam("categoryIds", activity.categoryId);
    }

    @Override
    protected void registerCellTypes(CellTypeRegistry registry) {
        registry.registerType(Entity.ENTITY_TYPE_GAME, R.layout.c_game_basic_info);
    }
    
    @Override
    protected EntityViewHolder<?> createCell(int entityType) {
        // There is one registered type, so every row gets a GameHolder. Unlike the other tasks, it
        // is built with the activity itself rather than with getContext().
        return new GameHolder(activity);
    }
}
