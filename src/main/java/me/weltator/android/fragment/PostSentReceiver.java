/*
 * Listens for the "post_sent" broadcast and reloads the fragment's adapter, passing a callback
 * that updates the post count once the load finishes.
 */
package me.weltator.android.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

class PostSentReceiver extends BroadcastReceiver {

    final GamePostListFragment fragment;

    PostSentReceiver(GamePostListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("post_sent")) {
            Log.d("debug", " --receive-- ");
            fragment.adapter.load(new PostSentRefreshCallback(this));
        }
    }
}
