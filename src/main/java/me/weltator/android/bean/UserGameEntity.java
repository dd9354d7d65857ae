/*
 * Represents one user's record for a game: want, playing or played state, rating, short comment,
 * vote and reply counts, recent voters, recent status strings and tags. The constructor always
 * builds game and user from their sub-maps. The getters turn type and rating into display text.
 */
package me.weltator.android.bean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.weltator.android.framework.DataMap;
import me.weltator.android.framework.Entity;

public class UserGameEntity extends Entity {

    public long createTime;          //创建时间
    public GameEntity game;          //相关游戏
    public UserEntity user;          //相关用户
    public int type;                  //游戏类型 有3种 0 想玩  1 在玩  2 玩过
    public float rating;               //分数
    public String comment;           //短评
    public int votedCount;
    public int replyCount;

    public boolean ivote;
    public List<UserEntity> votes;// 最近支持过的人
    public List<String> recentStatus;// 最近状态
    public List<String> tags;

    public UserGameEntity() {
        super(null);

    }

    public UserGameEntity(DataMap map) {
        super(map);

        this.createTime = map.getLong("createTime");
        this.rating = map.getFloat("rating");
        this.type = map.getInt("type");

        // Both game and user are constructed unconditionally from getSubMap, whether or not those
        // keys are present.
        this.game = new GameEntity(map.getSubMap("game"));

        this.user = new UserEntity(map.getSubMap("user"));

        this.comment = map.getString("comment");

        this.votedCount = map.getInt("votedCount");
        this.replyCount = map.getInt("replyCount");

        // ivote stays false when the key is absent.
        if (map.containsKey("ivote")) {
            this.ivote = map.getBoolean("ivote");
        }

        if (map.containsKey("votes")) {
            List<Map<String, Object>> list = map.getMapList("votes");
            // votes is null without the key, and an empty list when the key is present but holds
            // no list.
            this.votes = new ArrayList<UserEntity>();
            if (list != null) {
                for (Map<String, Object> m : list) {
                    this.votes.add(new UserEntity(new DataMap(m)));
                }
            }
        }

        if (map.containsKey("recentStatus")) {
            this.recentStatus = map.getStringList("recentStatus");
        }

        // tags is never null; each entry's "name" value is cast directly to String.
        List<Map<String, Object>> list = map.getMapList("tags");
        if (list != null) {
            this.tags = new ArrayList<>(list.size());
            for (Map<String, Object> m : list) {
                tags.add((String) m.get("name"));
            }
        } else {
            this.tags = new ArrayList<>(0);
        }

    }

    @Override
    public int getEntityType() {
        return ENTITY_TYPE_USER_GAME;
    }

    /**
     * Short labels for types 0, 1 and 2; any other type gives an empty string.
     */
    public String getTypeStr() {
        String str = "";
        if (type == 0) {
            str = "想玩";
        } else if (type == 1) {
            str = "在玩";
        } else if (type == 2) {
            str = "玩过";
        }

        return str;
    }

    /**
     * Same type mapping as getTypeStr but with longer wording; other types also give an empty
     * string.
     */
    public String getTypeDesc() {
        String str = "";
        if (type == 0) {
            str = "想玩";
        } else if (type == 1) {
            str = "正在玩";
        } else if (type == 2) {
            str = "玩过了";
        }

        return str;
    }

    /**
     * One star per started point, since the loop runs while i < rating. Example: 3.5 gives four
     * stars, 3.0 gives three, and 0 or a negative rating gives an empty string.
     */
    public String getStar() {
        String str = "";
        for (int i = 0; i < rating; i++) {
            str += "★";
        }
        return str;
    }
}
