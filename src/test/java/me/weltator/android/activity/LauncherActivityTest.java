/*
 * Robolectric tests drive LauncherActivity against a StubServer that setUp starts fresh for each
 * test, checking which screen it starts next from the stored ticket and the user's remaining
 * wizard steps, and what its buttons and the back key do. Each test first seeds state through
 * TestSupport, TicketStore or the server's store, then opens the launcher and drains pending work
 * with TestSupport.settle. It then reads the next started intent from the application shadow.
 * tearDown clears the system property the sign-in tests set and stops the server, so no state
 * reaches the next test.
 */
package me.weltator.android.activity;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import me.weltator.android.R;
import me.weltator.android.TestSupport;
import me.weltator.android.storage.TicketStore;
import me.weltator.android.util.WizardNavigator;
import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class LauncherActivityTest {
    /**
     * Replaced in every setUp; tests read and change its store directly to seed users, tickets and
     * wizard steps.
     */
    private StubServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        // The stub sign-in reads this property, so a uid left behind would change later tests that
        // press the same button.
        System.clearProperty("stub.weibo.uid");
        server.stop();
    }

    private static LauncherActivity openLauncher() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // Settling after setup lets the launcher's ticket check finish and start its next screen
        // before the caller reads the intent queue.
        TestSupport.settle();
        return launcher;
    }

    private static Intent nextStarted() {
        // The application shadow collects starts from every activity, and each call removes and
        // returns one intent, so calls must follow the order of starts.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void assertStep(Intent intent, Class<?> screen, String step, boolean last) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertEquals(step, intent.getStringExtra("wizard_step"));
        // The default is the opposite of the expected value, so a missing "last" extra fails the
        // check whichever value is expected.
        assertEquals(last, intent.getBooleanExtra("last", !last));
    }

    @Test
    public void withoutTicketShowsTheLoginButtons() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();

        Button wechat = launcher.findViewById(R.id.wechat);
        Button weibo = launcher.findViewById(R.id.weibo);
        assertEquals(View.VISIBLE, wechat.getVisibility());
        assertEquals(View.VISIBLE, weibo.getVisibility());
        assertNull(org.robolectric.Shadows.shadowOf(launcher).getNextStartedActivity());
    }

    @Test
    public void withTicketAndFinishedWizardOpensHomeAndClosesWhenHomeShows() {
        TestSupport.signIn(server, "1001");
        LauncherActivity launcher = openLauncher();

        Intent home = nextStarted();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // The launcher stays open after starting HomeActivity; it finishes only once that screen
        // has been set up and settled.
        assertFalse(launcher.isFinishing());
        Robolectric.buildActivity(HomeActivity.class, home).setup();
        TestSupport.settle();
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void withTicketAndUnfinishedWizardOpensTheNextStep() {
        // The ticket is issued by the store and saved directly, skipping TestSupport.signIn; the
        // expected next step is "games", not last.
        TicketStore.saveTicket(app, server.store().issueTicket("1005"));
        LauncherActivity launcher = openLauncher();

        assertStep(nextStarted(), FollowGamesActivity.class, "games", false);
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void anUnknownTicketIsClearedAndTheLauncherComesBack() {
        // The stub server does not know this ticket, so the launcher deletes it and starts a fresh
        // launcher that shows the buttons again.
        TicketStore.saveTicket(app, "tk:1001:expired");
        openLauncher();

        assertNull(TicketStore.loadTicket(app));
        Intent again = nextStarted();
        assertEquals(LauncherActivity.class.getName(), again.getComponent().getClassName());
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, again).setup().get();
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.weibo).getVisibility());
    }

    @Test
    public void weiboSignInOfANewUserRegistersAndOpensTheProfileStep() {
        System.setProperty("stub.weibo.uid", "20001");
        LauncherActivity launcher = openLauncher();
        launcher.findViewById(R.id.weibo).performClick();
        TestSupport.settle();

        assertStep(nextStarted(), EditProfileActivity.class, "profile", false);
        // The new user's id is only known after registration, so the stored id is used to find the
        // record the server created.
        String userId = TicketStore.getUserId(app);
        JSONObject user = server.store().users.get(userId);
        assertEquals("20001", user.getString("weiboId"));
        assertEquals("20001", app.getSharedPreferences("weltator_weibo_token", Context.MODE_PRIVATE).getString("uid", null));
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void weiboSignInOfAKnownUserLogsInWithoutRegistering() {
        System.setProperty("stub.weibo.uid", "wb1005");
        int users = server.store().users.size();
        LauncherActivity launcher = openLauncher();
        launcher.findViewById(R.id.weibo).performClick();
        TestSupport.settle();

        assertStep(nextStarted(), FollowGamesActivity.class, "games", false);
        assertEquals("1005", TicketStore.userId);
        // An unchanged user count shows the known uid logged in without registering anyone.
        assertEquals(users, server.store().users.size());
    }

    @Test
    public void theLastStepIsFlaggedLast() {
        // A wizard list holding only "users" makes that step both the next one and the last, so
        // "last" must be true.
        JSONArray steps = new JSONArray();
        steps.add("users");
        server.store().users.get("1005").put("wizard", steps);
        TicketStore.saveTicket(app, server.store().issueTicket("1005"));
        openLauncher();

        assertStep(nextStarted(), FollowUsersActivity.class, "users", true);
    }

    @Test
    public void inviteCodeLinkOpensTheRequestPage() {
        LauncherActivity launcher = openLauncher();
        launcher.findViewById(R.id.request_invite).performClick();

        Intent intent = shadowOf(launcher).getNextStartedActivity();
        RequestInvideCodeActivity page = Robolectric.buildActivity(RequestInvideCodeActivity.class, intent).setup().get();
        WebView web = page.findViewById(R.id.web);
        // The invite page is a WebView, and the test checks the fixed URL it loaded.
        assertEquals("http://site.example/request_invite_code.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void backLeavesOnlyWhenPressedTwiceWithinTheWindow() {
        LauncherActivity launcher = openLauncher();

        launcher.onBackPressed();
        assertFalse(launcher.isFinishing());
        assertEquals("再次点击退出", ShadowToast.getTextOfLatestToast());
        // After 1600 ms the earlier press no longer counts, so the next press acts as a first
        // press again; only the third press, right after it, finishes the launcher.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        launcher.onBackPressed();
        assertFalse(launcher.isFinishing());
        launcher.onBackPressed();
        assertTrue(launcher.isFinishing());
    }
}
