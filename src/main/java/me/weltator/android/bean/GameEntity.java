/*
 * Holds a game's full record, either empty from the no-argument constructor or filled from a
 * DataMap. The map constructor copies scalar fields directly, turns the "images" string list and
 * the "tags" name maps into string lists, and wraps each entry of six map lists in CategoryEntity.
 * Missing lists become empty lists except recentUsers, which stays null without its key.
 * localIcon, flag, newPostCount and newUserCount are not set by either constructor.
 */
package me.weltator.android.bean;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.weltator.android.framework.Entity;
import me.weltator.android.framework.DataMap;

public class GameEntity extends Entity {

    /**
     * 英文名称
     */
    public String ename;

    /**
     * 别名
     */
    public String alias;

    /**
     * 游戏描述
     */
    public String desc;

    /**
     * 详细描述
     */
    public String descLong;

    /**
     * 游戏截图
     */
    public ArrayList<String> images;

    /**
     * 游戏名称
     */
    public String name;

    /**
     * 图标
     */
    public String icon;

    /**
     * 用户人数
     */
    public int userCount;

    /**
     * 评分人数
     */
    public int ratedUserCount;

    /**
     * 帖子数量
     */
    public int postCount;

    /**
     * Android游戏的包名
     */
    public String packageName;

    /**
     * 官网下载地址
     */
    public String website;

    /**
     * 评分
     */
    public float rating;

    /**
     * 游戏评分
     */
    public float ratingValue;

    /**
     * 标签
     */
    public List<String> tags;

    /**
     * 分类
     */
    public List<CategoryEntity> categories;

    /**
     * 流派
     */
    public List<CategoryEntity> genres;

    /**
     * 支持的平台
     */
    public List<CategoryEntity> platforms;

    /**
     * 玩家人数
     */
    public List<CategoryEntity> playerNumbers;

    /**
     * 视角
     */
    public List<CategoryEntity> viewPorts;

    /**
     * 题材
     */
    public List<CategoryEntity> themes;

    /**
     * 最近访问用户
     */
    public List<UserEntity> recentUsers;

    /**
     * 发售日期
     */
    public long onlineDate;

    /**
     * 开发商
     */
    public String developer;

    /**
     * 大小
     */
    public long size;

    /**
     * 游戏运行版本
     */
    public String version;

    /**
     * 游戏硬件需求
     */
    public String need;

    /**
     * 本地应用Icon
     */
    public Drawable localIcon;

    /**
     * 用户游戏状态标记
     */
    public int flag;

    /**
     * 本地管理中游戏对应的Bitmap对象
     */
    public Bitmap refBitmap;

    public int newPostCount;

    public int newUserCount;

    /**
     * Leaves every field at its default, so all lists are null until a caller fills them.
     */
    public GameEntity() {
        super(null);
    }

