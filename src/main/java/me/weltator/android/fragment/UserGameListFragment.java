package me.weltator.android.fragment;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.a.a.d_2;
import com.a.a.e;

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

/**
 * Paged adapter for the user's games, one list per type value. Each load also works out per-game
 * new post and user counts against counts saved on disk.
 */
class UserGameListFragment extends PagedEntityAdapter {

    final MyGamesFragment parent;
    int type;

    public UserGameListFragment(MyGamesFragment fragment, int type) {
        super("user/games", "usergames");
        this.parent = fragment;
        this.type = type;
        setPlaceholderEnabled(true);
    }

    @Override
    protected String getCachePath() {
        // Each type gets its own cache file, e.g. type 2 caches to my_game2.json in the activity's
        // cache dir.
        return new File(parent.getActivity().getCacheDir(), "my_game" + type + ".json").getAbsolutePath();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        Entity entity = getEntity(position);
        // Rows of entity type 28 are stretched to the list height less 55dp. Other rows keep their
        // own layout.
        if (entity.getEntityType() == 28)
        {
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, this.parent.listView.getHeight() - (this.parent.dp2px(55)));
            view.setLayoutParams(params);
        }
        return view;
    }

    @Override
    protected void registerCellTypes(CellTypeRegistry registry) {
        //注册需要显示的item布局
        registry.registerType(16, R.layout.c_status_game);
    }

    @Override
    protected Entity parseEntity(DataMap dataMap) {
        return new UserGameEntity(dataMap);
    }

    @Override
    protected void configureRequest(RequestParams params) {
        params.addParam("type", type);
        params.addParam("userId", TicketStore.userId);
    }

    @Override
    protected EntityViewHolder<UserGameEntity> createCell(int type) {
        return new UserGameHolder2(parent.getActivity()){
            @Override
            public void onClickGameContent(View view) {
                super.onClickGameContent(view);
                // Runs after the holder's own click handling.
                parent.saveGameCounts(((UserGameEntity) entity).game);
            }
        };
    }

    @Override
    protected void addEntities(List<Entity> entities, boolean clear) {
        super.addEntities(entities, clear);
        //保存帖子数用户数
        File countFile = new File(FileUtils.baseDir, "game_content_count" + TicketStore.getUserId(parent.getActivity()));
        String countStr = FileUtils.readString(countFile.getAbsolutePath());
        Log.d("debug", countStr + " ---- ");
        if (b.a.a.a.c.c(countStr))
            countStr = "{\"post\":{}, \"user\":{}}";

        //与上次保存的数比较，算出新帖子数和新用户数，再把数持久化
        try {
            e postJson = e.b(countStr);
            e postCountJson = postJson.c("post");
            e userCountJson = postJson.c("user");

            // Entities without a game or package name are skipped and leave no saved count.
            for (Entity entity : entities) {
                UserGameEntity userGameEntity = (UserGameEntity) entity;
                if (userGameEntity.game == null)
                    continue;
                String packageName = userGameEntity.game.packageName;
                if (packageName == null)
                    continue;
                // The saved count is a baseline: new = current - saved. E.g. saved 10 and 13 now
                // gives 3 new, and 10 stays stored, so the figure keeps growing until the baseline
                // moves. If the count fell below it, e.g. to 8, the baseline resets to 8 and no
                // new count is set.
                if (postCountJson.containsKey(packageName)) {
                    int saved = postCountJson.d(packageName);
                    if (saved <= userGameEntity.game.postCount)
                        userGameEntity.game.newPostCount = userGameEntity.game.postCount - saved;
                    else
                        postCountJson.a(packageName, userGameEntity.game.postCount);
                } else {
                    // First sighting only stores the current count and sets no new count for that
                    // game.
                    postCountJson.a(packageName, userGameEntity.game.postCount);
                }
                // User counts follow the same baseline rule as post counts.
                if (userCountJson.containsKey(packageName)) {
                    int saved = userCountJson.d(packageName);
                    if (saved <= userGameEntity.game.userCount)
                        userGameEntity.game.newUserCount = userGameEntity.game.userCount - saved;
                    else
                        userCountJson.a(packageName, userGameEntity.game.userCount);
                    Log.d("debug", saved + " ----- " + userGameEntity.game.userCount);
                } else {
                    userCountJson.a(packageName, userGameEntity.game.userCount);
                }
            }
            postJson.a("post", postCountJson);
            postJson.a("user", userCountJson);
            // Written back after every addEntities call, whether the page replaced the list or was
            // appended.
            FileUtils.writeString(postJson.a(), countFile);

        } catch (d_2 e) {
            e.printStackTrace();
        }
    }
}
