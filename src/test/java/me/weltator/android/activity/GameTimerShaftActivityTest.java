/*
 * Tests the timeline screen for one user's game against a stub server signed in as user 1001. The
 * screen is opened either through the game page's "see more" link or from a notification-style
 * intent that carries only an id. The tests cover sending comments, keeping the text when a send
 * fails, replies to a named comment, and who may delete by long press. types() lists the adapter's
 * entity types in order for comparison. comments() counts the server-side comments on user game
 * 4001, read from the shared store under its lock.
 */
package me.weltator.android.activity;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;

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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.weltator.android.R;
import me.weltator.android.TestSupport;
import me.weltator.android.framework.Entity;
import stub.device.Screens;
import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class GameTimerShaftActivityTest {
    private StubServer server;

    @Before
    public void setUp() {
        server = TestSupport.startServer();
        TestSupport.signIn(server, "1001");
        // The activity keeps the user game in a static field. Clearing it here keeps one test's
        // timeline from being reused by the next.
        GameTimerShaftActivity.setUserGame(null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens the timeline as the game page's "see more" does. */
    private static GameTimerShaftActivity openFromGame(String gameId) {
        // GameActivityTest.open builds and settles the game page. Clicking the link only records a
        // started intent, which start() then turns into a live activity.
        GameActivity game = GameActivityTest.open(gameId);
        Screens.findText(game.detailFragment.getView(), "查看更多").performClick();
        return start(shadowOf(game).getNextStartedActivity());
    }

    private static GameTimerShaftActivity start(Intent intent) {
        // After setup the activity is also told that its window has focus, which setup() alone
        // does not report. It is then settled so the timeline has loaded.
        GameTimerShaftActivity timeline = Robolectric.buildActivity(GameTimerShaftActivity.class, intent)
                .setup().windowFocusChanged(true).get();
        TestSupport.settle();
        return timeline;
    }

    private static List<Integer> types(GameTimerShaftActivity timeline) {
        List<Integer> types = new ArrayList<>();
        for (int i = 0; i < timeline.timelineFragment.adapter.getCount(); i++) {
            Object item = timeline.timelineFragment.adapter.getItem(i);
            // Items that are not Entity are skipped; only entity type codes are compared.
            if (item instanceof Entity) {
                types.add(((Entity) item).getEntityType());
            }
        }
        return types;
    }

    private List<JSONObject> comments() {
        synchronized (server.store()) {
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject c : server.store().ugComments.values()) {
                // Only comments on user game 4001 are collected. The tests' get(2) as the newest
                // comment assumes the store's values come back in insertion order.
                if ("4001".equals(c.getString("userGameId"))) {
                    list.add(c);
                }
            }
            return list;
        }
    }

    @Test
    public void showsTheTimelineAndSendsAComment() {
        GameTimerShaftActivity timeline = openFromGame("2001");
        assertEquals("星落之境", GameActivityTest.text(timeline.headerFragment.getView(), R.id.text_game_name));
        assertEquals("阿瑞", GameActivityTest.text(timeline.headerFragment.getView(), R.id.text_user_name));
        assertEquals("正在玩", GameActivityTest.text(timeline.headerFragment.getView(), R.id.text_game_status));
        // header, then newest first: the post, the two comments, the status it was marked with
        assertEquals(Arrays.asList(16, 39, 37, 37, 38), types(timeline));

        timeline.getCommentEditText().setText("第三章的 boss 怎么打？");
        timeline.findViewById(R.id.btn_comment_send).performClick();
        TestSupport.settle();

        // The seeded timeline holds two comments, so one successful send makes three.
        assertEquals(3, comments().size());
        assertEquals("第三章的 boss 怎么打？", comments().get(2).getString("content"));
        // The new comment's type now appears right after the header, ahead of the older items,
        // which keep their order.
        assertEquals(Arrays.asList(16, 37, 39, 37, 37, 38), types(timeline));
    }

    @Test
    public void aCommentThatFailsToSendStaysInTheBox() {
        GameTimerShaftActivity timeline = openFromGame("2001");
        timeline.getCommentEditText().setText("第三章的 boss 怎么打？");
        // From here on, the stub server's requests fail. The failed send must leave the typed text
        // in the box so it can be retried.
        server.unreachable = true;
        timeline.findViewById(R.id.btn_comment_send).performClick();
        TestSupport.settle();
        assertEquals("第三章的 boss 怎么打？", timeline.getCommentEditText().getText().toString());
    }

    @Test
    public void aReplyFromANotificationLoadsByIdAndAddressesTheUser() {
        // No game page is involved on this path: the timeline is loaded from the id alone. The
        // reply, commentNickName and commentId extras make the first comment an answer to comment
        // 1002.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameTimerShaftActivity.class)
                .putExtra("id", "4001").putExtra("reply", true)
                .putExtra("commentNickName", "小鹿").putExtra("commentId", "1002");
        GameTimerShaftActivity timeline = start(intent);
        assertEquals("星落之境", GameActivityTest.text(timeline.headerFragment.getView(), R.id.text_game_name));
        assertEquals(Arrays.asList(16, 39, 37, 37, 38), types(timeline));
        // The hint names the user being answered, built from the commentNickName extra.
        assertEquals("回复 小鹿:", timeline.getCommentEditText().getHint().toString());

        timeline.getCommentEditText().setText("好的");
        timeline.findViewById(R.id.btn_comment_send).performClick();
        TestSupport.settle();

        // The answered comment's id is stored as "at" on the new comment. After the send the hint
        // returns to the default, so the next comment is no longer a reply.
        assertEquals("1002", comments().get(2).getString("at"));
        assertEquals("说点什么吧…", timeline.getCommentEditText().getHint().toString());
    }

    @Test
    public void ownerDeletesACommentByLongPress() {
        GameTimerShaftActivity timeline = openFromGame("2001");
        ListView list = timeline.findViewById(R.id.list_view);
        // Finds the adapter index of the first comment, then adds the header count to turn it into
        // a list position.
        int at = types(timeline).indexOf(37) + list.getHeaderViewsCount();
        list.setSelection(at);
        TestSupport.settle();
        // setSelection scrolls the row into view. getChildAt counts from the first visible
        // position, so that position is subtracted.
        list.getChildAt(at - list.getFirstVisiblePosition()).performLongClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.delete_reply).performClick();
        TestSupport.settle();

        // One of the two comments is gone from the server and from the list, and the other items
        // keep their order.
        assertEquals(1, comments().size());
        assertEquals(Arrays.asList(16, 39, 37, 38), types(timeline));
    }

    @Test
    public void othersCannotDeleteSomeoneElsesComment() {
        // Signs in as user 1003 instead of 1001, before the timeline is opened by id.
        TestSupport.signIn(server, "1003");
        GameTimerShaftActivity timeline = start(new Intent(RuntimeEnvironment.getApplication(), GameTimerShaftActivity.class)
                .putExtra("id", "4001"));
        ListView list = timeline.findViewById(R.id.list_view);
        int at = types(timeline).indexOf(37) + list.getHeaderViewsCount();
        list.setSelection(at);
        TestSupport.settle();
        // Records the latest dialog before the long press. assertSame afterwards shows that no new
        // dialog, and so no delete option, was offered.
        Dialog before = ShadowDialog.getLatestDialog();
        list.getChildAt(at - list.getFirstVisiblePosition()).performLongClick();

        assertSame(before, ShadowDialog.getLatestDialog());
        assertEquals(2, comments().size());
    }
}
