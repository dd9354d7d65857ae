/*
 * Runnable queued by FeedAdapter.postFooterPadding from each holder's bindData. It appends heights
 * to the adapter's shared itemHeights strictly in position order. When the last position arrives,
 * it sizes or removes the footer kept in the adapter's footerView.
 */
package me.weltator.android.feed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

/**
 * Records the measured height of an item and, once the last item is measured,
 * adds a footer so that the content fills the list height.
 */
class FooterPaddingTask implements Runnable {

    final FeedAdapter adapter;

    private final int position;
    private final View view;

    FooterPaddingTask(FeedAdapter adapter, int position, View view) {
        this.adapter = adapter;
        this.position = position;
        this.view = view;
    }

    @Override
    public void run() {
        // Only the next missing position is recorded. Example: with heights for 0 and 1 stored,
        // position 2 appends, while a rebind of 1 or a jump to 5 is ignored.
        if (adapter.itemHeights.size() == this.position) {
            adapter.itemHeights.add(view.getMeasuredHeight());

            if (this.position == adapter.getCount() - 1) {
                int totalHeight = 0;
                for (Integer itemHeight : adapter.itemHeights) {
                    totalHeight += itemHeight;
                }
                // Example: a listHeight of 1000 and items totalling 760 give a 240-pixel footer. A
                // sum at or above listHeight only removes the old footer.
                int height = adapter.listHeight - totalHeight;
                if (height > 0) {
                    // The previous footer is removed before a new one is added, so the list holds
                    // at most one spacer from this adapter.
                    if (adapter.footerView != null) {
                        adapter.listView.removeFooterView(adapter.footerView);
                    }
                    adapter.footerView = new View(this.adapter.context);

                    AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
                    adapter.footerView.setLayoutParams(params);
                    adapter.listView.setSelection(0);
                    adapter.listView.addFooterView(adapter.footerView);

                    adapter.listView.setFocusable(true);
                    adapter.listView.setFocusableInTouchMode(true);
                    adapter.listView.requestFocus();
                } else if (adapter.footerView != null) {
                    adapter.listView.removeFooterView(adapter.footerView);
                }
            }
        }
    }
}
