/*
 * Supplies the post screen's list: a post section cell, reply cells, tiny comment cells, a toolbar
 * cell and a load-more row, each mapped to a layout and a holder class. Each page is requested
 * with activity.cacheKey as postId. parseEntityList flattens one reply record into the reply, its
 * tiny comments and, when more exist than were sent, a load-more entry. addEntities clears the
 * list whenever a batch starts with a PostSectionEntity, and passes the caller's append flag
 * through only in that case.
 */
package me.weltator.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import me.weltator.android.R;
import me.weltator.android.bean.LoadMoreCommentEntity;
import me.weltator.android.bean.PostEntity;
import me.weltator.android.bean.PostSectionEntity;
import me.weltator.android.framework.CellTypeRegistry;
import me.weltator.android.framework.DataMap;
import me.weltator.android.framework.Entity;
import me.weltator.android.framework.EntityViewHolder;
import me.weltator.android.framework.PagedEntityAdapter;
import me.weltator.android.framework.RequestParams;
import me.weltator.android.post.LoadMoreCommentItem;
import me.weltator.android.post.PostItem;
import me.weltator.android.post.PostItemView;
import me.weltator.android.post.PostSectionItem;
import me.weltator.android.post.PostToolBar;
import me.weltator.android.util.DateFormatter;

class PostRepliesAdapter extends PagedEntityAdapter {

    final PostActivity activity;

    public PostRepliesAdapter(final PostActivity activity) {
        super("post/replies", "replies");
        this.activity = activity;
    }

    @Override
    protected void registerCellTypes(CellTypeRegistry registry){
        registry.registerType(Entity.ENTITY_TYPE_POST_SECTION, R.layout.c_post_section);
        registry.registerType(Entity.ENTITY_TYPE_REPLY, R.layout.c_post_comment);
        registry.registerType(Entity.ENTITY_TYPE_REPLY_IMG1, R.layout.c_post_comment);
        registry.registerType(Entity.ENTITY_TYPE_REPLY_IMG2, R.layout.c_post_comment);
        registry.registerType(Entity.ENTITY_TYPE_REPLY_IMG3, R.layout.c_post_comment);
        registry.registerType(Entity.ENTITY_TYPE_POST_TINY, R.layout.c_post_comment_tiny);
        registry.registerType(Entity.ENTITY_TYPE_POST_COMMENT_TOOLBAR, R.layout.c_post_comment_toolbar);
        // Type 35 has no named constant; createCell checks the same literal to build
        // LoadMoreCommentItem, so both must change together.
        registry.registerType(35, R.layout.c_reply_loadmore_comment);
    }

    @Override
    protected void configureRequest(RequestParams params) {
        // Read at request time, so cacheKey must be set before the first page loads.
        params.addParam("postId", activity.cacheKey);
    }

    @Override
    public void addEntity(Entity entity){
        super.addEntity(entity);
    }

    @Override
    public void addEntities(List<Entity> entityList, boolean append){
        // An empty batch is dropped without touching the list.
        if(!entityList.isEmpty()){
            // A batch led by the post section replaces everything by clearing entities first; only
            // this branch passes the caller's append flag through.
            if (entityList.get(0) instanceof PostSectionEntity) {
                entities.clear();
                super.addEntities(entityList, append);
                Log.d("debug", "post Content");
            } else if (entityList.get(0) instanceof PostEntity) {
                // Reply batches, led by the PostEntity that parseEntityList puts first, are always
                // added with append false, whatever the argument.
                super.addEntities(entityList, false);
                Log.d("debug", "replies Content");
            } else {
                super.addEntities(entityList, false);
                Log.d("debug", "other Content");
            }
        }
    }

    /**
     * Empties the list and refreshes the view at once.
     */
    public void clearItems(){
        entities.clear();
        notifyDataSetChanged();
    }

