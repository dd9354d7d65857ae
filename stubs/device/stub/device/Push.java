package stub.device;

import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

/**
 * Stands in for the Getui push service's side on the phone (the app's PushManager stand-in only
 * starts it): it hands the app its broadcasts "com.igexin.sdk.action", a client id (action 10002,
 * extra clientid) or a message (action 10001, extras payload, taskid, messageid).
 */
public final class Push {
    private static int sent;

    private Push() {
    }

    /** Delivers a message with this payload, as the push service does when one comes in. */
    public static void message(byte[] payload) {
        sent++;
        send(new Intent().putExtra("action", 10001).putExtra("payload", payload)
                .putExtra("taskid", "task-" + sent).putExtra("messageid", "msg-" + sent));
    }

    /** Tells the app its client id, as the push service does once it is registered. */
    public static void clientId(String clientId) {
        send(new Intent().putExtra("action", 10002).putExtra("clientid", clientId));
    }

    private static void send(Intent intent) {
        Context app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(intent.setAction("com.igexin.sdk.action").setPackage(app.getPackageName()));
    }
}
