/*
 * Pairs a game post, parsed as a nested PostEntity from the "post" submap, with its time and the
 * id read from "belongTo" into belongUserId.
 */
package me.weltator.android.bean;

import me.weltator.android.framework.Entity;
import me.weltator.android.framework.DataMap;

public class GamePostEntity extends Entity {

    /**
     * 游戏帖子
     */
    public PostEntity post;

    /**
     * 发帖时间
     */
    public long createTime;

    /**
     * 隶属的游戏ID
     */
    public String belongUserId;

    public GamePostEntity(DataMap map) {
        super(map);

        this.post = new PostEntity(map.getSubMap("post"));
        this.createTime = map.getLong("createTime");
        this.belongUserId = map.getString("belongTo");
    }

    /**
     * Reports ENTITY_TYPE_GAME_POST whatever the wrapped post's own type is.
     */
    @Override
    public int getEntityType() {
        return ENTITY_TYPE_GAME_POST;
    }
}
