/*
 * Broadcast receiver that reloads a UserFeedFragment's adapter, with no refresh listener, whenever
 * it gets the load_user_profile action, the only action the fragment registers it for.
 */
package me.weltator.android.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import me.weltator.android.feed.UserDataAdapter;
import me.weltator.android.framework.RefreshListener;

class UserProfileReceiver extends BroadcastReceiver {

    final UserFeedFragment owner;

    UserProfileReceiver(UserFeedFragment fragment) {
        this.owner = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals("load_user_profile")) {
            owner.adapter.load((RefreshListener) null);
        }
    }
}
