/*
 * Tests the feedback screen against a StubServer with user 1001 signed in: typed text is sent with
 * the user's id, blank text is refused before any request, and the doubanGame extra changes only
 * the title and hint. Each test calls onClickDone directly, then settles so the request and toast
 * finish before the server's stored feedback is read.
 */
package me.weltator.android.activity;

import android.content.Intent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import me.weltator.android.R;
import me.weltator.android.TestSupport;
import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class FeedbackActivityTest {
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
    public void sendsTheTypedFeedback() {
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        assertEquals("意见反馈", activity.getCustomActionBar().getTitle());
        EditText input = activity.findViewById(R.id.feedback);
        assertEquals("写下你的意见或建议", input.getHint().toString());

        input.setText("搜索结果能按热度排序吗");
        // null is passed as the clicked view; the handler does not need one here.
        activity.onClickDone(null);
        TestSupport.settle();
        assertEquals(1, server.store().feedbacks.size());
        // The single stored record carries the signed-in user's id and the text exactly as typed.
        assertEquals("1001", server.store().feedbacks.get(0).getString("userId"));
        assertEquals("搜索结果能按热度排序吗", server.store().feedbacks.get(0).getString("feedback"));
        assertEquals("感谢您的反馈！", ShadowToast.getTextOfLatestToast());
        // The screen closes after a successful send.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void blankFeedbackIsRefusedWithoutRequest() {
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.feedback)).setText("  ");
        activity.onClickDone(null);
        TestSupport.settle();
        assertEquals("意见反馈不能为空", ShadowToast.getTextOfLatestToast());
        // The server stored nothing and the screen stays open for another try.
        assertTrue(server.store().feedbacks.isEmpty());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void doubanImportVariantChangesTitleAndHintOnly() {
        // The flag only switches the title and hint; sending is unchanged.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FeedbackActivity.class).putExtra("doubanGame", true);
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
        assertEquals("问题反馈", activity.getCustomActionBar().getTitle());
        EditText input = activity.findViewById(R.id.feedback);
        assertEquals("导入豆瓣游戏遇到的问题", input.getHint().toString());
        input.setText("导入少了一个游戏");
        activity.onClickDone(null);
        TestSupport.settle();
        // The typed text is sent the same way as in the plain variant.
        assertEquals("导入少了一个游戏", server.store().feedbacks.get(0).getString("feedback"));
    }
}
