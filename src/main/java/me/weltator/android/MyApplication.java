/*
 * Application subclass that runs once per process start, before any activity. It attaches any
 * stored user id to the FlurryAgent analytics agent, configures and starts that agent, and reads
 * the default display's metrics into static fields. It then hands the application context to a
 * series of singleton helpers. Other code reads the static fields directly, so they hold real
 * values only after onCreate has run.
 */
package me.weltator.android;

import android.app.Application;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.flurry.android.FlurryAgent;
import com.igexin.sdk.PushManager;

import me.weltator.android.storage.TicketStore;
import me.weltator.android.util.AccountManager;
import me.weltator.android.util.AppContextHolder;
import me.weltator.android.util.BadgeRenderer;
import me.weltator.android.util.ConfigManager;
import me.weltator.android.util.DateFormatter;
import me.weltator.android.util.DensityUtil;
import me.weltator.android.util.DesDecryptor;
import me.weltator.android.util.DownloadManager;
import me.weltator.android.util.DrawableCache;
import me.weltator.android.util.HttpUtil;
import me.weltator.android.util.ImageLoader;
import me.weltator.android.util.LocalGameManager;
import me.weltator.android.util.NetworkHelper;
import me.weltator.android.util.NotificationHelper;
import me.weltator.android.util.ViewHelper;

public class MyApplication extends Application {
    /**
     * Process-wide context kept as a static; it is null until onCreate assigns it below.
     */
    public static Context appContext;
    public static int screenWidth;
    public static int screenHeight;
    public static float screenDensity;
    public static int screenDensityDpi;
    public static boolean isPaused;
    public static boolean isRunning;

    @Override
    public void onCreate() {
        super.onCreate();
        // TicketStore.loadUserId is called up to three times here; when no stored id is found, no
        // user id is set on the agent.
        if (TicketStore.loadUserId(getApplicationContext()) != null) {
            FlurryAgent.setUserId(TicketStore.loadUserId(getApplicationContext()));
            Log.d("debug", TicketStore.loadUserId(getApplicationContext()) + "userId");
        }
        // These settings are applied before FlurryAgent.init below; the age is a fixed value, not
        // one taken from the user.
        FlurryAgent.setAge(20);
        FlurryAgent.setLogEnabled(true);
        FlurryAgent.setCaptureUncaughtExceptions(true);
        // The Flurry API key is stored encrypted and decrypted at startup
        FlurryAgent.init(this, DesDecryptor.INSTANCE.decrypt("40AAC3320F36975024744AC52998BC784863BE3EA6543EAB",
                "DECRYPTION_KEY_PLACEHOLDER"));

        appContext = getApplicationContext();
        // Sizes are raw pixels of the default display; e.g. a 1080x1920 screen at density 3.0
        // gives screenWidth 1080, screenHeight 1920, screenDensity 3.0 and screenDensityDpi 480.
        WindowManager wm = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        screenHeight = dm.heightPixels;
        screenWidth = dm.widthPixels;
        screenDensity = dm.density;
        screenDensityDpi = dm.densityDpi;
        // Each helper gets the application context rather than an activity, so it can hold it for
        // the life of the process; these calls have to run before any helper is used.
        AppContextHolder.INSTANCE.setContext(appContext);
        DrawableCache.INSTANCE.setContext(appContext);
        ImageLoader.INSTANCE.setContext(appContext);
        DownloadManager.INSTANCE.setContext(appContext);
        LocalGameManager.INSTANCE.setContext(appContext);
        HttpUtil.INSTANCE.setContext(appContext);
        BadgeRenderer.INSTANCE.init(appContext);
        ViewHelper.INSTANCE.setContext(appContext);
        DensityUtil.INSTANCE.setContext(appContext);
        DateFormatter.INSTANCE.setContext(appContext);
        ConfigManager.INSTANCE.setContext(appContext);
        NotificationHelper.INSTANCE.init(appContext);
        NetworkHelper.INSTANCE.setContext(appContext);
        PushManager.getInstance().initialize(appContext);
        AccountManager.INSTANCE.setContext(appContext);
        // The id returned here is discarded.
        TicketStore.loadUserId(this);

        // Both flags start false at every process start.
        isPaused = false;
        isRunning = false;
    }
}
