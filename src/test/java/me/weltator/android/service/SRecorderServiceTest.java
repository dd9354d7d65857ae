/*
 * Drives screen recording through Robolectric and the stub device classes. Launching a game from
 * the home screen starts SRecorderService. While home is in the background, parts are recorded
 * under a file name taken from the game. Coming back home stops the recording and passes the
 * merged file to EditVideoActivity and then to NewPostActivity. Other tests cover the camera route
 * through a chooser, a phone without root, and the orientation carried by the ACTION_STOPPED
 * broadcast when the phone is held sideways. setUp signs in user 1001, mounts storage and installs
 * one game package; tearDown destroys any service controller left in recorder before stopping the
 * server.
 */
package me.weltator.android.service;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.weltator.android.R;
import me.weltator.android.TestSupport;
import me.weltator.android.activity.EditVideoActivity;
import me.weltator.android.activity.HomeActivity;
import me.weltator.android.activity.LauncherActivity;
import me.weltator.android.activity.NewPostActivity;
import me.weltator.android.activity.VideoScreens;
import me.weltator.android.bean.GameEntity;
import me.weltator.android.util.FileUtils;
import stub.server.StubServer;

import stub.device.Screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import stub.device.Apps;
import stub.device.Decoders;
import stub.device.MediaStoreProvider;
import stub.device.Phone;
import stub.device.Root;
import stub.device.Services;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SRecorderServiceTest {
    private StubServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by openHome or by tests that build the service themselves; tearDown destroys it only
     * when it is non-null.
     */
    private ServiceController<SRecorderService> recorder;

    @Before
    public void setUp() {
        server = TestSupport.startServer();
        TestSupport.signIn(server, "1001");
        Phone.mountStorage();
        Apps.install("com.example.starfall", "星落之境");
    }

    @After
    public void tearDown() {
        if (recorder != null) {
            recorder.destroy();
        }
        server.stop();
    }

    /** The home screen, opened from the launcher, with the recorder service it starts running. */
    private ActivityController<HomeActivity> openHome() {
        // The launcher runs first so that HomeActivity is built from the very intent the launcher
        // started, extras included.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup();
        TestSupport.settle();
        // The service controller is kept in recorder so that tearDown destroys the service.
        recorder = Services.run(SRecorderService.class);
        return home;
    }

    /**
     * Depth-first walk that adds every view carrying the id, the root included, to found;
     * findViewById would return only the first match.
     */
    private static void collect(View view, int id, List<View> found) {
        if (view.getId() == id) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
    }

    @Test
    public void aGamePlayedFromItsCardOnTheHomeScreenIsRecordedAndEditedForAPost() throws Exception {
        ActivityController<HomeActivity> controller = openHome();
        HomeActivity home = controller.get();
        // Directory 2 is created first so that listFiles returns an array and not null, and the
        // files already there are noted so that only parts made by this test are counted.
        FileUtils.getVideoDir(2).mkdirs();
        List<File> earlierParts = Arrays.asList(FileUtils.getVideoDir(2).listFiles());
        // The record buttons are looked up only after switching to page 2 and letting the switch
        // settle.
        home.setCurrentPage(2, false);
        TestSupport.settle();
        List<View> recordButtons = new ArrayList<>();
        collect(home.getWindow().getDecorView(), R.id.recordscreen_btn, recordButtons);
        // Tapping the first button must start an activity in the installed game's package.
        recordButtons.get(0).performClick();
        assertNotNull(Screens.nextStarted(intent -> "com.example.starfall".equals(intent.getPackage())));
        TestSupport.settle();
        assertTrue(SRecorderService.isRecording());
        assertEquals(home.getString(R.string.screen_recorder_started), ShadowToast.getTextOfLatestToast());

        // while the game is played the recording goes on under the home screen's file name
        controller.pause().stop();
        // With home paused and stopped, the services and the main loop are run, after which
        // exactly one new file ending in -0.mp4 must exist.
        Services.run();
        TestSupport.settle();
        List<File> firstParts = new ArrayList<>(Arrays.asList(FileUtils.getVideoDir(2).listFiles((dir, name) -> name.endsWith("-0.mp4"))));
        firstParts.removeAll(earlierParts);
        assertEquals(1, firstParts.size());
        // Dropping the last 6 characters removes "-0.mp4"; for example /v/a-0.mp4 gives base /v/a,
        // output /v/a.mp4 and a next part /v/a-1.mp4.
        String base = firstParts.get(0).getPath().substring(0, firstParts.get(0).getPath().length() - 6);
        String output = base + ".mp4";

        // back home: a second later the recording stops and goes to the editor
        controller.restart().start().resume();
        // Home is back in front; after one second of main-looper time the recorder shows the
        // stopping toast, starts the editor and is no longer recording.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(home.getString(R.string.stopping_screen_recorder), ShadowToast.getTextOfLatestToast());
        Intent edit = Screens.nextStarted(EditVideoActivity.class);
        assertFalse(SRecorderService.isRecording());
        assertEquals(output, edit.getData().getPath());
        assertEquals("星落之境", edit.getStringExtra("game_name"));
        // Nothing turned the phone, so the editor is asked to rotate by 0; -1 is the default that
        // would show a missing extra.
        assertEquals(0, edit.getIntExtra("rotate", -1));
        // By the time the editor opens, a second part, -1, exists beside the first.
        assertTrue(new File(base + "-1.mp4").exists());

        // The video screens' background work is held in a paused executor so the test decides when
        // each batch runs; every runAll is followed by idling the main looper so that results
        // posted back get handled.
        PausedExecutorService background = VideoScreens.holdBackgroundTasks();
        EditVideoActivity editor = Robolectric.buildActivity(EditVideoActivity.class, edit).setup().get();
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        // After the first batch, part -0 is gone and the output file decodes as 240 by 320, so the
        // parts have been merged into it.
        assertFalse(new File(base + "-0.mp4").exists());
        // merged holds width, height and a duration that is used below as milliseconds.
        int[] merged = Decoders.register(new File(output));
        assertEquals(240, merged[0]);
        assertEquals(320, merged[1]);
        for (int i = 0; i < 2; i++) {
            background.runAll();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The duration is rounded to whole seconds; for example 4600 ms gives 5, so the range
        // reads "00:00 - 00:05  (5秒)", covering the whole clip.
        long seconds = Math.round(merged[2] / 1000.0);
        assertEquals(String.format("00:00 - 00:%02d  (%d秒)", seconds, seconds),
                ((TextView) editor.findViewById(R.id.trim_range)).getText().toString());
        // Posting runs two more batches, then the editor's result goes back to home, which must
        // open the composer with the output path and size.
        editor.onClickPost(null);
        for (int i = 0; i < 2; i++) {
            background.runAll();
            shadowOf(Looper.getMainLooper()).idle();
        }
        Screens.giveResult(home, edit, editor);

        Intent composer = Screens.nextStarted(NewPostActivity.class);
        assertEquals(output, composer.getStringExtra("video_path"));
        assertEquals(240, composer.getIntExtra("video_width", 0));
        assertEquals(320, composer.getIntExtra("video_height", 0));
    }

    @Test
    public void aGameWhoseNameHasAnApostropheIsRecordedUnderItsName() throws Exception {
        // A GameEntity built by hand lets the name carry an apostrophe, and the recorded part's
        // file name keeps it as is, followed by an underscore.
        ActivityController<HomeActivity> controller = openHome();
        GameEntity game = new GameEntity();
        game.name = "Tom's Quest";
        game.packageName = "com.example.starfall";
        controller.get().launchGame(game);
        TestSupport.settle();
        controller.pause().stop();
        Services.run();
        TestSupport.settle();
        assertTrue(SRecorderService.isRecording());
        assertEquals(1, FileUtils.getVideoDir(2).listFiles((dir, name) -> name.startsWith("Tom's Quest_") && name.endsWith("-1.mp4")).length);
    }

    @Test
    public void aGameFilmedWithTheCameraGoesToTheEditor() throws Exception {
        // The media store provider is installed before anything is filmed so that the video can be
        // added to it.
        MediaStoreProvider.install();
        HomeActivity home = openHome().get();
        GameEntity game = new GameEntity();
        game.name = "星落之境";
        game.packageName = "com.example.starfall";
        // With a camera recording the game, recordGame starts a chooser wrapping
        // ACTION_VIDEO_CAPTURE instead of the game.
        home.recordGame(game);
        Intent chooser = Screens.nextStarted(intent -> Intent.ACTION_CHOOSER.equals(intent.getAction()));
        Intent capture = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.getAction());

        // the camera writes the video where asked and adds it to the media store
        File film = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // The test writes a 160x120 video at the path given in EXTRA_OUTPUT and returns RESULT_OK
        // with an empty intent, so the editor must be given the requested path, not anything from
        // the result.
        Decoders.makeVideo(film, "160x120", 1, true);
        MediaStoreProvider.addVideo(film, "Record");
        shadowOf(home).receiveResult(chooser, Activity.RESULT_OK, new Intent());

        Intent edit = Screens.nextStarted(EditVideoActivity.class);
        assertEquals(film.getPath(), edit.getData().getPath());
        assertEquals("星落之境", edit.getStringExtra("game_name"));
    }

    @Test
    public void aPhoneWithoutRootIsToldThatRecordingNeedsIt() throws Exception {
        // The service is only created, without openHome, so the recording request comes only from
        // FileUtils.startRecording.
        recorder = Robolectric.buildService(SRecorderService.class).create();
        List<Intent> answers = new ArrayList<>();
        app.registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent);
            }
        }, new IntentFilter(SRecorderService.ACTION_STOPPED));
        // Root is turned off just around the request and turned back on in finally, so a failing
        // call cannot leave later tests without root.
        Root.set(false);
        try {
            FileUtils.startRecording("com.example.starfall");
            TestSupport.settle();
        } finally {
            Root.set(true);
        }
        assertEquals(app.getString(R.string.root_permission_needed), ShadowToast.getTextOfLatestToast());
        assertFalse(SRecorderService.isRecording());
        // The refusal is shown as a toast; no ACTION_STOPPED broadcast is sent and nothing is
        // recording.
        assertTrue(answers.isEmpty());
    }

    /** An accelerometer reading of a phone held on its side: gravity along its x axis, one way (g) or the other (-g). */
    private static void tilt(ShadowSensorManager sensors, Sensor accelerometer, float x) {
        // Only the x axis carries gravity, so the reading says which side the phone lies on and
        // nothing else.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{x, 0f, 0f}).build());
    }

    @Test
    public void aRecordingMadeMostlySidewaysIsTurnedBackAfterTheSideItWasHeldTo() throws Exception {
        recorder = Robolectric.buildService(SRecorderService.class).create();
        ShadowSensorManager sensors = shadowOf((SensorManager) recorder.get().getSystemService(Context.SENSOR_SERVICE));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        // A one-element array lets the anonymous receiver write the value; -1 means no broadcast
        // has arrived yet.
        int[] answer = new int[]{-1};
        app.registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answer[0] = intent.getIntExtra("orientation", -1);
            }
        }, new IntentFilter(SRecorderService.ACTION_STOPPED));
        // The file is chosen before recording starts, and its path is what stopRecording is given
        // later.
        File target = FileUtils.getVideoFile(null);

        FileUtils.startRecording("com.example.starfall");
        shadowOf(Looper.getMainLooper()).idle();
        // turned on its side at once, and so held for the rest of the recording
        RuntimeEnvironment.setQualifiers("+land");
        // The qualifiers switch the configuration to landscape, and the broadcast tells listeners
        // the configuration changed.
        app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        // turned from one side to the other and back (the listener hears changes only)
        tilt(sensors, accelerometer, 9.8f);
        // Each reading flips the sign, so every one is a change the listener hears; the phone ends
        // on the +x side, for which 270 degrees is expected.
        tilt(sensors, accelerometer, -9.8f);
        tilt(sensors, accelerometer, 9.8f);
        TestSupport.settle();
        FileUtils.stopRecording(app, target.getPath());
        // Settles at most three more times and stops as soon as the broadcast has set answer.
        for (int i = 0; i < 3 && answer[0] < 0; i++) {
            TestSupport.settle();
        }
        assertEquals(270, answer[0]);
        assertTrue(target.length() > 0);
        assertFalse(FileUtils.isActive());
    }
}
