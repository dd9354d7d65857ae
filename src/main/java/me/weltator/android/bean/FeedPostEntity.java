/*
 * Wraps a subscribed post from the DataMap's "post" submap with its time, and reports the wrapped
 * post's entity type as its own.
 */
package me.weltator.android.bean;

import me.weltator.android.framework.Entity;
import me.weltator.android.framework.DataMap;

public class FeedPostEntity extends Entity {

    /**
     * 订阅的帖子内容
     */
    public PostEntity post;

    /**
     * 发帖时间
     */
    public long createTime;

    public FeedPostEntity(DataMap map) {
        super(map);

        this.post = new PostEntity(map.getSubMap("post"));
        this.createTime = map.getLong("createTime");
    }

    @Override
    public int getEntityType() {
        return post.getEntityType();
    }
}
