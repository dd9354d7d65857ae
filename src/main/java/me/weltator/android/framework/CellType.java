/*
 * Holds one registered cell kind: the entity type code it serves, the layout to inflate and the
 * owning adapter.
 */
package me.weltator.android.framework;

class CellType {

    public int entityType;
    public int layoutRes;
    final EntityAdapter adapter;

    public CellType(EntityAdapter adapter, int entityType, int layoutRes){
        this.adapter = adapter;
        this.entityType = entityType;
        this.layoutRes = layoutRes;
    }
}
