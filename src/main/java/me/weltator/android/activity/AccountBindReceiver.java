/*
 * Rebuilds the owning AccountBindActivity's user from WXEntryActivity.currentUser each time the
 * broadcast arrives, then refreshes the Weixin view and saves the Weixin prefs, in that order, so
 * both see the new user.
 */
package me.weltator.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import me.weltator.android.bean.UserEntity;
import me.weltator.android.wxapi.WXEntryActivity;

/**
 * 账号绑定状态接收器
 *
 */
class AccountBindReceiver extends BroadcastReceiver {

    final AccountBindActivity activity;

    AccountBindReceiver(AccountBindActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        activity.user = new UserEntity(WXEntryActivity.currentUser);
        activity.refreshWeixinView();
        activity.saveWeixinPrefs();
    }

}
