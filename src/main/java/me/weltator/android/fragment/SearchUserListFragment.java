/*
 * Paged adapter for user search results. It is built with the user/search path and the users key,
 * sends the keyword as the word parameter, and turns each item into a UserEntity shown with the
 * user layout. Without a keyword it sends no page or load-more requests. Placeholder rows are
 * stretched to the owner list's height. Tapping a result saves the keyword to the owner's history
 * and reports it as a hot word before the normal item click runs.
 */
package me.weltator.android.fragment;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import me.weltator.android.R;
import me.weltator.android.bean.UserEntity;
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
import me.weltator.android.post.UserCard;

public class SearchUserListFragment extends PagedEntityAdapter {

    /**
     * The owning fragment, which supplies the ListView height, the history store and the activity.
     */
    final SearchUserFragment owner;
    String keyword;

    /**
     * Leaves keyword null, so this instance loads nothing; it serves as the empty adapter shown
     * before any search.
     */
    public SearchUserListFragment(SearchUserFragment fragment) {
        super("user/search", "users");
        this.owner = fragment;
        setPlaceholderEnabled(true);
    }

    public SearchUserListFragment(SearchUserFragment fragment, String keyword) {
        super("user/search", "users");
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
                        SearchUserListFragment.this.removeLoadMore();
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
        return new UserEntity(dataMap);
    }

    @Override
    protected void configureRequest(RequestParams params) {
        // The keyword is sent as the word parameter.
        params.addParam("word", keyword);
    }

    @Override
    protected void registerCellTypes(CellTypeRegistry registry) {
        registry.registerType(Entity.ENTITY_TYPE_USER, R.layout.c_user);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view  = super.getView(position, convertView, parent);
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
        // Sends the word to be counted as a hot search without handling any reply.
        ApiClient.request("search/hot/add", ApiClient.newParams().addParam("word", word));
    }

    /**
     * Delegates to createUserAdapter, which subclasses can override to supply a different card.
     */
    @Override
    protected EntityViewHolder createCell(int type) {
        return createUserAdapter(type);
    }

    // 点击时存入搜索历史
    protected UserCard createUserAdapter(int type) {
        return new UserCard(owner.getActivity()) {
            @Override
            public void onItemClick() {
                // Records this adapter's keyword, not the tapped user, as the history entry.
                // Keyboard hiding happens before the default click handling.
                owner.searchHistory.saveSearch(keyword);
                addHotWord(keyword);
                ((BaseActivity) owner.getActivity()).hideSoftInput();
                super.onItemClick();
            }
        };
    }
}
