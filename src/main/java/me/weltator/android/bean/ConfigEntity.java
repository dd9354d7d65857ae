/*
 * Reads app upgrade settings from a DataMap: minimum and maximum version codes plus the new
 * package link, title and text for an upgrade prompt.
 */
package me.weltator.android.bean;

import me.weltator.android.framework.Entity;
import me.weltator.android.framework.DataMap;

public class ConfigEntity extends Entity {

    public int minVersion;

    public int maxVersion;

    public String upgradUrl;

    public String upgradeTitle;

    public String upgradeContent;

    public ConfigEntity(DataMap map) {
        super(map);

        // The version codes arrive as strings and are parsed here; a missing key leaves the field
        // 0, and a non-numeric value makes Integer.parseInt throw NumberFormatException.
        if (map.containsKey("android_min_version_code")) {
            this.minVersion = Integer.parseInt(map.getString("android_min_version_code"));
        }
        if (map.containsKey("android_max_version_code")) {
            this.maxVersion = Integer.parseInt(map.getString("android_max_version_code"));
        }

        this.upgradUrl = map.getString("android_new_apk");
        this.upgradeTitle = map.getString("upgrade_title");
        this.upgradeContent = map.getString("upgrade_content");
    }

    @Override
    public int getEntityType() {
        return ENTITY_TYPE_CONFIG;
    }
}
