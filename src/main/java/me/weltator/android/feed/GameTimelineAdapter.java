/*
 * Feeds one game's timeline to a list: pages are requested with the game id as the "userGame"
 * parameter, each row's "type" string picks a status, post or comment entity, and each entity type
 * maps to a layout and a holder. An optional UserGameEntity sits at index 0 as the header. After
 * binding, each of the four holders calls postMeasure, whose TimelineMeasureTask appends row
 * heights to timelineSizeList in position order and, at the last row, sizes a filler footer from
 * totalHeight and listView. Reloads and deletes clear timelineSizeList so heights are collected
 * again from row 0.
 */
package me.weltator.android.feed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import me.weltator.android.R;
import me.weltator.android.bean.GameCommentEntity;
import me.weltator.android.bean.GamePostEntity;
import me.weltator.android.bean.GameStatusEntity;
import me.weltator.android.bean.UserGameEntity;
import me.weltator.android.bean.type.UserGameFeedType;
import me.weltator.android.framework.CellTypeRegistry;
import me.weltator.android.framework.DataMap;
import me.weltator.android.framework.Entity;
import me.weltator.android.framework.EntityViewHolder;
import me.weltator.android.framework.LoadListener;
import me.weltator.android.framework.PagedEntityAdapter;
import me.weltator.android.framework.RefreshListener;
import me.weltator.android.framework.RequestParams;

@SuppressLint("InflateParams")
public class GameTimelineAdapter extends PagedEntityAdapter {

    public GameTimelineAdapter(String entityName, String cursorKey, String gameId, Context context){
        super(entityName, cursorKey);
        this.context = context;
        this.gameId = gameId;
        this.timelineSizeList = new ArrayList<Integer>();
        setPlaceholderEnabled(true);
    }

    /**
     * A non-null userGame supplies gameId and is placed first in entities, so it renders through
     * TimelineHeaderHolder and survives the clear-reload in addEntities; with null, gameId stays
     * null.
     */
    public GameTimelineAdapter(String entityName, String cursorKey, UserGameEntity userGame, Context context){
        super(entityName, cursorKey);
        this.context = context;
        if(userGame != null){
            this.gameId=userGame.id;
            this.entities.add(userGame);
        }
        this.timelineSizeList = new ArrayList<Integer>();
        setPlaceholderEnabled(true);
    }

    public void setListView(ListView listView){
        this.listView = listView;
    }

    public void setTotalHeight(int totalHeight){
        this.totalHeight = totalHeight;
    }

    /**
     * Writes the key straight into the inherited nextCursor field; there is no separate search
     * field.
     */
    public void setSearchKey(String searchKey){
        this.nextCursor = searchKey;
    }

    private int loadCount = 0;
    private int updateCount = 0;
    private int lastPosition = Integer.MIN_VALUE;

    @Override
    protected void loadMore(LoadListener listener){
        super.loadMore(listener);
        this.loadCount ++;
    }

    @Override
    public void load(RefreshListener listener){
        super.load(listener);
        this.updateCount ++;
    }

    @Override
    public boolean deleteEntity(int position, String id) {
        // Cleared before removal because every later row moves up one position; since
        // TimelineMeasureTask appends only when the list size equals the row's position, old
        // heights would stand for the wrong rows.
        timelineSizeList.clear();
        return super.deleteEntity(position, id);
    }

    @Override
    protected void registerCellTypes(CellTypeRegistry registry) {
        registry.registerType(Entity.ENTITY_TYPE_GAME_POST, R.layout.c_game_timershaft_post);
        registry.registerType(Entity.ENTITY_TYPE_GAME_STATUS, R.layout.c_game_timershaft_status);
        registry.registerType(Entity.ENTITY_TYPE_GAME_COMMENT, R.layout.c_game_timershaft_comment);
        registry.registerType(Entity.ENTITY_TYPE_USER_GAME, R.layout.h_game_timer_shaft_header_bottom);
    }

    @Override
    public void insertEntity(int position, Entity entity) {
        super.insertEntity(position, entity);
    }

    @Override
    public void setEntity(int position, Entity entity) {
        super.setEntity(position, entity);
    }

    @Override
    public void addEntities(List<Entity> newEntities, boolean isClear) {
        if(isClear){
            // the rows are measured again from the top
            timelineSizeList.clear();
            // keep a leading header (16) and all entities of type 22, drop the rest
            for(int i=0;i<entities.size();){
                // The index advances only when an entry is kept, since remove shifts the next one
                // into index i. Example: [header, post, status, loadMore] becomes [header,
                // loadMore], and the new page then goes in at index 1, giving [header, page...,
                // loadMore].
                if(i==0 && entities.get(i).getEntityType() == Entity.ENTITY_TYPE_USER_GAME){
                    i++;
                } else{
                    if(entities.get(i).getEntityType() != Entity.ENTITY_TYPE_LOAD_MORE) {
                        this.entities.remove(i);
                    }else{
                        i ++;
                    }
                }
            }
            // Without a header the page goes first, still ahead of any kept load-more rows.
            if(entities.size()>0 && entities.get(0).getEntityType() == Entity.ENTITY_TYPE_USER_GAME) {
                this.entities.addAll(1, newEntities);
            } else {
                this.entities.addAll(0, newEntities);
            }
            notifyDataSetChanged();
        } else{
            // Earlier rows keep their positions on append, so timelineSizeList is left as it is.
            super.addEntities(newEntities, isClear);
            Log.d("debug", "size " + this.entities.size());
        }
    }

    @Override
    protected Entity parseEntity(DataMap data) {
        Entity entity = null;
        String type = data.getString("type");
        if(type.equals(UserGameFeedType.ArchivedUserGame.name())){
            entity = new GameStatusEntity(data);
        } else if(type.equals(UserGameFeedType.Post.name())){
            entity = new GamePostEntity(data);
        } else if(type.equals(UserGameFeedType.Comment.name())){
            entity = new GameCommentEntity(data);
        } else if(type.equals(UserGameFeedType.Fav.name())){
            entity = null;
        }
        return entity;
    }

    @Override
    protected void configureRequest(RequestParams params) {
        // Every request is scoped to this game; gameId is null if the header constructor got null.
        params.addParam("userGame", gameId);
    }

    @Override
    protected EntityViewHolder<?> createCell(int viewType) {
        Log.d("debug", "entity = " + viewType);
        EntityViewHolder<?> cell = null;
        switch (viewType){
            case Entity.ENTITY_TYPE_GAME_POST:
                cell = new TimelinePostHolder(this, context);
                break;
            case Entity.ENTITY_TYPE_GAME_COMMENT:
                cell = new TimelineCommentHolder(this, context);
                break;
            case Entity.ENTITY_TYPE_GAME_STATUS:
                cell = new TimelineStatusHolder(this, context);
                break;
            case Entity.ENTITY_TYPE_USER_GAME:
                cell = new TimelineHeaderHolder(this, context);
                break;
        }
        return cell;
    }

    /**
     * Package-private so the holders and TimelineMeasureTask in this package can read and update
     * them; footerView holds the filler footer currently attached, if any.
     */
    ListView listView;
    Context context;
    List<Integer> timelineSizeList;
    int totalHeight;
    private String gameId;
    View footerView;

    /**
     * Posting defers the height read until after binding, when the margins the holder just changed
     * have been laid out.
     */
    final void postMeasure(View itemView, int position, int padding){
        itemView.post(new TimelineMeasureTask(this, position, itemView));
    }
}
