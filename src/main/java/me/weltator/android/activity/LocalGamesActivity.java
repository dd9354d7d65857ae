/*
 * Shows games passed in as comma-separated ids and submits each game's type and rating in one
 * batch request. onCreate reads the title and gameIds extras, counts the ids into attendedCount
 * and totalCount, and posts MSG_LOAD to a Handler. The Handler sets the LocalGamesList adapter and
 * marks the screen loaded. The action-bar count view is created in createMenu and refreshed in
 * prepareMenu to show attended/total, and MSG_INCREASE and MSG_DECREASE adjust attendedCount and
 * refresh it. Tapping the count view sends every UserGameEntity in the adapter to
 * game/attent/batch and closes the screen on success.
 */
package me.weltator.android.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import me.weltator.android.R;
import me.weltator.android.bean.UserGameEntity;
import me.weltator.android.framework.ApiClient;
import me.weltator.android.framework.BaseListActivity;
import me.weltator.android.framework.DataMap;
import me.weltator.android.framework.Entity;
import me.weltator.android.framework.ResponseCallback;
import me.weltator.android.net.error.Meta;
import me.weltator.android.util.ToastUtil;
import me.weltator.android.view.ActionBar;

public class LocalGamesActivity extends BaseListActivity<LocalGamesList>
{
    /**
     * Created in onCreate, so its messages run on the thread that called onCreate; the counters
     * below are changed only through it.
     */
    Handler handler;
    String gameIds;
    int totalCount;
    int attendedCount;

    private TextView countView;
    /**
     * Message codes dispatched by handleMessage; any other code is ignored.
     */
    private final int MSG_LOAD = 0;
    private final int MSG_INCREASE = 1;
    private final int MSG_DECREASE = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        handler = new Handler() {
            @Override
            public synchronized void handleMessage(Message msg)
            {
                if (msg.what == MSG_LOAD) {
                    // A new adapter is built on each MSG_LOAD, and onCreate posts it once.
                    setAdapter(new LocalGamesList(LocalGamesActivity.this));
                    loaded = true;
                    supportInvalidateOptionsMenu();
                } else if (msg.what == MSG_INCREASE) {
                    // The counters are not bounded, so attendedCount can move past totalCount or
                    // below 0 if increments and decrements don't match.
                    attendedCount++;
                    loaded = true;
                    supportInvalidateOptionsMenu();
                } else if (msg.what == MSG_DECREASE) {
                    attendedCount--;
                    loaded = true;
                    supportInvalidateOptionsMenu();
                }
            }
        };

        getCustomActionBar().setTitle(getIntent().getStringExtra("title"));
        gameIds = getIntent().getStringExtra("gameIds");
        // A null or empty extra leaves both counts at 0, so the view reads "0/0".
        if (gameIds != null && gameIds.length() > 0) {
            // Both counts start at the number of ids, e.g. "12,34,56" gives 3 and "3/3".
            attendedCount = countItems(gameIds, ',');
            totalCount = attendedCount;
        }
        handler.sendEmptyMessage(MSG_LOAD);
    }

    /**
     * Until the first handler message sets this, prepareMenu keeps the count view hidden.
     */
    boolean loaded = false;

    @Override
    public boolean prepareMenu(ActionBar menu)
    {
        // Depends on createMenu having created countView. The text reads attended/total,
        // e.g. "2/5".
        if (loaded) {
            countView.setVisibility(View.VISIBLE);
            countView.setText(new StringBuilder().append(attendedCount).append("/").append(totalCount).toString());
            menu.updateTitleWidth();
        } else {
            countView.setVisibility(View.GONE);
        }
        return super.prepareMenu(menu);
    }

    @Override
    public boolean createMenu(ActionBar menu)
    {
        // The base menu is built first; the count view is then installed as the menu's action
        // view.
        boolean ret = super.createMenu(menu);
        // create count view
        countView = new TextView(this);
        countView.setVisibility(View.GONE);
        countView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        countView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.actionbar_check, 0, 0, 0);
        countView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                onClickDone(v);
            }
        });
        countView.setBackgroundResource(R.drawable.bg_actionbar_view);
        countView.setTextSize(18);
        countView.setTextColor(Color.WHITE);
        countView.setGravity(Gravity.CENTER_VERTICAL);
        countView.setPadding(dpToPx(10), 0, dpToPx(10), 0);
        countView.setText(new StringBuilder().append(attendedCount).append("/").append(totalCount).toString());
        // After this the count view is the tap target that submits the batch through onClickDone.
        menu.setActionView(countView);

        return ret;
    }

    @Override
    protected int getListViewId()
    {
        return R.id.list_view;
    }

    @Override
    protected boolean isListEnabled()
    {
        return true;
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.a_list_local_game;
    }

    @Override
    protected int getMenuId()
    {
        return R.menu.attend_game;
    }

    public void onClickDone(View v)
    {
        JSONArray array = new JSONArray();
        // Without an adapter nothing is sent and the screen just closes.
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                Entity entity = adapter.getEntity(i);
                if (entity instanceof UserGameEntity) {
                    UserGameEntity userGameEntity = (UserGameEntity) entity;
                    JSONObject obj = new JSONObject();
                    // A type of -1 is rewritten to 1 on the entity itself before sending, so the
                    // adapter's data changes too.
                    if (userGameEntity.type == -1) {
                        userGameEntity.type = 1;
                    }
                    try {
                        obj.put("type", Integer.valueOf(userGameEntity.type));
                        obj.put("rating", Float.valueOf(userGameEntity.rating));
                        obj.put("gameId", userGameEntity.game.id);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The object is added even if a put above threw, so it may be missing fields.
                    array.add(obj);
                }
            }
            showLoading();
            ApiClient.requestWithCallback("game/attent/batch",
                    ApiClient.newParams().addParam("data", array.toJSONString()), new ResponseCallback() {
                @Override
                public void onSuccess(DataMap data)
                {
                    hideLoading();
                    finish();
                }

                @Override
                public void onError(Meta meta)
                {
                    hideLoading();
                    // The error code follows the localized message, or nothing when meta is null.
                    ToastUtil.show(getContext(), new StringBuilder(getString(R.string.follow_game_error))
                            .append(meta != null ? meta.getCode() : "").toString());
                }
            });
        } else {
            this.finish();
        }
    }

    /**
     * Returns one more than the number of delimiters before the last character, e.g. "12,34,56"
     * with ',' gives 3; callers pass a non-empty string.
     */
    private int countItems(String data, char del)
    {
        int count = 1;
        for (int i = 0; i < data.length() - 1; i++) {
            if (data.charAt(i) == del) {
                count++;
            }
        }
        return count;
    }

    @Override
    public String toString()
    {
        // Localized name of this screen, as LauncherActivity uses for its own.
        return getString(R.string.attend_game_activity);
    }
}
