/*
 * Shows a non-refreshing list filled by BothCollectionTask, with the item ID taken from the
 * Intent's id extra and a fixed game title.
 */
package me.weltator.android.activity;

import android.os.Bundle;

import me.weltator.android.R;
import me.weltator.android.framework.BaseListActivity;

public class BothCollectionActivity extends BaseListActivity<BothCollectionTask> {

	String itemId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The adapter and itemId are set before super.onCreate, so both are in place when the base
		// class runs.
		adapter = new BothCollectionTask(this);
		itemId = this.getIntent().getStringExtra("id");
		super.onCreate(savedInstanceState);
		
		this.getCustomActionBar().setTitle(R.string.actionbar_game);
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

		return R.layout.a_list_no_refresh;
	}

	@Override
	public String toString() {

		return this.getString(R.string.both_collection_activity);
	}
}
