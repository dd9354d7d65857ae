/*
 * Drives the user search screen. Before a query it shows recent searches as tags. search installs
 * a new keyword-bound SearchUserListFragment for a non-empty keyword, while an empty keyword
 * returns to the recommendations. Tag clicks resubmit the word through the activity's search view,
 * and the load-more callback hides the keyboard, so the host must be a SearchActivity.
 */
package me.weltator.android.fragment;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import me.weltator.android.R;
import me.weltator.android.activity.SearchActivity;
import me.weltator.android.framework.BaseListFragment;
import me.weltator.android.framework.OnLoadMoreListener;
import me.weltator.android.framework.RefreshListener;
import me.weltator.android.storage.SearchHistoryHelper;
import org.apache.commons.lang3.StringUtils;

public class SearchUserFragment extends BaseListFragment<SearchUserListFragment> {

    ViewGroup historyContainer;
    /**
     * Taken from the SearchActivity in initViews. The result adapter writes to it when a user is
     * tapped, so renderHistory can only run after initViews has set it.
     */
    SearchHistoryHelper searchHistory;

    /**
     * The initial adapter has no keyword, so it issues no requests until search installs a
     * keyword-bound one.
     */
    public SearchUserFragment() {
        super(R.layout.f_search_user, R.id.list_view, null, true);
        this.adapter = new SearchUserListFragment(this);
    }

    @Override
    protected void initViews() {
        super.initViews();

        this.historyContainer = (ViewGroup) findView(R.id.history);
        // Recommendations show first; results appear only once setResultVisible(true) is called.
        this.setResultVisible(false);
        this.searchHistory = ((SearchActivity) getActivity()).getDbHelper();

        // Runs only after searchHistory is assigned above, because renderHistory reads from it.
        this.renderHistory();

        setLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                ((SearchActivity) getActivity()).hideSoftInput();
            }
        });
    }

    /**
     * Switches between the recommendations and results groups. Showing results also scrolls the
     * list to its first row.
     */
    public void setResultVisible(boolean visible) {
        if (visible) {
            hideViewById(R.id.recommends);
            showViewById(R.id.result_group);
            ((ListView) findView(R.id.list_view)).setSelection(0);
        } else {
            showViewById(R.id.recommends);
            hideViewById(R.id.result_group);
        }
    }

    public void renderHistory() {
        // Reads at most 10 recent searches.
        List<String> history = this.searchHistory.loadSearches(10);
        if (history != null) {
            if (this.historyContainer != null)
                historyContainer.removeAllViews();
            for (int i = 0; i < history.size(); i++) {
                historyContainer.addView(createTagView(history.get(i)));
            }
        }

        // A null or empty history hides both the title and the tag container.
        if (history == null || history.isEmpty()) {
            hideView(findView(R.id.history_title));
            hideView(findView(R.id.history));
        } else {
            showViewById(R.id.history_title);
            showViewById(R.id.history);
        }
    }

    /**
     * Builds a padded, rounded tag. Its text is kept as the view tag so the click handler reads
     * back the word.
     */
    private TextView createTagView(final String text) {
        TextView textView = new TextView(getActivity());
        textView.setText(text);
        textView.setPadding(dp2px(10), dp2px(5), dp2px(10), dp2px(5));
        textView.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(dp2px(5), 0, dp2px(5), dp2px(10));
        textView.setLayoutParams(params);

        textView.setTextColor(0xFF7F848D);
        textView.setTag(text);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setQuery with submit set to true runs the search as if the user had typed the
                // word and pressed search.
                String tag = (String) v.getTag();
                ((SearchActivity) getActivity()).getSearchView().setQuery(tag, true);
            }
        });
        textView.setBackgroundResource(R.drawable.bg_theme_color_with_corner);
        return textView;
    }

    public void search(String keyword, RefreshListener listener) {
        // When StringUtils.isEmpty is true for the keyword, only the recommendations are shown again and
        // the current adapter is kept.
        if (StringUtils.isEmpty(keyword))
            this.setResultVisible(false);
        else {
            // A fresh adapter per keyword means each search starts from its own paging state.
            setDataSource(new SearchUserListFragment(this, keyword));
        }
    }

}
