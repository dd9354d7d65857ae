/*
 * Drives the search screen end to end against a stub server, with user 1001 signed in before each
 * test and the server stopped after it. The game tab (firstFragment) and user tab (secondFragment)
 * are reached through their fragment views, and rows are built straight from each list's adapter
 * and clicked through the ListView. Each action that waits on the server is followed by
 * TestSupport.settle before anything is asserted. Started activities are read from the Robolectric
 * queue one at a time, so each check takes the next intent the screen launched.
 */
package me.weltator.android.activity;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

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
import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SearchActivityTest {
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

    /**
     * Builds the row fresh from the adapter with no recycled view, so it reflects the adapter's
     * current data rather than whatever the list happens to have laid out.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * The clicked view, position and id passed to the item click are the fresh row, the position
     * and the position again; settle lets the click's server work finish before the caller checks
     * the store.
     */
    private static void tapRow(ListView list, int position) {
        list.performItemClick(row(list, position), position, position);
        TestSupport.settle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void searchGamesUsersHistoryAndWeiboFriends() {
        // setup() takes the activity through create, start and resume, and the settle waits for
        // the initial hot-tag and history loads that the next lines read.
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        TestSupport.settle();
        View games = activity.firstFragment.getView();
        View users = activity.secondFragment.getView();
        ViewGroup hot = games.findViewById(R.id.hot);
        assertEquals("星落之境", ((TextView) hot.getChildAt(0)).getText().toString());

        // Game tab: a tap on a hot tag searches it; picking the result reports the word, saves it
        // and opens the game.
        hot.getChildAt(0).performClick();
        TestSupport.settle();
        assertEquals(View.VISIBLE, games.findViewById(R.id.result_group).getVisibility());
        ListView gameList = games.findViewById(R.id.list_view);
        assertEquals(1, gameList.getAdapter().getCount());
        assertEquals("星落之境", text(row(gameList, 0), R.id.game_name));
        tapRow(gameList, 0);
        assertEquals(13, (int) server.store().hotSearches.get("星落之境"));
        // getNextStartedActivity removes the intent it returns, so the later reads at 114, 129 and
        // 150 each see only what was started after this one.
        Intent game = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        assertEquals("2001", game.getStringExtra("id"));

        // A word that matches nothing: the placeholder row, and the add-game row carries the word.
        activity.getSearchView().setText("无此游戏");
        TestSupport.settle();
        assertEquals(1, gameList.getAdapter().getCount());
        // The item is read as an Entity straight from the adapter because the placeholder row is
        // recognised by its entity type, not by any text.
        assertEquals(28, ((me.weltator.android.framework.Entity) gameList.getAdapter().getItem(0)).getEntityType());
        assertEquals("添加游戏 无此游戏", text(games, R.id.add_btn));
        games.findViewById(R.id.add_btn).performClick();
        Intent create = shadowOf(activity).getNextStartedActivity();
        assertEquals(CreateGameActivity.class.getName(), create.getComponent().getClassName());
        assertEquals("无此游戏", create.getStringExtra("name"));

        // User tab: follow from the card, then open the user.
        activity.getSearchView().setText("路人");
        TestSupport.settle();
        ListView userList = users.findViewById(R.id.list_view);
        assertEquals(1, userList.getAdapter().getCount());
        View card = row(userList, 0);
        assertEquals("路人甲", text(card, R.id.user_name));
        card.findViewById(R.id.follow_status).performClick();
        TestSupport.settle();
        // The follow is checked in the stub store rather than on the card, so the assertion proves
        // that the request reached the server.
        assertTrue(server.store().follows.stream().anyMatch(f -> "1001".equals(f.getString("from")) && "1005".equals(f.getString("to"))));
        tapRow(userList, 0);
        Intent user = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserActivity.class.getName(), user.getComponent().getClassName());
        assertEquals("1005", user.getStringExtra("id"));

        // Back hides the results; the picked words show as history when the screen opens again,
        // in both tabs, and clearing empties it.
        activity.onBackPressed();
        assertEquals(View.VISIBLE, users.findViewById(R.id.recommends).getVisibility());
        // A second instance is built so that the history it shows can only have come from storage,
        // not from the first instance's fields.
        activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        TestSupport.settle();
        games = activity.firstFragment.getView();
        // This is the user tab's history; after the clear, the check at 146 on the game tab's
        // history title shows that one clear empties both tabs.
        ViewGroup history = activity.secondFragment.getView().findViewById(R.id.history);
        assertEquals("路人", ((TextView) history.getChildAt(0)).getText().toString());
        assertEquals(2, ((ViewGroup) games.findViewById(R.id.history)).getChildCount());
        // The click handlers are called directly, with a null view, in place of tapping their
        // buttons.
        activity.onClickClear(null);
        TestSupport.settle();
        assertEquals(View.GONE, history.getVisibility());
        assertEquals(View.GONE, games.findViewById(R.id.history_title).getVisibility());

        // Add Weibo friends: mutual friends on the app first, then Weibo follows off the app.
        activity.onClickAddWeiboFriends(null);
        Intent wb = shadowOf(activity).getNextStartedActivity();
        FollowWBFriendsActivity friends = Robolectric.buildActivity(FollowWBFriendsActivity.class, wb).setup().get();
        TestSupport.settle();
        ListView friendList = friends.findViewById(R.id.list_view);
        assertEquals(3, friendList.getAdapter().getCount());
        View laoK = row(friendList, 0);
        assertEquals("老K", text(laoK, R.id.user_name));
        assertEquals("你们在微博相互关注", text(laoK, R.id.user_brief));
        assertEquals("隔壁王同学", text(row(friendList, 2), R.id.user_name));
        laoK.findViewById(R.id.follow_status).performClick();
        TestSupport.settle();
        // Unlike the user-tab card at 125, a tap on this first friend card leaves no 1001→1003
        // follow in the store.
        assertFalse(server.store().follows.stream().anyMatch(f -> "1001".equals(f.getString("from")) && "1003".equals(f.getString("to"))));
    }

    @Test
    public void emptyQueryShowsTheRecommendationsInBothTabs() {
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        TestSupport.settle();
        activity.getSearchView().setText("农场");
        TestSupport.settle();
        // A non-empty word is searched first, so the results group is showing before the empty
        // text is expected to hide it.
        assertEquals(View.VISIBLE, activity.secondFragment.getView().findViewById(R.id.result_group).getVisibility());
        activity.getSearchView().setText("");
        TestSupport.settle();
        for (View tab : new View[] {activity.firstFragment.getView(), activity.secondFragment.getView()}) {
            assertEquals(View.VISIBLE, tab.findViewById(R.id.recommends).getVisibility());
            assertEquals(View.GONE, tab.findViewById(R.id.result_group).getVisibility());
        }
    }

    @Test
    public void savedHotTagsStayWhenTheServerCannotAnswer() {
        // The key carries the signed-in id 1001 as a prefix, matching setUp, so these two tags are
        // the ones this user's screen would read.
        activityPrefs().edit().putString("1001hot_tags", "塔防,攻略").commit();
        // Points the service URL at loopback port 1, where no answer is expected, so the two tags
        // can only come from the saved preference.
        System.setProperty("service.url", "http://127.0.0.1:1");
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        TestSupport.settle();
        ViewGroup hot = activity.firstFragment.getView().findViewById(R.id.hot);
        assertEquals(2, hot.getChildCount());
        assertEquals("攻略", ((TextView) hot.getChildAt(1)).getText().toString());
    }

    private static android.content.SharedPreferences activityPrefs() {
        return org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("weltator_preference", Context.MODE_PRIVATE);
    }
}
