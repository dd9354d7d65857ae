/*
 * Robolectric tests for LocalVideoActivity cover listing, selecting, deleting, sharing, returning
 * selected videos and editing one in place. setUp signs in user 1001, installs a fake MediaStore
 * provider and generates three small videos. Two sit in the app's video folders and one sits in a
 * DCIM/Camera folder beside FileUtils.dir. Each is registered with Decoders and added to the media
 * store under its parent folder's name. Tests open the list from HomeActivity's popup or through
 * FileUtils.openVideos, then call drawFrame so rows exist for getChildAt. In the list, row 0 is
 * clip and row 1 is shot.
 */
package me.weltator.android.activity;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import me.weltator.android.R;
import me.weltator.android.TestSupport;
import me.weltator.android.util.FileUtils;
import stub.server.StubServer;

import stub.device.Screens;

import static stub.device.Screens.drawFrame;
import static stub.device.Screens.findText;
import static stub.device.Screens.tap;
import static stub.device.Screens.tapMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import stub.device.Decoders;
import stub.device.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class LocalVideoActivityTest {
    private StubServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created again in every setUp; assertions compare these paths, sizes and existence with what
     * the screen reports or leaves on disk.
     */
    private File shot;
    private File clip;
    private File elsewhere;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        TestSupport.signIn(server, "1001");
        MediaStoreProvider.install();
        // the user's camera shot and edited clip in the app's folders, and a video of another app
        shot = Decoders.makeVideo(new File(FileUtils.getVideoDir(0), "shot.mp4"), "160x120", 1, true);
        clip = Decoders.makeVideo(new File(FileUtils.getVideoDir(1), "clip.mp4"), "120x160", 1, false);
        // This file lies outside FileUtils.dir, so the list must leave it out even though the
        // media store holds it.
        elsewhere = Decoders.makeVideo(new File(FileUtils.dir.getParentFile(), "DCIM/Camera/other.mp4"), "160x120", 1, false);
        for (File video : new File[]{shot, clip, elsewhere}) {
            Decoders.register(video);
            // The media store entry is tagged with the folder name, which lets the screen tell the
            // app's own videos from others.
            MediaStoreProvider.addVideo(video, video.getParentFile().getName());
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The screen as the home screen's "my videos" entry opens it (FileUtils.openVideos). */
    private LocalVideoActivity openVideos() {
        // A throwaway plain activity acts as the caller, so the started intent is exactly what
        // openVideos builds.
        FileUtils.openVideos(Robolectric.buildActivity(Activity.class).create().get());
        LocalVideoActivity videos = Robolectric.buildActivity(LocalVideoActivity.class,
                Screens.nextStarted(LocalVideoActivity.class)).setup().get();
        TestSupport.settle();
        // Without a drawn frame the ListView has no child rows, and getChildAt would return null.
        drawFrame();
        return videos;
    }

    private static ListView list(Activity activity) {
        return activity.findViewById(R.id.list_view);
    }

    @Test
    public void myVideosFromTheHomePopupAreListedSelectedAndDeleted() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        TestSupport.settle();
        // The handler is called with a null view, which the popup still accepts.
        home.onClickMoreMenuItem(null);
        tap(findText(home, "我的视频"));
        LocalVideoActivity videos = Robolectric.buildActivity(LocalVideoActivity.class,
                Screens.nextStarted(LocalVideoActivity.class)).setup().get();
        TestSupport.settle();
        drawFrame();

        // newest first, only the app's own
        assertEquals(2, list(videos).getCount());
        // Row 0 is clip, made after shot, matching the "newest first" order above.
        assertEquals("clip.mp4", ((TextView) list(videos).getChildAt(0).findViewById(R.id.video_name)).getText().toString());
        assertNotNull(findText(videos, "shot.mp4"));
        assertNull(findText(videos, "other.mp4"));

        // A long click enters select mode, checks that row and shows the cancel action that the
        // next assertion looks for.
        list(videos).getChildAt(0).performLongClick();
        drawFrame();
        assertNotNull(findText(videos, "取消"));
        assertTrue(((CheckBox) list(videos).getChildAt(0).findViewById(R.id.selectVideo)).isChecked());
        tapMenu(videos, R.id.delete_video);
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The confirm dialog's text includes the count of selected videos, here 1.
        assertNotNull(findText(confirm.getWindow().getDecorView(), "确定删除选中的1个视频吗？"));
        confirm.findViewById(R.id.agree).performClick();
        drawFrame();

        // Only the selected file is deleted from disk, and the list drops its row.
        assertFalse(clip.exists());
        assertTrue(shot.exists());
        assertEquals(1, list(videos).getCount());
        assertNull(findText(videos, "clip.mp4"));
        assertNotNull(findText(videos, "shot.mp4"));
    }

    @Test
    public void aVideoIsSharedToTheComposerOrSeveralToOtherApps() {
        LocalVideoActivity videos = openVideos();
        // Row 1 is shot; its own share button opens the composer with the path and the 160x120
        // size given to makeVideo.
        tap(list(videos).getChildAt(1).findViewById(R.id.share));
        Intent composer = Screens.nextStarted(NewPostActivity.class);
        assertEquals(shot.getPath(), composer.getStringExtra("video_path"));
        assertEquals(160, composer.getIntExtra("video_width", 0));
        assertEquals(120, composer.getIntExtra("video_height", 0));

        list(videos).getChildAt(0).performLongClick();
        drawFrame();
        // Select all picks both listed videos, so the chooser wraps a SEND_MULTIPLE intent with
        // two streams and leaves out the other app's video.
        tapMenu(videos, R.id.select_all);
        tapMenu(videos, R.id.share_video);
        Intent chooser = Screens.nextStarted(intent -> Intent.ACTION_CHOOSER.equals(intent.getAction()));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    }

    @Test
    public void finishingSelectModeReturnsTheSelectedVideos() {
        LocalVideoActivity videos = openVideos();
        // With nothing selected, finish_select leaves the screen open and sets no result.
        tapMenu(videos, R.id.finish_select);
        assertFalse(videos.isFinishing());

        list(videos).getChildAt(1).performLongClick();
        drawFrame();
        tapMenu(videos, R.id.finish_select);
        assertTrue(videos.isFinishing());
        Intent result = shadowOf(videos).getResultIntent();
        // Result extras are numbered from 0 by position among the selected videos, with a count
        // extra giving how many there are.
        assertEquals(1, result.getIntExtra("selected_video_count", 0));
        assertEquals(shot.getPath(), result.getStringExtra("selected_video_0"));
        assertEquals(160, result.getIntExtra("selected_video_width_0", 0));
    }

    @Test
    public void aTappedVideoIsEditedInPlaceAndTheListClosed() throws Exception {
        LocalVideoActivity videos = openVideos();
        list(videos).getChildAt(1).performClick();
        Intent edit = Screens.nextStarted(EditVideoActivity.class);
        assertEquals(shot.getPath(), edit.getData().getPath());
        // The editor gets the file as its data URI plus the restartSelect flag, and the list
        // closes once it has started the editor.
        assertTrue(edit.getBooleanExtra("restartSelect", false));
        assertTrue(videos.isFinishing());

        // Background work is held so that loading and saving run only at each runAll, which makes
        // their order under the test's control.
        PausedExecutorService background = VideoScreens.holdBackgroundTasks();
        EditVideoActivity editor = Robolectric.buildActivity(EditVideoActivity.class, edit).setup().get();
        background.runAll();
        TestSupport.settle();
        tapMenu(editor, R.id.save_video);
        background.runAll();
        TestSupport.settle();
        assertEquals("视频已保存", ShadowToast.getTextOfLatestToast());
        assertTrue(editor.isFinishing());
        // The edit writes back into the same file, so the editor returns no result intent.
        assertNull(shadowOf(editor).getResultIntent());
        // After saving, the file's third probe value must lie within 100 of 1000.
        assertEquals(1000, Decoders.probe(shot)[2], 100);
    }
}
