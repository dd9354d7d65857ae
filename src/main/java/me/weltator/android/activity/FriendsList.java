/*
 * Paged list of users whose endpoint path comes from the activity's source field, with requests
 * scoped by the activity's userId. Every row is parsed as a UserEntity and shown with a plain
 * UserCard on the user layout.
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

class FriendsList extends PagedEntityAdapter {
    
    final FriendsActivity activity;
    
    public FriendsList(FriendsActivity activity) {
        super(activity.source, "users");
        this.activity = activity;
    }
    
    @Override
    protected Entity parseEntity(DataMap map) {
        return new UserEntity(map);
    }
    
    @Override
    protected void configureRequest(RequestParams params) {
        // userId is read from the activity each time a request is configured.
        params.addParam("userId", activity.userId); 
    }
    
    @Override
    protected void registerCellTypes(CellTypeRegistry registry) {
        registry.registerType(Entity.ENTITY_TYPE_USER, R.layout.c_user);
    }
    
    @Override
    protected EntityViewHolder<?> createCell(int type) {
        // The type is ignored because only the user type is registered.
        return new UserCard(activity.getContext());
    }
    
}
