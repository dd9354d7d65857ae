/*
 * Paged adapter for game search results. It is built with the game/search path and the games key,
 * sends the keyword as the word parameter, and turns each item into a GameEntity shown with the
 * basic game layout. Without a keyword it sends no page or load-more requests. Placeholder rows
 * are stretched to the owner list's height. Tapping a result saves the keyword to the owner's
 * history and reports it as a hot word before the normal item click runs.
 */
package me.weltator.android.fragment;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import me.weltator.android.R;
import me.weltator.android.bean.GameEntity;
import me.weltator.android.framework.ApiClient;
import me.weltator.android.framework.BaseActivity;
import me.weltator.android.framework.CellTypeRegistry;
import me.weltator.android.framework.ChangeListener;
import me.weltator.android.framework.DataMap;
import me.weltator.android.framework.Entity;
import me.weltator.android.framework.EntityViewHolder;
import me.weltator.android.framework.LoadListener;
import me.weltator.android.framework.PagedEntityAdapter;
import me.weltator.android.framework.RequestParams;
import me.weltator.android.post.GameHolder;

public class SearchGameListFragment extends PagedEntityAdapter {

    /**
     * The owning fragment, which supplies the ListView height, the history store and the activity.
     */
    final SearchGameFragment owner;
    String keyword;

    /**
     * Leaves keyword null, so this instance loads nothing; it serves as the empty adapter shown
     * before any search.
     */
    public SearchGameListFragment(SearchGameFragment fragment) {
        super("game/search", "games");
        this.owner = fragment;
        setPlaceholderEnabled(true);
    }

    public SearchGameListFragment(SearchGameFragment fragment, String keyword) {
        super("game/search", "games");
        this.owner = fragment;
        this.keyword = keyword;
        setPlaceholderEnabled(true);
    }

    @Override
    public void requestPage(String pageKey, final ChangeListener listener) {
        // A null keyword skips the request entirely, and the caller's listener is then never
        // called.
        if (keyword != null)
            super.requestPage(pageKey, new ChangeListener() {
                @Override
                public void onChanged(boolean cleared) {
                    // With no further page (cleared false), this adapter drops its load-more
                    // row; the owner may hold a newer adapter by now.
                    if (cleared == false)
                        SearchGameListFragment.this.removeLoadMore();
                    // Passes the result on to the caller's listener, if there is one, after the
                    // load-more row is handled.
                    if (listener != null)
                        listener.onChanged(cleared);
                }
            });
    }

    @Override
    public void loadMore(LoadListener listener) {
        if (keyword != null)
            super.loadMore(listener);
    }

    @Override
    protected Entity parseEntity(DataMap dataMap) {
        return new GameEntity(dataMap);
    }

    @Override
    protected void configureRequest(RequestParams params) {
        // The keyword is sent as the word parameter; this adapter sends no other search filter.
        params.addParam("word", keyword);
    }

    @Override
    protected void registerCellTypes(CellTypeRegistry registry) {
        registry.registerType(Entity.ENTITY_TYPE_GAME, R.layout.c_game_basic_info);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view =  super.getView(position, convertView, parent);
        Entity entity = getEntity(position);
        // The placeholder row takes the owner ListView's current height, so an empty or loading
        // result fills the visible area.
        if (entity.getEntityType() == Entity.ENTITY_TYPE_PLACEHOLDER)
        {
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, this.owner.listView.getHeight());
            view.setLayoutParams(params);
        }
        return view;
    }

    public void addHotWord(String word){
        // Sends the word to be counted as a hot search without waiting for or handling any reply.
        ApiClient.request("search/hot/add", ApiClient.newParams().addParam("word", word));
    }

    @Override
    protected EntityViewHolder<GameEntity> createCell(int type) {
        return new GameHolder(owner.getActivity()) {

            @Override
            public void onItemClick() {
                // Records this adapter's search keyword, not the tapped game, as the history
                // entry. Keyboard hiding happens before the default click handling.
                owner.searchHistory.saveSearch(keyword);
                addHotWord(keyword);
                ((BaseActivity) owner.getActivity()).hideSoftInput();
                super.onItemClick();
            }

        };
    }
}
