/*
 * Runs the video path end to end under Robolectric against a stub server: a clip is posted through
 * the composer, the server's store is checked for the uploaded bytes, and the video in the post
 * opens MediaPlayActivity, whose shown time moves only as the paused main looper's clock is
 * advanced. Each test gets a fresh server with a signed-in user in setUp and stops it in tearDown.
 * Reads and writes of the server's store lock on it, and holding that lock also holds back the
 * server's answers while an activity is set up.
 */
package com.bokecc.sdk.mobile.demo.play;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import com.bokecc.sdk.mobile.b.CachedMediaPlayer;

import me.weltator.android.R;
import me.weltator.android.TestSupport;
import me.weltator.android.activity.AppendPostTagActivity;
import me.weltator.android.activity.NewPostActivity;
import me.weltator.android.activity.PostActivity;
import me.weltator.android.activity.PostingScreens;
import me.weltator.android.activity.VideoScreens;
import me.weltator.android.util.FileUtils;
import stub.device.Screens;
import stub.server.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import stub.device.Decoders;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MediaPlayActivityTest {
    /**
     * New for each test and stopped in tearDown, so no stored post or video carries over to the
     * next test.
     */
    private StubServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        server = TestSupport.startServer();
        TestSupport.signIn(server, "1001");
        PostingScreens.reset();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The post screen for the post, with its rows laid out and the video's state asked. */
    private static PostActivity openPost(String id) {
        // setup() runs the activity through create, start and resume; the first settle lets the
        // post load, the drawn frame lays out its rows, and the second settle lets the requests
        // those rows make be answered.
        PostActivity post = Robolectric.buildActivity(PostActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PostActivity.class).putExtra("id", id)).setup().get();
        TestSupport.settle();
        Screens.drawFrame();
        TestSupport.settle();
        return post;
    }

    /** The shown picture of the post's video section. */
    private static View videoBox(PostActivity post) {
        // Several views may carry R.id.image; the first one that is shown is taken, so hidden ones
        // are skipped.
        List<View> found = new ArrayList<>();
        collect(post.getWindow().getDecorView(), R.id.image, found);
        for (View view : found) {
            if (view.isShown()) {
                return view;
            }
        }
        throw new AssertionError("no video shown");
    }

    /**
     * Depth-first walk of the whole tree, a parent before its children, so found keeps the views
     * in tree order.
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

    private static String text(MediaPlayActivity player, int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    @Test
    public void aPostedVideoGoesToTheVideoCloudAndPlaysFromThePost() throws Exception {
        // A two-second 160x120 clip placed in the camera folder; register returns its size, whose
        // width and height are passed as the picked video's size.
        File clip = Decoders.makeVideo(new File(FileUtils.dir.getParentFile(), "DCIM/Camera/clip.mp4"), "160x120", 2, true);
        int[] info = Decoders.register(clip);
        // These extras stand for a single picked video at index 0, as the composer reads them.
        Intent picked = new Intent().putExtra("quickPost", true).putExtra("video", true)
                .putExtra("selected_video_count", 1).putExtra("selected_video_0", clip.getPath())
                .putExtra("selected_video_width_0", info[0]).putExtra("selected_video_height_0", info[1]);
        NewPostActivity composer = PostingScreens.composeAndSend(picked, "星落录像", "看我这把");
        AppendPostTagActivity tags = Screens.openNext(composer, AppendPostTagActivity.class);
        // Completing the tag screen sends the post; settling lets the upload and the post call
        // finish before the store is read.
        Screens.tapMenu(tags, R.id.complete_comment);
        TestSupport.settle();

        JSONObject posted;
        String videoId;
        // The post is found by its title; in its content the video is the section at index 1, its
        // cloud status must be OK and the stored file must equal the clip byte for byte.
        synchronized (server.store()) {
            posted = server.store().posts.values().stream().filter(p -> "星落录像".equals(p.getString("title")))
                    .findFirst().orElseThrow(AssertionError::new);
            videoId = JSON.parseObject(posted.getString("content")).getJSONArray("sections").getJSONObject(1).getString("video_src");
            assertEquals("OK", server.store().videos.get(videoId));
            assertArrayEquals(Files.readAllBytes(clip.toPath()), server.store().files.get(videoId + ".mp4"));
        }

        PostActivity post = openPost(posted.getString("id"));
        // Empties the queue of started activities, so the check after the click sees only the
        // player it starts.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // screens opened before
        }
        videoBox(post).performClick();
        Intent play = Screens.nextStarted(MediaPlayActivity.class);
        assertEquals(videoId, play.getStringExtra("videoId"));

        // the phone's player is told what the cloud's copy holds
        File copy = File.createTempFile("cloud", ".mp4");
        // The stored copy is downloaded and probed; element 2 of the probe becomes the duration
        // the shadow player reports for the exact URL, videoid and version query included, that
        // the player will open.
        try (InputStream in = new URL(server.baseUrl() + "/download/" + videoId + ".mp4").openStream()) {
            Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.baseUrl() + "/download/" + videoId + ".mp4?videoid="
                + videoId + "&version=1.0.0"), new ShadowMediaPlayer.MediaInfo(Decoders.probe(copy)[2], 0));
        MediaPlayActivity player = Robolectric.buildActivity(MediaPlayActivity.class, play).setup().get();
        // the clock stands still while the play info comes, so the playing starts at 00:00
        for (int i = 0; i < 50 && player.findViewById(R.id.loading).getVisibility() != View.GONE; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertEquals(View.GONE, player.findViewById(R.id.loading).getVisibility());
        assertEquals("阿瑞 · 刚刚", text(player, R.id.info));
        assertEquals("00:00/00:02", text(player, R.id.time));
        // 1.2 s of looper time moves the two-second clip to one whole second, shown as 00:01.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertEquals("00:01/00:02", text(player, R.id.time));

        // The first tap pauses, so a further second leaves 00:01; the second tap resumes, and 1.5
        // s more passes the end, 00:02 of 00:02, with no error message shown.
        player.findViewById(R.id.play).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("00:01/00:02", text(player, R.id.time));
        player.findViewById(R.id.play).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals("00:02/00:02", text(player, R.id.time));
        assertEquals(View.GONE, player.findViewById(R.id.message).getVisibility());
    }

    @Test
    public void aVideoLeftWhileItLoadsPlaysOnlyOnceTheScreenIsBack() throws Exception {
        String videoId = "v0000000000000000000000000000001";
        // The shadow player reports 2000 ms for this URL, so the total reads 00:02.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.baseUrl() + "/download/" + videoId + ".mp4?videoid="
                + videoId + "&version=1.0.0"), new ShadowMediaPlayer.MediaInfo(2000, 0));
        ActivityController<MediaPlayActivity> controller;
        // the play info is still on its way when the person leaves the screen
        synchronized (server.store()) {
            // Holding the store's lock keeps the server from answering until setup and pause are
            // done, so the activity is paused before the play info arrives.
            controller = Robolectric.buildActivity(MediaPlayActivity.class,
                    new Intent(app, MediaPlayActivity.class).putExtra("videoId", videoId)).setup().pause();
        }
        MediaPlayActivity player = controller.get();
        // The time shown while paused; once loading ends and 1.2 s pass it must be unchanged,
        // which shows nothing played in the background.
        String shown = text(player, R.id.time);
        for (int i = 0; i < 50 && player.findViewById(R.id.loading).getVisibility() != View.GONE; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertEquals(View.GONE, player.findViewById(R.id.loading).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertEquals(shown, text(player, R.id.time));

        // Resuming starts the playing, so 1.2 s later one whole second is shown.
        controller.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertEquals("00:01/00:02", text(player, R.id.time));
    }

    @Test
    public void aBlockingPrepareLeavesTheVideoReadyToStart() throws Exception {
        String videoId = "v0000000000000000000000000000001";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.baseUrl() + "/download/" + videoId + ".mp4?videoid="
                + videoId + "&version=1.0.0"), new ShadowMediaPlayer.MediaInfo(2000, 0));
        // The player class is used without the activity: a blocking prepare() must leave it in a
        // state where start() plays at once.
        CachedMediaPlayer player = new CachedMediaPlayer();
        player.setVideoInfo(videoId, MediaPlayActivity.CC_USER_ID, MediaPlayActivity.CC_API_KEY, app);
        player.prepare();
        player.start();
        assertTrue(player.isPlaying());
    }

    @Test
    public void aVideoTheCloudIsStillProcessingIsNotOpened() {
        synchronized (server.store()) {
            // A status other than OK marks the video as still being processed; tapping it then
            // only shows a toast and starts no screen.
            server.store().videos.put("v0000000000000000000000000000001", "UPLOADING");
        }
        PostActivity post = openPost("5003");
        while (shadowOf(app).getNextStartedActivity() != null) {
            // screens opened before
        }
        videoBox(post).performClick();
        assertEquals("视频正在处理，请稍候观看", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aVideoTheCloudCannotPlaySaysSo() {
        // An id the store does not know makes the cloud refuse the video; the screen then shows
        // its error message, hides the loading view, still shows the game name from the extra in
        // 《》 brackets and keeps the play button.
        Intent intent = new Intent(app, MediaPlayActivity.class).putExtra("videoId", "nosuchvideo")
                .putExtra("videoAuthor", "阿瑞").putExtra("gameName", "铁壁要塞");
        MediaPlayActivity player = Robolectric.buildActivity(MediaPlayActivity.class, intent).setup().get();
        TestSupport.settle();
        assertEquals(View.VISIBLE, player.findViewById(R.id.message).getVisibility());
        assertEquals("视频无法播放", text(player, R.id.message));
        assertEquals(View.GONE, player.findViewById(R.id.loading).getVisibility());
        assertEquals("《铁壁要塞》", text(player, R.id.title));
        assertNotNull(player.findViewById(R.id.play));
    }
}
