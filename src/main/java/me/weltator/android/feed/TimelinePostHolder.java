package me.weltator.android.feed;

import android.content.Context;
import android.widget.LinearLayout;

import me.weltator.android.R;
import me.weltator.android.post.GamePostHolder;

class TimelinePostHolder extends GamePostHolder{

    TimelinePostHolder(GameTimelineAdapter adapter, Context context){
        super(context);
        this.adapter = adapter;
    }

    @Override
    public void bindView() {
        super.bindView();
        // Reads position - 1, so this cell must never sit at position 0. After another post or
        // status the top margin is dropped and half the padding is passed.
        if(adapter.entities.get(position - 1).getEntityType() == 38
        || adapter.entities.get(position - 1).getEntityType() == 39){
            LinearLayout.LayoutParams lp;
            LinearLayout margin_layout = (LinearLayout) itemView.findViewById(R.id.margin_layout);
            lp = (LinearLayout.LayoutParams) margin_layout.getLayoutParams();
            lp.topMargin = 0;
            margin_layout.setLayoutParams(lp);
            adapter.postMeasure(itemView, position, context.getResources().getDimensionPixelSize(R.dimen.middle_margin));
        } else {
            adapter.postMeasure(itemView, position, context.getResources().getDimensionPixelSize(R.dimen.middle_margin) * 2);
        }
    }

    final GameTimelineAdapter adapter;

}
