package me.weltator.android.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

/**
 * Keeps the latest Weibo access token (uid, token, expiry) in the "weltator_weibo_token" prefs
 * file, so later Weibo shares can reuse it.
 */
public class WeiboTokenStore {

    private static final String PREFS_NAME = "weltator_weibo_token";

    public static void save(Context context, Oauth2AccessToken token) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_APPEND).edit();
        editor.putString("uid", token.getUid());
        editor.putString("access_token", token.getToken());
        editor.putLong("expires_in", token.getExpiresTime());
        editor.commit();
    }
}
