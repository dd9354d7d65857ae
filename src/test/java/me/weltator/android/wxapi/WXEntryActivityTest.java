/*
 * Drives WeChat sign-in on Robolectric, with the code the stubbed WeChat returns set through the
 * stub.wechat.code system property. A new code registers a user and opens the profile step. The
 * code of a known user whose wizard is done leads home. An empty code signs nobody in and starts
 * nothing. tearDown clears the property so that no later test inherits it.
 */
package me.weltator.android.wxapi;

import android.app.Application;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;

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
import me.weltator.android.activity.EditProfileActivity;
import me.weltator.android.activity.HomeActivity;
import me.weltator.android.activity.LauncherActivity;
import me.weltator.android.storage.TicketStore;
import me.weltator.android.util.WizardNavigator;
import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** WeChat sign-in: the launcher's button, the WeChat app's answer, and this screen finishing it. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class WXEntryActivityTest {
    private StubServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        System.clearProperty("stub.wechat.code");
        server.stop();
    }

    /** Taps the launcher's WeChat button and opens the answer WeChat sends back. */
    private WXEntryActivity signInWithWeChat(String code) {
        // The code is set before the tap, since the answer WeChat sends back is built from it.
        System.setProperty("stub.wechat.code", code);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        launcher.findViewById(R.id.wechat).performClick();
        Intent answer = shadowOf(app).getNextStartedActivity();
        // The launcher's tap must lead to WXEntryActivity, which is then built from that same
        // intent and settled so that its exchange with the server has finished.
        assertEquals(WXEntryActivity.class.getName(), answer.getComponent().getClassName());
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get();
        TestSupport.settle();
        return entry;
    }

    @Test
    public void newWeChatUserIsRegisteredAndOpensTheProfileStep() {
        WXEntryActivity entry = signInWithWeChat("wx-new");

        // The next activity started after the entry screen is the wizard's profile step.
        Intent step = shadowOf(app).getNextStartedActivity();
        assertEquals(EditProfileActivity.class.getName(), step.getComponent().getClassName());
        assertEquals("profile", step.getStringExtra("wizard_step"));
        // The new user is looked up by the id now held in the ticket store and must carry the code
        // as its open id.
        JSONObject user = server.store().users.get(TicketStore.getUserId(app));
        assertEquals("wx-new", user.getString("wechatOpenId"));
        assertTrue(entry.isFinishing());
        // Once sign-in is done, the entry screen is finishing and the static loginMode flag is
        // back to false.
        assertFalse(WXEntryActivity.loginMode);
    }

    @Test
    public void knownWeChatUserWithTheWizardDoneGoesHome() {
        signInWithWeChat("wx1002");

        // Code wx1002 signs in the stub server's user 1002, whose wizard is already counted as
        // done, so home opens directly.
        assertEquals("1002", TicketStore.userId);
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(WizardNavigator.isWizardCompleted(app));
    }

    @Test
    public void aRefusedSignInSignsNobodyIn() {
        // The user count is taken first, so the test can show that no account was registered.
        int users = server.store().users.size();
        WXEntryActivity entry = signInWithWeChat("");

        assertTrue(entry.isFinishing());
        assertNull(TicketStore.loadTicket(app));
        // No ticket is saved and no activity is started; the entry screen just finishes.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(users, server.store().users.size());
    }
}
