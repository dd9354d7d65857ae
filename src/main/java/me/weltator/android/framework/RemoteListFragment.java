/*
 * Turns a list screen into one whose data comes from a remote request. loadData sets
 * adapter.loading, asks the subclass for request parameters and URL, and on success parses the
 * sub-map under getDataKey into data and binds it. loadMore fetches the first page through
 * loadData while data is null and defers to the parent class after that.
 */
package me.weltator.android.framework;

import me.weltator.android.net.error.Meta;

public abstract class RemoteListFragment<ET> extends BaseListActivity<PagedEntityAdapter> {

    public ET data;
    public String cacheKey;

    @Override
    protected boolean isRemote() {
        return true;
    }

    @Override
    public void refresh() {
        loadData();
    }

    /**
     * The loading flag keeps a second request from starting while the first load is still running.
     */
    @Override
    public void loadMore() {
        if (data == null) {
            if (! adapter.loading) {
                loadData();
            }
        }
        else {
            super.loadMore();
        }
    }

    private void loadData() {
        // Set before the request so the loadMore guard sees it immediately; both callbacks clear
        // it.
        adapter.loading = true;
        RequestParams params = ApiClient.newParams();
        prepareRequest(params);
        ApiClient.requestWithCallback(getUrl(), params, new ResponseCallback() {
            @Override
            public void onSuccess(DataMap result) {
                // getSubMap returns null when the key is absent, so parseData must accept null.
                data = parseData(result.getSubMap(getDataKey()));
                bindData(data);
                adapter.loading = false;
                refreshListView.onRefreshComplete();
                onLoadFinished();
            }

            @Override
            public void onError(Meta error) {
                // On error data stays unchanged, so a failed first load lets the next loadMore
                // retry it.
                adapter.loading = false;
                onLoadFinished();
            }
        });
    }

    protected abstract String getUrl();
    protected abstract String getDataKey();
    protected abstract ET parseData(DataMap result);
    protected abstract void bindData(ET data);
    protected abstract void prepareRequest(RequestParams params);
}
