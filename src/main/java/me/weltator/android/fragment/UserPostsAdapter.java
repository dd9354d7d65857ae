/*
 * Feed adapter for one user's posts. It requests "post/get/by/user", reads the entries under
 * "posts" and parses each into a PostEntity. The plain post type and the three image post types
 * all share the c_post layout.
 */
package me.weltator.android.fragment;

import me.weltator.android.R;
import me.weltator.android.feed.FeedAdapter;
import me.weltator.android.bean.PostEntity;
import me.weltator.android.framework.CellTypeRegistry;
import me.weltator.android.framework.DataMap;
import me.weltator.android.framework.Entity;
import me.weltator.android.framework.RequestParams;

class UserPostsAdapter extends FeedAdapter {
    final TitledListFragment fragment;

    public UserPostsAdapter(TitledListFragment titledListFragment) {
        // The fragment must already be attached, because its activity is passed to the base feed
        // adapter.
        super("post/get/by/user", "posts", titledListFragment.getActivity());
        fragment = titledListFragment;
    }

    @Override
    protected Entity parseEntity(DataMap data) {
        return new PostEntity(data);
    }

    @Override
    protected void registerCellTypes(CellTypeRegistry types) {
        types.registerType(Entity.ENTITY_TYPE_POST, R.layout.c_post);
        types.registerType(Entity.ENTITY_TYPE_POST_IMG1, R.layout.c_post);
        types.registerType(Entity.ENTITY_TYPE_POST_IMG2, R.layout.c_post);
        types.registerType(Entity.ENTITY_TYPE_POST_IMG3, R.layout.c_post);
    }

    @Override
    protected void configureRequest(RequestParams params) {
        super.configureRequest(params);
        // The user id is read from the fragment's title field, so that field must hold the id
        // whose posts are wanted.
        params.addParam("userId", fragment.title);
    }
}
