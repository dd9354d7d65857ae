/*
 * Checks WizardNavigator. Each named step starts its own screen, with the step name, a last flag
 * and the saved ticket as extras. A null step starts HomeActivity and marks the wizard completed.
 * That mark is lost when the ticket is cleared. setUp saves a ticket that the stub server issues
 * for user 1005, so the steps have one to pass on.
 */
package me.weltator.android.util;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import me.weltator.android.TestSupport;
import me.weltator.android.activity.EditProfileActivity;
import me.weltator.android.activity.FollowGamesActivity;
import me.weltator.android.activity.FollowUsersActivity;
import me.weltator.android.activity.HomeActivity;
import me.weltator.android.storage.TicketStore;
import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class WizardNavigatorTest {
    private StubServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        server = TestSupport.startServer();
        TicketStore.saveTicket(app, server.store().issueTicket("1005"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Its callers are the launcher, WeChat's answer screen and the steps: always an activity. */
    private Intent open(String step, boolean last) {
        // A plain Activity serves as the caller; the intent it started is returned, or null if
        // none was started.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        WizardNavigator.startWizardStep(caller, step, last);
        return shadowOf(caller).getNextStartedActivity();
    }

    @Test
    public void eachStepOpensItsScreenAndNoStepLeftOpensHome() {
        Class<?>[] screens = {EditProfileActivity.class, FollowGamesActivity.class, FollowUsersActivity.class};
        String[] steps = {"profile", "games", "users"};
        for (int i = 0; i < steps.length; i++) {
            // Only the third step, users, is flagged as last.
            Intent intent = open(steps[i], i == 2);
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            assertEquals(steps[i], intent.getStringExtra("wizard_step"));
            // The default is the opposite of the expected value, so a missing extra makes the
            // check fail.
            assertEquals(i == 2, intent.getBooleanExtra("last", i != 2));
            assertNotNull(intent.getStringExtra("ticket"));
            // Opening a step, even the last one, does not mark the wizard completed.
            assertFalse(WizardNavigator.isWizardCompleted(app));
        }

        // A null step means nothing is left, so home opens and the wizard counts as completed.
        assertEquals(HomeActivity.class.getName(), open(null, true).getComponent().getClassName());
        assertTrue(WizardNavigator.isWizardCompleted(app));
    }

    @Test
    public void signingOutForgetsTheFinishedWizard() {
        // The completed flag is tied to the signed-in ticket: clearing the ticket makes it read
        // false again.
        WizardNavigator.setWizardCompleted(app, true);
        TicketStore.clearTicket(app);
        assertFalse(WizardNavigator.isWizardCompleted(app));
    }
}
