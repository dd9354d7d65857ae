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
    public void bindView() {
        super.bindView();
        // Position 1 is the first cell after the header; only it gets a top margin, and the
        // matching padding is passed.
        if (position == 1) {
            LinearLayout.LayoutParams lp;
            RelativeLayout margin_layout = (RelativeLayout) itemView.findViewById(R.id.margin_layout);
            // The layout itself is a RelativeLayout, but its parent is a LinearLayout, so the
            // params cast to that type.
            lp = (LinearLayout.LayoutParams) margin_layout.getLayoutParams();
            lp.topMargin = context.getResources().getDimensionPixelSize(R.dimen.middle_margin);
            margin_layout.setLayoutParams(lp);
            adapter.postMeasure(itemView, position, context.getResources().getDimensionPixelSize(R.dimen.middle_margin));
        } else {
            adapter.postMeasure(itemView, position, 0);
        }
    }

    final GameTimelineAdapter adapter;

}
