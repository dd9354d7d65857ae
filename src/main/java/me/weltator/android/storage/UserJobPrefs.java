/*
 * Stores one finished flag per UserJobAction in the "weltator_user_job" preferences file, keyed by
 * the action's toString(). Unlike UserPrefs, the keys carry no user-id prefix.
 */
package me.weltator.android.storage;

import android.content.Context;
import android.content.SharedPreferences;

import me.weltator.android.bean.type.UserJobAction;

public class UserJobPrefs {

    public static void setJobAction(Context context, UserJobAction action, boolean isFinish) {
        if (context != null && action != null) {
            SharedPreferences prefs = context.getSharedPreferences("weltator_user_job", Context.MODE_APPEND);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(action.toString(), isFinish);
            editor.commit();
        }
    }

    /**
     * Returns false for a null context, a null action, or an action that was never set.
     */
    public static boolean isJobAction(Context context, UserJobAction action) {
        boolean ret = false;
        if (context != null && action != null) {
            SharedPreferences prefs = context.getSharedPreferences("weltator_user_job", Context.MODE_APPEND);
            ret = prefs.getBoolean(action.toString(), false);
        }
        return ret;
    }

    /**
     * Removes every action flag at once.
     */
    public static void clearJobActions(Context context) {
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences("weltator_user_job", Context.MODE_APPEND);
            SharedPreferences.Editor editor = prefs.edit();
            editor.clear();
            editor.commit();
        }
    }
}
