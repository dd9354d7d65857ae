/*
 * Header row of the game timeline: after the base header binding it queues a height measurement of
 * its view through the adapter, with zero padding.
 */
package me.weltator.android.feed;

import android.content.Context;

import me.weltator.android.post.GameTimelineHeaderHolder;

class TimelineHeaderHolder extends GameTimelineHeaderHolder{

    TimelineHeaderHolder(GameTimelineAdapter adapter, Context context){
        super(context);
        this.adapter = adapter;
    }

    @Override
    public void bindData() {
        super.bindData();
        adapter.postMeasure(view, position, 0);
    }

    final GameTimelineAdapter adapter;

}
