/*
 * Exercises posting with media uploads against the stub server, using the composer screens through
 * PostingScreens. In the first test, a draft with one photo and one video has both uploaded, and
 * their server ids are placed in the post's sections. In the second, a photo post sent while the
 * server is down is marked failed, and its row in the home feed reopens the composer for a retry
 * once a server is back. In the third, editing an existing reply sends the new text back to the
 * same post. GraphicsMode NATIVE makes Robolectric draw and encode bitmaps natively instead of
 * with shadows.
 */
package me.weltator.android.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import me.weltator.android.R;
import me.weltator.android.TestSupport;
import me.weltator.android.activity.AppendPostTagActivity;
import me.weltator.android.activity.HomeActivity;
import me.weltator.android.activity.LauncherActivity;
import me.weltator.android.activity.NewPostActivity;
import me.weltator.android.activity.PostingScreens;
import me.weltator.android.receiver.PostReadyReceiver;
import stub.server.StubServer;

import static me.weltator.android.activity.PostingScreens.composeAndSend;
import static stub.device.Screens.findText;
import static stub.device.Screens.openNext;
import static stub.device.Screens.tap;
import static stub.device.Screens.tapMenu;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import stub.device.Camera;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaUploadTaskTest {
    /**
     * Reassigned during the retry test after the first server has been stopped, so tearDown stops
     * whichever server is current.
     */
    private StubServer server;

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


    @Test
    public void thePhotoAndVideoOfADraftAreUploadedBeforeThePostIsSent() throws Exception {
        File photo = Camera.writePhoto(new File(FileUtils.dir, "DCIM/shot.jpg"), 800, 600, Color.RED);
        // 700 KiB of random bytes with seed 7, the same on every run; the server must store
        // exactly these bytes.
        byte[] video = new byte[700 * 1024];
        new Random(7).nextBytes(video);
        File clip = new File(FileUtils.dir, "Videos/clip.mp4");
        clip.getParentFile().mkdirs();
        Files.write(clip.toPath(), video);
        // Photo extras follow an index scheme: selected_photo_count, then selected_photo_N with
        // width_N and height_N for N from 0; the video has its own path, width and height extras.
        Intent intent = new Intent().putExtra("selected_photo_count", 1).putExtra("selected_photo_0", photo.getPath())
                .putExtra("selected_photo_width_0", 800).putExtra("selected_photo_height_0", 600)
                .putExtra("video_path", clip.getPath()).putExtra("video_width", 640).putExtra("video_height", 360);

        // The post only exists on the server after the tag screen that follows the composer is
        // completed.
        NewPostActivity composer = composeAndSend(intent, "通关录像", "最后一关");
        AppendPostTagActivity info = openNext(composer, AppendPostTagActivity.class);
        tapMenu(info, R.id.complete_comment);
        TestSupport.settle();

        JSONObject post = PostingScreens.postTitled(server, "通关录像");
        assertNotNull(post);
        // The video is expected as section 1 and the photo as section 2 of the parsed content.
        JSONArray sections = JSON.parseObject(post.getString("content")).getJSONArray("sections");
        String videoId = sections.getJSONObject(1).getString("video_src");
        String imageId = sections.getJSONObject(2).getString("image_src");
        // The three maps are read while holding the store's monitor, so they are checked together
        // while server threads may still touch it.
        synchronized (server.store()) {
            assertTrue(server.store().images.containsKey(imageId));
            assertEquals("OK", server.store().videos.get(videoId));
            assertArrayEquals(video, server.store().files.get(videoId + ".mp4"));
        }
        // The single entry's progress reads 1.0 after a finished upload; the failure test expects
        // -1.0 instead.
        assertEquals(Double.valueOf(1.0), PostReadyReceiver.progressByUri.values().iterator().next());
    }

    @Test
    public void anUnreachableImageHostFailsThePostAndTheFeedRowReopensItForAnotherTry() throws Exception {
        File photo = Camera.writePhoto(new File(FileUtils.dir, "DCIM/retry.jpg"), 320, 240, Color.MAGENTA);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        HomeActivity home = openNext(launcher, HomeActivity.class);
        TestSupport.settle();
        // The server is stopped only after home has loaded, so the feed is on screen when the
        // image upload fails.
        server.stop();

        composeAndSend(new Intent().putExtra("selected_photo_count", 1)
                .putExtra("selected_photo_0", photo.getPath()), "重试的帖子", "");
        // -1.0 marks a failed post, and the first broadcast whose action starts with upload_post
        // must be the image error.
        assertEquals(Double.valueOf(-1.0), PostReadyReceiver.progressByUri.values().iterator().next());
        assertEquals("upload_post_image_error", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .map(Intent::getAction).filter(a -> a.startsWith("upload_post")).findFirst().orElse(null));
        // The feed row shows the publish-failed text, and tapping that view reopens the draft.
        View retry = findText(home, home.getString(R.string.hpost_publish_failed));
        assertNotNull(retry);

        // A new server is started and the user signed in again, because the first server was
        // stopped.
        server = TestSupport.startServer();
        TestSupport.signIn(server, "1001");
        tap(retry);
        NewPostActivity again = openNext(home, NewPostActivity.class);
        assertEquals("重试的帖子", ((EditText) again.findViewById(R.id.title)).getText().toString());
        tapMenu(again, R.id.menu_send);
        TestSupport.settle();
        tapMenu(openNext(again, AppendPostTagActivity.class), R.id.complete_comment);
        TestSupport.settle();
        assertNotNull(PostingScreens.postTitled(server, "重试的帖子"));
        assertNotNull(findText(home, home.getString(R.string.hpost_publish_success)));
    }

    @Test
    public void anEditedReplyIsSentAsAnUpdateOnceItsDraftIsUploaded() {
        // The post to edit is handed over through a static setter before the activity is built;
        // the intent carries only its id and has_title false.
        NewPostActivity.setEditEntity(PostingScreens.fetchPost("5105"));
        NewPostActivity composer = Robolectric.buildActivity(NewPostActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NewPostActivity.class).putExtra("id", "5105")
                        .putExtra("has_title", false)).setup().get();
        // The first child of the sections layout is the text editor, already filled with the
        // reply's current text.
        EditText text = (EditText) ((LinearLayout) composer.findViewById(R.id.sections)).getChildAt(0);
        assertEquals("太整齐了", text.getText().toString());
        text.setText("太整齐了，求存档");
        tapMenu(composer, R.id.menu_send);
        TestSupport.settle();

        // A RESULT_OK result, and the new text in section 0 of the server's post 5105, show that
        // the change was sent as an update to that same post.
        assertEquals(Activity.RESULT_OK, shadowOf(composer).getResultCode());
        synchronized (server.store()) {
            String content = server.store().posts.get("5105").getString("content");
            assertEquals("太整齐了，求存档", JSON.parseObject(content).getJSONArray("sections").getJSONObject(0).getString("text"));
        }
    }
}
