/*
 * Lists the games of one tag through CategoryGamesTask, taking the tag ID from the Intent's id
 * extra and the title from its tag extra.
 */
package me.weltator.android.activity;

import android.os.Bundle;

import me.weltator.android.R;
import me.weltator.android.framework.BaseListActivity;

/**
 * 标签游戏页面的 Activity
 */
public class CategoryActivity extends BaseListActivity<CategoryGamesTask> {

	/**
	 * 标签的 id
	 */
	String categoryId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Like categoryId, the adapter is assigned before super.onCreate so it exists when the
		// base class runs.
		adapter = new CategoryGamesTask(this);
		// Read before super.onCreate, which may already start the first load.
		categoryId = getIntent().getStringExtra("id");
		super.onCreate(savedInstanceState);
		// The action bar title is the tag extra exactly as passed in.
		getCustomActionBar().setTitle(getIntent().getStringExtra("tag")); // 标题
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

		return R.layout.a_list;
	}

	@Override
	public String toString() {

		return getString(R.string.category_activity);
	}
}
