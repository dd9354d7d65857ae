/*
 * Measures one timeline row after layout: it appends the row view's measured height to the
 * adapter's timelineSizeList and, when that row is the adapter's last, fits a blank footer to the
 * space left in the list.
 */
package me.weltator.android.feed;

import android.view.View;
import android.widget.AbsListView;

class TimelineMeasureTask implements Runnable {

    private final int position;
    private final View view;

    final GameTimelineAdapter adapter;

    TimelineMeasureTask(GameTimelineAdapter adapter, int position, View view){
        this.adapter = adapter;
        this.position = position;
        this.view = view;
    }

    @Override
    public void run(){
        // Only the next unrecorded position is stored, keeping the list in row order: with [120,
        // 80] recorded, a task for row 2 appends, while a rebound row 1 or a row 4 measured early
        // does nothing.
        if(adapter.timelineSizeList.size() == position) {
            adapter.timelineSizeList.add(this.view.getMeasuredHeight());
            if(position == adapter.getCount() - 1) {
                int total = 0;
                for (Integer i : adapter.timelineSizeList) {
                    total += i;
                }
                // fill the remaining list height with an empty footer
                int lavaHeight = adapter.totalHeight - total;
                // Example: totalHeight 1000 and rows summing to 700 give a 300-pixel footer; a
                // result of 0 or less only removes the existing footer.
                if (lavaHeight > 0) {
                    if(adapter.footerView != null) {
                        // The previous footer goes first so at most one filler is attached.
                        adapter.listView.removeFooterView(adapter.footerView);
                    }
                    adapter.footerView = new View(adapter.context);
                    AbsListView.LayoutParams lp=new AbsListView.LayoutParams(
                            AbsListView.LayoutParams.MATCH_PARENT, lavaHeight);
                    adapter.footerView.setLayoutParams(lp);
                    adapter.listView.setSelection(0);
                    adapter.listView.addFooterView(adapter.footerView);
                    adapter.listView.setFocusable(true);
                    adapter.listView.setFocusableInTouchMode(true);
                    adapter.listView.requestFocus();
                } else {
                    if(adapter.footerView != null) {
                        adapter.listView.removeFooterView(adapter.footerView);
                    }
                }
            }
        }
    }

}
