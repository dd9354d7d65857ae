/*
 * Lists suggested users for following. requestPage replaces the inherited page request so that one
 * response can be split into three named groups: bilateral users, recent users and similar
 * players. Each user is tagged with a hint string for its group, and the whole batch is passed to
 * addEntities. Each card shows as many recent-game icons as fit in one row. Its follow button
 * calls follow or unfollow according to the current state and flips that state only after the
 * request succeeds.
 */
package me.weltator.android.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.makeramen.RoundedImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.weltator.android.R;
import me.weltator.android.bean.GameEntity;
import me.weltator.android.bean.UserEntity;
import me.weltator.android.framework.ApiClient;
import me.weltator.android.framework.CellTypeRegistry;
import me.weltator.android.framework.ChangeListener;
import me.weltator.android.framework.DataMap;
import me.weltator.android.framework.Entity;
import me.weltator.android.framework.EntityViewHolder;
import me.weltator.android.framework.PagedEntityAdapter;
import me.weltator.android.framework.RequestParams;
import me.weltator.android.framework.ResponseCallback;
import me.weltator.android.net.error.Meta;
import me.weltator.android.post.UserCard;
import me.weltator.android.util.DensityUtil;
import me.weltator.android.util.DimenUtil;
import me.weltator.android.util.ToastUtil;

class UserListLoader extends PagedEntityAdapter {

    final FollowUsersActivity activity;

    public UserListLoader(FollowUsersActivity activity) {
        super("suggest/user", "users");
        this.activity = activity;
    }

    @Override
    protected void registerCellTypes(CellTypeRegistry registry) {
        registry.registerType(Entity.ENTITY_TYPE_USER, R.layout.c_suggest_user);
    }

    @Override
    protected void configureRequest(RequestParams params) {

    }

    @Override
    protected Entity parseEntity(DataMap map) {
        return new UserEntity(map);
    }

    @Override
    public void requestPage(String cursor, final ChangeListener listener) {
        // The first key is used when the list has no non-header entities. The second is used on a
        // refresh (null cursor) when content already exists. Later pages pass neither.
        String firstCacheKey = null;
        String secondCacheKey = null;
        if (!hasNonHeaderEntities()) {
            firstCacheKey = getCachePath();
        } else if (cursor == null){
            secondCacheKey = getCachePath();
        }
        RequestParams params = ApiClient.newParams()
                .addParam("cursor", cursor)
                .addParam("count", initList());
        configureRequest(params);
        ApiClient.requestWithCacheKeys(path, params, new ResponseCallback() {
            @Override
            public void onSuccess(DataMap body) {
                // Groups are added in a fixed order: bilateral users, then recent users, then
                // similar players. A group without a "list" key adds nothing.
                List<Entity> entities = new ArrayList<Entity>();

                DataMap bilateralUsers = body.getSubMap("bilateralUsers");
                if (bilateralUsers.containsKey("list")) {
                    for (Map<String, Object> map: bilateralUsers.getMapList("list")) {
                        UserEntity entity = new UserEntity(new DataMap(map));
                        entities.add(entity);
                        entity.hint = activity.getString(R.string.bilateral_users_prompt);
                    }
                }
                DataMap recentUsers = body.getSubMap("users");
                if (recentUsers.containsKey("list")) {
                    for (Map<String, Object> map: recentUsers.getMapList("list")) {
                        UserEntity entity = new UserEntity(new DataMap(map));
                        entities.add(entity);
                        entity.hint = activity.getString(R.string.recommend_users_prompt);
                    }
                }
                DataMap gamePlayers = body.getSubMap("similarPlayers");
                if (gamePlayers.containsKey("list")) {
                    for (Map<String, Object> map: gamePlayers.getMapList("list")) {
                        UserEntity entity = new UserEntity(new DataMap(map));
                        entities.add(entity);
                        entity.hint = activity.getString(R.string.similar_players_prompt);
                    }
                }
                // The first page (no cursor) replaces the list; later pages are appended.
                UserListLoader.this.addEntities(entities, cursor == null);

                // The listener, if any, is told false after both success and error.
                if (listener != null)
                    listener.onChanged(false);
            }
            @Override
            public void onError(Meta error) {
                if (listener != null)
                    listener.onChanged(false);
            }
        }, firstCacheKey, secondCacheKey);
    }

    @Override
    protected EntityViewHolder<?> createCell(int type) {
        return new UserCard(activity.getContext()) {
            @Override
            public void bindData() {
                super.bindData();

                final LinearLayout ll_games = (LinearLayout) view.findViewById(R.id.games);
                // Cleared before refilling, so rebinding a recycled card does not stack icons or
                // keep them for a user without recent games.
                ll_games.removeAllViews();
                if (entity.recentGames != null) {
                    // As many game icons as fit in one row
                    int max_count = (DimenUtil.INSTANCE.getScreenWidth() - view.getPaddingLeft() - view.getPaddingRight() - activity.dpToPx(65)) / activity.dpToPx(66);
                    List<GameEntity> games = entity.recentGames;
                    for (int i = 0; i < games.size(); i++) {
                        // Icons past the row limit are left out, whatever the list length.
                        if (ll_games.getChildCount() >= max_count)
                            break;

                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                (int) DensityUtil.INSTANCE.dpToPx(47), (int) DensityUtil.INSTANCE.dpToPx(47));
                        lp.rightMargin = (int) DensityUtil.INSTANCE.dpToPx(10);

                        RoundedImageView riv_game_icon = new RoundedImageView(activity.getContext());
                        riv_game_icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        riv_game_icon.mutateBackground(false);
                        riv_game_icon.setOval(false);
                        riv_game_icon.setCornerRadius(DensityUtil.INSTANCE.dpToPx(5));
                        loadImage(riv_game_icon, games.get(i).icon);
                        ll_games.addView(riv_game_icon, lp);
                    }
                }
            }

            @Override
            public void onItemClick() {}

            @Override
            public void onClickFollow(View v) {
                // The endpoint follows the current state. Only success flips ifollow and refreshes
                // the button. On error the state stays as it was and a toast is shown. Loading is
                // hidden in both cases.
                activity.showLoading();
                ApiClient.requestWithCallback(entity.ifollow ? "unfollow" : "follow",
                        ApiClient.newParams().addParam("userId", entity.id),
                        new ResponseCallback() {
                    public void onSuccess(DataMap data) {
                        activity.hideLoading();
                        entity.ifollow = !entity.ifollow;
                        updateFollowStatus();
                    }
                    public void onError(Meta error) {
                        activity.hideLoading();
                        ToastUtil.show(context, "关注失败");
                    }
                });
            }
        };
    }
}
