/*
 * Checks who voted for a user game: the voters line on the game timeline and the list it opens.
 * Each test opens the timeline for a user game id with window focus given, waits for the server,
 * and reads the first data row's voters view. One test adds a vote to the stub server's store
 * before opening the timeline, so two names show, and the other relies on a game with no votes.
 * The timeline's static user game is cleared before each test so it loads from the id.
 */
package me.weltator.android.activity;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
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
import me.weltator.android.bean.UserEntity;
import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class VoteGameUsersActivityTest {
    private StubServer server;

    @Before
    public void setUp() {
        server = TestSupport.startServer();
        TestSupport.signIn(server, "1001");
        // Cleared so the timeline loads the user game from the id extra and not one left by an
        // earlier test.
        GameTimerShaftActivity.setUserGame(null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static GameTimerShaftActivity timeline(String userGameId) {
        GameTimerShaftActivity timeline = Robolectric.buildActivity(GameTimerShaftActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GameTimerShaftActivity.class).putExtra("id", userGameId))
                .setup().windowFocusChanged(true).get();
        TestSupport.settle();
        return timeline;
    }

    private static TextView voters(GameTimerShaftActivity timeline) {
        ListView list = timeline.findViewById(R.id.list_view);
        // The first data row below the headers holds the voters line.
        return list.getChildAt(list.getHeaderViewsCount() - list.getFirstVisiblePosition()).findViewById(R.id.vote_persons_view);
    }

    @Test
    public void theTimelineVotersOpenTheVotersList() {
        // Adds user 1003's vote to user game 4001 while holding the store's lock, before the
        // timeline asks the server for it.
        synchronized (server.store()) {
            server.store().userGames.get("4001").getJSONArray("votes").add("1003");
        }
        TextView voters = voters(timeline("4001"));
        // With the vote added, two names are listed and the count reads 2.
        assertEquals("小鹿，老K 2人赞过", voters.getText().toString());

        voters.performClick();
        // The voters list is looked for among activities started through the application.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("4001", intent.getStringExtra("id"));
        VoteGameUsersActivity list = Robolectric.buildActivity(VoteGameUsersActivity.class, intent).setup().get();
        TestSupport.settle();

        // The list screen's title and its first two entries match the two voters in order.
        assertEquals("赞过的人", list.getCustomActionBar().getTitle());
        assertEquals("小鹿", ((UserEntity) list.adapter.getItem(0)).nickName);
        assertEquals("老K", ((UserEntity) list.adapter.getItem(1)).nickName);
    }

    @Test
    public void noVotesNoVotersLine() {
        // User game 4002 has no votes, so its voters line is hidden entirely.
        assertEquals(View.GONE, voters(timeline("4002")).getVisibility());
    }
}
