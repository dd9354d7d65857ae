/*
 * Checks how post rows look and act inside the lists that show them: a post row in a user's posts
 * list and a video section on a post's page. Each test opens the real screen with user 1002 signed
 * in, settles the server calls, and finds the row with the Screens helpers. The second test
 * changes the video's state in the server's store and opens the post again to see the row behave
 * differently.
 */
package me.weltator.android.post;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import me.weltator.android.R;
import me.weltator.android.TestSupport;
import me.weltator.android.activity.PostActivity;
import me.weltator.android.activity.Rows;
import me.weltator.android.activity.UserPostsActivity;
import me.weltator.android.framework.BaseActivity;
import stub.server.StubServer;

import stub.device.Screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The post rows (post/ holders, the feed's PostItem) as the lists that hold them bind them (helper i8). */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PostHoldersTest {
    /**
     * Started before and stopped after each test.
     */
    private StubServer server;

    @Before
    public void setUp() {
        server = TestSupport.startServer();
        TestSupport.signIn(server, "1002");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aFeedPostRowShowsThePostAndOpensIt() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserPostsActivity.class).putExtra("id", "1001");
        UserPostsActivity activity = Robolectric.buildActivity(UserPostsActivity.class, intent).setup().get();
        TestSupport.settle();
        // The first ListView found under the pager is the posts tab.
        ListView posts = Screens.find(activity.findViewById(R.id.view_pager), ListView.class);
        // The row for post 5001.
        View row = Screens.row(posts, -1, "5001");

        List<String> texts = Screens.texts(row);
        // containsAll checks author, title, body, tags and the count together; the message prints
        // every text on the row when it fails.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("阿瑞", "星落之境新手攻略",
                "开局先把主线做到第三章，能解锁浮空岛。 伙伴优先培养治疗，后面打 boss 轻松很多。", "攻略 新手", "2")));
        // the first photo comes from the image host by its bare id
        ImageView photo = (ImageView) ((ViewGroup) ((ViewGroup) row.findViewById(R.id.summary_images)).getChildAt(0)).getChildAt(0);
        assertTrue(photo.getDrawable() instanceof BitmapDrawable);

        row.performClick();
        // The post is opened for a result, with the request code BaseActivity assigns to
        // PostActivity.
        ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PostActivity.class.getName(), opened.intent.getComponent().getClassName());
        assertEquals("5001", opened.intent.getStringExtra("id"));
        assertEquals(BaseActivity.getRequestCode(PostActivity.class), opened.requestCode);
    }

    @Test
    public void aVideoSectionPlaysOnceTheVideoCloudHasItAndOnlyToastsWhileItIsProcessed() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PostActivity.class).putExtra("id", "5003");
        PostActivity activity = Robolectric.buildActivity(PostActivity.class, intent).setup().get();
        TestSupport.settle();
        // The row at index 1 of post 5003 is its video section, with the play button shown.
        View video = Screens.rowAt(activity.listView, 1);
        assertEquals(View.VISIBLE, video.findViewById(R.id.btn_video_play).getVisibility());
        video.findViewById(R.id.image).performClick();
        Intent play = Screens.nextStarted();
        // The player gets the video's id, the game's name and the post id.
        assertEquals("v0000000000000000000000000000001", play.getStringExtra("videoId"));
        assertEquals("铁壁要塞", play.getStringExtra("gameName"));
        assertEquals("5003", play.getStringExtra("videoPostId"));

        // Marking the video as processing and opening the post again makes the same tap start
        // nothing and show a toast.
        server.store().videos.put("v0000000000000000000000000000001", "PROCESSING");
        PostActivity again = Robolectric.buildActivity(PostActivity.class, intent).setup().get();
        TestSupport.settle();
        Screens.rowAt(again.listView, 1).findViewById(R.id.image).performClick();
        assertNull(Screens.nextStarted());
        assertEquals("视频正在处理，请稍候观看", ShadowToast.getTextOfLatestToast());
    }
}
