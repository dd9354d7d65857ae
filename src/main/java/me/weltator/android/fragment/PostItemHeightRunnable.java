/*
 * Records a rendered post row's height and, once the last row is measured, adds a footer when the
 * rows together are shorter than the fragment's headerHeight. It is posted from
 * GamePostItem.bindData, so it runs after layout.
 */
package me.weltator.android.fragment;

import android.view.View;
import android.widget.AbsListView;

import me.weltator.android.util.DensityUtil;

class PostItemHeightRunnable implements Runnable {

    final GamePostItem item;

    PostItemHeightRunnable(GamePostItem item) {
        this.item = item;
    }

    @Override
    public void run() {
        // Appends only when this row is the next unmeasured position; rebinds and out-of-order
        // binds are ignored, which keeps heights indexed by position.
        if (item.adapter.fragment.heights.size() == item.position) {
            item.adapter.fragment.heights.add(item.view.getHeight());
            if (item.position == item.adapter.getCount() - 1) {
                int totalHeight = 0;
                for (Integer i : item.adapter.fragment.heights) {
                    totalHeight += i;
                }
                // pad the list with a footer when its items are shorter than the header area
                int finalHeight = item.adapter.fragment.headerHeight - totalHeight + (int) DensityUtil.INSTANCE
                        .dpToPx(5);
                // Example at density 2: headerHeight 1000px and rows totalling 700px give
                // finalHeight 1000-700+10 = 310 and a footer of 310+20 = 330px. The footer-count
                // check means this code adds at most one footer.
                if (finalHeight > 0
                        && item.adapter.fragment.listView.getFooterViewsCount() == 0) {
                    View footer = new View(item.adapter.fragment.getActivity());
                    footer.setLayoutParams(new AbsListView.LayoutParams(
                            AbsListView.LayoutParams.MATCH_PARENT,
                            finalHeight + (int) DensityUtil.INSTANCE
                                    .dpToPx(10)));

                    item.adapter.fragment.listView.addFooterView(footer);
                }
            }
        }
    }
}