    @Override
    protected List<Entity> parseEntityList(DataMap dataMap) {
        PostEntity postEntity = new PostEntity(dataMap);
        List<Entity> entities = null;

        // A reply whose tinyFloor is null or empty yields null rather than a list holding just the
        // reply.
        if (postEntity.tinyFloor != null && !postEntity.tinyFloor.isEmpty()) {
            // Capacity covers the reply plus its tiny comments; the optional load-more entry grows
            // the list by one.
            entities = new ArrayList<Entity>(postEntity.tinyFloor.size() + 1);
            entities.add(postEntity);
            entities.addAll(postEntity.tinyFloor);

            // For example, replyCount 5 with 3 tiny comments gives [reply, 3 comments, load-more];
            // with replyCount 3 the load-more entry is left out.
            if (postEntity.replyCount > postEntity.tinyFloor.size())
                entities.add(new LoadMoreCommentEntity(postEntity));
        }

        return entities;
    }

    /**
     * Stores the id in nextCursor. configureRequest sends activity.cacheKey, not this value.
     */
    public void setPostId(String postId){
        nextCursor = postId;
    }

    @Override
    protected Entity parseEntity(DataMap dataMap) {
        return new PostEntity(dataMap);
    }

    @Override
    protected EntityViewHolder<?> createCell(int cellType) {
        // Stays null for any cellType not listed below, and null is then returned.
        EntityViewHolder holder = null;
        if (cellType == Entity.ENTITY_TYPE_POST_SECTION) {
            // Each time a section cell is created, the post's id, date, author, vote count, games
            // and content flags are written into activity.flurryParams from activity.data; data
            // and data.user must be loaded by then or these lines throw.
            activity.flurryParams.put(activity.getString(R.string.post_id), activity.data.id);
            activity.flurryParams.put(activity.getString(R.string.post_date), DateFormatter.INSTANCE.formatDate(activity.data.createTime));
            activity.flurryParams.put(activity.getString(R.string.post_author), activity.data.user.nickName);
            // 投票数
            activity.flurryParams.put(activity.getString(R.string.post_voited_count), "" + activity.data.votedCount);
            // 相关游戏
            activity.flurryParams.put(activity.getString(R.string.post_related_game), activity.joinGameNames(activity.data.games));
            // The boolean flags are stored as the strings "true" and "false".
            activity.flurryParams.put(activity.getString(R.string.post_include_text), activity.data.containsText ? "true" : "false");
            activity.flurryParams.put(activity.getString(R.string.post_include_image), activity.data.containsImage ? "true" : "false");
            activity.flurryParams.put(activity.getString(R.string.post_include_video), activity.data.containsVideo ? "true" : "false");
            holder = new PostSectionItem(activity.getContext());
        }
        else if (cellType == Entity.ENTITY_TYPE_REPLY || cellType == Entity.ENTITY_TYPE_REPLY_IMG1
                || cellType == Entity.ENTITY_TYPE_REPLY_IMG2 || cellType == Entity.ENTITY_TYPE_REPLY_IMG3 ) {
            // The three image variants share one layout and one holder class with plain replies.
            holder = new PostItemView(activity.getContext());
        }
        else if (cellType == Entity.ENTITY_TYPE_POST_TINY) {
            holder = new PostItem(activity.getContext()) {
                @Override
                public void bindData() {
                    super.bindData();
                    bindClick(R.id.reply_comment, "comment");
                }

                // The name pairs with the "comment" key passed to bindClick; it opens
                // ReplyActivity aimed at this comment's author.
                public void onClickComment(View v) {
                    Intent intent = new Intent(context, ReplyActivity.class);

                    // Finds the reply this tiny comment belongs to by matching parentId against
                    // the ids in this adapter; if nothing matches, no id extra is added, and a
                    // match that is not a PostEntity fails the cast.
                    for (int i = 0; i < entities.size(); i ++) {
                        String id = entities.get(i).id;
                        if (id != null && id.equals(entity.parentId)) {
                            intent.putExtra("id", ((PostEntity) entities.get(i)).id);
                            break;
                        }
                    }

                    intent.putExtra("commentNickName", entity.user.nickName);
                    intent.putExtra("commentId", entity.user.id);
                    intent.putExtra("reply", true);
                    intent.putExtra(context.getString(R.string.source_activity), ((Activity) context).toString());

                    context.startActivity(intent);
                }
            };
        }
        else if (cellType == Entity.ENTITY_TYPE_POST_COMMENT_TOOLBAR) {
            holder = new PostToolBar(activity.getContext());
        }
        else if (cellType == 35) {
            holder = new LoadMoreCommentItem(activity.getContext());
        }
        return holder;
    }
}
