/*
 * Topic tag parsed from a DataMap's "name" key; a null map leaves name null and still yields a tag
 * row.
 */
package me.weltator.android.bean;

import me.weltator.android.framework.DataMap;
import me.weltator.android.framework.Entity;

public class TagEntity extends Entity {

    public String name;

    public TagEntity(DataMap map) {
        super(map);
        if (map != null) {
            name = map.getString("name");
        }
    }

    @Override
    public int getEntityType() {
        return ENTITY_TYPE_TAG;
    }
}
