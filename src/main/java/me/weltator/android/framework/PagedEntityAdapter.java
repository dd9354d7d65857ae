/*
 * Loads a list from an API path one page at a time using a cursor, turns each returned item map
 * into entities, and keeps them in the inherited entities list the adapter displays. load asks for
 * the first page with a null cursor, which replaces current entities. loadMore passes the stored
 * nextCursor, and the loading flag stops a second request while one is pending. requestPage serves
 * both: it reads nextCursor and hasNext from the response, trims load-more rows on the last page,
 * and parses items before calling addEntities. Subclasses supply configureRequest and parseEntity,
 * and may override getCachePath, parseEntityList and initList.
 */
package me.weltator.android.framework;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.weltator.android.MyApplication;
import me.weltator.android.bean.ConfigEntity;
import me.weltator.android.net.error.Meta;
import me.weltator.android.storage.TicketStore;
import me.weltator.android.util.FileUtils;

public abstract class PagedEntityAdapter extends me.weltator.android.framework.EntityAdapter {

    /**
     * The API path is sent to ApiClient on every request. listKey names the response sub-map that
     * holds the page.
     */
    protected String path;
    public String listKey;
    /**
     * Set from the response's nextCursor and reset to null when hasNext is false. A loadMore after
     * the last page therefore requests with a null cursor, which requestPage treats as a first
     * page.
     */
    public String nextCursor;

    /**
     * Called after cursor and count are added, so subclasses can put further parameters on the
     * same request.
     */
    protected abstract void configureRequest(RequestParams requestParams);

    /**
     * Turns one item map into an entity, and a null return drops that item. It is used only when
     * parseEntityList returns null for the item.
     */
    protected abstract Entity parseEntity(DataMap dataMap );

    /**
     * True while a loadMore request is pending. The ChangeListener clears it, and requestPage
     * calls that listener on each return path of its success and error handlers.
     */
    public boolean loading = false;
    protected void loadMore(final LoadListener listener) {

        // Ignoring calls while a request is pending keeps the same page from being fetched twice.
        if (loading) return;

        loading = true;
        requestPage(nextCursor, new ChangeListener() {
            @Override
            public void onChanged(boolean withMore) {
                loading = false;

                // onLoad fires only when no further page is expected: the last page, an error, a
                // missing list or a rejected config.
                if (!withMore && listener != null) {
                    listener.onLoad();
                }
            }
        });
    }

    /**
     * Page size sent as the count parameter; it is 10 unless a subclass overrides it.
     */
    protected int initList() {
        return 10;
    }

