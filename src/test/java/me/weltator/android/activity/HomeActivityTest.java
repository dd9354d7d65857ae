package me.weltator.android.activity;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.loveplusplus.update.DownloadService;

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
import java.util.ArrayList;
import java.util.List;

import me.weltator.android.R;
import me.weltator.android.TestSupport;
import me.weltator.android.storage.UserPrefs;
import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class HomeActivityTest {
    private StubServer server;
    private LauncherActivity launcher;

    @Before
    public void setUp() {
        server = TestSupport.startServer();
        TestSupport.signIn(server, "1001");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens the launcher as a signed-in user and follows it to the home screen. */
    private HomeActivity openHome() {
        launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        TestSupport.settle();
        return home;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The activities started so far, oldest first (taking them off Robolectric's list). */
    private static List<Intent> started() {
        List<Intent> intents = new ArrayList<>();
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            intents.add(i);
        }
        return intents;
    }

    private static Intent startedWithAction(String action) {
        for (Intent intent : started()) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    /** Runs the DownloadService the app has asked for, as the system would. */
    private static void runStartedService() {
        Intent service;
        do {
            service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!DownloadService.class.getName().equals(service.getComponent().getClassName()));
        Robolectric.buildService(DownloadService.class, service).create().startCommand(0, 1);
        TestSupport.settle();
    }

    @Test
    public void openingHomeForcesTheUpdateDownloadsItCachesTheProfileAndShowsBadges() {
        server.store().config.put("android_min_version_code", "2");
        HomeActivity home = openHome();

        assertTrue(launcher.isFinishing());
        assertEquals("阿瑞", UserPrefs.getUserName(home));
        assertTrue(home.messageCount > 0);
        assertNotNull(((ImageView) home.findViewById(R.id.new_action_status)).getDrawable());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("发现新版本", text(dialog, R.id.dialog_title));
        assertEquals("退出", text(dialog, R.id.disagree));
        started();
        dialog.findViewById(R.id.agree).performClick();
        assertTrue(home.downloadDialog.isShowing());

        runStartedService();
        assertEquals(100, home.downloadDialog.getProgress());
        assertFalse(home.downloadDialog.isShowing());
        Intent install = startedWithAction(Intent.ACTION_VIEW);
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(install.getData().getPath());
        assertEquals(server.store().files.get("weltator.apk").length, apk.length());
    }

    @Test
    public void theSeedConfigAsksNothingAndAnOptionalUpdateIsOfferedOnceADay() {
        HomeActivity home = openHome();
        assertNull(ShadowDialog.getLatestDialog());
        home.finish();

        server.store().config.put("android_max_version_code", "2");
        openHome();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("后台下载", text(dialog, R.id.agree));
        started();
        dialog.findViewById(R.id.agree).performClick();
        runStartedService();
        assertNotNull(startedWithAction(Intent.ACTION_VIEW));

        ShadowDialog.reset();
        openHome();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void homeBroadcastsToastRecordingStateOpenTheEditorAndRecountMessages() throws Exception {
        HomeActivity home = openHome();
        started();

        home.sendBroadcast(new Intent("upload_post_video_error"));
        TestSupport.settle();
        assertEquals("视频发送失败", ShadowToast.getTextOfLatestToast());
        home.sendBroadcast(new Intent("upload_post_image_error"));
        TestSupport.settle();
        assertEquals("图片发送失败", ShadowToast.getTextOfLatestToast());
        home.sendBroadcast(new Intent("me.weltator.screenrecorder.action.started"));
        TestSupport.settle();
        assertEquals(home.getString(R.string.screen_recorder_started), ShadowToast.getTextOfLatestToast());

        File video = File.createTempFile("record", ".mp4");
        home.screenRecorder.outputPath = video.getPath();
        home.sendBroadcast(new Intent("me.weltator.screenrecorder.action.stopped").putExtra("orientation", 90));
        TestSupport.settle();
        Intent edit = started().get(0);
        assertEquals(EditVideoActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(video.getPath(), edit.getData().toString());
        assertEquals(90, edit.getIntExtra("rotate", 0));

        int count = home.messageCount;
        synchronized (server.store()) {
            JSONObject message = (JSONObject) server.store().messages.get("7001").clone();
            server.store().messages.put("7999", message.fluentPut("id", "7999"));
        }
        home.sendBroadcast(new Intent("notify_message"));
        TestSupport.settle();
        assertEquals(count + 1, home.messageCount);
    }

    @Test
    public void backTwiceLeavesHome() {
        HomeActivity home = openHome();
        home.onBackPressed();
        assertEquals("再次点击退出", ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }
}
