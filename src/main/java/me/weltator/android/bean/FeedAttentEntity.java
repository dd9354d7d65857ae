/*
 * Holds one feed item about a user's game record, read from a DataMap, and turns that record's
 * status into a display label.
 */
package me.weltator.android.bean;

import me.weltator.android.framework.Entity;
import me.weltator.android.framework.DataMap;

public class FeedAttentEntity extends Entity {

    /**
     * 动态类型
     */
    public int type;

    /**
     * 玩过的游戏记录
     */
    public UserGameEntity userGame;

    /**
     * 创建时间
     */
    public long createTime;

    /**
     * Uses userGame.type, not this entity's own type field: 1, 0 and 2 give "正在玩", "想玩" and "玩过了",
     * and any other value gives an empty string.
     */
    public String getTypeDesc() {
        String desc = "";

        switch (userGame.type) {
            case 1:
                desc = "正在玩";
                break;
            case 0:
                desc = "想玩";
                break;
            case 2:
                desc = "玩过了";
                break;
        }

        return desc;
    }

    public FeedAttentEntity(DataMap map) {
        super(map);

        this.type = map.getInt("type");
        this.userGame = new UserGameEntity(map.getSubMap("userGame"));
        this.createTime = map.getLong("createTime");

    }

    @Override
    public int getEntityType() {
        return ENTITY_TYPE_ATTENT;
    }
}
