/*
 * Builds a paged game list in two phases that share the showPlaying flag. The first request sends
 * the installed package names. Its results are filtered down to games not already listed, marked
 * as playing and placed under a section header. Then addEntities clears the flag, points the
 * adapter at the suggestion path and calls loadMore. The second batch is marked and headed
 * differently and does not trigger another switch, so the flag moves from true to false only once.
 */
package me.weltator.android.activity;

import android.content.pm.PackageInfo;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import me.weltator.android.R;
import me.weltator.android.bean.GameEntity;
import me.weltator.android.bean.SectionEntity;
import me.weltator.android.bean.UserGameEntity;
import me.weltator.android.framework.CellTypeRegistry;
import me.weltator.android.framework.DataMap;
import me.weltator.android.framework.Entity;
import me.weltator.android.framework.EntityViewHolder;
import me.weltator.android.framework.PagedEntityAdapter;
import me.weltator.android.framework.RequestParams;
import me.weltator.android.post.GameItemView;
import me.weltator.android.post.UserGameAdapter;
import me.weltator.android.util.LocalGameManager;

class GameListLoader extends PagedEntityAdapter {

    final FollowGamesActivity activity;
    /**
     * True during the installed-games phase. It is set false in addEntities and nothing here sets
     * it back, so each later batch is treated as suggestions.
     */
    boolean showPlaying = true;

    public GameListLoader(FollowGamesActivity activity) {
        // Starting request path and list key; addEntities replaces both when switching to
        // suggestions.
        super("game/local", "games");
        this.activity = activity;
    }

    @Override
    protected void registerCellTypes(CellTypeRegistry registry) {
        // Two cell types, game rows and section headers, matching the two cases handled in
        // createCell.
        registry.registerType(Entity.ENTITY_TYPE_USER_GAME, R.layout.c_douban_game);
        registry.registerType(Entity.ENTITY_TYPE_SECTION, R.layout.c_douban_section);
    }

    @Override
    protected Entity parseEntity(DataMap map) {
        // Each item becomes a UserGameEntity wrapping a GameEntity built from the map; its flag,
        // type and rating are set later in addEntities.
        UserGameEntity entity = new UserGameEntity();
        entity.game = new GameEntity(map);
        return entity;
    }

    @Override
    protected void configureRequest(RequestParams params) {
        if (showPlaying) {
            // Names are joined with a trailing comma, so packages a.b and c.d give "a.b,c.d,".
            // With no installed packages the string stays empty and the pkg parameter is left out.
            String packageNames = "";
            for (PackageInfo info: LocalGameManager.INSTANCE.getInstalledPackages()) {
                packageNames += info.packageName + ",";
            }
            if (packageNames.length() > 0)
                params.addParam("pkg", packageNames);
        }
    }

    @Override
    protected void addEntities(List<Entity> newEntities, boolean newQuery) {
        // Only UserGameEntity items are kept. Each one is checked against the entities already
        // held, not against others in the same batch. A held game with a null package name never
        // counts as a match.
        List<Entity> uniqueEntities = new ArrayList<Entity>();
        for (int i = 0; i < newEntities.size(); i++) {
            Entity entity = newEntities.get(i);
            if (entity instanceof UserGameEntity) {
                UserGameEntity user_game = (UserGameEntity) entity;
                boolean exists = false;
                if (entities != null) {
                    inner:
                    for (Entity current_entity: entities) {
                        if (current_entity instanceof UserGameEntity) {
                            UserGameEntity current_game = (UserGameEntity) current_entity;
                            if (current_game.game.packageName == null || !current_game.game.packageName.equals(user_game.game.packageName))
                                continue inner;
                            exists = true;
                            break;
                        }
                    }
                }
                if (!exists) {
                    uniqueEntities.add(user_game);
                }
            }
        }
        for (Entity entity: uniqueEntities) {
            UserGameEntity user_game = (UserGameEntity) entity;
            // Installed games get flag 1 and type 1, suggestions get flag 2 and type -1, and the
            // rating is reset to 0 in both cases.
            user_game.game.flag = (showPlaying ? 1 : 2);
            user_game.type = (showPlaying ? 1 : -1);
            user_game.rating = 0;
        }
        if (showPlaying) {
            // A header is added only when at least one game is left, so an empty batch adds
            // nothing, header included.
            if (uniqueEntities.size() > 0)
                uniqueEntities.add(0, new SectionEntity("给你正在玩的Android游戏评分"));
        } else {
            if (uniqueEntities.size() > 0)
                uniqueEntities.add(0, new SectionEntity("下面有哪些在玩/玩过的游戏？"));
        }
        // Passes false whatever newQuery was.
        super.addEntities(uniqueEntities, false);

        // After the local games, continue with the suggested games
        if (showPlaying) {
            // Clearing the flag first means the suggestion batch does not come back into this
            // branch. The loading flag is reset so loadMore(null) can start the suggestion
            // request.
            showPlaying = false;
            path = "suggest/game";
            listKey = "games";
            loading = false;
            loadMore(null);
        }
    }

    @Override
    protected EntityViewHolder<?> createCell(int type) {
        // Unknown types get no holder.
        if (type == Entity.ENTITY_TYPE_USER_GAME) {
            return new UserGameAdapter(activity.getContext(), activity.getClass());
        } else if (type == Entity.ENTITY_TYPE_SECTION) {
            // Section headers reuse the game item view with the reset control hidden. The count is
            // made INVISIBLE, not hidden.
            return new GameItemView(activity.getContext()) {
                @Override
                public void bindData() {
                    super.bindData();

                    hideView(R.id.reset_lead);
                    setText(R.id.title, entity.title);
                    findView(R.id.game_count).setVisibility(View.INVISIBLE);
                }
            };
        } else {
            return null;
        }
    }
}
