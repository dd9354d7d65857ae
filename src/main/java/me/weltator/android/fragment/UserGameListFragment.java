/*
 * Paged adapter for one category of a user's games. It is built with user/games and usergames,
 * keyed by type, and caches results to a per-type JSON file in the activity's cache directory.
 * Each added page is compared with per-user post and user counts stored in a JSON file. That
 * comparison sets each game's new-post and new-user counts and updates the stored baseline where
 * needed. Tapping a game's content hands that game to the owning MyGamesFragment's saveGameCounts.
 */
package me.weltator.android.fragment;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.List;

import me.weltator.android.R;
import me.weltator.android.bean.UserGameEntity;
import me.weltator.android.framework.CellTypeRegistry;
import me.weltator.android.framework.DataMap;
import me.weltator.android.framework.Entity;
import me.weltator.android.framework.EntityViewHolder;
import me.weltator.android.framework.PagedEntityAdapter;
import me.weltator.android.framework.RequestParams;
import me.weltator.android.post.UserGameHolder2;
import me.weltator.android.storage.TicketStore;
import me.weltator.android.util.FileUtils;
import org.apache.commons.lang3.StringUtils;

class UserGameListFragment extends PagedEntityAdapter {

    final MyGamesFragment parent;
    /**
     * Category sent as the type parameter and used in the cache file name; for example, type 1
     * caches to my_game1.json.
     */
    int type;

    public UserGameListFragment(MyGamesFragment fragment, int type) {
        super("user/games", "usergames");
        this.parent = fragment;
        this.type = type;
        setPlaceholderEnabled(true);
    }

    @Override
    protected String getCachePath() {
        return new File(parent.getActivity().getCacheDir(), "my_game" + type + ".json").getAbsolutePath();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        Entity entity = getEntity(position);
        if (entity.getEntityType() == Entity.ENTITY_TYPE_PLACEHOLDER)
        {
            // The placeholder fills the list height minus 55 dp.
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, this.parent.listView.getHeight() - (this.parent.dp2px(55)));
            view.setLayoutParams(params);
        }
        return view;
    }

    @Override
    protected void registerCellTypes(CellTypeRegistry registry) {
        //注册需要显示的item布局
        registry.registerType(Entity.ENTITY_TYPE_USER_GAME, R.layout.c_status_game);
    }

    @Override
    protected Entity parseEntity(DataMap dataMap) {
        return new UserGameEntity(dataMap);
    }

    @Override
    protected void configureRequest(RequestParams params) {
        params.addParam("type", type);
        // Sends the category and the user id from TicketStore with each page request.
        params.addParam("userId", TicketStore.userId);
    }

    @Override
    protected EntityViewHolder<UserGameEntity> createCell(int type) {
        return new UserGameHolder2(parent.getActivity()){
            @Override
            public void onClickGameContent(View view) {
                super.onClickGameContent(view);
                // Runs after the default content click, passing the holder's game to the owner.
                parent.saveGameCounts(entity.game);
            }
        };
    }

    @Override
    public void addEntities(List<Entity> entities, boolean clear) {
        // The entities are added first; the count pass below then fills in their new counts.
        super.addEntities(entities, clear);
        //保存帖子数用户数
        File countFile = new File(FileUtils.cacheDir, "game_content_count" + TicketStore.getUserId(parent.getActivity()));
        String countStr = FileUtils.readFile(countFile.getAbsolutePath());
        Log.d("debug", countStr + " ---- ");
        // A missing or blank file starts from empty post and user maps.
        if (StringUtils.isBlank(countStr))
            countStr = "{\"post\":{}, \"user\":{}}";

        //与上次保存的数比较，算出新帖子数和新用户数，再把数持久化
        try {
            JSONObject postJson = JSONObject.parseObject(countStr);
            JSONObject postCountJson = postJson.getJSONObject("post");
            JSONObject userCountJson = postJson.getJSONObject("user");

            // Entities without a game or a package name are skipped and leave the stored counts
            // unchanged.
            for (Entity entity : entities) {
                UserGameEntity userGameEntity = (UserGameEntity) entity;
                if (userGameEntity.game == null)
                    continue;
                String packageName = userGameEntity.game.packageName;
                if (packageName == null)
                    continue;
                // For a known package, a stored count at or below the current one stays as the
                // baseline, and the difference is the new count; stored 10 and current 13 give 3
                // new. A current count below the stored one lowers the baseline and sets no new
                // count. An unseen package stores its current count.
                if (postCountJson.containsKey(packageName)) {
                    int saved = postCountJson.getIntValue(packageName);
                    if (saved <= userGameEntity.game.postCount)
                        userGameEntity.game.newPostCount = userGameEntity.game.postCount - saved;
                    else
                        postCountJson.put(packageName, userGameEntity.game.postCount);
                } else {
                    postCountJson.put(packageName, userGameEntity.game.postCount);
                }
                // User counts follow the same rules as post counts.
                if (userCountJson.containsKey(packageName)) {
                    int saved = userCountJson.getIntValue(packageName);
                    if (saved <= userGameEntity.game.userCount)
                        userGameEntity.game.newUserCount = userGameEntity.game.userCount - saved;
                    else
                        userCountJson.put(packageName, userGameEntity.game.userCount);
                    Log.d("debug", saved + " ----- " + userGameEntity.game.userCount);
                } else {
                    userCountJson.put(packageName, userGameEntity.game.userCount);
                }
            }
            postJson.put("post", postCountJson);
            postJson.put("user", userCountJson);
            // Rewrites the whole file so the next page or the next launch compares against these
            // baselines.
            FileUtils.writeText(postJson.toJSONString(), countFile);

        } catch (JSONException e) {
            // Reached when the stored text is not valid JSON; no new counts are set and nothing is
            // saved.
            e.printStackTrace();
        }
    }
}
