/*
 * A placeholder row that carries only a caller-given title and a fixed ENTITY_TYPE_PLACEHOLDER
 * type.
 */
package me.weltator.android.bean;

import me.weltator.android.framework.Entity;

public class PlaceHolderEntity extends Entity {

    public String title;

    public PlaceHolderEntity(String title) {
        super(null);
        this.title = title;
    }

    @Override
    public int getEntityType() {
        return ENTITY_TYPE_PLACEHOLDER;
    }
}
