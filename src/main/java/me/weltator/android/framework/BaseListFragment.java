package me.weltator.android.framework;

import android.content.IntentFilter;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

/**
 * Fragment around one paged list. The view with listViewId is a ListView or a
 * PullToRefreshListView (pulling it runs refreshData()). An optional header from
 * getHeaderLayoutId() goes above the rows. With loadMoreEnabled, a load-more row ends the list
 * and loads the next page when it comes into view. Deleted entities announced by the
 * "action_entity_deleted" broadcast leave the list.
 */
public abstract class BaseListFragment<T extends PagedEntityAdapter> extends BaseFragment
        implements AbsListView.OnScrollListener, RefreshListener {

    public T adapter;
    public ListView listView;
    /** The pull-to-refresh wrapper of listView; null when the layout has a plain ListView. */
    public PullToRefreshBase<ListView> refreshView;
    /** A second list that takes the adapter instead of listView; null unless a subclass sets it. */
    protected AbsListView secondListView;
    public View headerView;
    protected boolean loadMoreEnabled;

    private final int listViewId;
    private int scrollState = SCROLL_STATE_IDLE;
    private View controlLayout;
    private OnListScrollListener listScrollListener;
    private OnRetryListener retryListener;
    private OnLoadMoreListener loadMoreListener;
    private PageDeleteReceiver deleteReceiver;

    public BaseListFragment(int layoutResId, int listViewId, T adapter, boolean loadMoreEnabled) {
        super(layoutResId);
        this.listViewId = listViewId;
        this.adapter = adapter;
        this.loadMoreEnabled = loadMoreEnabled;
    }

    @Override
    protected void initViews() {
        View list = findView(listViewId);
        if (list instanceof PullToRefreshListView) {
            refreshView = (PullToRefreshListView) list;
            listView = refreshView.getRefreshableView();
            refreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                @Override
                public void onRefresh(PullToRefreshBase<ListView> view) {
                    refreshData();
                }
            });
        } else {
            listView = (ListView) list;
        }
        if (getHeaderLayoutId() != 0) {
            headerView = inflater.inflate(getHeaderLayoutId(), listView, false);
            listView.addHeaderView(headerView);
        }
        setupList();

        deleteReceiver = new PageDeleteReceiver(this);
        getActivity().registerReceiver(deleteReceiver, new IntentFilter("action_entity_deleted"));
    }

    @Override
    public void onDestroyView() {
        getActivity().unregisterReceiver(deleteReceiver);
        super.onDestroyView();
    }

    /** Layout added above the list rows; 0 for none. */
    protected int getHeaderLayoutId() {
        return 0;
    }

    public View getHeaderView() {
        return headerView;
    }

    /** Also finds the views of the header, which joins the list only at its first layout. */
    @Override
    protected View findView(int id) {
        View view = super.findView(id);
        if (view == null && headerView != null) {
            view = headerView.findViewById(id);
        }
        return view;
    }

    /** Sets the list up once the views exist. */
    protected void setupList() {
        initList();
    }

    /** Shows adapter in the list; subclasses that build adapter here do so before super. */
    protected void initList() {
        setDataSource(adapter);
    }

    /**
     * Shows dataSource in the list. With loadMoreEnabled an empty adapter gets the load-more row,
     * which loads its first page once it shows.
     */
    protected void setDataSource(T dataSource) {
        this.adapter = dataSource;
        // Before the views exist only the adapter is kept; setupList shows it later.
        if (listView == null) {
            return;
        }
        adapter.setInflater(inflater);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(adapter);
        listView.setOnScrollListener(this);
        if (loadMoreEnabled && adapter.getCount() == 0) {
            adapter.addLoadMore();
        }
    }

    /** Reloads the list from its first page. */
    public void refreshData() {
        adapter.load(this);
    }

    /**
     * A reload has ended. If it brought no rows, the retry listener decides what to show instead.
     */
    @Override
    public void onRefresh() {
        if (refreshView != null) {
            refreshView.onRefreshComplete();
        }
        if (retryListener != null && !hasRows()) {
            retryListener.onRetry();
        }
    }

    private boolean hasRows() {
        for (Entity entity : adapter.entities) {
            if (entity.getEntityType() != Entity.ENTITY_TYPE_LOAD_MORE && entity.getEntityType() != Entity.ENTITY_TYPE_PLACEHOLDER) {
                return true;
            }
        }
        return false;
    }

    /** The floating control laid over the list; it hides while the list scrolls. */
    public void setControlLayout(View controlLayout) {
        this.controlLayout = controlLayout;
    }

    public void setOnListScrollListener(OnListScrollListener listener) {
        this.listScrollListener = listener;
    }

    public void setOnRetryListener(OnRetryListener listener) {
        this.retryListener = listener;
    }

    /** Told each time the list asks for its next page. */
    public void setLoadMoreListener(OnLoadMoreListener listener) {
        this.loadMoreListener = listener;
    }

    /** The latest AbsListView.OnScrollListener scroll state. */
    public int getScrollState() {
        return scrollState;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        this.scrollState = scrollState;
        if (controlLayout != null) {
            controlLayout.setVisibility(scrollState == SCROLL_STATE_IDLE ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The load-more row coming into view asks for the next page.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (listScrollListener != null) {
            listScrollListener.onListScroll(view);
        }
        if (loadMoreEnabled && totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount
                && adapter.hasLoadMore() && !adapter.loading) {
            if (loadMoreListener != null) {
                loadMoreListener.onLoadMore();
            }
            adapter.loadMore(null);
        }
    }
}
