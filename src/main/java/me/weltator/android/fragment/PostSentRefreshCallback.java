/*
 * Runs after the reload triggered by PostSentReceiver and copies the adapter's item count into the
 * GameActivity's post count.
 */
package me.weltator.android.fragment;

import android.util.Log;

import me.weltator.android.activity.GameActivity;
import me.weltator.android.framework.RefreshListener;

class PostSentRefreshCallback implements RefreshListener {

    final PostSentReceiver receiver;

    PostSentRefreshCallback(PostSentReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void onRefresh() {
        Log.d("debug", " class " + receiver.fragment.adapter.getClass());
        // equals compares exact classes, so the count is pushed only when the adapter is a
        // GamePostAdapter itself, not a subclass.
        if (receiver.fragment.adapter.getClass().equals(GamePostAdapter.class)) {
            GameActivity activity = (GameActivity) receiver.fragment.getActivity();
            activity.setPostCount(receiver.fragment.adapter.getCount());
        }
    }
}
