/*
 * Feed adapter for one user's replies. It requests "post/reply/get/by/user" with the owning
 * fragment's userId and parses each entry under "posts" into a PostEntity. The plain reply type
 * and the three image reply types map to c_post, and every row is bound by a UserReplyItem.
 */
package me.weltator.android.fragment;

import me.weltator.android.R;
import me.weltator.android.feed.FeedAdapter;
import me.weltator.android.bean.PostEntity;
import me.weltator.android.framework.CellTypeRegistry;
import me.weltator.android.framework.DataMap;
import me.weltator.android.framework.Entity;
import me.weltator.android.framework.EntityViewHolder;
import me.weltator.android.framework.RequestParams;

class UserRepliesAdapter extends FeedAdapter {
    final UserRepliesFragment fragment;

    public UserRepliesAdapter(UserRepliesFragment userRepliesFragment) {
        // Needs the fragment attached, since its activity is handed to the base adapter;
        // UserRepliesFragment builds this adapter in initViews.
        super("post/reply/get/by/user", "posts", userRepliesFragment.getActivity());
        fragment = userRepliesFragment;
    }

    @Override
    protected Entity parseEntity(DataMap data) {
        return new PostEntity(data);
    }

    @Override
    protected void registerCellTypes(CellTypeRegistry types) {
        types.registerType(Entity.ENTITY_TYPE_REPLY, R.layout.c_post);
        types.registerType(Entity.ENTITY_TYPE_REPLY_IMG1, R.layout.c_post);
        types.registerType(Entity.ENTITY_TYPE_REPLY_IMG2, R.layout.c_post);
        types.registerType(Entity.ENTITY_TYPE_REPLY_IMG3, R.layout.c_post);
    }

    @Override
    protected EntityViewHolder createCell(int type) {
        return new UserReplyItem(this, fragment.getActivity());
    }

    @Override
    protected void configureRequest(RequestParams params) {
        // The base request parameters are kept, and userId is added to them.
        super.configureRequest(params);
        params.addParam("userId", fragment.userId);
    }
}
