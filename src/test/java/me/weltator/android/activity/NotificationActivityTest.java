/*
 * Checks the notification list screen under Robolectric against a StubServer, with user 1001
 * signed in before each test. Opening the screen clears NotificationHelper's unread count, and
 * each message's gotoType decides which screen a tap on its row starts. A tap also marks that
 * message read in the server's store. Rows are built straight from the adapter with getView and
 * clicked; the test then reads the started Intent from the activity's shadow. The second test
 * signs in again as 1003 to work on that user's messages and adds a message of an unknown type.
 */
package me.weltator.android.activity;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import android.content.Context;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import me.weltator.android.R;
import me.weltator.android.TestSupport;
import me.weltator.android.util.NotificationHelper;
import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class NotificationActivityTest {
    private StubServer server;

    @Before
    public void setUp() {
        server = TestSupport.startServer();
        TestSupport.signIn(server, "1001");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void listOpensEachTypeAndMarksRead() {
        // Two increments give the helper a count of 2 before the screen exists.
        NotificationHelper.INSTANCE.increment();
        NotificationHelper.INSTANCE.increment();
        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        // The count is already 0 right after setup, before settle lets the list load.
        assertEquals(0, NotificationHelper.INSTANCE.getCount());
        TestSupport.settle();

        ListView list = activity.listView;
        // Newest first: 7003 (read), 7002 (reply icon), 7001.
        assertEquals(3, activity.adapter.getCount());
        // Position 1 is message 7002, following the newest-first order noted above; its row shows
        // a reply icon and an unread flag.
        View replied = activity.adapter.getView(1, null, list);
        assertEquals("小鹿 回复了你的帖子", ((TextView) replied.findViewById(R.id.title_content)).getText().toString());
        assertEquals("星落之境新手攻略", ((TextView) replied.findViewById(R.id.origin_text)).getText().toString());
        assertEquals(View.VISIBLE, replied.findViewById(R.id.unreadmessage_flag).getVisibility());
        assertEquals(View.VISIBLE, replied.findViewById(R.id.do_reply).getVisibility());
        // Row 0 is 7003, already read, so its unread flag is GONE.
        assertEquals(View.GONE, activity.adapter.getView(0, null, list).findViewById(R.id.unreadmessage_flag).getVisibility());
        // Without the reply icon the quote keeps to the right edge and the text keeps its column.
        View liked = activity.adapter.getView(0, null, list);
        // The row is measured at an exact width of 480 px with free height and then laid out, so
        // getWidth returns a real value; the text column's parent must take more than 200 of those
        // pixels.
        liked.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        liked.layout(0, 0, 480, liked.getMeasuredHeight());
        assertTrue(((View) liked.findViewById(R.id.title_content).getParent()).getWidth() > 200);

        // The reply icon opens the reply box aimed at the sponsor.
        replied.findViewById(R.id.do_reply).performClick();
        Intent reply = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReplyActivity.class.getName(), reply.getComponent().getClassName());
        assertEquals("5001", reply.getStringExtra("id"));
        assertEquals("1002", reply.getStringExtra("commentId"));
        assertTrue(reply.getBooleanExtra("reply", false));

        // A row opens the screen its type names and is marked read on the server.
        replied.performClick();
        TestSupport.settle();
        Intent post = shadowOf(activity).getNextStartedActivity();
        assertEquals(PostActivity.class.getName(), post.getComponent().getClassName());
        assertEquals("5001", post.getStringExtra("id"));
        assertEquals(View.GONE, replied.findViewById(R.id.unreadmessage_flag).getVisibility());
        assertTrue(server.store().messages.get("7002").getBooleanValue("read"));

        // Position 2, message 7001, opens the user screen for 1004, and settle lets its read state
        // reach the server.
        activity.adapter.getView(2, null, list).performClick();
        TestSupport.settle();
        Intent user = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserActivity.class.getName(), user.getComponent().getClassName());
        assertEquals("1004", user.getStringExtra("id"));
        assertTrue(server.store().messages.get("7001").getBooleanValue("read"));
    }

    @Test
    public void doubanMoveOpensTheImportAndUnknownTypesOpenNothing() {
        TestSupport.signIn(server, "1003");
        // A message of type lottery, which the screen has no target for; the order noted below
        // puts it second.
        server.store().messages.put("7999", new JSONObject().fluentPut("id", "7999").fluentPut("userId", "1003")
                .fluentPut("gotoType", "lottery").fluentPut("text", "新活动").fluentPut("createTime", 1700000000000L));
        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        TestSupport.settle();
        // Newest first: 7005 (doubanMove), then 7999.
        activity.adapter.getView(0, null, activity.listView).performClick();
        TestSupport.settle();
        // Message 7005 starts AttendGamesActivity with loadDoubanGame set true.
        Intent attend = shadowOf(activity).getNextStartedActivity();
        assertEquals(AttendGamesActivity.class.getName(), attend.getComponent().getClassName());
        assertTrue(attend.getBooleanExtra("loadDoubanGame", false));
        // Opening the import also sets the preference key built from user id 1003 to false.
        assertFalse(activity.getSharedPreferences("weltator_preference", Context.MODE_PRIVATE).getBoolean("1003douban_game", true));
        assertTrue(server.store().messages.get("7005").getBooleanValue("read"));

        activity.adapter.getView(1, null, activity.listView).performClick();
        TestSupport.settle();
        // An unknown type starts nothing and leaves 7999 unread on the server.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertFalse(server.store().messages.get("7999").getBooleanValue("read"));
    }
}
