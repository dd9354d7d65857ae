/*
 * A paged list of users who voted on a user game. Each page request carries the activity's userId
 * as "userGame". Every returned entry is parsed into a UserEntity, and every cell is a UserCard
 * using the c_user layout.
 */
package me.weltator.android.activity;

import me.weltator.android.R;
import me.weltator.android.bean.UserEntity;
import me.weltator.android.framework.CellTypeRegistry;
import me.weltator.android.framework.DataMap;
import me.weltator.android.framework.Entity;
import me.weltator.android.framework.EntityViewHolder;
import me.weltator.android.framework.PagedEntityAdapter;
import me.weltator.android.framework.RequestParams;
import me.weltator.android.post.UserCard;

class VoteGameUsersList extends PagedEntityAdapter {

    final VoteGameUsersActivity activity;

    public VoteGameUsersList(VoteGameUsersActivity activity) {
        // Configures the paging base with the "usergame/votes" path and the "votes" key.
        super("usergame/votes", "votes");
        this.activity = activity;
    }

    @Override
    protected Entity parseEntity(DataMap dataMap) {
        return new UserEntity(dataMap);
    }

    @Override
    protected void configureRequest(RequestParams params) {
        params.addParam("userGame", activity.userId);
    }

    @Override
    protected void registerCellTypes(CellTypeRegistry registry) {
        registry.registerType(Entity.ENTITY_TYPE_USER, R.layout.c_user);
    }

    @Override
    protected EntityViewHolder<?> createCell(int type) {
        // The type argument is ignored, so a UserCard is returned for every cell type.
        return new UserCard(activity.getContext());
    }
}
