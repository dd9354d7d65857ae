/*
 * Lets the user pick games to follow in bulk. The games come either from a comma-separated ID list
 * passed in the Intent or from pages of 30 games fetched from the Douban import endpoint. onCreate
 * chooses the source, and both paths end in a flagNone message whose handler installs the
 * AttendGamesTask adapter and turns on the action-bar counter. The counter view built in
 * createMenu shows the selected count over neverAttentGames. onClickDone posts every
 * UserGameEntity in the adapter to game/attent/batch, then finishes or, while cursor is non-null,
 * loads the next page.
 */
package me.weltator.android.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.weltator.android.MyApplication;
import me.weltator.android.R;
import me.weltator.android.bean.GameEntity;
import me.weltator.android.bean.UserGameEntity;
import me.weltator.android.framework.BaseListActivity;
import me.weltator.android.framework.DataMap;
import me.weltator.android.framework.Entity;
import me.weltator.android.framework.ApiClient;
import me.weltator.android.framework.RequestParams;
import me.weltator.android.framework.ResponseCallback;
import me.weltator.android.net.error.Meta;
import me.weltator.android.storage.TicketStore;
import me.weltator.android.util.StringUtil;
import me.weltator.android.util.ToastUtil;
import me.weltator.android.view.ActionBar;

/**
 * 批量关注游戏的 Activity
 */
public class AttendGamesActivity extends BaseListActivity<AttendGamesTask> {

	/**
	 * 本次读入的游戏 ID，以逗号分隔
	 */
	String gameIds;
	/**
	 * handler
	 */
	Handler handler;
	/**
	 * 是否从豆瓣读取游戏
	 */
	boolean loadDoubanGame;
	
	/**
	 * 当前选中的游戏数目
	 */
	int gameCount;
	/**
	 * 本次读入的游戏数目
	 */
	int initialGameCount;
	/**
	 * 显示选中数目的视图
	 */
	private TextView countView;
	/**
	 * handler 的消息类型
	 */
	private final int flagNone=0, flagOne=1, flagTwo=2, flagThree=3; 
	/**
	 * 从豆瓣导入
	 */
	int totalGames=0, attentGames=0, neverAttentGames=0;
	/**
	 * Paging cursor for the Douban list, first taken from the Intent and then from each response;
	 * null means no further page, so a successful submit closes the screen.
	 */
	String cursor=null;
	
	/**
	 * 菜单是否显示选中数目
	 */
	boolean optionsReady=false;
	
