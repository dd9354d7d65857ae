/*
 * Checks the screen that lists another user's games in three tabs, opened here for user 1001 while
 * user 1002 is signed in. Each test builds the activity from an intent, waits for the stub
 * server's answers, then reads the tab lists with the page and texts helpers shared from
 * UserPostsActivityTest. Taps are checked by the next intent the activity started, not by running
 * the target screen, except where the timeline is built to check which user game it loaded. The
 * server is started before and stopped after every test, and the timeline's static user game is
 * cleared so it doesn't carry over.
 */
package me.weltator.android.activity;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import me.weltator.android.R;
import me.weltator.android.TestSupport;
import stub.server.StubServer;

import static me.weltator.android.activity.UserPostsActivityTest.clickRow;
import static me.weltator.android.activity.UserPostsActivityTest.page;
import static me.weltator.android.activity.UserPostsActivityTest.texts;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class UserGamesActivityTest {
    /**
     * Started fresh in setUp and stopped in tearDown, so no test sees data another test changed.
     */
    private StubServer server;

    @Before
    public void setUp() {
        server = TestSupport.startServer();
        // The viewer is 1002, a different user from the 1001 and 1005 whose games are listed.
        TestSupport.signIn(server, "1002");
    }

    @After
    public void tearDown() {
        server.stop();
        // The timeline keeps its user game in a static field; without this reset the game opened
        // in one test would still be there in the next.
        GameTimerShaftActivity.setUserGame(null);
    }

    /**
     * setup() runs create, start and resume; settle() then lets the pending server calls finish so
     * the lists are filled before anything is asserted.
     */
    static UserGamesActivity open(Intent intent) {
        UserGamesActivity activity = Robolectric.buildActivity(UserGamesActivity.class, intent).setup().get();
        TestSupport.settle();
        return activity;
    }

    @Test
    public void wantedGamesOfAUserOpenTheTimelineAndTheGame() {
        // as UserDetailHolder.onClickWantPlay starts it
        UserGamesActivity activity = open(new Intent(RuntimeEnvironment.getApplication(), UserGamesActivity.class)
                .putExtra("id", "1001").putExtra("currentItem", 0));

        // The currentItem extra of 0 selects the first tab, the wanted games.
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.view_pager)).getCurrentItem());
        ListView wanted = page(activity, 0);
        assertEquals(List.of("跳跳喵"), texts(wanted, R.id.game_name));

        // clickRow adds the list's header count, so row 0 is the first game and not a header.
        clickRow(wanted, 0);
        Intent timeline = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameTimerShaftActivity.class.getName(), timeline.getComponent().getClassName());
        GameTimerShaftActivity shaft = Robolectric.buildActivity(GameTimerShaftActivity.class, timeline).setup().get();
        TestSupport.settle();
        // The timeline opened from the row loads user game 4003, the entry behind that row.
        assertEquals("4003", shaft.userGame.id);

        // The child index is the header count minus the first visible position, which is the first
        // game row on screen; tapping its icon, not the row, opens the game itself.
        wanted.getChildAt(wanted.getHeaderViewsCount() - wanted.getFirstVisiblePosition()).findViewById(R.id.game_icon).performClick();
        Intent game = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        assertEquals("2004", game.getStringExtra("id"));
    }

    @Test
    public void eachTabListsItsOwnStatusAndPlayingComesFirstByDefault() {
        UserGamesActivity activity = open(new Intent(RuntimeEnvironment.getApplication(), UserGamesActivity.class)
                .putExtra("id", "1001"));

        // Without a currentItem extra the pager starts on index 1, the playing tab.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.view_pager)).getCurrentItem());
        assertEquals(List.of("星落之境"), texts(page(activity, 1), R.id.game_name));
        assertEquals(List.of("铁壁要塞"), texts(page(activity, 2), R.id.game_name));
    }

    @Test
    public void aUserWithoutGamesSeesWhatEachTabLacks() {
        UserGamesActivity activity = open(new Intent(RuntimeEnvironment.getApplication(), UserGamesActivity.class)
                .putExtra("id", "1005"));

        // User 1005 has no games, so each tab shows its own empty-list text instead of rows.
        assertEquals("还没有想玩的游戏", placeholder(page(activity, 0)));
        assertEquals("还没有在玩的游戏", placeholder(page(activity, 1)));
        assertEquals("还没有玩过的游戏", placeholder(page(activity, 2)));
    }

    /**
     * Joins the texts of every shown TextView under the list's laid-out children in depth-first
     * order; gives "" when none is shown.
     */
    private static String placeholder(ListView list) {
        List<String> shown = new java.util.ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            collect(list.getChildAt(i), shown);
        }
        return String.join("", shown);
    }

    private static void collect(android.view.View view, List<String> out) {
        // isShown is false if the view or any ancestor is hidden, so texts in hidden parts of a
        // row are left out.
        if (view instanceof android.widget.TextView && view.isShown()) {
            out.add(((android.widget.TextView) view).getText().toString());
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collect(((android.view.ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
