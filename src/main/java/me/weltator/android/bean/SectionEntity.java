/*
 * List header entity holding either a count or a title, depending on which constructor is used;
 * the other field keeps its default.
 */
package me.weltator.android.bean;

import me.weltator.android.framework.Entity;

public class SectionEntity extends Entity {
    public int count;
    public String title;

    public SectionEntity(int count) {
        super(null);
        this.count = count;
    }

    public SectionEntity(String title) {
        super(null);
        this.title = title;
    }

    @Override
    public int getEntityType() {
        return ENTITY_TYPE_SECTION;
    }
}
