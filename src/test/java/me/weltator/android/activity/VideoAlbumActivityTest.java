/*
 * Checks the video album that feeds the post composer, on a device stubbed by stub.device with a
 * mounted storage and an installed media store. There are three ways in: picking a clip from an
 * album, recording a game with the recorder service, and shooting with the camera. Each ends with
 * the album starting NewPostActivity carrying the video's path and size. Results travel back
 * through the chain by hand, from the innermost screen out to the album, and background tasks are
 * held and run on demand where the editor uses them. The rooted-phone flag is turned off in one
 * test and put back after every test.
 */
package me.weltator.android.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;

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
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import me.weltator.android.R;
import me.weltator.android.TestSupport;
import me.weltator.android.service.SRecorderService;
import me.weltator.android.util.FileUtils;
import stub.server.StubServer;

import stub.device.Screens;

import static stub.device.Screens.findText;
import static stub.device.Screens.openNext;
import static stub.device.Screens.returnResult;
import static stub.device.Screens.tapMenu;
import static stub.device.Screens.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
public class VideoAlbumActivityTest {
    private StubServer server;
    /**
     * The application context, used to build intents in the tests that don't go through openAlbum.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        server = TestSupport.startServer();
        // Signed in as user 1001 for every test.
        TestSupport.signIn(server, "1001");
        Phone.mountStorage();
        // Clears the static games field so a list loaded in an earlier test isn't carried over.
        SelectGameActivity.games = null;
        MediaStoreProvider.install();
    }

    @After
    public void tearDown() throws Exception {
        // Puts back the rooted state that recordingAGameNeedsARootedPhone turns off.
        Root.set(true);
        server.stop();
    }

    /** The album screen as the home screen's video entry opens it. */
    private static VideoAlbumActivity openAlbum() {
        // The quickPost extra is what the composer intent is later checked to carry on.
        VideoAlbumActivity album = Robolectric.buildActivity(VideoAlbumActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), VideoAlbumActivity.class).putExtra("quickPost", true))
                .setup().get();
        TestSupport.settle();
        return album;
    }

    /** Touches the tile showing the text (an album's title or an action's name). */
    private static void touchTile(Activity activity, String text) {
        // Only tiles currently laid out in the grid are searched.
        GridView grid = activity.findViewById(R.id.root_layout);
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (findText(grid.getChildAt(i), text) != null) {
                touch(grid.getChildAt(i).findViewById(R.id.album_preview_cover));
                return;
            }
        }
        // Fails the test at once when no tile shows the text, instead of tapping nothing.
        throw new AssertionError("no tile " + text);
    }

    @Test
    public void aVideoPickedFromAnAlbumGoesToTheComposer() throws Exception {
        // The clip sits in DCIM/Camera beside the app's own directory, registered with the decoder
        // stub and listed in the media store under the bucket "Camera".
        File clip = Decoders.makeVideo(new File(FileUtils.dir.getParentFile(), "DCIM/Camera/clip.mp4"), "160x120", 1, true);
        Decoders.register(clip);
        MediaStoreProvider.addVideo(clip, "Camera");

        VideoAlbumActivity album = openAlbum();
        // Besides the two action tiles, the album lists the Camera bucket with its count of one
        // video.
        assertNotNull(findText(album, "录制游戏"));
        assertNotNull(findText(album, "拍摄视频"));
        assertNotNull(findText(album, "1个视频"));
        touchTile(album, "Camera");
        SelectVideoActivity select = openNext(album, SelectVideoActivity.class);
        // Touches the cover of the first video in the picker, after which the selection counter
        // reads 1/5.
        touch(((GridView) select.getContentView()).getChildAt(0).findViewById(R.id.photo_preview_cover));
        assertNotNull(findText(select, "1/5"));
        tapMenu(select, R.id.select_done);
        // Hands the picker's result back to the album, which then starts the composer.
        returnResult(album, select);

        Intent composer = shadowOf(album).getNextStartedActivity();
        assertEquals(NewPostActivity.class.getName(), composer.getComponent().getClassName());
        assertTrue(composer.getBooleanExtra("quickPost", false));
        // One selected video gives count 1 and index 0 in the extra names; width and height are
        // those of the 160x120 clip.
        assertEquals(1, composer.getIntExtra("selected_video_count", 0));
        assertEquals(clip.getPath(), composer.getStringExtra("selected_video_0"));
        assertEquals(160, composer.getIntExtra("selected_video_width_0", 0));
        assertEquals(120, composer.getIntExtra("selected_video_height_0", 0));
        // The album finishes once it has handed the video to the composer.
        assertTrue(album.isFinishing());
    }

    @Test
    public void theRecordTileRecordsTheChosenGameWhileItIsPlayedThenEditsItForTheComposer() throws Exception {
        Apps.install("com.example.starfall", "星落之境");
        // The recorder service runs for the whole test and is destroyed in the finally block even
        // if an assertion fails.
        ServiceController<SRecorderService> recorder = Services.run(SRecorderService.class);
        try {
            VideoAlbumActivity album = openAlbum();
            touchTile(album, "录制游戏");
            // The pick intent's data is the file the recording is written to.
            Intent pick = Screens.nextStarted(SelectGameActivity.class);
            ActivityController<SelectGameActivity> games = Robolectric.buildActivity(SelectGameActivity.class, pick).setup();
            TestSupport.settle();
            assertNotNull(findText(games.get(), "其他游戏"));
            ((View) findText(games.get(), "星落之境").getParent()).findViewById(R.id.game_icon).performClick();
            // Tapping the game launches the installed package, and recording is under way after
            // settling.
            assertNotNull(Screens.nextStarted(intent -> "com.example.starfall".equals(intent.getPackage())));
            TestSupport.settle();
            assertTrue(SRecorderService.isRecording());

            // back from the game: the recording ends, and the editor opens once it is complete
            games.pause().stop().restart().start().resume();
            Intent edit = Screens.nextStarted(EditVideoActivity.class);
            File recording = new File(pick.getData().getPath());
            assertEquals(recording.getPath(), edit.getData().getPath());
            assertEquals("星落之境", edit.getStringExtra("game_name"));
            // Index 0 of what register returns is 240, the same width the composer is given below.
            assertEquals(240, Decoders.register(recording)[0]);

            // The editor's background tasks wait in this executor and run only on runAll: once
            // after the editor is set up and once after post is pressed.
            PausedExecutorService background = VideoScreens.holdBackgroundTasks();
            EditVideoActivity editor = Robolectric.buildActivity(EditVideoActivity.class, edit).setup().get();
            background.runAll();
            TestSupport.settle();
            editor.onClickPost(null);
            background.runAll();
            TestSupport.settle();
            // The recording is registered again after the editor's tasks ran and before the
            // results go back.
            Decoders.register(recording);
            // Results go back in order, editor to picker and then picker to album, and only then
            // does the album start the composer.
            Screens.giveResult(games.get(), edit, editor);
            Screens.giveResult(album, pick, games.get());

            Intent composer = Screens.nextStarted(NewPostActivity.class);
            assertEquals(recording.getPath(), composer.getStringExtra("selected_video_0"));
            assertEquals(240, composer.getIntExtra("selected_video_width_0", 0));
            // The edited recording is 240 wide and 320 high.
            assertEquals(320, composer.getIntExtra("selected_video_height_0", 0));
        } finally {
            recorder.destroy();
        }
    }

    @Test
    public void theShootTileHasTheCameraWriteANewVideoForTheComposer() throws Exception {
        VideoAlbumActivity album = openAlbum();
        touchTile(album, "拍摄视频");
        // The camera is started for a result, and its output extra names the file it is to write.
        Intent capture = shadowOf(album).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.getAction());
        File shot = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // The file is in the video directory that FileUtils.getVideoDir(0) gives.
        assertEquals(FileUtils.getVideoDir(0), shot.getParentFile());

        // the camera writes the video where it was asked to
        Decoders.makeVideo(shot, "160x120", 1, true);
        Decoders.register(new File(shot.getCanonicalPath()));
        // The result carries an empty intent, so the album has to use the output path it chose
        // itself.
        shadowOf(album).receiveResult(capture, Activity.RESULT_OK, new Intent());

        Intent composer = shadowOf(album).getNextStartedActivity();
        assertEquals(NewPostActivity.class.getName(), composer.getComponent().getClassName());
        assertEquals(shot.getCanonicalPath(), composer.getStringExtra("selected_video_0"));
        assertEquals(160, composer.getIntExtra("selected_video_width_0", 0));
    }

    @Test
    public void aVideoShotWhileTheAlbumWasRecreatedStillGoesToTheComposer() throws Exception {
        ActivityController<VideoAlbumActivity> controller = Robolectric.buildActivity(VideoAlbumActivity.class,
                new Intent(app, VideoAlbumActivity.class).putExtra("quickPost", true)).setup();
        TestSupport.settle();
        touchTile(controller.get(), "拍摄视频");
        Intent capture = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        File shot = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        Decoders.makeVideo(shot, "160x120", 1, true);
        Decoders.register(new File(shot.getCanonicalPath()));

        // The album is recreated between asking the camera and getting its answer; the composer
        // still gets the path only if the new instance knows the file it asked for.
        VideoAlbumActivity album = controller.recreate().get();
        TestSupport.settle();
        shadowOf(album).receiveResult(capture, Activity.RESULT_OK, new Intent());
        assertEquals(shot.getCanonicalPath(), shadowOf(album).getNextStartedActivity().getStringExtra("selected_video_0"));
    }

    @Test
    public void recordingAGameNeedsARootedPhone() throws Exception {
        // With the phone not rooted, the record tile shows a toast and starts nothing.
        Root.set(false);
        VideoAlbumActivity album = openAlbum();
        touchTile(album, "录制游戏");
        assertEquals(album.getString(R.string.root_permission_needed), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(album).getNextStartedActivity());
    }

    @Test
    public void anotherGameIsRecordedFromTheRecordScreenUntilTheUserComesBack() throws Exception {
        ServiceController<SRecorderService> recorder = Services.run(SRecorderService.class);
        try {
            // The picker is given its target file directly, as a record screen caller would,
            // without going through the album.
            Uri target = Uri.fromFile(FileUtils.getVideoFile(null));
            ActivityController<SelectGameActivity> games = Robolectric.buildActivity(SelectGameActivity.class,
                    new Intent(app, SelectGameActivity.class).setData(target)).setup();
            TestSupport.settle();
            ((View) findText(games.get(), "其他游戏").getParent()).findViewById(R.id.game_icon).performClick();
            Intent record = Screens.nextStarted(RecordScreenActivity.class);

            ActivityController<RecordScreenActivity> screen = Robolectric.buildActivity(RecordScreenActivity.class, record).setup();
            screen.get().findViewById(R.id.start_record).performClick();
            // Starting a recording sends the user to the home screen, and the service is recording
            // once settled.
            assertNotNull(Screens.nextStarted(intent -> intent.hasCategory(Intent.CATEGORY_HOME)));
            TestSupport.settle();
            assertTrue(SRecorderService.isRecording());
            // Coming back to the record screen stops the recording; settling is repeated at most
            // five times until the screen finishes, so the test cannot loop forever.
            screen.pause().stop().restart().start().resume();
            for (int i = 0; i < 5 && !screen.get().isFinishing(); i++) {
                TestSupport.settle();
            }
            assertFalse(SRecorderService.isRecording());
            // After stopping, the target file holds the recorded data.
            assertTrue(new File(target.getPath()).length() > 0);

            // The record screen's result goes back to the picker, which then opens the editor on
            // the same file.
            Screens.giveResult(games.get(), record, screen.get());
            Intent edit = Screens.nextStarted(EditVideoActivity.class);
            assertEquals(target.getPath(), edit.getData().getPath());
            // The default of -1 tells an absent extra apart from the rotate value 0.
            assertEquals(0, edit.getIntExtra("rotate", -1));
        } finally {
            recorder.destroy();
        }
    }
}
