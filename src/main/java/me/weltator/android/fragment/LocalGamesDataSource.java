/*
 * Lists the user's games matched against installed apps. configureRequest sends the installed
 * package names to "usergame/local", results become UserGameEntity objects, and the response is
 * cached as my_game_local.json in the cache directory. addEntities orders the list as follows: an
 * "add local game" row first, and an unsigned marker when the first result's type is outside 0–2.
 * A signed marker goes before the first result with type 0–2, and any load-more rows stay after
 * the data. The add row opens AddLocalGamesActivity with a bundle that maps each listed game's
 * package name to its id.
 */
package me.weltator.android.fragment;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.util.List;

import me.weltator.android.R;
import me.weltator.android.activity.AddLocalGamesActivity;
import me.weltator.android.bean.AddLocalGameEntity;
import me.weltator.android.bean.LocalGameSignEntity;
import me.weltator.android.bean.UserGameEntity;
import me.weltator.android.framework.CellTypeRegistry;
import me.weltator.android.framework.DataMap;
import me.weltator.android.framework.Entity;
import me.weltator.android.framework.EntityViewHolder;
import me.weltator.android.framework.PagedEntityAdapter;
import me.weltator.android.framework.RequestParams;
import me.weltator.android.post.UserGameItem;
import me.weltator.android.util.LocalGameManager;

class LocalGamesDataSource extends PagedEntityAdapter {

    final MyGamesFragment fragment;

    public LocalGamesDataSource(MyGamesFragment fragment) {
        super("usergame/local", "usergames");
        this.fragment = fragment;
    }

    @Override
    protected String getCachePath() {
        return new File(fragment.getActivity().getCacheDir(), "my_game_local.json").getAbsolutePath();
    }

    @Override
    protected void registerCellTypes(CellTypeRegistry registry) {
        registry.registerType(Entity.ENTITY_TYPE_USER_GAME, R.layout.c_game_local);
        registry.registerType(Entity.ENTITY_TYPE_ADD_LOCAL_GAME, R.layout.c_add_new_game);
        registry.registerType(Entity.ENTITY_TYPE_LOCAL_GAME_SIGN, R.layout.c_local_game_sign);
    }

    @Override
    protected Entity parseEntity(DataMap dataMap) {
        return new UserGameEntity(dataMap);
    }

    /**
     * Records whether the signed marker has been inserted; it persists across appended pages, so
     * only one is added until the next reset clears it.
     */
    private boolean signShown = false;

    @Override
    public void addEntities(List<Entity> newOnes, boolean reset) {
        // 如果是reset，清空之前的内容

        int index;
        if (reset) {
            signShown = false;
            index = 0;
            // index advances only past kept load-more rows, because remove shifts the following
            // items down into the same slot.
            while (index < entities.size()) {
                if (entities.get(index).getEntityType() != Entity.ENTITY_TYPE_LOAD_MORE) {
                    entities.remove(index);
                    continue;
                }
                Log.d("debug", " -- has load more--- ");
                index++;
            }

            // For example, new types [-1, 5, 0, 2] give [add, unsigned sign, g-1, g5, signed sign,
            // g0, g2, then any load-more rows]. An empty page leaves just the add row ahead of the
            // load-more rows.
            entities.add(0, new AddLocalGameEntity());
            if(newOnes.size() > 0){
            	// The cast assumes every parsed entity is a UserGameEntity, which parseEntity
            	// guarantees.
            	UserGameEntity temp = (UserGameEntity) newOnes.get(0);
            	if(temp.type < 0 || temp.type >2){
            		entities.add(1, new LocalGameSignEntity());
            		index = 2;
            	}else{
            		index = 1;
            	}
            }else{
            	index = 1;
            }
          
            for (int i = 0; i < newOnes.size(); i++) {
                UserGameEntity entity = (UserGameEntity) newOnes.get(i);

                if (signShown == false && entity.type >= 0 && entity.type <= 2) {
                	LocalGameSignEntity sign = new LocalGameSignEntity();
                	sign.isSign = true;
                    signShown = true;
                    entities.add(index++, sign);
                }

                entities.add(index++, entity);
            }


        } else {
            // The scan walks back over trailing load-more rows, so index stops on the last data
            // row, or at -1 if every row is load-more. For example, with [add, g1, g2, LM], index
            // is 2 and insertPos is 3, so the new items go before LM.
            for (index = entities.size() - 1; index >= 0; index--) {
                if (entities.get(index).getEntityType() != Entity.ENTITY_TYPE_LOAD_MORE)
                    break;
            }
            int insertPos = index >= entities.size() - 1 ? entities.size() : index + 1;
            for (int i = 0; i < newOnes.size(); i++) {
                UserGameEntity entity = (UserGameEntity) newOnes.get(i);

                if (signShown == false && entity.type >= 0 && entity.type <= 2) {
                	  LocalGameSignEntity sign = new LocalGameSignEntity();
                	  sign.isSign = true;
                    signShown = true;
                    entities.add(insertPos++, sign);
                }

                entities.add(insertPos++, entity);
            }


        }

        this.notifyDataSetChanged();
    }

    @Override
    protected void configureRequest(RequestParams params) {
        // Builds a comma-joined list with a trailing comma, such as "com.a,com.b,". The parameter
        // is omitted when no packages are installed.
        String pkg = "";
        for (PackageInfo info : LocalGameManager.INSTANCE.getInstalledPackages()) {
            pkg += info.packageName + ",";
        }

        if (pkg.length() > 0)
            params.addParam("pkg", pkg);

    }

    @Override
    protected int initList() {
        return Integer.MAX_VALUE / 2;
    }

    @Override
    protected EntityViewHolder<?> createCell(int type) {

        // An unregistered type falls through and gets null.
        if (type == Entity.ENTITY_TYPE_ADD_LOCAL_GAME)
            return new EntityViewHolder<AddLocalGameEntity>(fragment.getActivity()) {

                @Override
                public void bindData() {
                    bindClick(R.id.add_new_local_game, "addLocalGame");

                }

                @Override
                public void onItemClick() {

                }

                public void onClickAddLocalGame(View v) {
                    Intent intent = new Intent(context, AddLocalGamesActivity.class);
                    Bundle bundle = new Bundle();
                    // Only UserGameEntity rows are collected, so the add row and sign rows are
                    // skipped; if two games share a package name, the later id replaces the
                    // earlier one in the bundle.
                    for (int i = 0; i < entities.size(); i++) {
                        if (entities.get(i) instanceof UserGameEntity) {

                            UserGameEntity g = (UserGameEntity) entities.get(i);

                            bundle.putString(g.game.packageName, g.game.id);
                        }
                    }

                    intent.putExtras(bundle);
                    startActivity(intent);

                }

            };
        else if (type == Entity.ENTITY_TYPE_USER_GAME)
            return new UserGameItem(fragment.getActivity()) {
                @Override
                public void bindData() {
                    super.bindData();
                }

                @Override
                public void onItemClick() {
                    super.onItemClick();
                }
            };
        else if (type == Entity.ENTITY_TYPE_LOCAL_GAME_SIGN)
            return new EntityViewHolder<LocalGameSignEntity>(fragment.getActivity()) {

                @Override
                public void bindData() {
                    // The marker built for the unsigned section never sets isSign, so it shows the
                    // unsigned text, while the one added before type 0–2 entries shows the signed
                    // text.
                    setText(R.id.local_game_sign, entity.isSign ? fragment.getString(R.string.signed_game) : fragment.getString(R.string.unsigned_game));
                }

                @Override
                public void onItemClick() {
                }

            };

        return null;
    }

}
