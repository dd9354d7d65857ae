/*
 * Mirrors the stored login ticket in a static field, along with a user id parsed from it.
 * loadTicket refreshes the ticket field from storage, so hasTicket reflects only what the last
 * load, save or clear left there. saveTicket writes the ticket and then reloads it through
 * loadUserId, which also updates userId. clearTicket empties the preferences file, nulls the
 * ticket field and marks the wizard as not completed.
 */
package me.weltator.android.storage;

import android.content.Context;
import android.content.SharedPreferences;

import me.weltator.android.util.WizardNavigator;

/**
 * Static cache of the ticket and user id, backed by the "weltator_ticket" preferences file.
 */
public class TicketStore {

    public static String ticket = null;
    public static String userId = null;

    public static boolean hasTicket() {
        if (ticket != null) {
            return true;
        } else {
            return false;
        }
    }

    public static void saveTicket(Context context, String ticket) {
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences("weltator_ticket", Context.MODE_APPEND);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("ticket", ticket);
            editor.commit();
            loadUserId(context);
        }
    }

    public static String loadTicket(Context context) {
        String ticket = null;
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences("weltator_ticket", Context.MODE_APPEND);
            ticket = prefs.getString("ticket", null);
            TicketStore.ticket = ticket;
        }
        return ticket;
    }

    public static String loadUserId(Context context) {
        String ticket = loadTicket(context);
        String userId = "";
        // The ticket is read as three colon-separated parts with the user id in the middle, so
        // "a:42:b" yields "42". Any other shape, or no ticket, returns "" and leaves the static
        // userId unchanged.
        if(ticket != null && ticket.length() != 0) {
            String[] strings = ticket.split(":");
            if(strings != null && strings.length == 3) {
                userId = strings[1];
                TicketStore.userId = userId;
            }
        }
        return userId;
    }

    public static String getUserId(Context context) {
        return loadUserId(context);
    }

    public static void clearTicket(Context context) {
        if (context != null) {
            ticket = null;
            SharedPreferences prefs = context.getSharedPreferences("weltator_ticket", Context.MODE_APPEND);
            SharedPreferences.Editor editor = prefs.edit();
            editor.clear();
            editor.commit();
            WizardNavigator.setWizardCompleted(context, false);
        }
    }

}
