/*
 * Pairs a game comment, parsed as a nested CommentEntity from the "comment" submap, with its time
 * and the id from the "belongTo" key.
 */
package me.weltator.android.bean;

import me.weltator.android.framework.Entity;
import me.weltator.android.framework.DataMap;

public class GameCommentEntity extends Entity {

    /**
     * 游戏评论
     */
    public CommentEntity comment;

    /**
     * 评论时间
     */
    public long createTime;

    /**
     * 隶属的游戏ID
     */
    public String belongUserId;

    public GameCommentEntity(DataMap map) {
        super(map);

        this.comment = new CommentEntity(map.getSubMap("comment"));
        this.createTime = map.getLong("createTime");
        // belongUserId is filled from the "belongTo" key.
        this.belongUserId = map.getString("belongTo");
    }

    @Override
    public int getEntityType() {
        return ENTITY_TYPE_GAME_COMMENT;
    }
}
