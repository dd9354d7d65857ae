/*
 * Holds one discover-page item read field by field from a DataMap: display texts and images, a
 * numeric type, a creation time, a target objectId and the platforms it lists.
 */
package me.weltator.android.bean;

import java.util.List;

import me.weltator.android.framework.Entity;
import me.weltator.android.framework.DataMap;

public class DiscoverEntity extends Entity {

    public String icon;

    public String title;

    public String banner;

    public int type;

    public long createTime;

    public String objectId;

    public List<String> platforms;

    public DiscoverEntity(DataMap map) {
        super(map);

        // type is kept as the raw int from the map; getEntityType ignores it and reports
        // ENTITY_TYPE_DISCOVER.
        this.type = map.getInt("type");
        this.icon = map.getString("icon");
        this.title = map.getString("title");
        this.banner = map.getString("banner");
        this.createTime = map.getLong("createTime");
        this.objectId = map.getString("objectId");
        this.platforms = map.getStringList("platforms");
    }

    @Override
    public int getEntityType() {
        return ENTITY_TYPE_DISCOVER;
    }
}
