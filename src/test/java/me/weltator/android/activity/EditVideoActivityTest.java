/*
 * Tests the video editor on real media files: Decoders makes and registers test videos, and ffmpeg
 * and ffprobe, which must be on the PATH, build and inspect files where needed. setUp holds
 * background work in a PausedExecutorService, so nothing runs until runBackground or runAll. Tests
 * cover playing and trimming a clip into a posting result, merging parts recorded one after
 * another with their sound, turning a sideways recording upright before posting, and a failed save
 * once the file is gone. A StubServer with user 1001 runs around each test.
 */
package me.weltator.android.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import me.weltator.android.R;
import me.weltator.android.TestSupport;
import me.weltator.android.util.FileUtils;
import stub.server.StubServer;

import static stub.device.Screens.drawFrame;
import static stub.device.Screens.tapMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import stub.device.Decoders;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class EditVideoActivityTest {
    private StubServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Held executor for the editor's background tasks; a test decides when queued work runs.
     */
    private PausedExecutorService background;

    @Before
    public void setUp() {
        server = TestSupport.startServer();
        TestSupport.signIn(server, "1001");
        background = VideoScreens.holdBackgroundTasks();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The editor as the home screen opens it for a finished recording. */
    private EditVideoActivity openEditor(File video, int rotate) {
        Intent intent = new Intent(app, EditVideoActivity.class).setData(Uri.parse(video.getPath()))
                .putExtra("rotate", rotate).putExtra("custome_name", true).putExtra("game_name", "星落之境");
        EditVideoActivity editor = Robolectric.buildActivity(EditVideoActivity.class, intent).setup().get();
        // The editor's loading stays held until this point.
        runBackground();
        return editor;
    }

    /** Lets the held background work run, and its answers reach the screen, with what they start in turn. */
    private void runBackground() {
        // Three rounds let work started by a finished task's answer run too; a chain deeper than
        // three would stay held.
        for (int i = 0; i < 3; i++) {
            background.runAll();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A frame is drawn after the rounds; the trim test then reads frameStrip's height for its
        // drag.
        drawFrame();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A finger dragging on the view from one height to another. */
    private static void drag(View view, float fromY, float toY) {
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        // Down, two moves and up over 300 ms at the view's horizontal middle, sent through
        // dispatchTouchEvent so the view's own touch handling runs.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, x, (fromY + toY) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_MOVE, x, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 300, MotionEvent.ACTION_UP, x, toY, 0));
    }

    @Test
    public void aRecordingIsPlayedTrimmedAndReturnedForPosting() throws Exception {
        File video = Decoders.makeVideo(FileUtils.getVideoFile("星落之境"), "160x120", 4, true);
        Decoders.register(video);
        EditVideoActivity editor = openEditor(video, 0);

        assertEquals("星落之境", editor.getCustomActionBar().getTitle().toString());
        // A 4 second clip starts fully selected, 00:00 to 00:04.
        assertEquals("00:00 - 00:04  (4秒)", text(editor, R.id.trim_range));
        assertEquals(View.VISIBLE, editor.frameStrip.getVisibility());
        assertNotNull(((android.widget.ImageView) editor.findViewById(R.id.preview_image)).getDrawable());
        assertTrue(editor.prepared);

        // play: the preview gives way to the video until the selected part ends
        editor.findViewById(R.id.play_button).performClick();
        assertTrue(editor.mediaPlayer.isPlaying());
        assertEquals(View.GONE, editor.findViewById(R.id.preview_image).getVisibility());
        // Advancing 5 seconds, past the 4 second clip, ends playback and brings the play button
        // back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(editor.mediaPlayer.isPlaying());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.play_button).getVisibility());

        // drag the strip's start handle to the middle: the second half is kept
        float top = editor.getResources().getDisplayMetrics().density * 10;
        // top is 10dp; the drag runs from top to the middle of the strip between its two insets,
        // e.g. density 1 and height 100 gives 10 to 10 + 80/2 = 50, moving the start to 2 s of 4.
        drag(editor.frameStrip, top, top + (editor.frameStrip.getHeight() - 2 * top) / 2);
        assertEquals("00:02 - 00:04  (2秒)", text(editor, R.id.trim_range));

        tapMenu(editor, R.id.post_video);
        runBackground();
        Intent result = shadowOf(editor).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertEquals(video.getPath(), result.getStringExtra("video_path"));
        assertEquals(video.getPath(), result.getData().getPath());
        assertTrue(result.getBooleanExtra("sync", false));
        assertEquals(160, result.getIntExtra("video_width", 0));
        assertEquals(120, result.getIntExtra("video_height", 0));
        // The trimmed file probes at 2000 within 150, matching the 2 seconds kept.
        assertEquals(2000, Decoders.probe(video)[2], 150);
        assertTrue(editor.isFinishing());
    }

    @Test
    public void partsRecordedOneAfterAnotherAreMergedWithTheirSoundFirst() throws Exception {
        File video = FileUtils.getVideoFile("星落之境");
        // Drops the last four characters, the ".mp4" ending, so "x.mp4" gives the base "x" for the
        // part names.
        String base = video.getPath().substring(0, video.getPath().length() - 4);
        Decoders.makeVideo(new File(base + "-0.mp4"), "160x120", 1, false);
        Decoders.makeVideo(new File(base + "-1.mp4"), "160x120", 1, false);
        File sound = new File(base + "-a.mp4");
        // Two 1 second silent parts plus a 2 second 440 Hz AAC sound track, the layout the editor
        // merges.
        new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=frequency=440", "-t", "2",
                "-c:a", "aac", sound.getPath()).start().waitFor();

        File[] kept = FileUtils.getVideoDir(0).listFiles();
        // Counts the user's videos before the merge; a missing folder counts as 0.
        int keptBefore = kept == null ? 0 : kept.length;
        Intent intent = new Intent(app, EditVideoActivity.class).setData(Uri.parse(video.getPath()));
        EditVideoActivity editor = Robolectric.buildActivity(EditVideoActivity.class, intent).setup().get();
        // With parts present, the progress dialog shows before any background work runs.
        assertTrue(editor.progressDialog.isShowing());
        background.runAll();
        // One round only: the merge runs, while loading the merged file waits until it is
        // registered.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(new File(base + "-0.mp4").exists());
        assertFalse(new File(base + "-1.mp4").exists());
        // The merge deletes both parts and the sound file.
        assertFalse(sound.exists());
        assertEquals(2000, Decoders.probe(video)[2], 150);
        String streams = new String(new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_type",
                "-of", "csv=p=0", video.getPath()).start().getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The probe output doubles as the failure message, so a missing stream is visible in the
        // report.
        assertTrue(streams, streams.contains("video") && streams.contains("audio"));
        // a copy is kept with the user's videos
        assertEquals(keptBefore + 1, FileUtils.getVideoDir(0).listFiles().length);

        // Registered only after the merge so the editor's next load can decode the merged file.
        Decoders.register(video);
        runBackground();
        assertEquals("00:00 - 00:02  (2秒)", text(editor, R.id.trim_range));
        assertFalse(editor.progressDialog.isShowing());
    }

    @Test
    public void aSidewaysRecordingIsTurnedUprightBeforeItCanBePosted() throws Exception {
        File video = Decoders.makeVideo(FileUtils.getVideoFile("星落之境"), "160x120", 1, false);
        Decoders.register(video);
        EditVideoActivity editor = openEditor(video, 90);

        tapMenu(editor, R.id.post_video);
        background.runAll();
        int[] turned = Decoders.probe(video);
        assertEquals(120, turned[0]);
        // Turning swaps the sides: 160x120 becomes 120x160.
        assertEquals(160, turned[1]);
        Decoders.register(video);
        runBackground();
        // The first post only turns the file, so no result is set yet, but the editor now has the
        // new width.
        assertNull(shadowOf(editor).getResultIntent());
        assertEquals(120, editor.videoWidth);

        tapMenu(editor, R.id.post_video);
        runBackground();
        // The second post, on the upright file, returns the result with the turned sizes.
        Intent result = shadowOf(editor).getResultIntent();
        assertEquals(120, result.getIntExtra("video_width", 0));
        assertEquals(160, result.getIntExtra("video_height", 0));
    }

    @Test
    public void aVideoThatIsGoneCannotBeSaved() throws Exception {
        File video = Decoders.makeVideo(FileUtils.getVideoFile("星落之境"), "160x120", 1, false);
        Decoders.register(video);
        EditVideoActivity editor = openEditor(video, 0);
        // Removed after loading, so the save fails when it reads the file.
        assertTrue(video.delete());

        tapMenu(editor, R.id.save_video);
        runBackground();
        // A failed save shows its toast, sets no result and leaves the editor open.
        assertEquals("剪辑失败", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(editor).getResultIntent());
        assertFalse(editor.isFinishing());
    }
}
