/*
 * Registration-wizard step in which the user marks games to follow. The list adapter holds the
 * game entries. onClickNext turns every UserGameEntity in the adapter into a JSON object and posts
 * them as one batch. It then reports the wizard step as done and starts the next step the server
 * returns. Back presses go through a double-press handler.
 */
package me.weltator.android.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.weltator.android.R;
import me.weltator.android.bean.UserGameEntity;
import me.weltator.android.framework.ApiClient;
import me.weltator.android.framework.BaseListActivity;
import me.weltator.android.framework.DataMap;
import me.weltator.android.framework.Entity;
import me.weltator.android.framework.ResponseCallback;
import me.weltator.android.header.DoubleBackExit;
import me.weltator.android.header.ExitListener;
import me.weltator.android.net.error.Meta;
import me.weltator.android.util.ToastUtil;
import me.weltator.android.util.WizardNavigator;

public class FollowGamesActivity extends BaseListActivity<GameListLoader> {

    public static Map<String, Boolean> gameFollowStates = new HashMap<String, Boolean>();

    /**
     * The exit listener calls the superclass onBackPressed, so the overridden onBackPressed is not
     * entered again and the activity closes normally.
     */
    DoubleBackExit backPressHandler
            = new DoubleBackExit().setExitListener(new ExitListener() {
        @Override
        public void onExit() {
            FollowGamesActivity.super.onBackPressed();
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The adapter is assigned before super.onCreate so it already exists while the base class
        // sets up the screen.
        adapter = new GameListLoader(this);
        super.onCreate(savedInstanceState);

        getCustomActionBar().setTitle(getString(R.string.actionbar_register_follow_game));
        getCustomActionBar().setDisplayHomeAsUpEnabled(false);
        getCustomActionBar().setDisplayShowHomeEnabled(false);
        getCustomActionBar().setHomeButtonEnabled(false);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.f_list_no_refresh;
    }

    @Override
    protected int getMenuId() {
        // The final wizard step shows the highlighted confirm menu; earlier steps show the plain
        // next menu.
        return getIntent().getBooleanExtra("last", false) ? R.menu.highlighted_confirm : R.menu.just_next;
    }

    @Override
    protected int getListViewId() {
        return R.id.list_view;
    }

    @Override
    protected boolean isListEnabled() {
        return false;
    }

    /**
     * Entries that are not UserGameEntity are skipped. Each game sends its type, rating and game
     * id, and an empty adapter sends an empty array.
     */
    @SuppressWarnings("unused")
    public void onClickNext(View v) {
        JSONArray array = new JSONArray();
        UserGameEntity entity;
        Entity entity_item;

        for (int i = 0; i < adapter.getCount(); i++) {
            entity_item = adapter.getEntity(i);
            if (entity_item instanceof UserGameEntity) {
                entity = (UserGameEntity) entity_item;
                JSONObject result = new JSONObject();
                try {
                    result.put("type", entity.type);
                    result.put("rating", entity.rating);
                    result.put("gameId", entity.game.id);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                Log.d("debug", result.toString());
                array.add(result);
            }
        }
        showLoading();
        Log.d("debug", "result ----" + array.toString());
        ApiClient.requestWithCallback("game/attent/batch", ApiClient.newParams().addParam("data", array.toString()), new ResponseCallback() {
            @Override
            public void onSuccess(DataMap data) {
                // Only after the batch follow succeeds is the current "wizard_step" marked done.
                // The first remaining step is then started, with its last flag true when at most
                // one step remains.
                ApiClient.requestWithCallback("wizard/done", ApiClient.newParams().addParam("done", getIntent().getStringExtra("wizard_step")), new ResponseCallback() {
                    @Override
                    public void onSuccess(DataMap data) {
                        hideLoading();
                        List<String> nextSteps = data.getStringList("next");
                        String currentStep = nextSteps.size() > 0 ? nextSteps.get(0) : null;
                        WizardNavigator.startWizardStep(getContext(), currentStep, nextSteps.size() > 1 ? false : true);
                        finish();
                    }

                    @Override
                    public void onError(Meta error) {
                        hideLoading();
                        // Both requests report failure with the same message plus the error code
                        // when one is available. The screen stays open so the user can retry.
                        ToastUtil.show(getContext(), "关注游戏失败 " + ((error != null) ? error.getCode() : ""));
                    }
                });
            }

            @Override
            public void onError(Meta error) {
                hideLoading();
                ToastUtil.show(getContext(), "关注游戏失败 " + ((error != null) ? error.getCode() : ""));
            }
        });
    }

    @Override
    public void onBackPressed() {
        backPressHandler.handleBackPress(this);
    }

    @Override
    public String toString() {
        return getString(R.string.follow_games_activity);
    }

}
