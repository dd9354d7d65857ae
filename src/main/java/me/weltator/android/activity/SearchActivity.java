/*
 * A two-tab search screen with games first and users second, driven by the action bar's
 * SearchView. Each text change stores the keyword and passes it to both fragments, or hides their
 * results when the text is empty. The screen owns the SearchHistoryHelper. ClearSearchTask empties
 * the history off the UI thread and then has both fragments redraw it. createMenu must run before
 * searchView is used by onBackPressed or getSearchView.
 */
package me.weltator.android.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.util.Log;
import android.view.View;

import com.flurry.android.FlurryAgent;

import org.apache.commons.lang3.StringUtils;
import me.weltator.android.R;
import me.weltator.android.framework.TabPagerActivity;
import me.weltator.android.fragment.SearchGameFragment;
import me.weltator.android.fragment.SearchUserFragment;
import me.weltator.android.storage.SearchHistoryHelper;
import me.weltator.android.view.ActionBar;
import me.weltator.android.view.SearchQueryListener;
import me.weltator.android.view.SearchView;

public class SearchActivity extends TabPagerActivity implements SearchQueryListener {

	// View.
	private SearchView searchView;
	
	// Fragment.
	SearchGameFragment firstFragment;
	SearchUserFragment secondFragment;
	
	// Data.
	SearchHistoryHelper dbHelper;
	private String keyword;
	
	@Override
	protected int getLayoutId() {
		return R.layout.a_search;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // Built on each onCreate with the name "weltator.db" and the value 10. ClearSearchTask
	    // reaches it through the activity's field.
	    dbHelper = new SearchHistoryHelper(this, "weltator.db", null, 10);
	}

	public SearchHistoryHelper getDbHelper() {
		return dbHelper;
	}

	@Override
	protected int[] getTabIds() {
		return new int[] {R.id.tab1, R.id.tab2};
	}

	@Override
	protected int getPagerId() {
		return R.id.view_pager;
	}

	@Override
	protected int getIndicatorId() {
		return R.id.indicator;
	}
	
	@Override
	protected void initFragments() {
		// Keeping typed references lets search and onClearDone call each fragment directly. The
		// order matches tab1 and tab2.
		fragments.add(firstFragment = new SearchGameFragment());
		fragments.add(secondFragment = new SearchUserFragment());
	}
	
	@Override
	public void onBackPressed() {
		// While results are shown, back empties the query and hides the keyboard instead of
		// leaving the screen.
		if (findViewById(R.id.result_group).getVisibility() == View.VISIBLE) {
			searchView.setText("");
			hideSoftInput();
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	    
	    final Handler handler = new Handler();
	    // The keyboard is hidden 500 ms after each resume.
	    handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setSoftInputShown(false);
            }
        }, 500);
	}
	
	@Override
	protected int getMenuId() {
		return R.menu.search;
	}

	@Override
	public boolean createMenu(ActionBar actionBar) {
		Log.d("debug", "super start");
	    super.createMenu(actionBar);
	    Log.d("debug", "super success");
		
	    // The search view comes from the menu that super.createMenu has just inflated, so it stays
	    // null until this runs.
	    searchView = (SearchView) viewFinder.findItemView(R.id.search);
	    Log.d("debug", "searchView " + searchView);
	    
		searchView.setQueryHint(getString(R.string.searchview_hint));
		searchView.setQueryTextListener(this);
		
		return true;
	}

	private void search(String keyword) {
		// An empty keyword hides the results in both tabs. Any other keyword shows them and
		// searches both tabs with the same keyword and a null second argument.
		if (StringUtils.isEmpty(keyword)) {
			firstFragment.setResultVisible(false);
			secondFragment.setResultVisible(false);
		} else {
			firstFragment.setResultVisible(true);
			secondFragment.setResultVisible(true);

			firstFragment.search(keyword, null);
			secondFragment.search(keyword, null);
		}
	}
	
	public void onClickClear(View view) {
		// Passing no arguments gives doInBackground an empty array, which is the only case in
		// which clearInBackground clears the history.
		new ClearSearchTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void onClickAddGame(View view) {
		Intent intent = new Intent(getContext(), CreateGameActivity.class);
		// keyword holds the latest query text, or null if nothing has been typed yet.
		intent.putExtra("name", keyword);
		intent.putExtra(getString(R.string.source_activity), this.toString());
		
		FlurryAgent.logEvent(getString(R.string.try_create_game));
        startActivity(intent);
	}

	public void onClickAddWeiboFriends(View view) {
		Intent intent = new Intent(getContext(), FollowWBFriendsActivity.class);
		intent.putExtra(getString(R.string.source_activity), this.toString());
		startActivity(intent);
	}

	@Override
	public String toString() {
		return getString(R.string.search_activity);
	}
	
	@Override
	public void onTextChanged(CharSequence query, int start, int before, int count) {
		// Every change in the text, including one that empties it, runs a new search at once.
		keyword = String.valueOf(query);
		search(keyword);
	}
	
	@Override
	public void beforeTextChanged(CharSequence text, int start, int count,
			int after) {
	}

    @Override
    public void afterTextChanged(Editable text) {
    }

	public SearchView getSearchView() {
		return searchView;
	}
	
	/**
	 * Async task that clears the search history.
	 */
	class ClearSearchTask extends AsyncTask<String, String, Integer> {

		final SearchActivity activity;

		ClearSearchTask(SearchActivity activity) {
			this.activity = activity;
		}

		@Override
		protected Integer doInBackground(String... params) {
			return clearInBackground(params);
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			onClearDone(result);
		}
		
		protected Integer clearInBackground(String... params) {
			// A non-empty or null argument array clears nothing and returns null. The 1 is only a
			// marker that the clear happened.
			if (params != null && params.length == 0) {
				activity.dbHelper.clearSearches();
				return 1;
			} else {
				return null;
			}
		}
		
		protected void onClearDone(Integer result) {
			// A null result, meaning nothing was cleared, skips redrawing; otherwise both
			// fragments re-render their history on the UI thread.
			if (result != null) {
				activity.firstFragment.renderHistory();
				activity.secondFragment.renderHistory();
				super.onPostExecute(result);
			}
		}
	}
}
