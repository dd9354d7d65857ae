/*
 * Reloads the activity's post by its current postId when a broadcast with the action reply_modify
 * arrives, and ignores other actions. getAction() must be non-null, since equals is called on it.
 */
package me.weltator.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ReplyModifyReceiver extends BroadcastReceiver {
    final ReplyActivity activity;

    ReplyModifyReceiver(ReplyActivity replyActivity) {
        this.activity = replyActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("reply_modify")) {
            this.activity.loadPost(this.activity.postId);
        }
    }
}
