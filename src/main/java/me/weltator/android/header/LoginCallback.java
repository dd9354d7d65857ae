/*
 * Receives the access token, user name and user id after a successful login.
 */
package me.weltator.android.header;

/**
 * 豆瓣登陆回调
 */
public interface LoginCallback {

   void onBound(String token, String userName, String userId);
}
