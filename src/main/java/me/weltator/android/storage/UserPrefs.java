/*
 * Saves and reads profile values for the logged-in user in the "weltator_preference" preferences
 * file. Every key is prefixed with the user id that TicketStore.loadUserId parses from the stored
 * ticket, so several accounts keep separate values in one file. Each call rereads the ticket to
 * build that prefix. With no valid ticket the prefix is empty, and values go under the bare key
 * name.
 */
package me.weltator.android.storage;

import android.content.Context;
import android.content.SharedPreferences;

public class UserPrefs {

    public static void setUserName(Context context, String userName) {

        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences("weltator_preference", Context.MODE_APPEND);
            SharedPreferences.Editor editor = prefs.edit();
            // For user id "42" the key becomes "42userName"; with no ticket it is just "userName".
            editor.putString(TicketStore.loadUserId(context) + "userName",userName);
            editor.commit();
        }
    }

    public static void setUserPortrait(Context context, String userPortrait) {

        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences("weltator_preference", Context.MODE_APPEND);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(TicketStore.loadUserId(context) + "userPortrait",userPortrait);
            editor.commit();
        }
    }

    public static void setBindWeibo(Context context, boolean isBind) {

        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences("weltator_preference", Context.MODE_APPEND);
            SharedPreferences.Editor editor = prefs.edit();
            // The bind flags use the same prefix, so user "42" stores this flag under
            // "42bind_weibo".
            editor.putBoolean(TicketStore.loadUserId(context) + "bind_weibo", isBind);
            editor.commit();
        }
    }

    public static void setBindWeixin(Context context, boolean isBind) {

        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences("weltator_preference", Context.MODE_APPEND);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(TicketStore.loadUserId(context) + "bind_weixin", isBind);
            editor.commit();
        }
    }

    public static void setAccountType(Context context, String accountType) {

        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences("weltator_preference", Context.MODE_APPEND);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(TicketStore.loadUserId(context) + "account_type", accountType);
            editor.commit();
        }
    }

    /**
     * Returns "" when no name was saved for the current user, and null only when context is null.
     */
    public static String getUserName(Context context) {
        String userName = null;

        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences("weltator_preference", Context.MODE_APPEND);
            userName  = prefs.getString(TicketStore.loadUserId(context) + "userName", "");
        }
        return userName;
    }

    /**
     * Returns "" when no portrait was saved for the current user, and null for a null context.
     */
    public static String getUserPortrait(Context context) {
        String userPortrait = null;

        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences("weltator_preference", Context.MODE_APPEND);
            userPortrait  = prefs.getString(TicketStore.loadUserId(context) + "userPortrait", "");
        }
        return userPortrait;
    }

    /**
     * The return type is boxed, so a null context gives null while a missing entry gives false.
     */
    public static Boolean getBindWeibo(Context context) {
        Boolean bind_weibo = null;

        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences("weltator_preference", Context.MODE_APPEND);
            bind_weibo  = prefs.getBoolean(TicketStore.loadUserId(context) + "bind_weibo", false);
        }
        return bind_weibo;
    }

    /**
     * Clears the whole file, which removes the values of every user id, not just the current one.
     */
    public static void clearUserPrefs(Context context) {
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences("weltator_preference", Context.MODE_APPEND);
            SharedPreferences.Editor editor = prefs.edit();
            editor.clear();
            editor.commit();
        }
    }

}
