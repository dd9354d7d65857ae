/*
 * Tests the settings screen against a stub server with user 1001 signed in. It covers the path
 * from home, clearing the cache, the optional and forced update flows, and logging out. The update
 * flow is driven through the stub store's config entries and the latest dialog shown. The download
 * service is run in-process through Services.run, and the installer intent is then read from the
 * application. Logout is checked end to end, with settings' result handed back to home, which must
 * then open the launcher and finish.
 */
package me.weltator.android.activity;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.loveplusplus.update.DownloadService;

import android.app.ProgressDialog;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import me.weltator.android.R;
import me.weltator.android.TestSupport;
import me.weltator.android.storage.TicketStore;
import stub.server.StubServer;
import stub.device.Services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SettingsActivityTest {
    private StubServer server;
    /**
     * One Robolectric application per test; started services, the installer intent and both
     * preference files are all read through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        server = TestSupport.startServer();
        TestSupport.signIn(server, "1001");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Acts on whichever dialog was shown last, so it must come right after the call that opens the
     * intended dialog.
     */
    private static void tapDialog(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(id).performClick();
        TestSupport.settle();
    }

    @Test
    public void settingsFromHome() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TestSupport.settle();
        home.onClickMoreMenuItem(null);
        home.onClickSettings(null);
        // Home starts settings for a result; the same intent is passed back with the result at 312
        // so home can match it.
        Intent open = shadowOf(home).getNextStartedActivityForResult().intent;
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, open).setup().get();
        assertEquals("1.0", ((TextView) settings.findViewById(R.id.soft_version)).getText().toString());

        // Clear the cache: the files in the cache folder go.
        File cached = new File(settings.getCacheDir(), "feed.json");
        Files.write(cached.toPath(), new byte[] {1});
        settings.onClickClearCache(null);
        TestSupport.settle();
        assertFalse(cached.exists());

        // Check for an update: the server offers a newer version; downloading it in the
        // background fetches the package and hands it to the installer.
        server.store().config.put("android_max_version_code", "2");
        settings.onClickCheckUpdate(null);
        TestSupport.settle();
        assertEquals("发现新版本", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_title)).getText().toString());
        // Clearing first means the peek below can only see the service started by the agree tap;
        // peek leaves it queued for Services.run.
        shadowOf(app).clearStartedServices();
        tapDialog(R.id.agree);
        assertEquals(DownloadService.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
        Services.run();
        TestSupport.settle();
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The file the installer intent points to must hold exactly the bytes the store serves as
        // weltator.apk, proving the download went through the server.
        assertArrayEquals(server.store().files.get("weltator.apk"), Files.readAllBytes(new File(install.getData().getPath()).toPath()));

        // With the newest version there is only a toast.
        server.store().config.put("android_max_version_code", "1");
        settings.onClickCheckUpdate(null);
        TestSupport.settle();
        assertEquals("当前已是最新版本 1.0", ShadowToast.getTextOfLatestToast());

        settings.clickAccountBind(null);
        assertEquals(AccountBindActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        settings.onClickFeedback(null);
        assertEquals(FeedbackActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        // Log out: after the confirmation the ticket, prefs and jobs are gone and home goes back
        // to the launcher.
        app.getSharedPreferences("weltator_preference", Context.MODE_PRIVATE).edit().putBoolean("1001douban_game", true).commit();
        app.getSharedPreferences("weltator_user_job", Context.MODE_PRIVATE).edit().putBoolean("readPost", true).commit();
        settings.onClickLogout(null);
        tapDialog(R.id.agree);
        assertTrue(settings.isFinishing());
        assertNull(TicketStore.loadTicket(app));
        assertTrue(app.getSharedPreferences("weltator_preference", Context.MODE_PRIVATE).getAll().isEmpty());
        assertTrue(app.getSharedPreferences("weltator_user_job", Context.MODE_PRIVATE).getAll().isEmpty());
        Intent result = shadowOf(settings).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        // Robolectric does not deliver settings' result to home on its own; receiveResult hands it
        // over so home's result handling runs.
        shadowOf(home).receiveResult(open, Activity.RESULT_OK, result);
        assertEquals(LauncherActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
    }

    @Test
    public void forcedUpdateDownloadsInFrontAndLaterStartsNothing() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        server.store().config.put("android_max_version_code", "2");
        settings.onClickCheckUpdate(null);
        TestSupport.settle();
        shadowOf(app).clearStartedServices();
        tapDialog(R.id.disagree);
        assertNull(shadowOf(app).getNextStartedService());

        server.store().config.put("android_min_version_code", "2");
        settings.onClickCheckUpdate(null);
        TestSupport.settle();
        Dialog forced = ShadowDialog.getLatestDialog();
        assertFalse(shadowOf(forced).isCancelable());
        assertEquals("立即更新", ((TextView) forced.findViewById(R.id.agree)).getText().toString());
        tapDialog(R.id.agree);
        Intent download = shadowOf(app).getNextStartedService();
        // The default is true, so this passes only if the intent carries background=false
        // explicitly, the foreground download that the progress dialog below reflects.
        assertFalse(download.getBooleanExtra("background", true));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
