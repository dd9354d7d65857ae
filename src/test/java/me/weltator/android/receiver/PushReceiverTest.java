/*
 * Checks, under Robolectric, how the app handles what the push service delivers. A client id
 * reaches the stub server as a push token only once someone is signed in, and it is stored under
 * that user's id. A message posts a single notification, and its title, text and tap target change
 * once more than one message has arrived. Every payload built here names user 1001, so only a
 * session signed in as 1001 should show it. Each test gets a fresh stub server and a zeroed
 * NotificationHelper count, and the server is stopped afterwards.
 */
package me.weltator.android.receiver;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;

import me.weltator.android.TestSupport;
import me.weltator.android.activity.NotificationActivity;
import me.weltator.android.activity.PostActivity;
import me.weltator.android.util.NotificationHelper;
import stub.device.Push;
import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PushReceiverTest {
    /**
     * Started anew before each test and stopped after it; its store holds the push tokens the
     * assertions read.
     */
    private StubServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        server = TestSupport.startServer();
        // The count lives on a shared singleton, so it is zeroed here; otherwise a message shown
        // in one test would shift the counts the next test asserts.
        NotificationHelper.INSTANCE.resetCount();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** What the push service sends: a client id (10002) or a message's payload (10001). */
    private void push(int action, String key, Object value) {
        // The value's type picks the delivery: a byte array goes out as a message payload, and
        // anything else is cast to String and goes out as a client id, so any other type throws
        // ClassCastException.
        if (value instanceof byte[]) {
            Push.message((byte[]) value);
        } else {
            Push.clientId((String) value);
        }
        TestSupport.settle();
    }

    /**
     * gotoType and objectId are spliced into the JSON unescaped, so they must not contain quotes;
     * userId is fixed at 1001, which decides who the message is for.
     */
    private static byte[] message(String gotoType, String objectId) {
        return ("{\"id\":\"9001\",\"userId\":\"1001\",\"gotoType\":\"" + gotoType + "\",\"objectId\":\"" + objectId
                + "\",\"sponsorId\":\"1002\",\"sponsorName\":\"小鹿\",\"text\":\"回复了你的帖子\"}").getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void clientIdRegistersAndMessagesNotify() {
        // The client id the app start asked for arrives before the sign-in.
        TestSupport.settle();
        // Even if a client id is already known from app start, nothing reaches the server before
        // sign-in.
        assertTrue(server.store().pushTokens.isEmpty());
        TestSupport.signIn(server, "1001");
        // Delivered after signing in as 1001, the id is stored under key 1001.
        push(10002, "clientid", "cid-42");
        assertEquals("cid-42", server.store().pushTokens.get("1001"));

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A newPost message with objectId 5001 should lead to PostActivity with id 5001 and the
        // fromNotification flag.
        push(10001, "payload", message("newPost", "5001"));
        assertEquals(1, NotificationHelper.INSTANCE.getCount());
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification first = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("小鹿", shadowOf(first).getContentTitle().toString());
        assertEquals("回复了你的帖子", shadowOf(first).getContentText().toString());
        // The content intent keeps a stack of intents, and the last one is the screen shown on
        // tap, with any earlier ones beneath it.
        Intent[] stack = shadowOf(first.contentIntent).getSavedIntents();
        Intent open = stack[stack.length - 1];
        assertEquals(PostActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("5001", open.getStringExtra("id"));
        assertTrue(open.getBooleanExtra("fromNotification", false));
        // Showing the message also sends an app broadcast with action notify_message.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "notify_message".equals(i.getAction())));

        // A second message replaces the first with a count that opens the list.
        push(10001, "payload", message("newUser", "1002"));
        // Still exactly one notification, so the second message replaced the first instead of
        // adding another; its text shows the count has reached 2.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification second = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("示例应用", shadowOf(second).getContentTitle().toString());
        assertEquals("您收到了2条新消息", shadowOf(second).getContentText().toString());
        Intent[] saved = shadowOf(second.contentIntent).getSavedIntents();
        // With two or more messages, a tap opens NotificationActivity instead of a single post.
        assertEquals(NotificationActivity.class.getName(), saved[saved.length - 1].getComponent().getClassName());
    }

    @Test
    public void messagesForOthersOrWithoutTicketAreDropped() {
        TestSupport.settle();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The client id and the message both arrive while nobody is signed in, so no token is
        // stored.
        push(10002, "clientid", "cid-7");
        push(10001, "payload", message("newPost", "5001"));
        assertTrue(server.store().pushTokens.isEmpty());

        // Signed in as 1002 while the payload names 1001, so the message is dropped: the count
        // stays 0, nothing is posted and no notify_message broadcast is sent.
        TestSupport.signIn(server, "1002");
        push(10001, "payload", message("newPost", "5001"));
        assertEquals(0, NotificationHelper.INSTANCE.getCount());
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
        assertTrue(shadowOf(app).getBroadcastIntents().stream().noneMatch(i -> "notify_message".equals(i.getAction())));
    }
}
