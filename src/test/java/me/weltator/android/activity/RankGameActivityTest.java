/*
 * Tests the rating screen RankGameActivity and its tag picker GameTagActivity as user 1001,
 * against a StubServer started per test. Most tests open a game page through
 * GameActivityTest.open, let it start the rating screen, and build the recorded intent into an
 * activity, since Robolectric records starts instead of launching them. Results travel by handing
 * the finished screen's result intent to the caller's receiveResult. Saved values are checked in
 * the store's userGames, read under the store's lock, and in the game page's userGame once the
 * result arrives. setUp clears the static RankGameActivity.pendingEntity so a value left by an
 * earlier test cannot carry over.
 */
package me.weltator.android.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import me.weltator.android.R;
import me.weltator.android.TestSupport;
import me.weltator.android.framework.BaseActivity;
import me.weltator.android.view.TagEditText;
import stub.device.Screens;
import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class RankGameActivityTest {
    private StubServer server;

    @Before
    public void setUp() {
        server = TestSupport.startServer();
        TestSupport.signIn(server, "1001");
        RankGameActivity.pendingEntity = null;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Set by openFromGame so a test can later hand the same request intent back to the game page
     * in receiveResult.
     */
    private Intent rankIntent;

    /** The rating screen the game page's "edit my rating" opens. */
    private RankGameActivity openFromGame(GameActivity game) {
        game.onClickEditComment(null);
        // The game page starts the rating screen for a result. The recorded intent is built into a
        // real activity and settled, so whatever it loads is done before assertions, e.g. the
        // prefilled comment.
        Intent intent = rankIntent = shadowOf(game).getNextStartedActivityForResult().intent;
        RankGameActivity rank = Robolectric.buildActivity(RankGameActivity.class, intent).setup().get();
        TestSupport.settle();
        return rank;
    }

    private JSONObject userGame(String id) {
        synchronized (server.store()) {
            // Copied under the store's lock so assertions read a snapshot, not a record the server
            // may still be writing.
            return (JSONObject) server.store().userGames.get(id).clone();
        }
    }

    private static void done(BaseActivity screen) {
        // complete_comment is the save item on both the rating and the tag screen; settling lets
        // the requests it starts finish.
        screen.getCustomActionBar().getMenu().findItemView(R.id.complete_comment).performClick();
        TestSupport.settle();
    }

    @Test
    public void marksPlayedWithStarsCommentAndTags() {
        GameActivity game = GameActivityTest.open("2001");
        RankGameActivity rank = openFromGame(game);
        // The screen opens prefilled with user game 4001's stored comment.
        assertEquals("剧情很好，画面也不错", ((EditText) rank.findViewById(R.id.comment)).getText().toString());

        rank.findViewById(R.id.has_played).performClick();
        ((RatingBar) rank.findViewById(R.id.rating_bar)).setRating(3.5f);
        ((EditText) rank.findViewById(R.id.comment)).setText("通关了，结局有点仓促");
        // Tag picking is a separate screen started for a result; its result intent is passed back
        // to the rating screen by hand before saving.
        rank.findViewById(R.id.btn_add_tag).performClick();
        Intent tagIntent = shadowOf(rank).getNextStartedActivityForResult().intent;
        assertEquals(GameTagActivity.class.getName(), tagIntent.getComponent().getClassName());
        GameTagActivity tags = Robolectric.buildActivity(GameTagActivity.class, tagIntent).setup().get();
        TestSupport.settle();
        TagEditText tagText = tags.findViewById(R.id.edt_content_tag);
        // The appended text ends in a space; the saved tags then hold the existing tag followed by
        // this one, as the store check below shows.
        tagText.append("通关 ");
        done(tags);
        assertTrue(tags.isFinishing());
        shadowOf(rank).receiveResult(tagIntent, Activity.RESULT_OK, shadowOf(tags).getResultIntent());
        done(rank);

        JSONObject ug = userGame("4001");
        // has_played saves type 2 here, while want_play saves 0 in the sharing test.
        assertEquals(2, ug.getIntValue("type"));
        assertEquals(3.5, ug.getDoubleValue("rating"), 0.001);
        assertEquals("通关了，结局有点仓促", ug.getString("comment"));
        assertEquals(Arrays.asList("剧情", "通关"), ug.getJSONArray("tags"));
        assertEquals(Activity.RESULT_OK, shadowOf(rank).getResultCode());
        assertTrue(rank.isFinishing());

        // Returning the rating screen's result to the game page updates its userGame to the same
        // type without reopening it.
        shadowOf(game).receiveResult(rankIntent, Activity.RESULT_OK, shadowOf(rank).getResultIntent());
        TestSupport.settle();
        assertEquals(2, game.userGame.type);
    }

    @Test
    public void aGameMarkedFromTheShaftIsFollowed() {
        GameActivity game = GameActivityTest.open("2002");
        // The played group on the intro fragment opens the rating screen with has_played already
        // checked.
        game.introFragment.getView().findViewById(R.id.layout_game_info_played_group).performClick();
        TestSupport.settle();
        Intent intent = shadowOf(game).getNextStartedActivityForResult().intent;
        RankGameActivity rank = Robolectric.buildActivity(RankGameActivity.class, intent).setup().get();
        assertTrue(((android.widget.RadioButton) rank.findViewById(R.id.has_played)).isChecked());
        ((RatingBar) rank.findViewById(R.id.rating_bar)).setRating(4f);
        done(rank);

        shadowOf(game).receiveResult(intent, Activity.RESULT_OK, shadowOf(rank).getResultIntent());
        TestSupport.settle();
        assertEquals(2, game.userGame.type);
        assertEquals(2, game.headAdapter.getCount());
        synchronized (server.store()) {
            // The user game is found by user 1001 and game 2002, as the test does not know the id
            // of the record the save made.
            JSONObject mine = server.store().userGames.values().stream()
                    .filter(ug -> "1001".equals(ug.getString("userId")) && "2002".equals(ug.getString("gameId")))
                    .findFirst().get();
            assertEquals(4.0, mine.getDoubleValue("rating"), 0.001);
        }
    }

    @Test
    public void aCommentOver140GoesToTheComposer() {
        RankGameActivity rank = openFromGame(GameActivityTest.open("2001"));
        View done = rank.getCustomActionBar().getMenu().findItemView(R.id.complete_comment);
        // 141 equal characters. Setting the first 140 fills the limit exactly: the counter reads 0
        // and save stays enabled. All 141 make the counter -1 and disable save, and
        // game_comment_more then passes the full text to NewPostActivity as its content extra.
        char[] text = new char[141];
        Arrays.fill(text, '好');
        ((EditText) rank.findViewById(R.id.comment)).setText(new String(text, 0, 140));
        assertTrue(done.isEnabled());
        assertEquals("0", ((TextView) rank.findViewById(R.id.leftnum)).getText().toString());

        ((EditText) rank.findViewById(R.id.comment)).setText(new String(text));
        assertFalse(done.isEnabled());
        assertEquals("-1", ((TextView) rank.findViewById(R.id.leftnum)).getText().toString());
        rank.findViewById(R.id.game_comment_more).performClick();

        Intent post = shadowOf(rank).getNextStartedActivity();
        assertEquals(NewPostActivity.class.getName(), post.getComponent().getClassName());
        assertEquals(new String(text), post.getStringExtra("content"));
    }

    @Test
    public void wantHidesTheStarsAndSharesToWeiboAndTheWeChatTimeline() {
        // The weibo uid property is set only for this test and cleared in finally, so it cannot
        // reach other tests.
        System.setProperty("stub.weibo.uid", "wb1001");
        try {
            RankGameActivity rank = openFromGame(GameActivityTest.open("2001"));
            rank.findViewById(R.id.want_play).performClick();
            // want_play hides the whole star wrapper, not just the bar.
            assertEquals(View.GONE, rank.findViewById(R.id.rating_bar_wrapper).getVisibility());
            rank.findViewById(R.id.sync_weibo).performClick();
            TestSupport.settle();
            rank.findViewById(R.id.sync_weixin).performClick();
            done(rank);

            JSONObject ug = userGame("4001");
            assertEquals(0, ug.getIntValue("type"));
            // The store records only the weibo share, so the WeChat share is checked through the
            // log instead.
            assertEquals("weibo", ug.getString("sharedTo"));
            boolean timeline = false;
            for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                // Some log entry tagged WeChat must carry exactly this message, with scene 1 and
                // the want-to-play text for game 2001.
                timeline |= item.tag.equals("WeChat") && item.msg.equals("share scene 1 想玩《星落之境》");
            }
            assertTrue(timeline);
        } finally {
            System.clearProperty("stub.weibo.uid");
        }
    }

    @Test
    public void leavingAsksOnlyWhenSomethingChanged() {
        RankGameActivity unchanged = openFromGame(GameActivityTest.open("2001"));
        // The latest dialog is read before pressing back. If the screen finishes and the latest
        // dialog is still the same object, no confirm was shown.
        Dialog before = ShadowDialog.getLatestDialog();
        unchanged.onBackPressed();
        assertTrue(unchanged.isFinishing());
        assertTrue(before == ShadowDialog.getLatestDialog());

        RankGameActivity changed = openFromGame(GameActivityTest.open("2001"));
        ((EditText) changed.findViewById(R.id.comment)).setText("改一改");
        // Once the comment is edited, back shows a confirm instead of finishing. Pressing 确定
        // leaves without saving, so the store keeps the old comment.
        changed.onBackPressed();
        assertFalse(changed.isFinishing());
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        Screens.findText(confirm.getWindow().getDecorView(), "确定").performClick();
        assertTrue(changed.isFinishing());
        assertEquals("剧情很好，画面也不错", userGame("4001").getString("comment"));
    }

    @Test
    public void backAfterTurningThePhoneLeaves() {
        GameActivity game = GameActivityTest.open("2001");
        game.onClickEditComment(null);
        Intent intent = shadowOf(game).getNextStartedActivityForResult().intent;
        // recreate() rebuilds the activity as after rotation; back must still finish at once, so
        // the restored state is not taken as a change.
        RankGameActivity rank = Robolectric.buildActivity(RankGameActivity.class, intent).setup().recreate().get();
        TestSupport.settle();
        rank.onBackPressed();
        assertTrue(rank.isFinishing());
    }

    @Test
    public void tagsAreSearchedAndBlockedOnesRefused() {
        // Opened directly for game 2001 with one existing tag, without a rating screen in front of
        // it.
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), GameTagActivity.class)
                .putExtra("id", "2001").putStringArrayListExtra("tags", new ArrayList<>(Arrays.asList("剧情")));
        GameTagActivity tags = Robolectric.buildActivity(GameTagActivity.class, intent).setup().get();
        TagEditText tagText = tags.findViewById(R.id.edt_content_tag);
        // Characters are appended one at a time, then the screen settles, so the search for the
        // typed text returns and fills the suggestion list.
        tagText.append("攻");
        tagText.append("略");
        TestSupport.settle();
        assertEquals(View.VISIBLE, tags.listView.getVisibility());
        assertEquals("攻略", ((me.weltator.android.bean.TagEntity) tags.adapter.getItem(0)).name);

        // The text between the spaces is a blocked tag; saving shows a toast naming it and the
        // screen stays open.
        tagText.append(" 外挂 ");
        done(tags);
        assertFalse(tags.isFinishing());
        assertEquals("标签 外挂 不可用", ShadowToast.getTextOfLatestToast());
    }
}
