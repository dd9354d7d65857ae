/*
 * Drives the game search screen. Before a query it shows recommendation tags, built from recent
 * searches and hot words. search swaps in a new paged adapter bound to the keyword and labels the
 * add button with that word. Hot words are first restored from SharedPreferences under a per-user
 * key; the search/hot endpoint then refreshes them, and renderHotTags redraws and saves them.
 * Tapping any tag resubmits its word through the activity's search view, so the host must be a
 * SearchActivity.
 */
package me.weltator.android.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import me.weltator.android.R;
import me.weltator.android.activity.SearchActivity;
import me.weltator.android.framework.ApiClient;
import me.weltator.android.framework.BaseListFragment;
import me.weltator.android.framework.DataMap;
import me.weltator.android.framework.OnLoadMoreListener;
import me.weltator.android.framework.RefreshListener;
import me.weltator.android.framework.ResponseCallback;
import me.weltator.android.net.error.Meta;
import me.weltator.android.storage.SearchHistoryHelper;
import me.weltator.android.storage.TicketStore;
import me.weltator.android.util.StringUtil;
import org.apache.commons.lang3.StringUtils;

/**
 *
 * Fragment创建adapter，传keyword给adapter
 *
 * adapter 需要：
 * 重写 parseEntity 解析出自定义的entity
 * 重写 createCell 构造出自定义的cell
 * 重写 registerCellTypes 实现 CellTypeRegistry 给 type 绑定一个 layout
 * 重写 configureRequest ，给请求设置params
 * 重写 getView，扩大占位item的高度
 *
 */
public class SearchGameFragment extends BaseListFragment<SearchGameListFragment> {

    /**
     * Taken from the SearchActivity in initViews. The result adapter also writes to it when a game
     * is tapped, so it must be set before any result is clicked.
     */
    SearchHistoryHelper searchHistory;
    private ViewGroup historyContainer;
    private ViewGroup hotContainer;
    /**
     * Stays null until fetchHotTags succeeds; renderHotTags returns early while it is null.
     */
    List<String> hotTags;
    /**
     * Remembered so that onCreateView can label the add button when search ran before the view
     * existed.
     */
    private String keyword;

    /**
     * The first adapter has no keyword, so it issues no page or load-more requests until search
     * replaces it.
     */
    public SearchGameFragment() {
        super(R.layout.f_search_game, R.id.list_view, null, true);
        this.adapter = new SearchGameListFragment(this);
    }

    /**
     * Each keyword gets a new adapter instance. The button text is set here only when the root
     * view already exists; otherwise onCreateView sets it later from the stored keyword.
     */
    public void search(String keyword, RefreshListener listener) {
        this.keyword = keyword;
        setDataSource(new SearchGameListFragment(this, keyword));
        if (rootView != null)
            ((TextView) findView(R.id.add_btn)).setText("添加游戏 " + keyword);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        // Covers a search that arrived before the view was created.
        if (keyword != null)
            ((TextView) findView(R.id.add_btn)).setText("添加游戏 " + keyword);
        return rootView;
    }

    @Override
    protected void initViews() {
        super.initViews();
        this.historyContainer = (ViewGroup) findView(R.id.history);
        this.hotContainer = (ViewGroup) findView(R.id.hot);
        // Results start hidden, so the recommendation tags are what the user sees first.
        this.setResultVisible(false);
        this.searchHistory = ((SearchActivity) getActivity()).getDbHelper();

        // Scrolling into the load-more row also hides the soft keyboard through the activity.
        setLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                ((SearchActivity) getActivity()).hideSoftInput();
            }
        });

        // Order matters: cached hot words appear at once, history is drawn from the store set
        // above, and the network call then replaces the hot words if it succeeds.
        restoreHotTags();
        renderHistory();
        fetchHotTags();
    }

    private void fetchHotTags() {
        // Asks for up to 10 hot words. On error nothing changes, so the words restored from
        // preferences stay on screen.
        ApiClient.requestWithCallback("search/hot", ApiClient.newParams().addParam("count", 10),
                new ResponseCallback() {
                    @Override
                    public void onSuccess(DataMap data) {
                        hotTags = data.getStringList("hot");// 拿出热词
                        renderHotTags();
                    }

                    @Override
                    public void onError(Meta meta) {
                        // just show local hot tags
                    }
                });
    }

    /**
     * Switches between the recommendations group and the results group. Showing results also
     * scrolls the list back to its first row.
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

    /**
     * Clears the container first so restored and fetched words never appear twice, saves the list
     * for the next start, then adds one tag per word.
     */
    final void renderHotTags() {
        if (hotTags == null) {
            return;
        }
        if (hotContainer != null)
            hotContainer.removeAllViews();
        saveHotTags(hotTags);
        for (String str : hotTags)
            this.hotContainer.addView(createTagView(str));
    }

    private void restoreHotTags() {
        // The key is the user id followed by hot_tags, so each user keeps separate cached words;
        // for example, user id 42 reads the key 42hot_tags.
        SharedPreferences prefs = getActivity().getSharedPreferences("weltator_preference", Context.MODE_PRIVATE);
        String searchTips = prefs.getString(TicketStore.getUserId(getActivity()) + "hot_tags", "");
        Log.d("debug", searchTips + " --- ");
        if (!StringUtils.isEmpty(searchTips)) {
            // Splits the comma-joined text written by saveHotTags; for example, "a,b" becomes two
            // tags.
            String[] str = searchTips.split(",");
            for (String s : str){
                this.hotContainer.addView(createTagView(s));
            }
        }
    }

    private void saveHotTags(List<String> tags) {
        SharedPreferences prefs = getActivity().getSharedPreferences("weltator_preference", Context.MODE_PRIVATE);
        SharedPreferences.Editor fav = prefs.edit();
        // commit writes to disk synchronously before returning.
        fav.putString(TicketStore.getUserId(getActivity()) + "hot_tags", StringUtil.join(tags, ","));
        fav.commit();
    }

    public void renderHistory() {
        // Reads at most 10 recent searches from the history store.
        List<String> history = this.searchHistory.loadSearches(10);
        if (history != null) {
            if (this.historyContainer != null)
                historyContainer.removeAllViews();
            for (int i = 0; i < history.size(); i++) {
                historyContainer.addView(createTagView(history.get(i)));
            }
        }

        // A null or empty history hides both the title and the container, so no empty section is
        // shown.
        if (history == null || history.isEmpty()) {
            hideView(findView(R.id.history_title));
            hideView(findView(R.id.history));
        } else {
            showViewById(R.id.history_title);
            showViewById(R.id.history);
        }
    }

    /**
     * Builds a padded, rounded tag. Its text is also stored as the view tag, so the shared click
     * handler can read back the word it shows.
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
}
