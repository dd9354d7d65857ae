package me.weltator.android.activity;

import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import me.weltator.android.R;
import me.weltator.android.TestSupport;
import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class GameActivityTest {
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

    private GameActivity open(String gameId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class).putExtra("id", gameId);
        GameActivity activity = Robolectric.buildActivity(GameActivity.class, intent).setup().windowFocusChanged(true).get();
        TestSupport.settle();
        return activity;
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheGameAndTappingAnotherStatusOpensTheRating() {
        GameActivity game = open("2001");
        assertEquals("星落之境", text(game, R.id.txt_game_info_name));
        assertEquals("文章 1 ", text(game, R.id.tab1));
        System.out.println("DBG " + text(game.introFragment.getView(), R.id.txt_game_info_rating_number) + "|" + text(game.introFragment.getView(), R.id.txt_game_info_comment_count));
        game.introFragment.getView().findViewById(R.id.layout_game_info_played_group).performClick();
        TestSupport.settle();
        Intent next = shadowOf(game).getNextStartedActivity();
        System.out.println("DBG next " + next);
        assertEquals(RankGameActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getIntExtra("status", -1));
    }

    @Test
    public void explore() {
        GameActivity game = open("2001");
        game.onClickMoreMenuItem(null);
        TestSupport.settle();
        System.out.println("DBG more " + game.findViewById(R.id.dialog));
        for (int id : new int[]{0}) {}
        game.onClickShareQQ(null); TestSupport.settle();
        game.onClickShareQzone(null); TestSupport.settle();
        game.onClickShareWeChat(null); TestSupport.settle();
        game.onClickShareWeChatTimeline(null); TestSupport.settle();
        game.onClickShareWeibo(null); TestSupport.settle();
        for (org.robolectric.shadows.ShadowLog.LogItem it : org.robolectric.shadows.ShadowLog.getLogs()) {
            if (it.tag.equals("QQ") || it.tag.equals("WeChat") || it.tag.equals("Weibo") || it.tag.startsWith("Share") || it.tag.startsWith("Wei")) System.out.println("DBG log " + it.tag + " " + it.msg + " " + it.throwable);
        }
        System.out.println("DBG next " + shadowOf(game).getNextStartedActivity());
        android.widget.ListView posts = (android.widget.ListView) game.postsFragment.getView().findViewById(R.id.list_view);
        System.out.println("DBG posts " + posts.getCount());
        android.widget.ListView users = (android.widget.ListView) game.playersFragment.getView().findViewById(R.id.list_view);
        System.out.println("DBG users " + users.getCount() + " " + users.getAdapter().getCount());
        android.widget.LinearLayout st = (android.widget.LinearLayout) game.detailFragment.getView().findViewById(R.id.game_timershaft_status);
        System.out.println("DBG status " + st.getChildCount());
        st.getChildAt(st.getChildCount() - 1).performClick();
        System.out.println("DBG next " + shadowOf(game).getNextStartedActivity());
        TextView cats = (TextView) game.findViewById(R.id.txt_game_info_categories);
        android.text.style.ClickableSpan[] spans = ((android.text.Spanned) cats.getText()).getSpans(0, cats.getText().length(), android.text.style.ClickableSpan.class);
        spans[0].onClick(cats);
        Intent cat = shadowOf(game).getNextStartedActivity();
        System.out.println("DBG cat " + cat + " " + cat.getExtras());
        game.onClickSearchMenuItem(null);
        System.out.println("DBG next " + shadowOf(game).getNextStartedActivity());
        game.introFragment.getView().findViewById(R.id.img_game_info_download_icon).performClick();
        System.out.println("DBG next " + shadowOf(game).getNextStartedActivity());
        game.onClickEditComment(null);
        System.out.println("DBG next " + shadowOf(game).getNextStartedActivity() + RankGameActivity.pendingEntity);
        game.sendBroadcast(new Intent("post_sent"));
        TestSupport.settle();
        game.onClickUnAttend(null);
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        System.out.println("DBG dialog " + d);
        TestSupport.settle();
    }

    private static String text(android.view.View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }
}
