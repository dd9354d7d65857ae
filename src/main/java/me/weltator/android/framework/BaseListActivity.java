package me.weltator.android.framework;

import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

/**
 * Screen around one paged list. Subclasses set adapter before super.onCreate. The list view
 * (getListViewId(), a PullToRefreshListView or a plain ListView) gets an optional header from
 * getHeaderLayoutId(); pulling it runs refresh(), and reaching its end runs loadMore(). Deleted entities announced by
 * the "action_entity_deleted" broadcast leave the list.
 */
public abstract class BaseListActivity<A extends PagedEntityAdapter> extends BaseActivity
        implements AbsListView.OnScrollListener {

    public A adapter;
    public PullToRefreshListView refreshListView;
    public ListView listView;
    /** The floating control laid over the list; hidden while the list scrolls. */
    private View controlLayout;
    private FragmentDeleteReceiver deleteReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View list = findViewById(getListViewId());
        if (list instanceof PullToRefreshListView) {
            refreshListView = (PullToRefreshListView) list;
            listView = refreshListView.getRefreshableView();
        } else {
            listView = (ListView) list;
        }
        if (getHeaderLayoutId() != 0) {
            listView.addHeaderView(getLayoutInflater().inflate(getHeaderLayoutId(), listView, false));
        }
        initListView();

        deleteReceiver = new FragmentDeleteReceiver(this);
        registerReceiver(deleteReceiver, new IntentFilter("action_entity_deleted"));

        // A subclass may set its adapter only later, through setAdapter. Page screens load their
        // own data first; plain lists load their first page through the load-more row once it
        // shows.
        if (adapter != null) {
            if (isRemote()) {
                refresh();
            } else {
                adapter.addLoadMore();
            }
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(deleteReceiver);
        super.onDestroy();
    }

    protected abstract int getListViewId();

    /** Layout added above the list rows; 0 for none. */
    protected int getHeaderLayoutId() {
        return 0;
    }

    /** Whether pulling the list down refreshes it. */
    protected boolean isListEnabled() {
        return true;
    }

    /** Whether the screen's own data comes from the server before the list (RemoteListFragment). */
    protected boolean isRemote() {
        return false;
    }

    /** Wires pull-to-refresh and paging and binds adapter, once there is one, to the list view. */
    protected void initListView() {
        if (adapter != null) {
            adapter.setInflater(getLayoutInflater());
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(adapter);
        }
        if (refreshListView == null) {
            listView.setOnScrollListener(this);
            return;
        }
        refreshListView.setMode(isListEnabled() ? PullToRefreshBase.Mode.PULL_FROM_START
                : PullToRefreshBase.Mode.DISABLED);
        refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                refresh();
            }
        });
        refreshListView.setOnScrollListener(this);
    }

    /** Replaces the list's adapter and loads it from its first page. */
    public void setAdapter(A adapter) {
        this.adapter = adapter;
        initListView();
        adapter.addLoadMore();
    }

    /** Reloads the list from its first page. */
    public void refresh() {
        adapter.load(new RefreshListener() {
            @Override
            public void onRefresh() {
                if (refreshListView != null) {
                    refreshListView.onRefreshComplete();
                }
                onLoadFinished();
            }
        });
    }

    /**
     * Loads the next page of the list; with no page after it, the load-more row goes once the list's
     * layout is over (a list changed during its layout, as DraftListTask reloads at once, is not drawn again).
     */
    public void loadMore() {
        adapter.loadMore(new LoadListener() {
            @Override
            public void onLoad() {
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.removeLoadMore();
                    }
                });
                onLoadFinished();
            }
        });
    }

    /** Runs when a load of the list or the page has ended. */
    protected void onLoadFinished() {
        hideLoading();
    }

    public void setControlLayout(View controlLayout) {
        this.controlLayout = controlLayout;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (controlLayout != null) {
            controlLayout.setVisibility(scrollState == SCROLL_STATE_IDLE ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The load-more row coming into view asks for the next page.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (adapter != null && totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount
                && adapter.hasLoadMore() && !adapter.loading) {
            loadMore();
        }
    }
}
