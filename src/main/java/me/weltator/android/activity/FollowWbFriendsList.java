/*
 * Paged list adapter for the Weibo bilateral endpoint. requestPage builds cursor and count
 * parameters and picks cache keys from how much is already loaded. Each response's "users" and
 * "weiboUsers" groups are merged into one page of UserEntity rows, each group with its own hint
 * text, and the second group also with flag 33. createCell builds an anonymous UserCard that lays
 * out recent game icons to fit the screen width and toggles follow state through the API, or a
 * plain UserFollowItem for the invite type. The owning activity supplies context, the loading
 * overlay, dp conversion and navigation.
 */
package me.weltator.android.activity;

import android.content.Intent;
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
import me.weltator.android.post.UserFollowItem;
import me.weltator.android.util.DensityUtil;
import me.weltator.android.util.DimenUtil;
import me.weltator.android.util.ToastUtil;

class FollowWbFriendsList extends PagedEntityAdapter {

    /**
     * Owning screen, used for context, the loading overlay, dp conversion and starting the profile
     * screen.
     */
    final FollowWBFriendsActivity activity;



    public FollowWbFriendsList(final FollowWBFriendsActivity activity) {
        // Endpoint path and response key handed to PagedEntityAdapter; requestPage below sends its
        // request to the inherited path field.
        super("weibo/bilateral", "users");
        this.activity = activity;

    }


    /**
     * page is the cursor from the previous response, or null for a first load or refresh. The
     * listener, when non-null, learns whether more pages follow, and gets false on error.
     */
    @Override
    public void requestPage(String page, final ChangeListener listener) {
        // cache keys depend on whether entities are already loaded and on the requested page
        final String cachePath;
        final String realPath;
        // With no entities besides headers, the key goes in as cachePath. Once entities exist, a
        // refresh (page null) passes it as realPath instead, and a later page passes neither. For
        // example, a refresh on a filled list gives cachePath null and realPath = getCachePath().
        if (!hasNonHeaderEntities()) {
            cachePath = getCachePath();
            realPath = null;
        } else {
            if (page == null) {
                cachePath = null;
                realPath = getCachePath();
            } else {
                cachePath = null;
                realPath = null;
            }
        }

        // The cursor is null for the first page or a refresh. The count comes from initList().
        final RequestParams params = ApiClient.newParams()
                .addParam("cursor", page)
                .addParam("count", initList());
        // configureRequest adds nothing in this adapter, so the request carries only cursor and
        // count.
        configureRequest(params);
        ApiClient.requestWithCacheKeys(path, params, new ResponseCallback() {
            @Override
            public void onSuccess(DataMap data) {
                // Each response page lists mutual followers ("users") first, then one-way Weibo
                // follows ("weiboUsers"). A missing group or "list" skips that group. If both are
                // missing, an empty page is still added and the listener is still notified. The
                // paging comes with "users".
                List<Entity> entities = new ArrayList<Entity>();

                DataMap users = data.getSubMap("users");
                // hasNext is true only when "users" exists, holds a "hasNext" key, and that value
                // is true; in every other case nextCursor is reset to null.
                boolean hasNext = users != null && users.containsKey("hasNext") && users.getBoolean("hasNext");
                nextCursor = hasNext ? users.getString("nextCursor") : null;
                if (users != null && users.containsKey("list")) {
                    for (Map<String, Object> map : users.getMapList("list")) {
                        DataMap item = new DataMap(map);
                        UserEntity entity = new UserEntity(item);
                        entities.add(entity);
                        // Hint text is set on the entity after it is parsed; mutual followers get
                        // this one.
                        entity.hint = "你们在微博相互关注";
                    }
                }

                DataMap weiboUsers = data.getSubMap("weiboUsers");
                if (weiboUsers != null && weiboUsers.containsKey("list")) {
                    for (Map<String, Object> map : weiboUsers.getMapList("list")) {
                        DataMap item = new DataMap(map);
                        UserEntity entity = new UserEntity(item);
                        entities.add(entity);
                        entity.hint = "你在微博关注了TA";
                        // Only entries from "weiboUsers" get flag 33 here.
                        entity.flag = 33;
                    }
                }
                // The first page or a refresh (null page) replaces the loaded entities; later pages
                // are appended.
                addEntities(entities, page == null);
                // The last page takes the load-more row away, as PagedEntityAdapter does.
                if (!hasNext) {
                    removeLoadMore();
                }


                if (listener != null) {
                    // Passing hasNext tells the listener whether the list can load more.
                    listener.onChanged(hasNext);
                }

            }

            @Override
            public void onError(Meta error) {
                if (listener != null) {
                    // On error the loaded entities are left as they were and the listener is told
                    // there is no next page.
                    listener.onChanged(false);
                }
            }
        }, cachePath, realPath);
    }

