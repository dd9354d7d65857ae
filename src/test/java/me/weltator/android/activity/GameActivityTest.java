/*
 * Exercises the game page for user 1001 against a stub server. It covers the header, the intro,
 * detail, posts and players parts, the more-menu actions, sharing, the quick-post arc menu and the
 * first-visit guide. open() builds the activity with window focus and waits, text() reads a
 * TextView by id, and userGame() finds a user-game row in the server's store. Tests hold the
 * store's lock whenever they read or edit the store. setUp clears the static
 * RankGameActivity.pendingEntity, which status taps and the review edit fill, so each test sees
 * only its own value.
 */
package me.weltator.android.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import me.weltator.android.R;
import me.weltator.android.TestSupport;
import me.weltator.android.bean.UserGameEntity;
import me.weltator.android.view.ArcMenu;
import me.weltator.android.view.mask.MaskView;
import stub.device.Screens;
import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stub.device.Screens.rowAt;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class GameActivityTest {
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

    /** Opens the game page as GameHolder does, with window focus as a phone gives it. */
    static GameActivity open(String gameId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class).putExtra("id", gameId);
        // windowFocusChanged(true) is called after setup because setup() alone does not report
        // window focus to the activity.
        GameActivity activity = Robolectric.buildActivity(GameActivity.class, intent).setup().windowFocusChanged(true).get();
        TestSupport.settle();
        return activity;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static View decor(GameActivity game) {
        return game.getWindow().getDecorView();
    }

    private JSONObject userGame(String userId, String gameId) {
        // Returns the first matching row, or null when the user has no row for the game. The
        // unattend test uses the null to check the drop.
        synchronized (server.store()) {
            for (JSONObject ug : server.store().userGames.values()) {
                if (userId.equals(ug.getString("userId")) && gameId.equals(ug.getString("gameId"))) {
                    return ug;
                }
            }
        }
        return null;
    }

    @Test
    public void showsTheGameAndTappingAnotherStatusOpensTheRating() {
        GameActivity game = open("2001");

        assertEquals("星落之境", text(game.headerView, R.id.txt_game_info_name));
        // The tab label holds the post count with a trailing space: one post gives "文章 1 ".
        assertEquals("文章 1 ", text(game.headerView, R.id.tab1));
        assertEquals("8.0", text(game.introFragment.getView(), R.id.txt_game_info_rating_number));
        assertEquals("2人评分", text(game.introFragment.getView(), R.id.txt_game_info_comment_count));
        // A followed game shows two head pages. Game 2002 and a dropped game show one, as the
        // later tests check.
        assertEquals(2, game.headAdapter.getCount());
        // The RatingBar is compared as a float within 0.01 of 4.5.
        assertEquals(4.5f, ((RatingBar) game.detailFragment.getView().findViewById(R.id.rating_game_info)).getRating(), 0.01f);
        assertNotNull(Screens.findText(game.detailFragment.getView(), "查看更多"));

        // Tapping the played group starts RankGameActivity for a result with status 2, and leaves
        // the entity for game 2001 in the static pendingEntity rather than in the intent.
        game.introFragment.getView().findViewById(R.id.layout_game_info_played_group).performClick();
        TestSupport.settle();

        Intent rank = shadowOf(game).getNextStartedActivityForResult().intent;
        assertEquals(RankGameActivity.class.getName(), rank.getComponent().getClassName());
        assertEquals(2, rank.getIntExtra("status", -1));
        assertEquals("2001", RankGameActivity.pendingEntity.game.id);
    }

    @Test
    public void draggingTheShaftTwoStepsUpPicksPlayed() {
        GameActivity game = open("2001");
        View playing = game.introFragment.getView().findViewById(R.id.layout_game_info_ongoing_group);
        long t = SystemClock.uptimeMillis();
        // The drag starts on the ongoing group and moves up from y 200 through 160 and 120 to 102,
        // settling after each move. The release must ask for status 2, the same status that a tap
        // on the played group gives.
        int[] ys = {200, 160, 120, 102};
        playing.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, ys[0], 0));
        for (int i = 1; i < ys.length; i++) {
            playing.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, 10, ys[i], 0));
            TestSupport.settle();
        }
        // The up event reuses the last y, so the release adds no extra movement.
        playing.dispatchTouchEvent(MotionEvent.obtain(t, t + 9, MotionEvent.ACTION_UP, 10, ys[ys.length - 1], 0));
        TestSupport.settle();

        Intent rank = shadowOf(game).getNextStartedActivityForResult().intent;
        assertEquals(2, rank.getIntExtra("status", -1));
    }

    @Test
    public void unattendAsksFirstThenDropsTheGame() {
        GameActivity game = open("2001");
        // Called with null as the view. The popup's entries are then found through the window's
        // decor view.
        game.onClickMoreMenuItem(null);
        Screens.findText(decor(game), "取消收藏").performClick();
        // Tapping "取消收藏" only opens a dialog, so the user-game row must still exist until "确定" is
        // tapped.
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertNotNull(userGame("1001", "2001"));

        Screens.findText(confirm.getWindow().getDecorView(), "确定").performClick();
        TestSupport.settle();

        assertNull(userGame("1001", "2001"));
        // After the drop the page shows a single head page, like a game that is not followed, and
        // the overflow item is hidden.
        assertEquals(1, game.headAdapter.getCount());
        assertEquals(View.GONE, game.getCustomActionBar().getMenu().findItemView(R.id.overflow).getVisibility());
    }

    @Test
    public void aGameNotFollowedIsMarkedFromTheShaft() {
        GameActivity game = open("2002");
        // 1001 has no row for game 2002, so only one head page shows. Tapping the wanna group asks
        // for status 0 and passes the game's name as an extra.
        assertEquals(1, game.headAdapter.getCount());

        game.introFragment.getView().findViewById(R.id.layout_game_info_wanna_group).performClick();
        TestSupport.settle();

        Intent rank = shadowOf(game).getNextStartedActivityForResult().intent;
        assertEquals(0, rank.getIntExtra("status", -1));
        assertEquals("方块农场", rank.getStringExtra("name"));
    }

    @Test
    public void sharesToEachServiceFromTheMoreMenu() {
        GameActivity game = open("2001");
        // Each entry reopens the more menu and clicks one service. The log checks below rely on
        // this order: QQ with cflag 0, then cflag 1, WeChat scene 0, then scene 1, then Weibo.
        String[] entries = {"QQ好友", "QQ空间", "微信好友", "朋友圈", "微博"};
        for (String entry : entries) {
            game.onClickMoreMenuItem(null);
            Screens.findText(decor(game), entry).performClick();
            TestSupport.settle();
        }

        List<String> shared = new ArrayList<>();
        // ShadowLog keeps every log of the test, so only the QQ, WeChat and Weibo tags are
        // collected. Any other line under these tags would change the count of 5.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.equals("QQ") || item.tag.equals("WeChat") || item.tag.equals("Weibo")) {
                shared.add(item.tag + ": " + item.msg);
            }
        }
        assertEquals(5, shared.size());
        assertTrue(shared.get(0), shared.get(0).startsWith("QQ: share 我正在玩「星落之境」:") && shared.get(0).endsWith("cflag 0"));
        assertTrue(shared.get(1), shared.get(1).endsWith("cflag 1"));
        assertEquals("WeChat: share scene 0 我正在玩「星落之境」:", shared.get(2));
        assertEquals("WeChat: share scene 1 我正在玩「星落之境」:", shared.get(3));
        // Only the Weibo text carries the review line with its stars and the @SampleStudio
        // mention.
        assertTrue(shared.get(4), shared.get(4).contains("我正在玩「星落之境」: 剧情很好，画面也不错★★★★★ @SampleStudio"));
    }

    @Test
    public void postsTabReloadsWhenAPostIsSent() {
        GameActivity game = open("2001");
        assertEquals(1, game.postsFragment.adapter.getCount());

        // The new post copies 5001 under id 5999 with a createTime 1000 later. It is written
        // straight into the store under its lock, so the page can only show it after the post_sent
        // broadcast makes the posts part reload.
        JSONObject post = new JSONObject();
        synchronized (server.store()) {
            JSONObject old = server.store().posts.get("5001");
            post.putAll(old);
            post.put("id", "5999");
            post.put("createTime", old.getLongValue("createTime") + 1000);
            server.store().posts.put("5999", post);
        }
        game.sendBroadcast(new Intent("post_sent"));
        TestSupport.settle();

        assertEquals(2, game.postsFragment.adapter.getCount());
    }

    @Test
    public void playersTabListsThePlayers() {
        GameActivity game = open("2001");
        game.findViewById(R.id.tab2).performClick();
        TestSupport.settle();

        // Tapping tab2 moves the pager to index 1, the players page.
        assertEquals(1, game.mainPager.getCurrentItem());
        List<String> players = new ArrayList<>();
        for (int i = 0; i < game.playersFragment.adapter.getCount(); i++) {
            players.add(((UserGameEntity) game.playersFragment.adapter.getItem(i)).user.nickName);
        }
        assertEquals(3, players.size());
        // containsAll ignores order. Together with the size of 3, it allows exactly these three
        // names and no others.
        assertTrue(players.containsAll(java.util.Arrays.asList("阿瑞", "小鹿", "Mia")));
    }

    @Test
    public void aReloadedPlayerRowShowsTheTagsItHasGot() {
        GameActivity game = open("2003");
        game.findViewById(R.id.tab2).performClick();
        TestSupport.settle();
        // The test expects row 1 to hold user 1001's row for game 2003. That row has no tags at
        // first, so its tags view is gone.
        assertEquals(View.GONE, rowAt(game.playersFragment.listView, 1).findViewById(R.id.tags).getVisibility());
        // The store row is changed in place. Only refreshData makes the list fetch again and show
        // the two tags.
        userGame("1001", "2003").put("tags", new com.alibaba.fastjson.JSONArray(List.of("塔防", "烧脑")));
        game.playersFragment.refreshData();
        TestSupport.settle();
        assertEquals(View.VISIBLE, rowAt(game.playersFragment.listView, 1).findViewById(R.id.tags).getVisibility());
    }

    @Test
    public void linksOpenTheirScreens() {
        GameActivity game = open("2001");

        TextView genres = game.headerView.findViewById(R.id.txt_game_info_categories);
        ((Spanned) genres.getText()).getSpans(0, genres.length(), ClickableSpan.class)[0].onClick(genres);
        Intent category = shadowOf(game).getNextStartedActivity();
        assertEquals(CategoryActivity.class.getName(), category.getComponent().getClassName());
        assertEquals("3011", category.getStringExtra("id"));
        assertEquals("角色扮演", category.getStringExtra("tag"));

        Screens.findText(game.detailFragment.getView(), "查看更多").performClick();
        Intent timeline = shadowOf(game).getNextStartedActivity();
        assertEquals(GameTimerShaftActivity.class.getName(), timeline.getComponent().getClassName());
        assertEquals("4001", timeline.getStringExtra("id"));

        game.onClickMoreMenuItem(null);
        Screens.findText(decor(game), "修改评价").performClick();
        assertEquals(RankGameActivity.class.getName(),
                shadowOf(game).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // "修改评价" hands review 4001 to RankGameActivity through the static pendingEntity.
        assertEquals("4001", RankGameActivity.pendingEntity.id);

        game.introFragment.getView().findViewById(R.id.img_game_info_download_icon).performClick();
        assertEquals("market://details?id=com.example.starfall", shadowOf(game).getNextStartedActivity().getDataString());

        game.onClickSearchMenuItem(null);
        assertEquals(SearchActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());

        game.headerView.findViewById(R.id.img_game_info_show_info).performClick();
        // Only the id extra is checked here, not which activity the show-info button starts.
        assertEquals("2001", shadowOf(game).getNextStartedActivity().getStringExtra("id"));
    }

    @Test
    public void quickPostEntriesCarryTheGame() {
        GameActivity game = open("2001");
        ArcMenu menu = Screens.find(decor(game), ArcMenu.class);
        Class<?>[] screens = {NewPostActivity.class, PhotoAlbumActivity.class, VideoAlbumActivity.class};
        List<View> items = new ArrayList<>();
        // Only ImageView children count as entries. The first three, in child order, must open the
        // new post, photo album and video album screens in that order.
        for (int i = 0; i < menu.getChildCount(); i++) {
            if (menu.getChildAt(i) instanceof android.widget.ImageView) {
                items.add(menu.getChildAt(i));
            }
        }
        for (int i = 0; i < screens.length; i++) {
            items.get(i).performClick();
            Intent post = shadowOf(game).getNextStartedActivity();
            assertEquals(screens[i].getName(), post.getComponent().getClassName());
            assertTrue(post.getBooleanExtra("quickPost", false));
        }
    }

    @Test
    public void quickPostWaitsForTheGame() {
        // With the server unreachable the game never loads. Clicking every arc-menu entry must
        // then start nothing.
        server.unreachable = true;
        GameActivity game = open("2001");
        ArcMenu menu = Screens.find(decor(game), ArcMenu.class);
        for (int i = 0; i < menu.getChildCount(); i++) {
            if (menu.getChildAt(i) instanceof android.widget.ImageView) {
                menu.getChildAt(i).performClick();
            }
        }
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void firstVisitShowsTheFollowGuideOnce() {
        GameActivity game = open("2001");
        // The main looper is advanced 300 ms, so that work posted with a delay up to that time
        // runs before the masks are counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        // Exactly one MaskView is on screen, and the server's job list for 1001 now holds
        // attentGame.
        assertEquals(1, Screens.all(decor(game), MaskView.class::isInstance, MaskView.class, false).size());
        synchronized (server.store()) {
            assertTrue(server.store().users.get("1001").getJSONArray("jobs").contains("attentGame"));
        }
    }
}
