/*
 * Turns one page response of the reply list into adapter entities and reports the outcome to a
 * ChangeListener. A config block whose minVersion is above the installed versionCode stops
 * processing with onChanged(false). Otherwise the block under the adapter's listKey moves
 * nextCursor, is parsed item by item and added, asking for replacement when the request had no
 * cursor. The listener receives hasNext, so false covers both the end of the list and a failure.
 */
package me.weltator.android.activity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.weltator.android.MyApplication;
import me.weltator.android.bean.ConfigEntity;
import me.weltator.android.bean.PostEntity;
import me.weltator.android.framework.ChangeListener;
import me.weltator.android.framework.DataMap;
import me.weltator.android.framework.Entity;
import me.weltator.android.framework.ResponseCallback;
import me.weltator.android.net.error.Meta;

class ReplyPageCallback implements ResponseCallback {
    private final ChangeListener callback;
    final ReplyAdapter adapter;
    private final String cursor;

    ReplyPageCallback(ReplyAdapter adapter, ChangeListener callback, String cursor) {
        this.adapter = adapter;
        this.callback = callback;
        this.cursor = cursor;
    }

    @Override
    public void onSuccess(DataMap data) {
        if (data.containsKey("config")) {
            ConfigEntity config = new ConfigEntity(data.getSubMap("config"));
            try {
                PackageInfo packageInfo = MyApplication.appContext.getPackageManager().getPackageInfo(MyApplication.appContext.getPackageName(), 0);
                // If the package info cannot be found, the stack trace is printed and the page is
                // processed as usual.
                if (packageInfo.versionCode < config.minVersion) {
                    if (this.callback != null) {
                        this.callback.onChanged(false);
                    }
                    return;
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        if (data.containsKey(this.adapter.listKey) && data.getObject(this.adapter.listKey) != null) {
            boolean hasNext;
            DataMap subMap = data.getSubMap(this.adapter.listKey);
            if (subMap.containsKey("nextCursor")) {
                this.adapter.nextCursor = (String) subMap.getObject("nextCursor");
            }
            // nextCursor is taken when present but forced to null when hasNext is missing or
            // false. For example, nextCursor "c2" with hasNext false leaves nextCursor null.
            if (subMap.containsKey("hasNext")) {
                hasNext = subMap.getBoolean("hasNext");
            } else {
                hasNext = false;
            }
            if (!hasNext) {
                this.adapter.nextCursor = null;
            }
            if (subMap.containsKey("list")) {
                List<Map<String, Object>> values = subMap.getMapList("list");
                List<Entity> entities = new ArrayList(values.size());
                for (Map<String, Object> map : values) {
                    // Each item may expand to a list, which is used whole. When it does not, it is
                    // parsed as one entity, and null entities are dropped.
                    List<Entity> list = this.adapter.parseEntityList(new DataMap((Map) map));
                    if (list == null) {
                        Entity entity = this.adapter.parseEntity(new DataMap((Map) map));
                        if (entity != null) {
                            entities.add(entity);
                        }
                    } else {
                        entities.addAll(list);
                    }
                }
                if (entities != null) {
                    // A null cursor asks for replacement, but ReplyAdapter honours that flag only
                    // for section lists.
                    this.adapter.addEntities(entities, this.cursor == null);
                    if (entities.size() > 0) {
                        // commentCount comes from the last parsed entity, which must be a
                        // PostEntity or the cast throws.
                        this.adapter.activity.commentCount = ((PostEntity) entities.get(entities.size() - 1)).number;
                    }
                }
                // The listener runs before the load-more row is appended to the activity's
                // adapter.
                if (this.callback != null) {
                    this.callback.onChanged(hasNext);
                }
                if (hasNext) {
                    this.adapter.activity.adapter.addLoadMore();
                    return;
                }
                return;
            }
        }
        // Reached when the listKey block is absent or null or has no list. The listener treats
        // this the same as the end of the list.
        if (this.callback != null) {
            this.callback.onChanged(false);
        }
    }

    @Override
    public void onError(Meta meta) {
        Log.w("TimelineDataSource", new StringBuilder("load data failed ").append(meta).toString());
        if (this.callback != null) {
            this.callback.onChanged(false);
        }
    }
}
