/*
 * Supplies the paged post list for one game. Each page is requested from "post/get/by/game" with
 * the fragment's gameId, and the "posts" results are read into PostEntity objects. All four post
 * types render with the same c_post layout through GamePostItem. Deleting a post also pushes the
 * adapter's new count to the hosting GameActivity.
 */
package me.weltator.android.fragment;

import me.weltator.android.R;
import me.weltator.android.activity.GameActivity;
import me.weltator.android.bean.PostEntity;
import me.weltator.android.framework.CellTypeRegistry;
import me.weltator.android.framework.DataMap;
import me.weltator.android.framework.Entity;
import me.weltator.android.framework.EntityViewHolder;
import me.weltator.android.framework.PagedEntityAdapter;
import me.weltator.android.framework.RequestParams;

class GamePostAdapter extends PagedEntityAdapter {

    /**
     * The owning fragment supplies gameId for every request and the Activity used to build cells
     * and to report the count.
     */
    final GamePostListFragment fragment;

    public GamePostAdapter(GamePostListFragment fragment) {
        super("post/get/by/game", "posts");
        this.fragment = fragment;
        setPlaceholderEnabled(true);
    }

    @Override
    protected void configureRequest(RequestParams params) {
        params.addParam("gameId", fragment.gameId);
    }

    @Override
    protected void registerCellTypes(CellTypeRegistry registry) {
        registry.registerType(Entity.ENTITY_TYPE_POST, R.layout.c_post);
        registry.registerType(Entity.ENTITY_TYPE_POST_IMG1, R.layout.c_post);
        registry.registerType(Entity.ENTITY_TYPE_POST_IMG2, R.layout.c_post);
        registry.registerType(Entity.ENTITY_TYPE_POST_IMG3, R.layout.c_post);
    }

    @Override
    protected Entity parseEntity(DataMap dataMap) {
        return new PostEntity(dataMap);
    }

    @Override
    public boolean deleteEntity(int id, String type) {
        // The count is reported only when the base adapter actually removed the entry, and
        // getCount() is read after removal so it gives the new size.
        if (super.deleteEntity(id, type)) {
            // The cast requires the fragment to be hosted by a GameActivity; any other host throws
            // ClassCastException.
            GameActivity activity = (GameActivity) fragment.getActivity();
            activity.setPostCount(getCount());
            return true;
        }
        return false;
    }

    @Override
    protected EntityViewHolder createCell(int type) {
        return new GamePostItem(this, fragment.getActivity());
    }
}
