/*
 * Status row of the game timeline, laid out like a post row: after the base status binding, the
 * type of the previous entity decides margin_layout's top margin, and the row is then queued for
 * height measurement.
 */
package me.weltator.android.feed;

import android.content.Context;
import android.widget.LinearLayout;

import me.weltator.android.R;
import me.weltator.android.framework.Entity;
import me.weltator.android.post.GameStatusHolder;

class TimelineStatusHolder extends GameStatusHolder{

    TimelineStatusHolder(GameTimelineAdapter adapter, Context context){
        super(context);
        this.adapter = adapter;
    }

    @Override
    public void bindData() {
        super.bindData();
        // After another post or status the top margin is dropped and half the padding is passed;
        // otherwise (also at position 0, before the header is in) the top margin is put back.
        if(position > 0 && (adapter.entities.get(position - 1).getEntityType() == Entity.ENTITY_TYPE_GAME_STATUS
                || adapter.entities.get(position - 1).getEntityType() == Entity.ENTITY_TYPE_GAME_POST)){
            // Consecutive posts and statuses sit flush; in [header, post, status] the status at 2
            // has no top margin.
            LinearLayout margin_layout = (LinearLayout)view.findViewById(R.id.margin_layout);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)margin_layout.getLayoutParams();
            lp.topMargin = 0;
            margin_layout.setLayoutParams(lp);
            adapter.postMeasure(view, position, context.getResources().getDimensionPixelSize(R.dimen.middle_margin));
        } else{
            // The gap is set explicitly because a recycled view may still carry the zero margin
            // from an earlier row.
            LinearLayout margin_layout = (LinearLayout)view.findViewById(R.id.margin_layout);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)margin_layout.getLayoutParams();
            lp.topMargin = context.getResources().getDimensionPixelSize(R.dimen.middle_margin);
            margin_layout.setLayoutParams(lp);
            adapter.postMeasure(view, position, context.getResources().getDimensionPixelSize(R.dimen.middle_margin) * 2);
        }
    }

    /**
     * Gives access to the adapter's entities and postMeasure.
     */
    final GameTimelineAdapter adapter;

}
