package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.UUID;

/**
 * Stand-in for the Getui push SDK. No push service runs here: initialize hands the app a client
 * id the way the service does, as a broadcast with action 10002 (GET_CLIENTID) to the receiver
 * that the manifest registers for "com.igexin.sdk.action"; messages reach that receiver as
 * broadcasts with action 10001 (GET_MSG_DATA) and the extras payload, taskid and messageid.
 */
public class PushManager {
    public static final String ACTION = "com.igexin.sdk.action";
    private static final PushManager INSTANCE = new PushManager();

    private String clientId;

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context) {
        if (clientId == null) {
            clientId = UUID.randomUUID().toString().replace("-", "");
        }
        Intent intent = new Intent(ACTION).setPackage(context.getPackageName());
        intent.putExtra("action", 10002);
        intent.putExtra("clientid", clientId);
        context.sendBroadcast(intent);
    }

    /** The receipt of a delivered message; the push service only records it. */
    public boolean sendFeedbackMessage(Context context, String taskId, String messageId, int actionId) {
        Log.i("Getui", "feedback " + taskId + " " + messageId + " " + actionId);
        return true;
    }
}