    /**
     * 得到要删除的内容的类型和id，在adapter里进行删除
     **/
    public boolean deleteEntity(int type, String id) {
        // Only the first entity whose type and id both match is removed, and then the method
        // returns true. When a cache path is defined, it also deletes the file named by that path
        // followed by the stored ticket.
        if (entities != null) {
            for (int i = 0; i < entities.size(); i++) {
                Entity entity = entities.get(i);
                Log.d("debug", type + "-----delete------" + id);
                Log.d("debug", entity.getEntityType() + "-----compare------" + entity.id);
                if (entity.getEntityType() == type && entity.id.equals(id))
                {
                    entities.remove(i);
                    if (getCachePath() != null) {
                        FileUtils.deleteFile(new File(getCachePath() + TicketStore.loadTicket(MyApplication.appContext)));
                    }
                    notifyDataSetChanged();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returning null disables caching, and requestPage then passes null for both cache paths.
     */
    protected String getCachePath()
    {
        return null;
    }

    /**
     * Lets one item map expand into several entities. The default null makes requestPage fall back
     * to parseEntity for that item.
     */
    protected List<Entity> parseEntityList( DataMap dataMap )
    {
        return null;
    }

    public PagedEntityAdapter(String path, String listKey) {
        this.path = path;
        this.listKey = listKey;
    }

    /**
     * True when any entity other than a load-more row exists. requestPage uses it to pass a cache
     * path only while the list has no real content.
     */
    protected boolean hasNonHeaderEntities()
    {
        if (entities != null) {
            for (Entity entity : entities) {
                if (entity.getEntityType() != Entity.ENTITY_TYPE_LOAD_MORE)
                    return true;
            }
        }
        return false;
    }

    public void requestPage(final String cursor, final ChangeListener listener) {

        // cachePath is set only while the list holds no real entities, and firstPageCachePath only
        // for a null-cursor request. Both stay null when getCachePath returns null.
        String cachePath = !hasNonHeaderEntities() ? getCachePath() : null;
        String firstPageCachePath = cursor == null ? getCachePath() : null;
        RequestParams params = ApiClient.newParams().addParam("cursor", cursor)
                .addParam("count", initList());
        configureRequest(params);

        Log.d("debug", path + " ---- " );
        ApiClient.requestWithCacheKeys(path, params, new ResponseCallback() {
            @Override
            public void onSuccess(DataMap dataMap) {

                // If the config's minVersion is above the installed versionCode, the page is
                // ignored and the listener gets false. For example, versionCode 12 with minVersion
                // 15 stops here, while 15 against 15 goes on. If the package lookup fails, the
                // check is skipped and parsing continues.
                if (dataMap.containsKey("config")) {
                    ConfigEntity configEntity = new ConfigEntity(dataMap.getSubMap("config"));
                    try {
                        PackageManager manager = MyApplication.appContext.getPackageManager();
                        PackageInfo info = manager.getPackageInfo(
                                MyApplication.appContext.getPackageName(), 0);
                        if (info.versionCode < configEntity.minVersion) {
                            if (listener != null) {
                                listener.onChanged(false);
                            }
                            return;
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                // A missing or null list sub-map ends with onChanged(false) and leaves entities
                // and nextCursor as they were.
                if (!dataMap.containsKey(listKey) || dataMap.getObject(listKey) == null) {
                    if (listener != null) {
                        listener.onChanged(false);
                    }
                    return;
                }

                DataMap listDataMap = dataMap.getSubMap(listKey);
                if (listDataMap.containsKey("nextCursor")) {
                    nextCursor = (String) listDataMap.getObject("nextCursor");
                }

                // hasNext defaults to false when absent. In that case nextCursor is cleared and
                // rows are removed from the end of the list while hasLoadMore() reports true.
                boolean hasNext = false;
                if (listDataMap.containsKey("hasNext"))
                    hasNext = listDataMap.getBoolean("hasNext");
                if (!hasNext) {
                    nextCursor = null;
                    while (hasLoadMore()) {
                        entities.remove(entities.size() - 1);
                    }
                }

                // Each item either expands through parseEntityList or becomes one entity through
                // parseEntity. For example, three items where the second expands to two entities
                // and the third parses to null yield three entities in order.
                if (listDataMap.containsKey("list")) {
                    List<Entity> responseEntities = null;
                    List<Map<String, Object>> list = listDataMap.getMapList("list");
                    responseEntities = new ArrayList<Entity>(list.size());
                    for (Map<String, Object> entityMap : list) {
                        List<Entity> nestedEntities = parseEntityList(new DataMap(entityMap));
                        if (nestedEntities == null) {
                            Entity entity = parseEntity(new DataMap(entityMap));
                            if (entity != null) {
                                responseEntities.add(entity);
                            }
                        } else {
                            responseEntities.addAll(nestedEntities);
                        }
                    }

                    // A null cursor marks a first page, so the new entities replace existing ones.
                    // Other pages go to the superclass addEntities.
                    if (responseEntities != null) {
                        addEntities(responseEntities, cursor == null);
                    }
                }
                if (listener != null) {
                    listener.onChanged(hasNext);
                }
            }

            // A failure reports no further pages, which also makes loadMore's listener fire
            // onLoad.
            @Override
            public void onError(Meta meta) {
                Log.d("debug", "load data failed ----" + meta);
                if (listener != null) {
                    listener.onChanged(false);
                }
            }
        }, cachePath, firstPageCachePath);
    }

    /**
     * On refresh, every entity except load-more rows is removed, and the new entities are inserted
     * at the front so kept load-more rows follow them. For example, [A, B, LM] with new [C]
     * becomes [C, LM]. The index advances only when a row is kept, because a removal shifts the
     * next row into position i.
     */
    @Override
    protected void addEntities(List<Entity> entities, boolean refresh) {
        if (refresh) {
            for (int i = 0; i < this.entities.size(); ) {
                if (this.entities.get(i).getEntityType() != Entity.ENTITY_TYPE_LOAD_MORE) {
                    this.entities.remove(i);
                } else {
                    i++;
                }
            }
            this.entities.addAll(0, entities);
            notifyDataSetChanged();
        } else {
            super.addEntities(entities, refresh);
        }
    }

    /**
     * Requests the first page. The refresh listener is called for every outcome because withMore
     * is ignored.
     */
    public void load(final RefreshListener listener) {
        requestPage(null, new ChangeListener() {
            @Override
            public void onChanged(boolean withMore) {
                if (listener != null) {
                    listener.onRefresh();
                }
            }
        });
    }
}
