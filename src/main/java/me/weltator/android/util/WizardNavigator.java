package me.weltator.android.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import me.weltator.android.R;
import me.weltator.android.activity.EditProfileActivity;
import me.weltator.android.activity.FollowGamesActivity;
import me.weltator.android.activity.FollowUsersActivity;
import me.weltator.android.activity.HomeActivity;
import me.weltator.android.storage.TicketStore;

/**
 * Walks a new user through the steps the server lists in "wizard/next": "profile", "games" and
 * "users". The flag that the wizard is done is kept on the device and cleared at logout.
 */
public class WizardNavigator {

    private static final String PREFS = "weltator_wizard";
    private static final String KEY_COMPLETED = "wizard_completed";

    public static boolean isWizardCompleted(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_COMPLETED, false);
    }

    public static void setWizardCompleted(Context context, boolean completed) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        editor.putBoolean(KEY_COMPLETED, completed);
        editor.commit();
    }

    /**
     * Opens the screen of the step, passing the step name as "wizard_step" (sent back with
     * "wizard/done") and whether it is the last one as "last". A null or unknown step ends the
     * wizard and opens the home screen.
     */
    public static void startWizardStep(Context context, String step, boolean last) {
        Class<?> target = null;
        if ("profile".equals(step)) {
            target = EditProfileActivity.class;
        } else if ("games".equals(step)) {
            target = FollowGamesActivity.class;
        } else if ("users".equals(step)) {
            target = FollowUsersActivity.class;
        }
        Intent intent;
        if (target == null) {
            setWizardCompleted(context, true);
            intent = new Intent(context, HomeActivity.class);
        } else {
            intent = new Intent(context, target);
            intent.putExtra("wizard_step", step);
            intent.putExtra("last", last);
            // EditProfileActivity tells the wizard from a plain profile edit by this extra.
            intent.putExtra("ticket", TicketStore.loadTicket(context));
        }
        intent.putExtra(context.getString(R.string.source_activity), context.toString());
        context.startActivity(intent);
    }
}
