/*
 * Builds a comment from a DataMap: its text, its time, its author as a nested UserEntity, and any
 * users mentioned in it.
 */
package me.weltator.android.bean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.weltator.android.framework.Entity;
import me.weltator.android.framework.DataMap;

public class CommentEntity extends Entity {

    /**
     * 评论内容
     */
    public String content;

    /**
     * 评论时间
     */
    public long createTime;

    /**
     * 创建者
     */
    public UserEntity user;

    /**
     * 评论中艾特的用户
     */
    public List<UserEntity> ats;

    public CommentEntity(DataMap map) {
        super(map);

        this.content = map.getString("content");
        this.createTime = map.getLong("createTime");
        this.user = new UserEntity(map.getSubMap("user"));
        // ats stays null when the "at" key is absent, but becomes an empty list when the key
        // exists with no list value, so callers must handle both cases.
        if (map.containsKey("at")) {
            List<Map<String, Object>> atUsersMap = map.getMapList("at");
            ats = new ArrayList<>();
            if (atUsersMap != null)
                for (Map<String, Object> atMap : atUsersMap) {
                    ats.add(new UserEntity(new DataMap(atMap)));
                }
        }
    }

    @Override
    public int getEntityType() {
        return ENTITY_TYPE_GAME_TIEMR_SHAFT_COMMENT;
    }
}
