/*
 * A data-free local-game row with an isSign flag, starting false, and an id from its toString().
 */
package me.weltator.android.bean;

import me.weltator.android.framework.Entity;

public class LocalGameSignEntity extends Entity {

    public boolean isSign;

    public LocalGameSignEntity() {
        super(null);
        this.id = this.toString();
    }

    @Override
    public int getEntityType() {
        return ENTITY_TYPE_LOCAL_GAME_SIGN;
    }
}