    @Override
    protected void registerCellTypes(CellTypeRegistry registry) {
        // The plain user type uses the suggest-user layout, which holds the games row filled in
        // bindData; the invite type uses its own layout.
        registry.registerType(Entity.ENTITY_TYPE_USER, R.layout.c_suggest_user);
        registry.registerType(Entity.ENTITY_TYPE_USER_WEIBO_INVITE, R.layout.c_weibo_friend);
    }

    @Override
    protected void configureRequest(RequestParams params) {
    }

    /**
     * Used by the base adapter's own parsing; requestPage here builds UserEntity objects directly.
     */
    @Override
    protected Entity parseEntity(DataMap map) {
        return new UserEntity(map);
    }

    @Override
    protected EntityViewHolder<?> createCell(int type) {
        // Any type other than the two registered ones gets null.
        if (type == Entity.ENTITY_TYPE_USER) {
            return new UserCard(activity.getContext()) {

                @Override
                public void bindData() {
                    super.bindData();

                    LinearLayout gamesHolder = (LinearLayout)view.findViewById(R.id.games);
                    // Cells are recycled, so icons from the previous user are cleared before
                    // new ones are added, also for a user without recent games.
                    gamesHolder.removeAllViews();
                    if(entity.recentGames!= null) {
                        // Icons fit into the screen width minus the row padding and 65dp, at 66dp
                        // per icon. Example: 1080px screen, no padding, density 3 gives 1080 − 195
                        // = 885px, and 885 / 198 = 4 icons.
                        int availableWidth = DimenUtil.INSTANCE.getScreenWidth()
                                - view .getPaddingLeft()
                                - view.getPaddingRight()
                                - activity.dpToPx(65);
                        int maxGameCount =  availableWidth / activity.dpToPx(66);


                        List<GameEntity> recentGames = entity.recentGames;
                        // Stops at the end of recentGames or at maxGameCount icons, whichever
                        // comes first; since the holder was just cleared, its child count is the
                        // number of icons added in this pass.
                        for(int i=0; i<recentGames.size() && gamesHolder.getChildCount() < maxGameCount; i++) {
                            // Each icon is a 47dp square with a 10dp right margin and 5dp rounded
                            // corners, center-cropped.
                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int)DensityUtil.INSTANCE.dpToPx(47),(int)DensityUtil.INSTANCE.dpToPx(47));
                            lp.rightMargin = (int)DensityUtil.INSTANCE.dpToPx(10);
                            RoundedImageView image = new RoundedImageView(activity.getContext());
                            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            image.mutateBackground(false);
                            image.setOval(false);
                            image.setCornerRadius(DensityUtil.INSTANCE.dpToPx(5));
                            loadImage(image, recentGames.get(i).icon);
                            gamesHolder.addView(image, lp);
                        }

                    }
                }

                @Override
                public void onClickFollow(View v) {
                    // The loading overlay is shown before the call and hidden in both callbacks.
                    // The current ifollow value picks the endpoint: unfollow when already
                    // following, follow otherwise.
                    activity.showLoading();
                    ApiClient.requestWithCallback(entity.ifollow ? "unfollow" : "follow",
                            ApiClient.newParams().addParam("userId", entity.id),
                            new ResponseCallback() {
                                @Override
                                public void onSuccess(DataMap data) {
                                    activity.hideLoading();
                                    // The follow state flips only after the server succeeds, then
                                    // updateFollowStatus redraws it; on error ifollow stays
                                    // unchanged and only a toast is shown.
                                    entity.ifollow = !entity.ifollow;
                                    updateFollowStatus();
                                }

                                @Override
                                public void onError(Meta error) {
                                    activity.hideLoading();
                                    ToastUtil.show(context, "关注失败");
                                }
                            });
                }

                @Override
                public void onItemClick() {

                    // Opens the profile screen with the user id and the activity's toString under
                    // the source_activity key.
                    Intent intent = new Intent(activity.getContext(), UserActivity.class);
                    intent.putExtra(activity.getString(R.string.source_activity),activity.toString());
                    intent.putExtra("id", entity.id);
                    startActivity(intent);
                }
            };
        } else if (type == Entity.ENTITY_TYPE_USER_WEIBO_INVITE) {
            // Invite rows use UserFollowItem with no overrides.
            return new UserFollowItem(activity.getContext()) ;
        }
        return null;
    }

}
