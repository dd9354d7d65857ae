/*
 * Shows the user's games in four tabs and swaps the list's adapter when a tab button is tapped.
 * Three UserGameListFragment sources are built with indexes 0–2, plus a LocalGamesDataSource.
 * initViews must build dataSources and choose the adapter before calling super.initViews. Each
 * source object is reused across tab switches, so it keeps its rows. setDataSource rebinds
 * whichever list exists and adds a load-more row only to an empty source. saveGameCounts keeps a
 * per-user JSON file of post and user counts keyed by package name.
 */
package me.weltator.android.fragment;

import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.io.File;

import me.weltator.android.R;
import me.weltator.android.bean.GameEntity;
import me.weltator.android.framework.BaseListFragment;
import me.weltator.android.framework.PagedEntityAdapter;
import me.weltator.android.storage.TicketStore;
import me.weltator.android.util.FileUtils;

public class MyGamesFragment extends BaseListFragment<PagedEntityAdapter> {

	/**
	 * The index matches tabButtons: 0 is will-play, 1 is playing, 2 is played and 3 is local.
	 */
	PagedEntityAdapter[] dataSources;
	View[] tabButtons;

	public MyGamesFragment() {
		super(R.layout.f_list, R.id.list_view, null, true);
	}

	@Override
	protected int getHeaderLayoutId() {
		return R.layout.h_my_games;
	}

	@Override
	protected void initViews() {
		dataSources = new PagedEntityAdapter[] {
				new UserGameListFragment(this, 0),
				new UserGameListFragment(this, 1),
				new UserGameListFragment(this, 2),
				new LocalGamesDataSource(this) };

		// Opens on tab 1, matching the playing button selected below; super shows it.
		this.adapter = dataSources[1];
		super.initViews();

		tabButtons = new View[] { findView(R.id.willPlay_btn),
				findView(R.id.playing_btn), findView(R.id.played_btn),
				findView(R.id.local_btn) };

		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// An unmatched view id leaves the index at 0.
				int tabIndex = 0;
				switch (view.getId()) {
				case R.id.local_btn:
					tabIndex = 3;
					break;
				case R.id.played_btn:
					tabIndex = 2;
					break;
				case R.id.playing_btn:
					tabIndex = 1;
					break;
				case R.id.willPlay_btn:
					tabIndex = 0;
				}

				highlightTab(tabIndex);
				setDataSource(dataSources[tabIndex]);
				final int tabIndex2 = tabIndex;
				// Selection is applied in a Runnable posted to the UI thread, so it runs after
				// this click; the text colours change at once in highlightTab.
				tabButtons[0].post(new Runnable() {

					@Override
					public void run() {
						for (int i = 0; i < tabButtons.length; i++) {
							tabButtons[i].setSelected((i == tabIndex2));
						}
					}
				});
			}
		};

		for (int i = 0; i < tabButtons.length; i++) {
			tabButtons[i].setOnClickListener(listener);
		}

		// Only the selection is set at start; highlightTab is not called, so the text colours stay
		// as the layout defines them until the first tap.
		findView(R.id.playing_btn).setSelected(true);
	}

	@Override
	protected void setDataSource(PagedEntityAdapter dataSource) {
		this.adapter = dataSource;

		// Both branches set the scroll listener, but only an empty source gets a load-more row, so
		// switching back to a filled tab adds no extra row.
		if (this.loadMoreEnabled && adapter.getCount() > 0) {
			listView.setOnScrollListener(this);
		} else if (this.loadMoreEnabled && adapter.getCount() == 0) {
			listView.setOnScrollListener(this);
			adapter.addLoadMore();
		}

		// When a second list view exists it receives the source, and the primary list is left
		// alone.
		if (secondListView != null) {
			secondListView.setAdapter(adapter);
			secondListView.setOnItemClickListener(adapter);
		} else {
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(adapter);

		}
		adapter.setInflater(inflater);

	}

	@Override
	public void onStart() {
		super.onStart();
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	private void highlightTab(int tabIndex) {
		for (int i = 0; i < tabButtons.length; i++) {
			if (i == tabIndex) {
				((TextView) tabButtons[i])
						.setTextColor(getResources().getColor(
								R.color.deep_black_color));
			} else {
				((TextView) tabButtons[i]).setTextColor(getResources()
						.getColor(R.color.light_black_color));

			}
		}
	}

	/**
	 * Zeroes newUserCount and newPostCount on the passed object, then compares postCount and
	 * userCount with the values stored for its packageName in a file named per user id. For
	 * example, with a stored file of {"post":{"a":3},"user":{"a":7}} and counts of 4 and 7, only
	 * post.a changes and the file is rewritten. A null packageName writes nothing, and a missing
	 * file starts from empty post and user objects.
	 */
	void saveGameCounts(GameEntity userGame) {
		boolean dirty = false;
		userGame.newUserCount = 0;
		userGame.newPostCount = 0;
		File allInfo = new File(FileUtils.cacheDir, "game_content_count"
				+ TicketStore.getUserId(getActivity()));

		String oldValue = FileUtils.readFile(allInfo.getAbsolutePath());

		if (oldValue == null)
			oldValue = "{\"post\":{}, \"user\":{}}";

		try {
			JSONObject json = JSONObject.parseObject(oldValue);

			JSONObject posts = json.getJSONObject("post");
			JSONObject users = json.getJSONObject("user");

			if (userGame.packageName != null) {
				if (!posts.containsKey(userGame.packageName)
						|| posts.getIntValue(userGame.packageName) != userGame.postCount) {
					dirty = true;
					posts.put(userGame.packageName, userGame.postCount);
				}
				if (!users.containsKey(userGame.packageName)
						|| users.getIntValue(userGame.packageName) != userGame.userCount) {
					dirty = true;
					users.put(userGame.packageName, userGame.userCount);
				}
			}

			if (dirty) {
				json.put("post", posts);
				json.put("user", users);
				FileUtils.writeText(json.toString(), allInfo);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Unlike onStart, this has no null check; it relies on initViews having assigned an
		// adapter.
		adapter.notifyDataSetChanged();
	}

}
