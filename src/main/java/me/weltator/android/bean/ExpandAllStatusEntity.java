/*
 * A list row tied to a FeedBatchAttendsEntity, which it exposes through getEntity; its two
 * counters are not set here and start at 0.
 */
package me.weltator.android.bean;

import me.weltator.android.framework.Entity;

public class ExpandAllStatusEntity extends Entity {
    private FeedBatchAttendsEntity entity;
    protected int expandCount;
    protected int hasShowStatusCount;

    public ExpandAllStatusEntity(FeedBatchAttendsEntity entity) {
        super(null);
        this.entity = entity;
    }

    public FeedBatchAttendsEntity getEntity() {
        return entity;
    }

    @Override
    public int getEntityType() {
        return ENTITY_TYPE_EXPAND_ALL_STATUS;
    }
}
