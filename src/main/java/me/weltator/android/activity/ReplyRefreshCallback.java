/*
 * Handles the response of ReplyAdapter.loadPosts. It parses the returned replies, drops the one
 * matching skipId, and splices the rest into the adapter at the position of the entity carrying
 * skipId. The same config minVersion check as ReplyPageCallback can stop it early. nextCursor and
 * hasNext are not read. Every listener call passes false, and a response without the list block
 * returns without calling the listener.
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
import me.weltator.android.framework.ChangeListener;
import me.weltator.android.framework.DataMap;
import me.weltator.android.framework.Entity;
import me.weltator.android.framework.ResponseCallback;
import me.weltator.android.net.error.Meta;

class ReplyRefreshCallback implements ResponseCallback {
    private final ChangeListener callback;
    final ReplyAdapter adapter;
    private final String skipId;

    ReplyRefreshCallback(ReplyAdapter adapter, ChangeListener callback, String skipId) {
        this.adapter = adapter;
        this.callback = callback;
        this.skipId = skipId;
    }

    @Override
    public void onSuccess(DataMap data) {
        if (data.containsKey("config")) {
            ConfigEntity config = new ConfigEntity(data.getSubMap("config"));
            try {
                PackageInfo packageInfo = MyApplication.appContext.getPackageManager().getPackageInfo(MyApplication.appContext.getPackageName(), 0);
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
            DataMap subMap = data.getSubMap(this.adapter.listKey);
            if (subMap.containsKey("list")) {
                // i is reused both for scanning parsed lists and for the position search below.
                int i = 0;
                List<Map<String, Object>> values = subMap.getMapList("list");
                List<Entity> entities = new ArrayList(values.size());
                for (Map<String, Object> map : values) {
                    List<Entity> list = this.adapter.parseEntityList(new DataMap((Map) map));
                    if (list == null) {
                        Entity entity = this.adapter.parseEntity(new DataMap((Map) map));
                        // For a single entity, only the one whose id equals skipId is left out.
                        if (!(entity == null || entity.id.equals(this.skipId))) {
                            entities.add(entity);
                        }
                    } else {
                        // Copying stops at the first id equal to skipId, so everything after it in
                        // that list is dropped too. For example, [a, b, skip, c] adds only a and
                        // b. Every id must be non-null for equals.
                        for (i = 0; i < list.size() && !list.get(i).id.equals(this.skipId); i++) {
                            entities.add(list.get(i));
                        }
                    }
                }
                if (entities != null) {
                    // insert the loaded replies where the entity with skipId sits
                    i = 0;
                    // When no adapter entity has skipId, nothing is inserted and the parsed
                    // replies are discarded.
                    while (i < this.adapter.entities.size()) {
                        Log.d("debug", new StringBuilder(String.valueOf(this.adapter.entities.get(i))).append(" --- ").append(this.adapter.entities.get(i).id).toString());
                        if (this.adapter.entities.get(i).id.equals(this.skipId)) {
                            // ReplyAdapter.addEntitiesAt marks each reply level 1 and requires
                            // every entity to be a PostEntity.
                            this.adapter.addEntitiesAt(entities, i);
                            break;
                        }
                        i++;
                    }
                }
                // For a load-more row, this listener is LoadMoreCommentCallback, which then
                // removes the row and scrolls to the end.
                if (this.callback != null) {
                    this.callback.onChanged(false);
                }
            }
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
