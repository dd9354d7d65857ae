/*
 * A comment-loading row holding a count and two cursor strings, none set here; it reports the same
 * entity type, 35, as LoadMoreCommentEntity.
 */
package me.weltator.android.bean;

import me.weltator.android.framework.Entity;

public class LoadTotalCommentEntity extends Entity {

    public int loadCount;

    public String currentNextCursor;

    public String loadNextCursor;

    public LoadTotalCommentEntity() {
        super(null);
        this.id = this.toString();
    }

    @Override
    public int getEntityType() {
        return 35;
    }
}
