/*
 * Paged list of posts that carry one tag, optionally narrowed to one game. The activity's gameId
 * picks the endpoint once, at construction. configureRequest reads gameId again on each request to
 * decide whether to send it. Path and parameters only match while gameId keeps the null or
 * non-null state it had when the adapter was built.
 */
package me.weltator.android.activity;

import android.annotation.SuppressLint;

import me.weltator.android.R;
import me.weltator.android.bean.PostEntity;
import me.weltator.android.framework.CellTypeRegistry;
import me.weltator.android.framework.DataMap;
import me.weltator.android.framework.Entity;
import me.weltator.android.framework.EntityViewHolder;
import me.weltator.android.framework.PagedEntityAdapter;
import me.weltator.android.framework.RequestParams;
import me.weltator.android.post.PostSummaryItem;
import me.weltator.android.util.DateFormatter;

class GameTagPostsList extends PagedEntityAdapter {
	
	final GameTagPostsActivity activity;
	
	public GameTagPostsList(GameTagPostsActivity activity) {
		// The endpoint is fixed here from gameId; the response key is "posts" either way.
		super(activity.gameId != null ? "post/get/by/tag/game" : "post/get/by/tag",
				"posts");
		this.activity = activity;
	}
	
	@Override
	protected Entity parseEntity(DataMap map) {
		return new PostEntity(map);
	}
	
	@Override
	protected void configureRequest(RequestParams params) {
		// tag is always sent; gameId is sent only when set, matching the game endpoint picked in
		// the constructor.
		params.addParam("tag", activity.tag);
		if (activity.gameId != null) {
		    params.addParam("gameId", activity.gameId);
		}
	}
	
	@Override
	protected void registerCellTypes(CellTypeRegistry registry) {
		// All four post types share the c_post layout, so one PostSummaryItem cell serves each of
		// them.
		registry.registerType(Entity.ENTITY_TYPE_POST, R.layout.c_post);
		registry.registerType(Entity.ENTITY_TYPE_POST_IMG1, R.layout.c_post);
		registry.registerType(Entity.ENTITY_TYPE_POST_IMG2, R.layout.c_post);
		registry.registerType(Entity.ENTITY_TYPE_POST_IMG3, R.layout.c_post);
	}
	
	@Override
	protected EntityViewHolder<?> createCell(int type) {
		// The same cell class is used for every type. bindData adds the creation time, the
		// author's avatar and the author's nickname after the base binding.
		return new PostSummaryItem(activity.getContext()) {
			@SuppressLint("NewApi")
            @Override
			public void bindData() {
			    super.bindData();
	            setText(R.id.time, DateFormatter.INSTANCE.format(getPost().createTime));
	            loadImage(R.id.avatar, getPost().user.avatar);
	            setText(R.id.user_name, getPost().user.nickName);
			}
		};
	}
}
