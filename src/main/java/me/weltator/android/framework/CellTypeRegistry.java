/*
 * Keeps the ordered list of cell kinds for an adapter and maps entity types to list positions and
 * layouts. The position of a kind in the list doubles as its view type index.
 */
package me.weltator.android.framework;

import java.util.ArrayList;
import java.util.List;

public class CellTypeRegistry {

    final EntityAdapter adapter;
    List<CellType> types = null;

    public CellTypeRegistry(EntityAdapter adapter) {
        this.adapter = adapter;
        types = new ArrayList<CellType>();
    }

    public void registerType(int entityType, int layoutRes) {
        types.add(new CellType(adapter, entityType, layoutRes));
    }

    public int getLayoutResAt(int typeIndex) {
        return types.get(typeIndex).layoutRes;
    }

    public int getLayoutResForPosition(int position) {
        return getLayoutResAt(indexOfType(adapter.getEntity(position).getEntityType()));
    }

    /**
     * Linear search for the first kind with this type; when no kind matches it returns 0, so
     * unknown types fall back to the first registered layout.
     */
    public int indexOfType(int entityType) {
        for (int i = 0;i<types.size();i++) {
            if (entityType == types.get(i).entityType) {
                return i;
            }
        }

        return 0;
    }

}
