/*
 * Holds one entry of a game status timeline read from a DataMap: which parts changed (status,
 * comment, rating), whether it is first or last, the underlying game record and a time.
 * getTypeDesc turns that record's status into a label.
 */
package me.weltator.android.bean;

import me.weltator.android.framework.Entity;
import me.weltator.android.framework.DataMap;

public class GameStatusEntity extends Entity {

    /**
     * 游戏状态动态所属类型
     */
    public String type;

    /**
     * 在游戏状态是否改变
     */
    public boolean isStatusChanged;

    /**
     * 评论是否改变
     */
    public boolean isCommentChanged;

    /**
     * 评分是否改变
     */
    public boolean isRatingChanged;

    /**
     * 是否为第一条
     */
    public boolean isFirst;

    /**
     * 是否为最后一条
     */
    public boolean isLast;

    /**
     * 用户玩过的游戏记录
     */
    public UserGameEntity userGame;

    /**
     * 创建时间
     */
    public long createTime;

    /**
     * 隶属的游戏ID
     */
    public String belongUserId;

    /**
     * Switches on userGame.type rather than the String type field: 1, 0 and 2 give "正在玩", "想玩" and
     * "玩过了", and any other value leaves "".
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

    public GameStatusEntity(DataMap map) {
        super(map);

        // Map keys drop the "is" prefix: "statusChanged", "commentChanged", "ratingChanged",
        // "first" and "last" fill the matching boolean fields.
        this.type = map.getString("type");
        this.isStatusChanged = map.getBoolean("statusChanged");
        this.isCommentChanged = map.getBoolean("commentChanged");
        this.isRatingChanged = map.getBoolean("ratingChanged");
        this.isFirst = map.getBoolean("first");
        this.isLast = map.getBoolean("last");
        this.userGame = new UserGameEntity(map.getSubMap("userGame"));
        this.createTime = map.getLong("createTime");
        this.belongUserId = map.getString("belongTo");
    }

    @Override
    public int getEntityType() {
        return ENTITY_TYPE_GAME_STATUS;
    }
}
