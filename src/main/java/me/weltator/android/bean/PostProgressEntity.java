/*
 * Wraps a local file path and an upload progress fraction as a list row whose type reflects the
 * send state.
 */
package me.weltator.android.bean;

import me.weltator.android.framework.Entity;

public class PostProgressEntity extends Entity {

    public String postFilePath;
    public double progress;

    public PostProgressEntity(String postFilePath,
                              double progress) {
        super(null);
        this.postFilePath = postFilePath;
        this.progress = progress;
    }

    /**
     * A negative progress means failure, 0 up to below 1.0 means sending, and 1.0 or more means
     * sent; e.g. 0.4 gives ENTITY_TYPE_POST_PROGRESS.
     */
    @Override
    public int getEntityType() {
        // 失败 / 发送中 / 已发送
        return progress < 0 ?
               ENTITY_TYPE_POST_PROGRESS_ERROR :
               progress < 1.0 ?
               ENTITY_TYPE_POST_PROGRESS :
               ENTITY_TYPE_POST_PROGRESS_SUCCESS;
    }

}
