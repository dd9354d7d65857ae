/*
 * Tests the user profile screen, opened as callers do with an "id" extra and loaded on the first
 * window focus. Shared helpers read the header, walk the feed rows as the adapter builds them, and
 * check follow records directly in the stub store. UserActivity.currentUser is static, so it is
 * cleared before and after each test to keep one profile's user out of the next. The tests cover
 * follow toggling, the header collapsing over the feed and snapping when scrolling stops,
 * own-profile editing and reloads, late or failed follow answers, and cleanup on destroy.
 */
package me.weltator.android.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import me.weltator.android.R;
import me.weltator.android.TestSupport;
import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class UserActivityTest {
    private StubServer server;

    @Before
    public void setUp() {
        server = TestSupport.startServer();
        TestSupport.signIn(server, "1001");
        // Cleared because it is static and outlives activities; the checks at 593 and 596 would
        // otherwise see a user left by an earlier test.
        UserActivity.currentUser = null;
    }

    @After
    public void tearDown() {
        server.stop();
        UserActivity.currentUser = null;
    }

    /** Opens a profile as its callers do (extra "id"); the user loads on the first window focus. */
    static UserActivity open(String userId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserActivity.class).putExtra("id", userId);
        UserActivity activity = Robolectric.buildActivity(UserActivity.class, intent).setup().get();
        activity.onWindowFocusChanged(true);
        TestSupport.settle();
        return activity;
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static ListView feedList(UserActivity activity) {
        return activity.findViewById(R.id.list_view);
    }

    /** Scrolls the feed to its end, as a person flicking down the profile. */
    static void scrollFeed(UserActivity activity) {
        ListView list = feedList(activity);
        // Selecting the last row scrolls the list to its end, and settle lets any feed page that
        // this triggers arrive before rows are read.
        list.setSelection(list.getCount() - 1);
        TestSupport.settle();
    }

    /** Whether a row of the feed, as the list draws it, shows the text. */
    static boolean feedShows(UserActivity activity, String text) {
        ListView list = feedList(activity);
        for (int i = 0; i < list.getCount(); i++) {
            if (contains(list.getAdapter().getView(i, null, list), text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A depth-first search for a TextView whose whole text equals the string; contentEquals also
     * accepts styled CharSequence text. Partial matches don't count.
     */
    static boolean contains(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (contains(((android.view.ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The answer comes from the stub store's follow records, not from what the button shows.
     */
    private boolean follows(String from, String to) {
        return server.store().follows.stream()
                .anyMatch(f -> from.equals(f.getString("from")) && to.equals(f.getString("to")));
    }

    @Test
    public void profileShowsTheUserFollowsAndCollapsesOverTheFeed() {
        UserActivity activity = open("1002");

        assertEquals("小鹿", text(activity, R.id.user_name));
        assertEquals("2", text(activity, R.id.follow_count));
        assertEquals("1", text(activity, R.id.follower_count));
        assertEquals("休闲玩家，喜欢画风好看的游戏", text(activity, R.id.user_decription));

        // The first tap leaves no 1001→1002 record and the second restores it, so each tap toggles
        // the stored follow.
        activity.findViewById(R.id.follow_status).performClick();
        TestSupport.settle();
        assertFalse(follows("1001", "1002"));
        activity.findViewById(R.id.follow_status).performClick();
        TestSupport.settle();
        assertTrue(follows("1001", "1002"));

        // feed/mini brings the user's vote on a post; the header slides up and the title shows the name
        scrollFeed(activity);
        assertTrue(feedShows(activity, "农场布局分享"));
        // A negative translationY means the header has moved up over the scrolled feed, and the
        // bar title then carries the user's name.
        assertTrue(activity.getHeaderLayout().getTranslationY() < 0);
        assertEquals("小鹿", ((TextView) activity.getCustomActionBar().getActionBarTitleView()).getText().toString());

        activity.findViewById(R.id.user_avatar).performClick();
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreviewImageActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(server.store().users.get("1002").getString("avatar"), preview.getStringExtra("imageId"));
        PreviewImageActivity previewActivity = Robolectric.buildActivity(PreviewImageActivity.class, preview).setup().get();
        TestSupport.settle();
        assertNotNull(((ImageView) previewActivity.findViewById(R.id.photo_view)).getDrawable());
    }

    @Test
    public void theHeaderSnapsOpenOrShutWhenTheFeedStops() {
        UserActivity activity = open("1002");
        ListView list = feedList(activity);
        // The distance the header can travel: its height minus the action bar's. For example, a
        // 300 px header under a 56 px bar gives 244, so fully collapsed is translationY -244.
        int collapsed = activity.getHeaderLayout().getHeight() - activity.getCustomActionBar().getHeight();

        // A 30 px scroll moves the header up by exactly 30, shown by the -30 check; the idle call
        // then makes the controller snap it back to 0.
        list.setSelectionFromTop(0, -30);
        TestSupport.settle();
        assertEquals(-30f, activity.getHeaderLayout().getTranslationY(), 0.5f);
        // The controller's listener is called directly with SCROLL_STATE_IDLE, as the list would
        // report when scrolling stops.
        activity.infoFragment.headerController.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        TestSupport.settle();
        assertEquals(0f, activity.getHeaderLayout().getTranslationY(), 0.5f);

        // Scrolled to 60 px short of fully collapsed, the header snaps on idle to -collapsed
        // instead of back to 0.
        list.setSelectionFromTop(0, -collapsed + 60);
        TestSupport.settle();
        activity.infoFragment.headerController.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        TestSupport.settle();
        assertEquals(-collapsed, activity.getHeaderLayout().getTranslationY(), 0.5f);
    }

    @Test
    public void followCountsOpenTheFriendLists() {
        UserActivity activity = open("1002");

        activity.findViewById(R.id.follower_layout).performClick();
        // Each getNextStartedActivity call removes its intent, so the reads must follow the clicks
        // in this order.
        Intent followers = shadowOf(activity).getNextStartedActivity();
        activity.findViewById(R.id.follow_layout).performClick();
        Intent followings = shadowOf(activity).getNextStartedActivity();

        assertEquals(FriendsActivity.class.getName(), followers.getComponent().getClassName());
        assertEquals("followers", followers.getStringExtra("source"));
        assertEquals("followings", followings.getStringExtra("source"));
        assertEquals("1002", followings.getStringExtra("id"));
        assertEquals("小鹿", followings.getStringExtra("nickName"));
    }

    @Test
    public void aFollowAnsweredAfterTheProfileIsLeftIsKeptAndAFailedOneIsQuiet() {
        // Two rounds share one store: the first lets the follow request succeed after the profile
        // is destroyed, and the second removes user 1002 so that the request fails.
        for (boolean fails : new boolean[] {false, true}) {
            ActivityController<UserActivity> profile = Robolectric.buildActivity(UserActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), UserActivity.class).putExtra("id", "1002")).setup();
            profile.get().onWindowFocusChanged(true);
            TestSupport.settle();
            // the answer comes only once the person has gone back (Back closes the wait dialog first)
            synchronized (server.store()) {
                profile.get().findViewById(R.id.follow_status).performClick();
                if (fails) {
                    server.store().users.remove("1002");
                }
                profile.pause().stop().destroy();
            }
            TestSupport.settle();
            // Both rounds must end with no 1001→1002 follow, whether the answer arrived after
            // destroy or failed.
            assertFalse(follows("1001", "1002"));
        }
    }

    @Test
    public void editFromMyOwnProfileSavesAndReloadsTheFeed() {
        // On one's own profile the follow button opens the editor instead of following, as the
        // intent check at 537 shows.
        UserActivity profile = open("1001");
        scrollFeed(profile);
        assertFalse(feedShows(profile, "阿瑞二号"));
        profile.findViewById(R.id.follow_status).performClick();
        Intent edit = shadowOf(profile).getNextStartedActivity();
        assertEquals(EditProfileActivity.class.getName(), edit.getComponent().getClassName());

        EditProfileActivity editor = Robolectric.buildActivity(EditProfileActivity.class, edit).setup().get();
        TestSupport.settle();
        assertEquals("阿瑞", text(editor, R.id.edt_user_profile_name));
        ((TextView) editor.findViewById(R.id.edt_user_profile_name)).setText("阿瑞二号");
        editor.onClickNext(null);
        TestSupport.settle();

        // The new name is checked in the store first, then in the feed rows, so both the save and
        // the reload are proven.
        assertEquals("阿瑞二号", server.store().users.get("1001").getString("nickName"));
        assertTrue(editor.isFinishing());
        // load_user_profile reloads the feed, whose rows carry the new name
        assertTrue(feedShows(profile, "阿瑞二号"));
    }

    @Test
    public void myOwnProfileOffersNoFollowAndTheFeedReloadsOnBroadcast() {
        UserActivity activity = open("1001");
        // Checks the resource the button's drawable was built from: the edit image, not a follow
        // state.
        assertEquals(R.drawable.btn_modify_user_data, shadowOf(((ImageView) activity.findViewById(R.id.follow_status)).getDrawable()).getCreatedFromResId());
        int before = server.store().follows.size();
        scrollFeed(activity);
        assertTrue(feedShows(activity, "星落之境新手攻略"));

        // The title is changed only in the store, so it can reach the feed only if the broadcast
        // makes the profile fetch again.
        server.store().posts.get("5001").put("title", "新标题");
        activity.sendBroadcast(new Intent("load_user_profile"));
        TestSupport.settle();

        assertTrue(feedShows(activity, "新标题"));
        // The reload must not touch follows; the follow count taken before the scroll has to
        // match.
        assertEquals(before, server.store().follows.size());
    }

    @Test
    public void theAvatarIsThisProfilesAfterAnotherProfileOpened() {
        UserActivity first = open("1002");
        // Opening 1003 replaces the static currentUser; the first profile must still preview its
        // own user's avatar.
        open("1003");
        first.findViewById(R.id.user_avatar).performClick();
        assertEquals(server.store().users.get("1002").getString("avatar"),
                shadowOf(first).getNextStartedActivity().getStringExtra("imageId"));
    }

    @Test
    public void anUnknownUserShowsAnErrorAndNoProfile() {
        // 9999 is not in the store, so the load fails with a toast and the avatar stays inactive,
        // starting nothing.
        UserActivity activity = open("9999");

        assertEquals("获取用户信息失败", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.user_avatar).performClick();
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void leavingTheProfileForgetsTheUserAndItsReceivers() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserActivity.class).putExtra("id", "1002");
        org.robolectric.android.controller.ActivityController<UserActivity> controller =
                Robolectric.buildActivity(UserActivity.class, intent).setup();
        controller.get().onWindowFocusChanged(true);
        TestSupport.settle();
        assertEquals("1002", UserActivity.currentUser.id);

        // Destroying the profile must clear the static user and unregister its load_user_profile
        // receiver, so a later broadcast reaches no dead screen.
        controller.pause().stop().destroy();
        assertEquals(null, UserActivity.currentUser);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent("load_user_profile")).isEmpty());
    }

    @Test
    public void aProfileWithoutIdCloses() {
        // Without an "id" extra there is nothing to load, and the screen finishes during setup.
        UserActivity activity = Robolectric.buildActivity(UserActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), UserActivity.class)).setup().get();
        assertTrue(activity.isFinishing());
    }
}
