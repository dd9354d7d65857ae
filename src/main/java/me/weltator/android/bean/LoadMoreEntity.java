/*
 * A data-free load-more row whose id comes from its own toString() result.
 */
package me.weltator.android.bean;

import me.weltator.android.framework.Entity;

public class LoadMoreEntity extends Entity {

    public LoadMoreEntity() {
        super(null);
        this.id = this.toString();
    }

    @Override
    public int getEntityType() {
        return ENTITY_TYPE_LOAD_MORE;
    }
}
