/*
 * Comment row of the game timeline: after the base comment binding it sets margin_layout's top
 * margin by position and queues a height measurement of the whole row through the adapter.
 */
package me.weltator.android.feed;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import me.weltator.android.R;
import me.weltator.android.post.GameCommentHolder;

class TimelineCommentHolder extends GameCommentHolder{

    TimelineCommentHolder(GameTimelineAdapter adapter, Context context){
        super(context);
        this.adapter = adapter;
    }

    @Override
    public void bindData() {
        super.bindData();
        // Position 1 is the first cell after the header; only it gets a top margin, and the
        // matching padding is passed. Other positions reset it, as rows are recycled.
        if (position == 1) {
            LinearLayout.LayoutParams lp;
            // margin_layout is a RelativeLayout, yet its params are LinearLayout.LayoutParams
            // because the params type comes from its parent.
            RelativeLayout margin_layout = (RelativeLayout) view.findViewById(R.id.margin_layout);
            lp = (LinearLayout.LayoutParams) margin_layout.getLayoutParams();
            lp.topMargin = context.getResources().getDimensionPixelSize(R.dimen.middle_margin);
            margin_layout.setLayoutParams(lp);
            // Measurement is queued after the margin change so the recorded row height includes
            // it.
            adapter.postMeasure(view, position, context.getResources().getDimensionPixelSize(R.dimen.middle_margin));
        } else {
            RelativeLayout margin_layout = (RelativeLayout) view.findViewById(R.id.margin_layout);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) margin_layout.getLayoutParams();
            lp.topMargin = 0;
            margin_layout.setLayoutParams(lp);
            adapter.postMeasure(view, position, 0);
        }
    }

    final GameTimelineAdapter adapter;

}