    /**
     * The map must be non-null, since fields are read from it right after super(map).
     */
    public GameEntity(DataMap map) {
        super(map);

        this.ename = map.getString("ename");
        this.alias = map.getString("alias");
        this.desc = map.getString("desc");
        this.descLong = map.getString("descLong");

        // An ArrayList result is kept as the same instance, any other list is copied into a new
        // ArrayList, and null becomes an empty list, so images is never null after this
        // constructor.
        List<String> imageList = map.getStringList("images");
        if (imageList instanceof ArrayList) {
            this.images = (ArrayList<String>) imageList;
        } else if (imageList != null) {
            this.images = new ArrayList<String>(imageList);
        } else {
            this.images = new ArrayList<String>();
        }

        this.name = map.getString("name");
        this.icon = map.getString("icon");
        this.userCount = map.getInt("userCount");
        this.ratedUserCount = map.getInt("ratedUserCount");
        this.postCount = map.getInt("postCount");
        this.packageName = map.getString("packageName");
        this.website = map.getString("website");
        this.rating = map.getFloat("rating");
        this.ratingValue = map.getFloat("ratingValue");

        // Each tag is a map whose "name" value is cast to String; a non-string name throws
        // ClassCastException, and a map without "name" adds null.
        List<Map<String, Object>> tagMapList = map.getMapList("tags");
        if (tagMapList != null) {
            this.tags = new ArrayList<>(tagMapList.size());
            for (Map<String, Object> tagMap : tagMapList) {
                this.tags.add((String) tagMap.get("name"));
            }
        } else {
            this.tags = new ArrayList<String>(0);
        }

        // This block and the five after it share one pattern: each map becomes a CategoryEntity
        // through its own DataMap, and a null list gives an empty list sized 0. Keys differ from
        // field names here: "category" fills categories, "numbers" fills playerNumbers and "views"
        // fills viewPorts.
        List<Map<String, Object>> categoryMapList = map.getMapList("category");
        if (categoryMapList != null) {
            this.categories = new ArrayList<>(categoryMapList.size());
            for (Map<String, Object> categoryMap : categoryMapList) {
                this.categories.add(new CategoryEntity(new DataMap(categoryMap)));
            }
        } else {
            this.categories = new ArrayList<CategoryEntity>(0);
        }

        List<Map<String, Object>> genreMapList = map.getMapList("genres");
        if (genreMapList != null) {
            this.genres = new ArrayList<>(genreMapList.size());
            for (Map<String, Object> genreMap : genreMapList) {
                this.genres.add(new CategoryEntity(new DataMap(genreMap)));
            }
        } else {
            this.genres = new ArrayList<CategoryEntity>(0);
        }

        List<Map<String, Object>> platformMapList = map.getMapList("platforms");
        if (platformMapList != null) {
            this.platforms = new ArrayList<>(platformMapList.size());
            for (Map<String, Object> platformMap : platformMapList) {
                this.platforms.add(new CategoryEntity(new DataMap(platformMap)));
            }
        } else {
            this.platforms = new ArrayList<CategoryEntity>(0);
        }

        List<Map<String, Object>> numberMapList = map.getMapList("numbers");
        if (numberMapList != null) {
            this.playerNumbers = new ArrayList<>(numberMapList.size());
            for (Map<String, Object> numberMap : numberMapList) {
                this.playerNumbers.add(new CategoryEntity(new DataMap(numberMap)));
            }
        } else {
            this.playerNumbers = new ArrayList<CategoryEntity>(0);
        }

        List<Map<String, Object>> viewMapList = map.getMapList("views");
        if (viewMapList != null) {
            this.viewPorts = new ArrayList<>(viewMapList.size());
            for (Map<String, Object> viewMap : viewMapList) {
                this.viewPorts.add(new CategoryEntity(new DataMap(viewMap)));
            }
        } else {
            this.viewPorts = new ArrayList<CategoryEntity>(0);
        }

        List<Map<String, Object>> themeMapList = map.getMapList("themes");
        if (themeMapList != null) {
            this.themes = new ArrayList<>(themeMapList.size());
            for (Map<String, Object> themeMap : themeMapList) {
                this.themes.add(new CategoryEntity(new DataMap(themeMap)));
            }
        } else {
            this.themes = new ArrayList<CategoryEntity>(0);
        }

        // Unlike the lists above, recentUsers stays null when the key is absent and is empty when
        // the key has no list value.
        if (map.containsKey("recentUsers")) {
            List<Map<String, Object>> recentUsersMap = map.getMapList("recentUsers");
            recentUsers = new ArrayList<>();
            if (recentUsersMap != null)
                for (Map<String, Object> atMap : recentUsersMap) {
                    recentUsers.add(new UserEntity(new DataMap(atMap)));
                }
        }

        this.onlineDate = map.getLong("onlineDate");
        this.developer = map.getString("developer");
        // size is read with getInt and widened to long, so it holds at most Integer.MAX_VALUE.
        this.size = map.getInt("size");
        this.version = map.getString("version");
        this.need = map.getString("need");

        // A "bitmap" object in the map is cast to Bitmap; anything else stored there throws
        // ClassCastException, and without it refBitmap stays null.
        if (map.getObject("bitmap") != null) {
            this.refBitmap = (Bitmap) map.getObject("bitmap");
        }
    }

    @Override
    public int getEntityType() {
        return ENTITY_TYPE_GAME;
    }

    /**
     * Returns the Bitmap from the map's "bitmap" entry, or null when none was given or the
     * no-argument constructor was used.
     */
    public Bitmap getBitmap() {
        return this.refBitmap;
    }
}
