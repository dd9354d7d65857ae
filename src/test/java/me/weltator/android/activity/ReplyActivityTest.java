/*
 * Tests ReplyActivity, one reply floor with its comments, under Robolectric against a StubServer
 * started per test. open signs in as the given user, starts the screen with the given extras and
 * settles so the first page has loaded. comment writes a comment straight into the server store,
 * and send types into the input and taps send. Rows are checked through entities, which lists
 * adapter entries as a code alone or as code:id, and through row, which finds a list row by code
 * and id. The tests rely on the seeded floor 5101, whose comments are 5103 and 5104, and on floor
 * 5105.
 */
package me.weltator.android.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;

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

import java.util.Arrays;

import me.weltator.android.R;
import me.weltator.android.TestSupport;
import stub.server.StubServer;

import stub.device.Screens;

import static me.weltator.android.activity.Rows.entities;
import static stub.device.Screens.nextStarted;
import static stub.device.Screens.row;
import static stub.device.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** One reply floor and its comments (ReplyActivity) against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ReplyActivityTest {
    private StubServer server;

    @Before
    public void setUp() {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private ReplyActivity open(String userId, Intent extras) {
        // Signs in before the activity is built, so its first load is already made as this user.
        TestSupport.signIn(server, userId);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReplyActivity.class).putExtras(extras);
        ReplyActivity activity = Robolectric.buildActivity(ReplyActivity.class, intent).setup().get();
        TestSupport.settle();
        return activity;
    }

    /** A comment under parent, as another user would have left it. */
    private void comment(String id, String parent, String userId, int number) {
        // The content is 评论 plus the number, and createTime grows with the number, so both order
        // the comments the same way.
        server.store().posts.put(id, new JSONObject().fluentPut("id", id).fluentPut("parentId", parent).fluentPut("userId", userId)
                .fluentPut("content", "评论" + number).fluentPut("number", number).fluentPut("createTime", 1716050000000L + number));
    }

    private static void send(ReplyActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.comment)).setText(text);
        activity.findViewById(R.id.btn_comment_send).performClick();
        TestSupport.settle();
    }

    @Test
    public void repliesToACommentOfTheFloorAndShowsIt() {
        // as NotificationAdapter and the tiny floor's "reply" open it
        ReplyActivity activity = open("1001", new Intent().putExtra("id", "5101").putExtra("reply", true)
                .putExtra("commentNickName", "小鹿").putExtra("commentId", "1002"));
        // The 300 ms wait lets work the screen delays after opening run before the rows and the
        // hint are read.
        Screens.after(300);
        assertTrue(texts(activity.listView).containsAll(Arrays.asList("小鹿", "感谢分享，治疗确实重要", "阿瑞 1人赞过")));
        assertEquals(Arrays.asList("20", "34:5101", "18:5103", "18:5104"), entities(activity.adapter));
        EditText input = activity.findViewById(R.id.comment);
        // The reply extras make the hint address 小鹿, and the comment sent next mentions commentId
        // 1002.
        assertEquals("回复 小鹿:", input.getHint().toString());

        send(activity, "好的好的");

        JSONObject sent = server.store().posts.values().stream().filter(p -> "好的好的".equals(p.getString("content"))).findFirst().get();
        assertEquals("5101", sent.getString("parentId"));
        assertEquals(Arrays.asList("1002"), sent.getJSONArray("at"));
        assertEquals("阿瑞 回复 小鹿:好的好的", texts(row(activity.listView, 18, sent.getString("id"))).get(0));
        assertEquals(activity.getString(R.string.comment_success), ShadowToast.getTextOfLatestToast());
        // After sending, the hint goes back to the default and the input's tag is cleared, so the
        // next comment addresses no one.
        assertEquals(activity.getString(R.string.comment_home_hint), input.getHint().toString());
        assertNull(input.getTag());
    }

    @Test
    public void aBlankCommentIsNotSent() {
        ReplyActivity activity = open("1001", new Intent().putExtra("id", "5101"));
        assertFalse(activity.findViewById(R.id.btn_comment_send).isEnabled());
        // Three spaces still produce no post: the store's size is unchanged and a toast asks for
        // content.
        int posts = server.store().posts.size();
        send(activity, "   ");
        assertEquals("请输入评论内容", ShadowToast.getTextOfLatestToast());
        assertEquals(posts, server.store().posts.size());
    }

    @Test
    public void theCommentButtonOfACommentAddressesItsAuthor() {
        ReplyActivity activity = open("1003", new Intent().putExtra("id", "5101"));
        // The comment button on row 5104 addresses that comment's author, 1002, as the sent
        // comment's at list shows.
        row(activity.listView, 18, "5104").findViewById(R.id.reply_comment).performClick();
        send(activity, "同问");
        JSONObject sent = server.store().posts.values().stream().filter(p -> "同问".equals(p.getString("content"))).findFirst().get();
        assertEquals(Arrays.asList("1002"), sent.getJSONArray("at"));
    }

    @Test
    public void aFloorWithAllItsCommentsLoadedHasNoLoadingRowAndNoRepeats() {
        // Floor 5105 gets exactly one comment. After a forced redraw the list must end at it, with
        // no loader row and no duplicate.
        comment("7001", "5105", "1003", 1);
        ReplyActivity activity = open("1001", new Intent().putExtra("id", "5105"));
        activity.adapter.notifyDataSetChanged();
        Screens.frame();
        assertEquals(Arrays.asList("20", "34:5105", "18:7001"), entities(activity.adapter));
    }

    @Test
    public void pullingDownShowsNewCommentsAndAModifiedFloor() {
        ReplyActivity activity = open("1001", new Intent().putExtra("id", "5101"));
        comment("7001", "5101", "1003", 3);
        long t = SystemClock.uptimeMillis();
        View list = activity.refreshListView;
        // Drags from y 20 down to 400 in 20 px steps and releases, which pulls to refresh. Event
        // times rise with y, so the events read as one gesture.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
        for (int y = 40; y <= 400; y += 20) list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 100, 400, 0));
        TestSupport.settle();
        Screens.frame();
        assertEquals(Arrays.asList("20", "34:5101", "18:5103", "18:5104", "18:7001"), entities(activity.adapter));

        // the floor's author edited it (ReplyReadyReceiver sends "reply_modify")
        server.store().posts.get("5101").put("content", "改过的内容");
        // After the store is edited, this broadcast makes the open screen reload the floor text.
        activity.sendBroadcast(new Intent("reply_modify"));
        TestSupport.settle();
        assertTrue(texts(activity.listView).contains("改过的内容"));
    }

    @Test
    public void aLongPressDeletesMyCommentOnly() {
        ReplyActivity activity = open("1001", new Intent().putExtra("id", "5101"));
        // 5104 is another user's comment, so a long press shows no dialog. 5103 belongs to 1001,
        // and its delete_reply removes it from the store and from the list.
        row(activity.listView, 18, "5104").performLongClick();
        Dialog other = ShadowDialog.getLatestDialog();
        assertTrue(other == null || !other.isShowing());

        row(activity.listView, 18, "5103").performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_reply).performClick();
        TestSupport.settle();
        assertFalse(server.store().posts.containsKey("5103"));
        assertEquals(Arrays.asList("20", "34:5101", "18:5104"), entities(activity.adapter));
        assertEquals("评论已删除", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theSourcePostAndTheAuthorOpenTheirScreens() {
        ReplyActivity activity = open("1001", new Intent().putExtra("id", "5101"));
        // source_post opens PostActivity for the parent post 5001, and author_name opens a screen
        // for user 1002.
        activity.findViewById(R.id.source_post).performClick();
        Intent post = nextStarted();
        assertEquals(PostActivity.class.getName(), post.getComponent().getClassName());
        assertEquals("5001", post.getStringExtra("id"));
        activity.findViewById(R.id.author_name).performClick();
        assertEquals("1002", nextStarted().getStringExtra("id"));
    }

    @Test
    public void aCommentFarPastTheLoadedOnesBringsALoaderForTheSkippedOnes() {
        // Seeds comments 3 to 22 on floor 5101 with ids 7113 to 7132; e.g. n = 3 gives "71" + 13.
        for (int n = 3; n <= 22; n++) comment("71" + (10 + n), "5101", "1003", n);
        ReplyActivity activity = open("1001", new Intent().putExtra("id", "5101"));
        // the first page holds comments 1..10; the next one is not asked for yet
        assertEquals(12, activity.adapter.entities.size() - 1);

        // The sent comment is numbered after 22, past the loaded page, so a loader row with code
        // 35 and no id appears for the skipped comments.
        send(activity, "跳过的评论呢");
        View loader = row(activity.listView, 35, null);
        assertEquals(activity.getString(R.string.load_total_comment), texts(loader).get(0));
        loader.performClick();
        TestSupport.settle();
        // Loading fills the gap to 25 entries: the two leading entries, 22 earlier comments and
        // the sent one. 7132 is at index 23 and the sent comment at 24; substring(3) drops the
        // three-character name prefix before its text.
        assertEquals(25, activity.adapter.entities.size());
        assertEquals("7132", activity.adapter.entities.get(23).id);
        assertEquals("跳过的评论呢", texts(row(activity.listView, 18, activity.adapter.entities.get(24).id)).get(0).substring(3));
    }
}
