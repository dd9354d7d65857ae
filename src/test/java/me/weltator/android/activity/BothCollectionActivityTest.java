/*
 * Checks the screen listing the games two users both have. Opened from another user's profile, it
 * lists the games in common, and a row leads to that game's timeline; a user with nothing in
 * common gives an empty list. Every test is signed in as 1002. UserActivity.currentUser and
 * GameTimerShaftActivity's user game are static, so they are cleared around each test to keep one
 * test's values out of the next.
 */
package me.weltator.android.activity;

import android.content.Intent;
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
import static me.weltator.android.activity.UserPostsActivityTest.texts;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class BothCollectionActivityTest {
    private StubServer server;

    @Before
    public void setUp() {
        server = TestSupport.startServer();
        TestSupport.signIn(server, "1002");
        UserActivity.currentUser = null;
    }

    @After
    public void tearDown() {
        server.stop();
        GameTimerShaftActivity.setUserGame(null);
        UserActivity.currentUser = null;
    }

    @Test
    public void gamesInCommonOpenFromTheProfileAndLeadToTheTimeline() {
        UserActivity profile = UserActivityTest.open("1001");
        // The shared-games link on 1001's profile starts BothCollectionActivity; the screen is
        // built from that exact intent, so it gets whatever the profile put into it.
        profile.findViewById(R.id.more_both_collection_layout).performClick();
        Intent intent = shadowOf(profile).getNextStartedActivity();
        assertEquals(BothCollectionActivity.class.getName(), intent.getComponent().getClassName());

        BothCollectionActivity activity = Robolectric.buildActivity(BothCollectionActivity.class, intent).setup().get();
        TestSupport.settle();
        // The list_view id wraps a layout; the ListView being checked is its child with
        // android.R.id.list.
        ListView list = activity.findViewById(R.id.list_view).findViewById(android.R.id.list);
        // Seeded users 1001 and 1002 have exactly one game in common.
        assertEquals(List.of("星落之境"), texts(list, R.id.game_name));

        clickRow(list, 0);
        // Tapping a game row opens GameTimerShaftActivity; tearDown resets the static user game
        // that timeline screen uses.
        assertEquals(GameTimerShaftActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noGamesInCommonGiveAnEmptyList() {
        // Opened directly with id 1005 instead of from a profile; with no games in common with the
        // signed-in 1002, no game names are found.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BothCollectionActivity.class).putExtra("id", "1005");
        BothCollectionActivity activity = Robolectric.buildActivity(BothCollectionActivity.class, intent).setup().get();
        TestSupport.settle();

        ListView list = activity.findViewById(R.id.list_view).findViewById(android.R.id.list);
        assertEquals(List.of(), texts(list, R.id.game_name));
    }
}
