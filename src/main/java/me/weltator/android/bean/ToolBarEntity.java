/*
 * Toolbar row tied to a PostEntity, copying that post's id so the row can be matched to its post.
 */
package me.weltator.android.bean;

import me.weltator.android.framework.Entity;

public class ToolBarEntity extends Entity {
    private PostEntity entity;
    public ToolBarEntity(PostEntity entity) {
        super(null);
        this.entity = entity;
        this.id = entity.id;
    }

    @Override
    public int getEntityType() {
        return ENTITY_TYPE_POST_COMMENT_TOOLBAR;
    }

    public PostEntity getEntity() {
        return entity;
    }

    /**
     * The entity must be non-null; id is re-copied on every set so it stays in step with the post.
     */
    public void setEntity(PostEntity entity) {
        this.entity = entity;
        this.id = entity.id;
    }

}