	/* 
	 * 先读取 Intent 参数，再初始化列表
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		// Both extras are read before super.onCreate, so loadDoubanGame and cursor are already set
		// when the base class runs; a missing cursor extra leaves cursor null.
		loadDoubanGame = this.getIntent().getBooleanExtra("loadDoubanGame", false);
		this.cursor = this.getIntent().getStringExtra("cursor");
		super.onCreate(savedInstanceState);
		
		// The adapter is installed only on flagNone, which is sent only after gameIds and
		// gameCount have been set for the current batch.
		handler = new Handler() {
			@Override
			public synchronized void handleMessage(Message msg) {
				if (msg.what==flagNone) { // 先显示游戏列表，然后再显示按钮
					AttendGamesActivity.this.setAdapter(new AttendGamesTask(AttendGamesActivity.this));
					optionsReady = true;
					supportInvalidateOptionsMenu();
				} else if (msg.what == flagOne) {
					// flagOne and flagTwo move the selected count by one and invalidate the menu,
					// so prepareMenu rewrites the counter text.
					++gameCount;
					optionsReady=true;
					supportInvalidateOptionsMenu();
				} else if (msg.what==flagTwo) {
					--gameCount;
					optionsReady=true;
					supportInvalidateOptionsMenu();
				} else if (msg.what==flagThree) {
					// flagThree means a page came back with no games: the empty-state layout is
					// raised by a third of the screen height and the list is hidden.
					LinearLayout l = (LinearLayout) AttendGamesActivity.this.findViewById(R.id.no_game_layout);
					LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) l.getLayoutParams();
					lp.bottomMargin = MyApplication.screenHeight / 3;
					l.setLayoutParams(lp);
					l.setVisibility(View.VISIBLE);
					AttendGamesActivity.this.findViewById(R.id.list_view).setVisibility(View.GONE);
					
					// Totals come from the first page's info block, so in the local-ID path they
					// stay zero and the layout's default text is kept.
					if (totalGames > 0) { // 提示游戏总数
						((TextView)findViewById(R.id.no_game_text)).setText(
								"一共导入" + totalGames + "款游戏，其中" + attentGames + "款已经在游乐站上收藏。\n" +
								"试试在游乐站里发现并评价更多游戏吧~");
					}
				}
			}
		};
		
		if (loadDoubanGame) {
			getCustomActionBar().setTitle(getString(R.string.prompt_game_list));
			loadGames();
		} else {
			this.getCustomActionBar().setTitle(getString(R.string.prompt_local_game_list));
			gameIds = this.getIntent().getStringExtra("gameIds");
			if (gameIds!=null && gameIds.length()>0) {
				// countChar returns separators plus one and ignores a trailing comma, e.g.
				// "12,34,56" gives 3 and "12,34," gives 2; a null or empty extra leaves gameCount
				// at 0.
				gameCount = countChar(gameIds, ',');
				initialGameCount=gameCount;
			}
			// The local path needs no network call, so the adapter is installed at once.
			handler.sendEmptyMessage(flagNone);
		}
    }
	
	@Override
	public boolean prepareMenu(ActionBar actionBar) {
		// countView is created in createMenu, so that must run first; until the first flagNone the
		// counter stays hidden, and afterwards 12 selected of 45 never-followed games reads
		// "12/45".
		if (optionsReady) {
			countView.setVisibility(View.VISIBLE);
			countView.setText(gameCount+"/"+neverAttentGames);
			actionBar.updateTitleWidth();
		} else
			countView.setVisibility(View.GONE);
		return super.prepareMenu(actionBar);
	}
	
	@Override
	public boolean createMenu(ActionBar actionBar) {
		boolean ret = super.createMenu(actionBar);
		
		// The counter is a plain TextView used as the action view, and tapping it submits the
		// selection through onClickDone.
		countView = new TextView(this);
		countView.setVisibility(View.GONE);
		countView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		countView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.actionbar_check, 0, 0, 0);
		countView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickDone(v);
			}
		});
		countView.setBackgroundResource(R.drawable.bg_actionbar_view);
		countView.setTextSize(18);
		countView.setTextColor(Color.WHITE);
		countView.setGravity(Gravity.CENTER_VERTICAL);
		countView.setPadding(dpToPx(10), 0, dpToPx(10), 0);
		// If Douban totals are already known when the menu is built, the text is filled in now,
		// though it stays hidden until optionsReady is set.
		if (loadDoubanGame && neverAttentGames>0)
			countView.setText(gameCount+"/"+neverAttentGames);
		actionBar.setActionView(countView);
		
		return ret;
	}

	@Override
	protected int getListViewId() {

		return R.id.list_view;
	}

	@Override
	protected boolean isListEnabled() {
		
		return true;
	}

	@Override
	protected int getLayoutId() {

		return R.layout.a_list_douban_game;
	}
	
	@Override
	protected int getMenuId() {
		return R.menu.attend_game;
	}
	
	/**
	 * 点击了重置同步
	 * 
	 * @param v
	 */
	public void onClickResetBind(View v) {
		// Asks the server to re-crawl the Douban list; on success this user's cached Douban game
		// data is dropped and the screen closes.
		RequestParams params = ApiClient.newParams().addParam("count", "30");
		
		ApiClient.requestWithCallback("game/douban/crawl", params, new ResponseCallback() {

			@Override
			public void onSuccess(DataMap map) {
				clearCachedGames();
				AttendGamesActivity.this.finish();
			}

			@Override
			public void onError(Meta meta) {
				ToastUtil.show(getContext(), getString(R.string.net_error));
			}
		});
	}
	
	/**
	 * 点击了回馈。打开回馈。
	 * 
	 * @param v
	 */
	public void onClickFeedback(View v) {
		Intent i = new Intent(this, FeedbackActivity.class);
		i.putExtra("doubanGame", true);
		// The source extra carries this activity's localized name from toString.
		i.putExtra(getString(R.string.source_activity), this.toString());
		startActivity(i);
		this.finish();
	}

