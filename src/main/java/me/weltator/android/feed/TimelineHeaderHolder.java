package me.weltator.android.feed;

import android.content.Context;

import me.weltator.android.post.GameTimelineHeaderHolder;

class TimelineHeaderHolder extends GameTimelineHeaderHolder{

    TimelineHeaderHolder(GameTimelineAdapter adapter, Context context){
        super(context);
        this.adapter = adapter;
    }

    @Override
    public void bindView() {
        super.bindView();
        // The header is at position 0, so its height starts the list of measured heights.
        adapter.postMeasure(itemView, position, 0);
    }

    final GameTimelineAdapter adapter;

}
