/*
 * Checks the user rows that several screens share: follow buttons on user cards, the invite button
 * for a Weibo friend, the detail links on a profile, and a feed row about a followed game. Each
 * test opens a real screen through open, with user 1001 signed in and the window focused, and
 * finds rows by the name in their user_name view. Following and unfollowing are checked both
 * against the follow records in the server's store and against the drawable the button shows. Taps
 * that leave the screen are checked by the next intent started.
 */
package me.weltator.android.post;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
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
import me.weltator.android.activity.FollowWBFriendsActivity;
import me.weltator.android.activity.FriendsActivity;
import me.weltator.android.activity.GameActivity;
import me.weltator.android.activity.GameTimerShaftActivity;
import me.weltator.android.activity.InviteWBActivity;
import me.weltator.android.activity.UserActivity;
import me.weltator.android.activity.UserGamesActivity;
import me.weltator.android.activity.UserPostsActivity;
import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The user rows used across the app: UserCard, UserFollowItem, UserDetailHolder, FeedAttentAdapter. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class UserRowsTest {
    /**
     * Started before and stopped after each test.
     */
    private StubServer server;

    @Before
    public void setUp() {
        server = TestSupport.startServer();
        TestSupport.signIn(server, "1001");
    }

    @After
    public void tearDown() {
        server.stop();
        // Resets the timeline's static user game that the last test can set.
        GameTimerShaftActivity.setUserGame(null);
    }

    /**
     * The class is set on the intent here, so tests pass bare intents with only extras.
     */
    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
        activity.onWindowFocusChanged(true);
        TestSupport.settle();
        return activity;
    }

    /** The list row (a child of the list) showing the given name in its user_name view. */
    private static View row(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.user_name);
            if (text != null && name.contentEquals(text.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * list_view is either the ListView itself or a container whose inner list has the platform
     * list id.
     */
    private static ListView list(Activity activity) {
        View view = activity.findViewById(R.id.list_view);
        return view instanceof ListView ? (ListView) view : view.findViewById(android.R.id.list);
    }

    /**
     * True if any follow record in the server's store goes from the first user to the second.
     */
    private boolean follows(String from, String to) {
        return server.store().follows.stream()
                .anyMatch(f -> from.equals(f.getString("from")) && to.equals(f.getString("to")));
    }

    /**
     * Reads the resource id of the drawable the follow button shows.
     */
    private static int image(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.follow_status)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void aUserCardFollowsUnfollowsAndOpensTheProfile() {
        FriendsActivity friends = open(FriendsActivity.class, new Intent()
                .putExtra("source", "followers").putExtra("id", "1001").putExtra("nickName", "阿瑞"));
        ListView list = list(friends);
        View mia = row(list, "Mia");
        // Mia (1004) is in 1001's followers but not followed back yet.
        assertEquals(R.drawable.btn_not_followed, image(mia));

        // Following Mia adds the record and turns the button grey for mutual follow, since she
        // already follows 1001; tapping again removes the record and restores the icon.
        mia.findViewById(R.id.follow_status).performClick();
        TestSupport.settle();
        assertTrue(follows("1001", "1004"));
        assertEquals(R.drawable.btn_both_followed_grey, image(mia));
        mia.findViewById(R.id.follow_status).performClick();
        TestSupport.settle();
        assertFalse(follows("1001", "1004"));
        assertEquals(R.drawable.btn_not_followed, image(mia));

        // The row's position in the list is used so the item click matches a real tap on it.
        int position = list.getPositionForView(mia);
        list.performItemClick(mia, position, list.getItemIdAtPosition(position));
        Intent profile = shadowOf(friends).getNextStartedActivity();
        assertEquals(UserActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("1004", profile.getStringExtra("id"));
    }

    @Test
    public void myOwnCardHasNoFollowButton() {
        // In 1002's followings, the signed-in user's own card hides the follow button while others
        // show it.
        FriendsActivity friends = open(FriendsActivity.class, new Intent()
                .putExtra("source", "followings").putExtra("id", "1002").putExtra("nickName", "小鹿"));

        assertEquals(View.GONE, row(list(friends), "阿瑞").findViewById(R.id.follow_status).getVisibility());
        assertEquals(View.VISIBLE, row(list(friends), "老K").findViewById(R.id.follow_status).getVisibility());
    }

    @Test
    public void aWeiboFriendNotOnTheAppIsInvited() {
        FollowWBFriendsActivity activity = open(FollowWBFriendsActivity.class, new Intent());

        // A Weibo friend not on the app gets an invite button that opens the invite screen with
        // the friend's Weibo id and name.
        row(list(activity), "隔壁王同学").findViewById(R.id.follow_status).performClick();
        Intent invite = shadowOf(activity).getNextStartedActivity();
        assertEquals(InviteWBActivity.class.getName(), invite.getComponent().getClassName());
        assertEquals("wb9001", invite.getStringExtra("id"));
        assertEquals("隔壁王同学", invite.getStringExtra("name"));
    }

    @Test
    public void theProfileDetailsLinkToGamesAndPostsAndHideGamesInCommonOnMyOwn() {
        UserActivity mine = open(UserActivity.class, new Intent().putExtra("id", "1001"));
        // On the signed-in user's own profile the games-in-common section isn't shown.
        assertFalse(mine.findViewById(R.id.both_collection_layout).isShown());

        mine.findViewById(R.id.has_played_layout).performClick();
        Intent played = shadowOf(mine).getNextStartedActivity();
        assertEquals(UserGamesActivity.class.getName(), played.getComponent().getClassName());
        // The played-games link opens the games screen on tab index 2 for the same user.
        assertEquals(2, played.getIntExtra("currentItem", -1));
        assertEquals("1001", played.getStringExtra("id"));
        mine.findViewById(R.id.user_post_layout).performClick();
        assertEquals(UserPostsActivity.class.getName(), shadowOf(mine).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aFollowedGameRowOpensTheUserTheGameAndTheTimeline() {
        UserActivity profile = open(UserActivity.class, new Intent().putExtra("id", "1002"));
        ListView feed = list(profile);
        // The feed is moved to its last row before the search below starts from the top.
        feed.setSelection(feed.getCount() - 1);
        TestSupport.settle();
        // scroll up row by row to the first row showing a followed game
        View row = null;
        // Each pass selects row i so it becomes the first child once the main looper is idle; the
        // loop stops at the first row with a game message or after all rows.
        for (int i = 0; i < feed.getCount() && row == null; i++) {
            feed.setSelection(i);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            if (feed.getChildAt(0).findViewById(R.id.game_msg) != null) {
                row = feed.getChildAt(0);
            }
        }
        assertNotNull(row);

        // On that row the avatar opens user 1002, the game message opens the game, and the row
        // itself opens the timeline.
        row.findViewById(R.id.avatar).performClick();
        assertEquals("1002", shadowOf(profile).getNextStartedActivity().getStringExtra("id"));
        row.findViewById(R.id.game_msg).performClick();
        Intent game = shadowOf(profile).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        assertNotNull(game.getStringExtra("id"));
        int position = feed.getPositionForView(row);
        feed.performItemClick(row, position, feed.getItemIdAtPosition(position));
        assertEquals(GameTimerShaftActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
    }
}