	/**
	 * 批量关注
	 * 
	 * @param view
	 */
	public void onClickDone(View view) {
		JSONArray data = new JSONArray();
		// With no adapter yet, pressing done just closes the screen.
		if (adapter != null) {
			for (int i=0; i<adapter.getCount(); i++){
				Entity entity = adapter.getEntity(i);
				
				// Only UserGameEntity rows are sent; any other entity kind in the adapter is
				// skipped.
				if (entity instanceof UserGameEntity)
				{
					// 评价游戏的请求 RequestParams.
					UserGameEntity userGame = (UserGameEntity) entity;
					
					JSONObject form = new JSONObject();
					// An unset type (-1) becomes 2 for Douban imports and 1 for local IDs; the
					// entity itself is updated, so a repeated submit sends the same value.
					if(userGame.type == -1){
						userGame.type = loadDoubanGame? 2 : 1;
					}
					try {
						form.put("type", userGame.type);
						form.put("rating", userGame.rating);
						form.put("gameId", userGame.game.id);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					data.add(form);
				}
			}
			// The loading indicator is hidden again in both callbacks.
			showLoading();
			
			RequestParams params = ApiClient.newParams().addParam("data", data.toJSONString());
			// Douban submissions also ask the server to reuse the Douban comments.
			if (loadDoubanGame)
				params.addParam("useDoubanComment", "true");
			ApiClient.requestWithCallback("game/attent/batch", params, new ResponseCallback() {

				@Override
				public void onSuccess(DataMap map) {
					hideLoading();
					// A null cursor means no page remains, so the screen closes; otherwise the
					// submitted page is taken off the never-followed total (75 - 30 leaves 45) and
					// the next page is fetched.
					if (cursor == null)
						AttendGamesActivity.this.finish();
					else {
						neverAttentGames -= initialGameCount;
						loadGames();
					}
				}

				@Override
				public void onError(Meta meta) {
					hideLoading();
					ToastUtil.show(getContext(), "关注游戏失败 "+(meta!=null ? meta.getCode() : ""));
				}
			});
		} else {
			this.finish();
		}
	}
	
	/**
	 * 从服务器上读豆瓣游戏
	 */
	void loadGames() {
		// Fetches one page of up to 30 games starting at cursor.
		RequestParams params = ApiClient.newParams()
				.addParam("count", "30")
				.addParam("cursor", cursor);
					
		ApiClient.requestWithCallback("game/douban", params, new ResponseCallback() {

			@Override
			public void onSuccess(DataMap map) {
				DataMap dataMap = map.getSubMap("games");
				DataMap info = map.getSubMap("info");
				
				// hasNext false clears the cursor, so the next successful submit finishes the
				// activity; hasNext true without nextCursor keeps the old cursor.
				if (dataMap.containsKey("hasNext")) {
					if (!dataMap.getBoolean("hasNext"))
						cursor = null;
					else if (dataMap.containsKey("nextCursor")) {
						cursor = (String) dataMap.getObject("nextCursor");
					}
				}
				// Summary counts are read only while totalGames is still 0, that is from the first
				// page carrying an info block.
				if (totalGames==0 && info!=null) {
					attentGames = info.getInt("attent");
					totalGames = info.getInt("count");
					neverAttentGames = info.getInt("neverAttent");
				} else 
					Log.d("debug", "no game info");
				if (dataMap.containsKey("list")) {
					List<Map<String, Object>> gameList = dataMap.getMapList("list");
					
					List<String> ids = new ArrayList<String>(gameList.size());
					
					for (Map<String, Object> gameMap : gameList) {
						GameEntity game = new GameEntity(new DataMap(gameMap));
						if (game!=null)
							ids.add(game.id);
					}
					// A page with IDs replaces gameIds and resets both counts to the page size; an
					// empty list shows the no-game screen, and a response with no list key changes
					// nothing on screen.
					if (ids.size() > 0) {
						gameIds = StringUtil.join(ids, ",");
						gameCount = ids.size();
						initialGameCount=gameCount;
						handler.sendEmptyMessage(flagNone);
					} else 
						handler.sendEmptyMessage(flagThree);
				}
			}
			
			@Override
			public void onError(Meta meta) {
				ToastUtil.show(getContext(), getString(R.string.net_error));
			}
		});
	}
	
	/**
	 * 按分隔符数出 ID 个数，最后一个字符不计
	 */
	private int countChar(String s, char c) {
		// Starts at 1 because n separators split n+1 IDs; the loop stops before the last character
		// so a trailing separator is not counted, and "a" gives 1.
		int n = 1;
		for (int i=0; i<s.length()-1; i++) 
			if (s.charAt(i)==c) 
				++n;
		return n;
	}
	
	void clearCachedGames() {
		// The cache key is the user ID followed by douban_game in the weltator_preference file;
		// commit writes the removal synchronously.
		SharedPreferences p = getSharedPreferences("weltator_preference", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = p.edit();
		editor.remove(TicketStore.getUserId(this)+"douban_game");
		editor.commit();
	}

	@Override
	public String toString() {

		// This localized name is what onClickFeedback passes as the source activity.
		return this.getString(R.string.attend_game_activity);
	}
}
