/*
 * A load-more-comments row bound to one PostEntity, whose id it reuses; the post must be non-null
 * because its id is read here.
 */
package me.weltator.android.bean;

import me.weltator.android.framework.Entity;

public class LoadMoreCommentEntity extends Entity {
    private PostEntity entity;

    public LoadMoreCommentEntity(PostEntity entity) {
        super(null);
        this.entity = entity;
        this.id = entity.id;
    }

    @Override
    public int getEntityType() {
        return 35;
    }

    public PostEntity getEntity() {
        return entity;
    }
}
