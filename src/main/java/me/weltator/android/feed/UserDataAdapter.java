/*
 * Feeds a user's page to a list: requests carry the user id as "userId", a USER entity at index 0
 * is shown through UserDataHeaderHolder, and other cell types come from FeedAdapter. On a full
 * reload, batch entries in the new page are expanded into their user games before every row but
 * the header and load-more entries is replaced; itemHeights is cleared on reload and delete so row
 * heights are gathered afresh.
 */
package me.weltator.android.feed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import me.weltator.android.R;
import me.weltator.android.bean.FeedBatchAttendsEntity;
import me.weltator.android.framework.CellTypeRegistry;
import me.weltator.android.framework.Entity;
import me.weltator.android.framework.EntityViewHolder;
import me.weltator.android.framework.RequestParams;

@SuppressLint("InflateParams")
public class UserDataAdapter extends FeedAdapter {

    private Context context;
    private String userId;

    public UserDataAdapter(String entityName, String cursorKey, String userId, Context context){
        super(entityName, cursorKey, context);
        this.context = context;
        this.userId = userId;
        this.itemHeights = new ArrayList<Integer>();
    }

    public void setListView(ListView listView){
        this.listView = listView;
    }

    public void setTotalHeight(int totalHeight){
        this.listHeight = totalHeight;
    }

    @Override
    protected void registerCellTypes(CellTypeRegistry registry) {
        super.registerCellTypes(registry);
        registry.registerType(Entity.ENTITY_TYPE_USER, R.layout.h_user_data_header_bottom);
    }

    @Override
    public void addEntities(List<Entity> newEntities, boolean isClear) {
        // expand batch entries (32) into at most three of their user games; on append
        // FeedAdapter.addEntities does this itself
        for(int i=0;isClear && i<newEntities.size();i++) {
            if (newEntities.get(i).getEntityType() == Entity.ENTITY_TYPE_BATCH_ATTENTS) {
                FeedBatchAttendsEntity entity = (FeedBatchAttendsEntity)newEntities.get(i);
                int j = 0;
                for(;j<entity.userGames.size();j++){
                    if(j < 3){
                        newEntities.add(i+j, entity.userGames.get(j));
                    } else {
                        break;
                    }
                }
                // Trace with five games at i=1: g0, g1, g2 land at 1 to 3, the batch moves to 4
                // and stays after them with nextCursor 3, and i becomes 4 so the loop's i++
                // resumes at the following entry.
                if(entity.userGames.size() > 3){
                    i = i + 3;
                    entity.nextCursor = 3;
                } else{
                    // When every game fits, the batch, now at i plus the game count, is dropped:
                    // with two games at i=1 it is removed from 3 and i becomes 2, so i++ lands on
                    // the next entry; with none, i steps back one and i++ returns to the same
                    // index.
                    newEntities.remove(i+entity.userGames.size());
                    i = i + entity.userGames.size() - 1;
                    entity.nextCursor = entity.userGames.size();
                }
            }
        }
        if(isClear){
            // the rows are measured again from the top
            itemHeights.clear();
            // keep a leading header (19) and all entities of type 22, drop the rest
            for(int i=0;i<entities.size();){
                // Only a header at index 0 survives, and i advances only on kept entries because
                // remove shifts the rest down.
                if(i==0 && entities.get(i).getEntityType() == Entity.ENTITY_TYPE_USER){
                    i++;
                } else{
                    if(entities.get(i).getEntityType() != Entity.ENTITY_TYPE_LOAD_MORE) {
                        entities.remove(i);
                    }else{
                        i ++;
                    }
                }
            }
            if(entities.size()>0 && entities.get(0).getEntityType() == Entity.ENTITY_TYPE_USER) {
                entities.addAll(1, newEntities);
            } else {
                entities.addAll(0, newEntities);
            }
            notifyDataSetChanged();
        } else{
            super.addEntities(newEntities, isClear);
        }
    }

    @Override
    public boolean deleteEntity(int position, String id) {
        // Positions after the deleted row shift, so recorded heights would no longer match their
        // rows.
        itemHeights.clear();
        return super.deleteEntity(position, id);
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
    protected void configureRequest(RequestParams params) {
        params.addParam("userId", userId);
    }

    @Override
    protected EntityViewHolder<?> createCell(int viewType) {
        EntityViewHolder<?> cell = null;
        // Only the USER header is built here; every other view type is left to FeedAdapter.
        if(viewType == Entity.ENTITY_TYPE_USER){
            cell = new UserDataHeaderHolder(this, context);
        } else {
            cell = super.createCell(viewType);
        }
        return cell;
    }

}
