package stub.device;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.service.notification.StatusBarNotification;
import android.widget.Toast;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

import stub.server.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's own parts beneath the app, shared by the program's start ({@link Device}) and the
 * tests: storage mounted, the media store ({@link MediaStoreProvider}) with the photos and videos
 * of the folder -Dmedia names and the decoders ({@link Decoders}) knowing them, the camera
 * ({@link Camera}), the games of -Dapps=&lt;package&gt;:&lt;label&gt;,... installed ({@link Apps}), the
 * services the app starts run ({@link Services}), root and the shell ({@link Root}; no su with
 * -Dstub.device.root=false), the web view's pages ({@link WebPages}), push ({@link Push}), the
 * notifications and toasts shown, and the actions
 * "push:&lt;payload&gt;" (a push message as the push service delivers it), "network:off" /
 * "network:on", "tickets:forget" (the backend forgets its sign-in tickets), "launch" (the app's
 * icon tapped on the phone's home screen), "notification" (the newest notification tapped),
 * "type:&lt;field&gt;=&lt;text&gt;" and "tap:&lt;button&gt;" on a web page shown, while the home screen is in
 * front (the app sent HOME) "open:&lt;game&gt;" (a game's icon tapped on it), and while a game is in front
 * "play:&lt;seconds&gt;" (the person plays it) and "back" (the person comes back from it, as from the
 * package installer). Files the app hands the media scanner enter the media store; at the run's end
 * the services stop.
 */
public final class Phone {
    private static final String HOME = "the phone's home screen";
    /** The app in front of the app's screen (a game, the package installer, the home screen), or null. */
    private static String game;
    /** Whether the app's screen has been sent to the background for it yet. */
    private static boolean backgrounded;
    private static NetworkInfo network;
    /** The notifications shown, and the newest of them. */
    private static final Set<Notification> shown = Collections.newSetFromMap(new WeakHashMap<>());
    private static Notification newest;
    private static Toast lastToast;

    private Phone() {
    }

    /** Readies the phone before the first screen opens, from the run's options (-Dmedia, -Dapps ...). */
    public static void setUp() {
        try {
            ready();
        } catch (Exception e) {
            throw new IllegalStateException("the phone cannot be readied", e);
        }
    }

    /** Mounts the phone's external storage. */
    public static void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private static void ready() throws Exception {
        mountStorage();
        Root.set(!"false".equals(System.getProperty("stub.device.root")));
        MediaStoreProvider.install();
        Decoders.install();
        if (System.getProperty("media") != null) {
            System.out.println("== Media store: " + MediaStoreProvider.scan(new File(System.getProperty("media")))
                    + " files of " + System.getProperty("media"));
        }
        for (String app : System.getProperty("apps", "").split(",")) {
            if (app.contains(":")) {
                Apps.install(app.substring(0, app.indexOf(':')), app.substring(app.indexOf(':') + 1));
                System.out.println("== Installed: " + app);
            }
        }
    }

    /** Plays an action that is the phone's (push, network, tickets ...); false when it is not one. */
    public static boolean act(String action, Activity current) {
        Context app = RuntimeEnvironment.getApplication();
        if (action.startsWith("push:")) {
            Push.message(action.substring(5).getBytes(StandardCharsets.UTF_8));
        } else if (action.equals("network:off") || action.equals("network:on")) {
            ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            boolean on = action.endsWith("on");
            if (!on && manager.getActiveNetworkInfo() != null) {
                network = manager.getActiveNetworkInfo();
            }
            shadowOf(manager).setActiveNetworkInfo(on ? network : null);
            StubServer.last().unreachable = !on;
        } else if (action.equals("tickets:forget")) {
            StubServer server = StubServer.last();
            synchronized (server.store()) {
                server.store().tickets.clear();
            }
        } else if (action.equals("launch")) {
            // the app's icon on the phone's home screen
            app.startActivity(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else if (action.startsWith("open:") && HOME.equals(game)) {
            // the person taps a game's icon on the phone's home screen: the game comes to the front
            game = "the game " + Apps.named(action.substring(5).trim());
            System.out.println("== Launched " + game + " (\"back\" comes back from it)");
        } else if (action.startsWith("play:") && game != null) {
            // the person plays the game in front for that many seconds
            try {
                Thread.sleep(Long.parseLong(action.substring(5)) * 1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } else if (action.equals("back") && game != null) {
            System.out.println("== Left " + game);
            game = null;
            if (backgrounded) {
                Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
                instrumentation.callActivityOnRestart(current);
                instrumentation.callActivityOnStart(current);
                instrumentation.callActivityOnResume(current);
            }
        } else if (action.equals("notification")) {
            // the person pulls down the shade and taps the newest notification: what it carries opens, and it goes
            NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            StatusBarNotification tapped = Arrays.stream(manager.getActiveNotifications())
                    .filter(n -> n.getNotification() == newest).findFirst()
                    .orElseThrow(() -> new IllegalStateException("no notification to tap"));
            System.out.println("== Tapped notification: " + shadowOf(newest).getContentTitle() + ": " + shadowOf(newest).getContentText());
            if ((newest.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
                manager.cancel(tapped.getTag(), tapped.getId());
            }
            try {
                newest.contentIntent.send();
            } catch (PendingIntent.CanceledException e) {
                throw new IllegalStateException(e);
            }
        } else if (action.startsWith("type:") && action.contains("=")
                && WebPages.type(current, action.substring(5, action.indexOf('=')).trim(), action.substring(action.indexOf('=') + 1))) {
            // typed into a field of the web page shown
        } else if (action.startsWith("tap:") && WebPages.tap(current, action.substring(4).trim())) {
            // a button of the web page shown tapped: its form is posted
        } else {
            return false;
        }
        return true;
    }

    /**
     * Answers an intent that no screen of the app takes (the camera's capture) as
     * the phone's own app would; null when nothing answers it.
     */
    public static Instrumentation.ActivityResult answer(Intent intent) {
        if (Intent.ACTION_CHOOSER.equals(intent.getAction()) && intent.getParcelableExtra(Intent.EXTRA_INTENT) != null) {
            // the chooser offers the phone's one app for it: the camera
            intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        try {
            Instrumentation.ActivityResult shot = Camera.answer(intent);
            if (shot != null) {
                return shot;
            }
        } catch (Exception e) {
            throw new IllegalStateException("the camera failed", e);
        }
        if (Intent.ACTION_MAIN.equals(intent.getAction()) && intent.hasCategory(Intent.CATEGORY_HOME)) {
            // the phone's home screen comes to the front; its games open from it ("open:<game>")
            System.out.println("== Home screen in front (\"open:<game>\" opens a game on it, \"back\" comes back to the app)");
            game = HOME;
            backgrounded = false;
            return null;
        }
        if ("application/vnd.android.package-archive".equals(intent.getType()) && intent.getData() != null) {
            // the package installer comes to the front with the file; installing it is the person's step outside the app
            File apk = new File(intent.getData().getPath());
            System.out.println("== Package installer: " + apk + " (" + apk.length() + " bytes; \"back\" comes back from it)");
            game = "the package installer";
            backgrounded = false;
        }
        return null;
    }

    /** Whether an app of the phone (a game, the package installer) is in front of the app's screen. */
    public static boolean inFront() {
        return game != null;
    }

    /**
     * Lets the phone's parts work while the main looper runs (the program's start): a game launched comes to the front,
     * started services run, web view pages load, new videos become known to the decoders.
     */
    public static void tick(Activity current) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        if (next != null && Apps.launched(next) != null) {
            shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            game = "the game " + Apps.launched(next);
            backgrounded = false;
            System.out.println("== Launched " + game + " (\"back\" comes back from it)");
        }
        Services.run();
        WebPages.tick(current);
        // the notification shade: what the app posts is shown
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification posted : shadowOf(notifications).getAllNotifications()) {
            if (shown.add(posted)) {
                newest = posted;
                System.out.println("== Notification: " + shadowOf(posted).getContentTitle() + ": " + shadowOf(posted).getContentText());
            }
        }
        // the toasts the system shows over the screen
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast != lastToast) {
            lastToast = toast;
            System.out.println("== Toast: " + ShadowToast.getTextOfLatestToast());
        }
        if (game != null && !backgrounded && current != null) {
            // the game comes to the front: the app's screen goes to the background
            backgrounded = true;
            Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
            instrumentation.callActivityOnPause(current);
            instrumentation.callActivityOnStop(current);
        }
        Decoders.notice(Environment.getExternalStorageDirectory());
        MediaStoreProvider.scanHanded();
    }

    /** Ends the run as the system ends the app: the services it started are stopped, and their programs end with them. */
    public static void tearDown() {
        Services.stopAll();
        ProcessHandle.current().descendants().forEach(program -> {
            try {
                program.onExit().get(10, TimeUnit.SECONDS);
            } catch (Exception e) {
                System.out.println("== Still running: " + program.info().commandLine().orElse("pid " + program.pid()));
            }
        });
    }
}
