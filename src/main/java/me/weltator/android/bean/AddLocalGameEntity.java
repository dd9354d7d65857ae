/*
 * A data-free list row for adding a local game, with an id taken from its own toString().
 */
package me.weltator.android.bean;

import me.weltator.android.framework.Entity;

public class AddLocalGameEntity extends Entity {

    public AddLocalGameEntity() {
        super(null);
        this.id = this.toString();
    }

    @Override
    public int getEntityType() {
        return ENTITY_TYPE_ADD_LOCAL_GAME;
    }
}
