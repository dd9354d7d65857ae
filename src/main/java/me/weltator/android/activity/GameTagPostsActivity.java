/*
 * Lists posts for a tag through a GameTagPostsList. The tag and a game id are read from the intent
 * before the adapter is built, and the tag becomes the action bar title.
 */
package me.weltator.android.activity;

import android.os.Bundle;

import me.weltator.android.R;
import me.weltator.android.framework.BaseListActivity;

public class GameTagPostsActivity extends BaseListActivity<GameTagPostsList>{

	String tag;
	String gameId;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		tag = getIntent().getStringExtra("tag");
		// The game id comes from the "gameIds" extra, read as a single string.
		gameId = getIntent().getStringExtra("gameIds");
		adapter = new GameTagPostsList(this);
		super.onCreate(savedInstanceState);
		getCustomActionBar().setTitle(tag);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.a_list;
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
	public String toString() {
		// Returns the screen name resource, which is used as the source-activity extra when other
		// screens are launched from here.
		return getString(R.string.game_tag_post_activity);
	}
}
