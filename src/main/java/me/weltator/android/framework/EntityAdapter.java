/*
 * Adapts a list of Entity objects to an AdapterView, choosing a layout and view holder for each
 * row by its entity type. Cell kinds are registered lazily in initCellTypes: load-more and
 * placeholder first, then the subclass's own kinds, and a kind's registry index serves as its view
 * type. getView inflates or recycles a row, stores its EntityViewHolder in the view tag, and
 * routes clicks and long clicks back to that holder. notifyDataSetChanged is overridden so that,
 * when enabled, a placeholder row fills an empty list and is removed once real rows arrive.
 */
package me.weltator.android.framework;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import me.weltator.android.R;
import me.weltator.android.bean.LoadMoreEntity;
import me.weltator.android.bean.PlaceHolderEntity;

public abstract class EntityAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

    /**
     * Public and replaceable through setEntities, so all helpers read the current list instance
     * rather than caching it.
     */
    public List<Entity> entities = new ArrayList<>();
    /** inflater for this view */
    protected LayoutInflater inflater;
    /** registry for view type data, how many view types, what they looks like ect... */
    protected CellTypeRegistry cellTypes = new CellTypeRegistry(this);
    /**
     * Off by default; while off, notifyDataSetChanged never adds or removes placeholder rows.
     */
    private boolean placeholderEnabled = false;

    /**
     * Called from getView only for entity types other than load-more and placeholder, which are
     * built inline.
     */
    protected abstract EntityViewHolder<?> createCell(int entityType);

    public void setInflater(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    /**
     * Replaces the list reference outright, then notifies so placeholder handling runs on the new
     * list.
     */
    protected void setEntities(List<Entity> entities) {
        this.entities = entities;
        this.notifyDataSetChanged();
    }
    /**
     * Removes the half-open range [start, end) by removing at start repeatedly, because each
     * removal shifts later items left; start 2, end 5 removes the items first at indices 2, 3 and
     * 4. This method and the single-entity setters below do not notify, so callers must call
     * notifyDataSetChanged.
     */
    protected void removeRange(int start, int end) {
        for (int i = 0; i < end - start; i++) {
            entities.remove(start);
        }
    }

    protected void setEntity(int i, Entity entity) {
        entities.set(i, entity);
    }
    protected void addEntity(Entity entity) {
        entities.add(entity);
    }

    protected void insertEntity(int i, Entity entity) {
        entities.add(i, entity);
    }

    /**
     * Prepends when top is true; otherwise inserts before any trailing load-more rows so they stay
     * last.
     */
    protected void addEntities(List<Entity> entities, boolean top) {

        if (!top) {
            // skip trailing load-more entries (type 22)
            int loadMoreIndex = this.entities.size() -1;
            // Walks back from the end and stops at the last non-load-more row; for size 5 with
            // rows 3 and 4 load-more, it stops at 2. An empty list or a list of only load-more
            // rows leaves it at -1.
            for (; loadMoreIndex >= 0; loadMoreIndex--) {
                if (this.entities.get(loadMoreIndex).getEntityType() != Entity.ENTITY_TYPE_LOAD_MORE) {
                    break;
                }
            }

            Log.d("debug", (this.entities.size() - 1) + " " + loadMoreIndex);
            // No trailing load-more rows leaves the index at size minus 1, so the new rows are
            // appended; otherwise, in the example above, they go in at index 3, ahead of the
            // load-more rows.
            if (loadMoreIndex >= this.entities.size() - 1) {
                this.entities.addAll(entities);
            } else {
                this.entities.addAll(loadMoreIndex + 1, entities);
            }
        }
        else {
            // Top insertion places new rows ahead of everything, including any placeholder row.
            this.entities.addAll(0, entities);
        }

        this.notifyDataSetChanged();
    }

    /**
     * Clamps index: negative inserts at the front, past the end appends. It does not notify.
     */
    protected void addEntitiesAt(List<Entity> entities, int index) {


        if (index < 0) {
            this.entities.addAll(0, entities);
        }
        else if (index > this.entities.size()){
            this.entities.addAll(entities);
        }
        else {
            this.entities.addAll(index, entities);
        }
    }

    /**
     * Inspects only the last row, so a load-more row elsewhere in the list does not count.
     */
    public boolean hasLoadMore() {
        if (entities == null || entities.size() <= 0) {
            return false;
        }

        Entity entity = entities.get(entities.size() - 1);
        return entity.getEntityType() == Entity.ENTITY_TYPE_LOAD_MORE;
    }

    public void addLoadMore() {
        if (! hasLoadMore()) {
            entities.add(new LoadMoreEntity());
        }
        this.notifyDataSetChanged();
    }

    /**
     * Loops so that several stacked load-more rows at the end are all removed.
     */
    public void removeLoadMore() {
        while (hasLoadMore()) {
            entities.remove(entities.size() - 1);
        }

        this.notifyDataSetChanged();
    }

    protected String getPlaceholderText() {
        return "发现一片新天地，等你来开拓哟！";
    }

    /**
     * Takes effect at the next notifyDataSetChanged; it does not itself add or remove a
     * placeholder.
     */
    public void setPlaceholderEnabled(boolean flag) {
        placeholderEnabled = flag;
    }

    @Override
    public void notifyDataSetChanged() {
        // An empty list gets one placeholder; with two or more rows every placeholder is removed;
        // a list of exactly one row is left untouched, so a lone placeholder persists until a
        // second row is added.
        if (placeholderEnabled) {
            if (entities.size() == 0) {
                entities.add(new PlaceHolderEntity(getPlaceholderText()));
            } else if (entities.size() > 1){
                // drop placeholder entries (type 28) once real entries exist
                int i = 0;
                // Index advances only when nothing is removed, because removal shifts the next row
                // into slot i.
                while (i < entities.size()) {
                    if (entities.get(i).getEntityType() == Entity.ENTITY_TYPE_PLACEHOLDER) {
                        entities.remove(i);
                    } else {
                        i++;
                    }
                }
            }
        }
        super.notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        return getEntity(position);
    }

    @Override
    public int getViewTypeCount() {
        // Calling initCellTypes here ensures kinds are registered before rows are requested; the
        // reported count is two more than the registered kinds.
        int types = initCellTypes().types.size();
        return types + 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Relies on initCellTypes having run through getViewTypeCount; since load-more and
        // placeholder are registered first, they map to types 0 and 1.
        return cellTypes.indexOfType(getEntity(position).getEntityType());
    }

    @Override
    public int getCount() {
        return entities.size();
    }


    protected CellTypeRegistry initCellTypes() {

        // Registers only when the registry is empty, so repeated calls keep one set of kinds in a
        // stable order.
        if (cellTypes.types.size() == 0) {
            // 22: load-more entry, 28: placeholder entry
            cellTypes.registerType(Entity.ENTITY_TYPE_LOAD_MORE, R.layout.c_load_more);
            cellTypes.registerType(Entity.ENTITY_TYPE_PLACEHOLDER, R.layout.c_placeholder);
            registerCellTypes(cellTypes);
        }

        return cellTypes;
    }
    protected abstract void registerCellTypes(CellTypeRegistry cellTypes);

    public Entity getEntity(int pos) {
        // Returns null for positions at or past the end instead of throwing.
        return entities.size() > pos ? entities.get(pos) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    protected int getLayoutRes(int position) {
        return cellTypes.getLayoutResForPosition(position);
    }

    @Override
    public View getView(int position, View view, final ViewGroup viewGroup) {
        if (view == null) {
            // A recycled view keeps its existing layout, which matches this row because the
            // framework recycles by view type.
            view = inflater.inflate(getLayoutRes(position), null);
        }

        // A recycled view carries its holder in the tag, so a holder is created only for freshly
        // inflated views.
        EntityViewHolder cell = (EntityViewHolder) view.getTag();

        if (cell == null) {
            // Load-more rows get a holder whose bind and click do nothing; placeholder rows bind
            // only the title text.
            if (getEntity(position).getEntityType() == Entity.ENTITY_TYPE_LOAD_MORE) {
                Log.d("debug", "loadMore");
                cell = new EntityViewHolder<Entity>(null) {
                    @Override
                    public void bindData() {

                    }

                    @Override
                    public void onItemClick() {

                    }
                };
            }
            else if (getEntity(position).getEntityType() == Entity.ENTITY_TYPE_PLACEHOLDER) {
                Log.d("debug", "placeholder");
                cell = new EntityViewHolder<PlaceHolderEntity>(null) {

                    @Override
                    public void bindData() {
                        setText(R.id.title, entity.title);
                    }

                    @Override
                    public void onItemClick() {

                    }
                };
            }
            else {
                Log.d("debug", "getCell ");
                cell = createCell(getEntity(position).getEntityType());
            }
        }

        // Listeners are reattached on every call but read the holder from the tag at click time,
        // so they always reach this row's holder.
        view.setTag(cell);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EntityViewHolder)(v.getTag())).onItemClick();
            }
        });

        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return ((EntityViewHolder)(v.getTag())).onLongClick();
            }
        });

        // Binding runs for recycled and new views alike, so every row is refreshed with the entity
        // now at its position.
        cell.bind(getEntity(position), view, position);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Reads the holder from the tag set in getView; a view without a holder is ignored.
        EntityViewHolder cell = (EntityViewHolder) view.getTag();
        Log.e("error", cell + " listViewCell");
        if (cell != null) {
            cell.onItemClick();
        }
    }

}
