/*
 * Groups several game records of one author into a single feed item read from a DataMap, with a
 * status label taken from the first record.
 */
package me.weltator.android.bean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.weltator.android.framework.Entity;
import me.weltator.android.framework.DataMap;

public class FeedBatchAttendsEntity extends Entity {

    /**
     * 动态类型
     */
    public int type;

    /**
     * 用户群玩过的游戏记录
     */
    public List<UserGameEntity> userGames;

    /**
     * 用户
     */
    public UserEntity user;

    /**
     * 创建时间
     */
    public long createTime;

    /**
     * 用游标显示批量动态
     */
    public int nextCursor;

    /**
     * Labels the batch from userGames.get(0) alone, mapping 1, 0 and 2 as the other feed entities
     * do and anything else to ""; an empty userGames list makes get(0) throw
     * IndexOutOfBoundsException.
     */
    public String getTypeDesc() {
        String desc = "";

        switch (userGames.get(0).type) {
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

    public FeedBatchAttendsEntity(DataMap map) {
        super(map);

        this.type = map.getInt("type");
        List<Map<String, Object>> userGamesMap = map.getMapList("userGames");

        userGames = new ArrayList<>();

        // The "userGames" list is iterated without a null check, so the key must hold a list; the
        // user comes from the "author" key, and nextCursor is not read here.
        for (Map<String, Object> userGameMap : userGamesMap) {
            UserGameEntity entity = new UserGameEntity(new DataMap(userGameMap));
            userGames.add(entity);
        }
        this.user = new UserEntity(map.getSubMap("author"));
        this.createTime = map.getLong("createTime");

    }

    @Override
    public int getEntityType() {
        return ENTITY_TYPE_BATCH_ATTENTS;
    }
}
