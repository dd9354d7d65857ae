/*
 * Pages in the replies of one post from the post/replies endpoint, adding the activity's postId to
 * every request. Entities mix section headers, reply rows, a toolbar and load-more rows, and each
 * type maps to a layout and a holder. loadCursorPage appends pages through ReplyPageCallback,
 * which also moves nextCursor. loadPosts instead fetches a gap and ReplyRefreshCallback splices it
 * into the list. The loading flag is set here and cleared by the ChangeListener callbacks; it
 * keeps loadMoreFrom and refresh from overlapping.
 */
package me.weltator.android.activity;

import android.annotation.SuppressLint;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.util.Iterator;
import java.util.List;

import me.weltator.android.R;
import me.weltator.android.bean.PostEntity;
import me.weltator.android.bean.PostSectionEntity;
import me.weltator.android.framework.ApiClient;
import me.weltator.android.framework.CellTypeRegistry;
import me.weltator.android.framework.ChangeListener;
import me.weltator.android.framework.DataMap;
import me.weltator.android.framework.Entity;
import me.weltator.android.framework.EntityViewHolder;
import me.weltator.android.framework.LoadListener;
import me.weltator.android.framework.PagedEntityAdapter;
import me.weltator.android.framework.RequestParams;

@SuppressLint("NewApi")
class ReplyAdapter extends PagedEntityAdapter {

    final ReplyActivity activity;

    public ReplyAdapter(ReplyActivity activity) {
        super("post/replies", "replies");
        this.activity = activity;
    }

    public void clearData() {
        entities.clear();
        notifyDataSetChanged();
    }

    /**
     * Removes every section entity in place, advancing i only when nothing was removed so that
     * adjacent sections are not skipped, then puts the new sections first. Nothing happens while
     * entities is null.
     */
    public void replaceSections(List<PostSectionEntity> sections) {
        if (entities != null) {
            for (int i = 0; i < entities.size(); ) {
                if (entities.get(i) instanceof PostSectionEntity) {
                    entities.remove(i);
                } else {
                    i ++ ;
                }
            }
            entities.addAll(0, sections);
        }
    }

    @Override
    protected void addEntitiesAt(List<Entity> entities, int position) {
        Iterator<Entity> it = entities.iterator();
        while (it.hasNext()) {
            PostEntity entity = (PostEntity) it.next();
            entity.level = 1;
        }
        super.addEntitiesAt(entities, position);
    }

    @Override
    public void addEntities(List<Entity> entities, boolean clearExisting) {
        if (!entities.isEmpty()) {
            if (entities.get(0) instanceof PostSectionEntity) {
                this.entities.clear();
                super.addEntities(entities, clearExisting);
            } else if (entities.get(0) instanceof PostEntity) {
                Iterator<Entity> it = entities.iterator();
                while (it.hasNext()) {
                    PostEntity entity = (PostEntity) it.next();
                    entity.level = 1;
                }
                super.addEntities(entities, false);
            } else {
                super.addEntities(entities, false);
            }
        }
    }

    @Override
    public void addEntity(Entity entity) {
        super.addEntity(entity);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View result = super.getView(position, convertView, parent);
        // Fires each time a load-more row is bound, including rebinding while scrolling.
        if (getEntity(position).getEntityType() == Entity.ENTITY_TYPE_LOAD_MORE) {
            activity.onSectionBound();
        }

        return result;
    }

    @Override
    public void loadMore(LoadListener callback) {
        loadMoreFrom(initList(), callback);
    }

    /**
     * from is sent as the page count. The call returns silently when a load is already running.
     */
    public void loadMoreFrom(int from, LoadListener callback) {
        if (!loading) {
            loading = true;
            Log.d("debug", " loading more ");
            LoadListener loadListener = callback;
            loadCursorPage(nextCursor, from, new LoadMoreCallback(this, loadListener));
        }
    }

    @Override
    protected List<Entity> parseEntityList(DataMap map) {
        return super.parseEntityList(map);
    }

    @Override
    protected void configureRequest(RequestParams params) {
        params.addParam("postId", activity.postId);
    }

    @Override
    protected Entity parseEntity(DataMap map) {
        return new PostEntity(map);
    }

    /**
     * These type ids must match createCell. Any other type gets a null holder there.
     */
    @Override
    protected void registerCellTypes(CellTypeRegistry registry) {
        registry.registerType(Entity.ENTITY_TYPE_POST_SECTION, R.layout.c_post_section);
        registry.registerType(Entity.ENTITY_TYPE_POST_TINY, R.layout.c_post_comment_tiny);
        registry.registerType(Entity.ENTITY_TYPE_POST_COMMENT_TOOLBAR, R.layout.c_post_comment_toolbar);
        registry.registerType(35, R.layout.c_reply_loadmore_comment);
    }

    @Override
    protected EntityViewHolder<?> createCell(int type) {
        return type == Entity.ENTITY_TYPE_POST_SECTION ? new ReplySectionHolder(this, activity.getContext()) :
                type == Entity.ENTITY_TYPE_POST_TINY ? new ReplyHolder(this, activity.getContext()) :
                type == Entity.ENTITY_TYPE_POST_COMMENT_TOOLBAR ? new ReplyToolbarHolder(this, activity.getContext()) :
                type == 35 ? new LoadMoreCommentHolder(this, activity.getContext()) :
                null;
    }

    /**
     * LoadMoreCommentCallback sets this to null, so the next refresh or page request is sent
     * without a cursor.
     */
    public void setCursor(String cursor) {
        nextCursor = cursor;
    }

    public String getCursor() {
        return nextCursor;
    }

    @Override
    public void requestPage(String cursor, ChangeListener callback) {
        // Always asks for initList() items. A null cursor makes ReplyPageCallback request
        // replacement of the list.
        loadCursorPage(cursor, initList(), callback);
    }

    /**
     * Reuses the current nextCursor. RefreshCallback clears loading once the response or an error
     * arrives.
     */
    public void refresh() {
        if (!loading) {
            loading = true;
            requestPage(nextCursor, new RefreshCallback(this));
        }
    }

    /**
     * The cache key is used only while the list has no non-header entities, and the cursor key
     * only when cursor is null. This call does not check or set loading; the caller owns it.
     */
    public void loadPosts(String cursor, final String skipId, int count, ChangeListener callback) {
        String cacheKey = hasNonHeaderEntities() ? null : getCachePath();
        String currentCursorKey = cursor == null ? getCachePath() : null;
        RequestParams request = ApiClient.newParams()
                .addParam("cursor", cursor)
                .addParam("count", count);
        configureRequest(request);
        ApiClient.requestWithCacheKeys(path, request, new ReplyRefreshCallback(this, callback, skipId), cacheKey, currentCursorKey);
    }

    /**
     * The cursor is handed to ReplyPageCallback so that it can tell a first page, with a null
     * cursor, from a follow-up page.
     */
    public void loadCursorPage(String cursor, int count, ChangeListener callback) {
        String cacheKey = hasNonHeaderEntities() ? null : getCachePath();
        String currentCursorKey = cursor == null ? getCachePath() : null;
        Log.d("debug", " cursor " + cursor);
        RequestParams request = ApiClient.newParams()
                .addParam("cursor", cursor)
                .addParam("count", count);
        configureRequest(request);
        ApiClient.requestWithCacheKeys(path, request, new ReplyPageCallback(this, callback, cursor), cacheKey, currentCursorKey);
    }

}
