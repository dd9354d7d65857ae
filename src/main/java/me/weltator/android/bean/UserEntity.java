/*
 * Builds a user profile from a DataMap: identity, third-party account ids and names, counters,
 * follow state, and optional lists of recent and shared games. Several wire keys differ from the
 * field names, so the constructor is the guide to the data format. getEntityType lets the flag
 * field override the row type, and toString prints a short profile summary.
 */
package me.weltator.android.bean;

import com.google.common.base.MoreObjects;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.weltator.android.framework.DataMap;
import me.weltator.android.framework.Entity;
import me.weltator.android.util.StringUtil;

public class UserEntity extends Entity implements Serializable {

    public long createTime;
    public String avatar;
    public String nickName;
    public int gender;
    public long birthday;
    public String accountType;
    public String doubanId;
    public String doubanName;
    public String weiboId;
    public String weiboName;
    public String wechatOpenId;
    public String wechatName;

    public int flag;// 扩展字段，用于显示其他view
    public String description;

    public int followerCount;// 粉丝数
    public int followingCount;// 关注数
    public int attentGameCount;// 关注的游戏数
    public int postCount;// 主题数
    public int commentCount;// 回复数
    public int sameGameCount;// 共同游戏数
    public int votedCount;// 被赞数
    public boolean followi;
    public boolean ifollow;
    public String hint;
    public int wantPlayCount, isPlayingCount, hasPlayedCount;

    public List<GameEntity> recentGames;
    public List<GameEntity> sameGames;

    /**
     * Any positive flag is returned as the row type in place of ENTITY_TYPE_USER; 0 or a negative
     * flag keeps the default.
     */
    @Override
    public int getEntityType() {
        return (flag > 0) ? flag : ENTITY_TYPE_USER;
    }

    public UserEntity() {
        super(null);
    }

    /**
     * Convenience for raw maps: wraps the map in a DataMap and runs the main constructor.
     */
    public UserEntity(Map<String, Object> data) {
        this(new DataMap(data));
    }

    public UserEntity(DataMap map) {
        super(map);

        this.createTime = map.getLong("createTime");
        this.avatar = map.getString("avatar");

        this.nickName = map.getString("nickName");
        if (this.nickName == null) {
            // 部分数据中 nickName 的 key 是 name
            this.nickName = map.getString("name");
        }

        this.gender = map.getInt("gender");
        this.birthday = map.getLong("birthday");

        this.followerCount = map.getInt("followerCount");
        this.description = map.getString("description");

        // "follow" fills ifollow here, while "followed" fills followi below; the two are separate
        // keys.
        this.ifollow = map.getBoolean("follow");
        this.followingCount = map.getInt("followingCount");

        this.attentGameCount = map.getInt("attentGameCount");
        this.postCount = map.getInt("postCount");
        this.commentCount = map.getInt("commentCount");
        // Stored under the key "sameCount", not "sameGameCount".
        this.sameGameCount = map.getInt("sameCount");
        this.followi = map.getBoolean("followed");
        this.votedCount = map.getInt("votedCount");

        // The want, playing and played counts come from the keys "wanna", "playing" and "played".
        this.wantPlayCount = map.getInt("wanna");
        this.isPlayingCount = map.getInt("playing");
        this.hasPlayedCount = map.getInt("played");

        List<Map<String, Object>> list = map.getMapList("recentGames");
        // recentGames and sameGames stay null when their keys are absent rather than becoming
        // empty lists, so callers must check for null.
        if (list != null) {
            this.recentGames = new ArrayList<>(list.size());
            for (Map<String, Object> m : list) {
                this.recentGames.add(new GameEntity(new DataMap(m)));
            }
        }

        list = map.getMapList("sameGames");
        if (list != null) {
            this.sameGames = new ArrayList<>(list.size());
            for (Map<String, Object> m : list) {
                this.sameGames.add(new GameEntity(new DataMap(m)));
            }
        }

        // uid
        if (id == null) {
            // When super(map) has left id null, the "uid" key supplies the user id instead.
            id = map.getString("uid");
        }

        // 三方信息
        this.doubanName = map.getString("doubanName");
        this.doubanId = map.getString("doubanId");
        this.weiboName = map.getString("weiboName");
        this.weiboId = map.getString("weiboId");
        this.wechatOpenId = map.getString("wechatOpenId");
        this.wechatName = map.getString("wechatName");
        this.accountType = map.getString("accountType");
    }

    public String getNickNameAsShort(int length) {
        // Delegates to StringUtil; the nickname is passed as is, including null.
        return StringUtil.INSTANCE.shorten(nickName, length);
    }

    @Override
    public String toString() {
        // Guava's toStringHelper prints only nickname, avatar, gender, birthday and description;
        // counters and account ids are left out.
        return MoreObjects.toStringHelper(this)
                .add("nickName", nickName)
                .add("avatar", avatar)
                .add("gender", gender)
                .add("birthday", birthday)
                .add("description", description)
                .toString();
    }
}
