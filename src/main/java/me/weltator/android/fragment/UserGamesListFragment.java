/*
 * Pages the user/games endpoint for the user and list type chosen by the owning GameListFragment,
 * and turns each item into a UserGameEntity shown with one cell layout. The owner's keyword and
 * listType are read each time a request is configured, so they must be set before a page loads.
 * listType also picks the text of the empty-list placeholder. With placeholders enabled, the
 * placeholder row is stretched to the owner's list height so the empty message fills the list.
 */
package me.weltator.android.fragment;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import me.weltator.android.R;
import me.weltator.android.bean.UserGameEntity;
import me.weltator.android.framework.CellTypeRegistry;
import me.weltator.android.framework.DataMap;
import me.weltator.android.framework.Entity;
import me.weltator.android.framework.EntityViewHolder;
import me.weltator.android.framework.PagedEntityAdapter;
import me.weltator.android.framework.RequestParams;
import me.weltator.android.post.UserGameGameHolder;

class UserGamesListFragment extends PagedEntityAdapter {

    final GameListFragment owner;

    public UserGamesListFragment(GameListFragment fragment) {
        super("user/games", "usergames");
        this.owner = fragment;
        setPlaceholderEnabled(true);
    }

    @Override
    protected String getPlaceholderText() {
        // listType 0, 1 and 2 each get their own message; any other value falls back to the base
        // class text.
        if (owner.listType == 0) {
            return "还没有想玩的游戏";
        } else if (owner.listType == 1) {
            return "还没有在玩的游戏";
        } else if (owner.listType == 2) {
            return "还没有玩过的游戏";
        }
        return super.getPlaceholderText();
    }

    @Override
    protected Entity parseEntity(DataMap item) {
        return new UserGameEntity(item);
    }

    @Override
    protected void configureRequest(RequestParams params) {
        // listType goes through the int overload and is sent as a string, so 2 becomes "2".
        params.addParam("userId", owner.keyword).addParam("type", owner.listType);
    }

    @Override
    protected void registerCellTypes(CellTypeRegistry types) {
        types.registerType(Entity.ENTITY_TYPE_USER_GAME, R.layout.c_usergame_game);
    }

    @Override
    protected EntityViewHolder<UserGameEntity> createCell(int entityType) {
        // A UserGameGameHolder is built whatever entityType is passed, since only
        // ENTITY_TYPE_USER_GAME is registered above.
        return new UserGameGameHolder(owner.getActivity());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // Only the placeholder row is resized; data rows keep the layout params the base adapter
        // gave them.
        if (getEntity(position).getEntityType() == Entity.ENTITY_TYPE_PLACEHOLDER) {
            // The placeholder row is made as tall as the owner's list. That is 0 if the list
            // has not been laid out yet.
            view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, owner.listView.getHeight()));
        }
        return view;
    }
}
