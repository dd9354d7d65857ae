package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

/**
 * Stand-in for the Weibo SDK's single sign-on. No Weibo app is installed here: authorize answers
 * the listener on the main thread as the Weibo app would, for the Weibo user id given by the
 * system property "stub.weibo.uid" (default "10001"); an empty id answers as a cancelled sign-in.
 */
public class SsoHandler {
    private final Activity activity;
    private final WeiboAuth weiboAuth;

    public SsoHandler(Activity activity, WeiboAuth weiboAuth) {
        this.activity = activity;
        this.weiboAuth = weiboAuth;
    }

    public void authorize(final WeiboAuthListener listener) {
        final String uid = System.getProperty("stub.weibo.uid", "10001");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (uid.isEmpty()) {
                    listener.onCancel();
                    return;
                }
                Bundle values = new Bundle();
                values.putString("uid", uid);
                values.putString("access_token", "weibo-token-" + uid);
                values.putString("expires_in", "86400");
                listener.onComplete(values);
            }
        });
    }

    /** The answer is given in authorize, so no Weibo screen's result comes back here. */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
