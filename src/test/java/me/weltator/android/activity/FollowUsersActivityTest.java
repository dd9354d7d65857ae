/*
 * Runs the last wizard step for user 1005 against a stub server. setUp sets the user's wizard list
 * on the server to just "users" and saves a ticket, so the launcher starts FollowUsersActivity.
 * The test follows the first two suggested players and then unfollows the second, reading the
 * server's follows list after each change through follows(). Confirming must then empty the wizard
 * list on the server, mark the wizard completed on the device, open HomeActivity and finish the
 * step.
 */
package me.weltator.android.activity;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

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

import me.weltator.android.R;
import me.weltator.android.TestSupport;
import me.weltator.android.bean.UserEntity;
import me.weltator.android.storage.TicketStore;
import me.weltator.android.util.WizardNavigator;
import stub.server.StubServer;

import static stub.device.Screens.findText;
import static stub.device.Screens.tapMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The last wizard step: suggested players, opened by the launcher as the server's last step. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class FollowUsersActivityTest {
    private StubServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        server = TestSupport.startServer();
        // The list is set before the launcher starts, leaving "users" as the only step for 1005.
        server.store().users.get("1005").put("wizard", JSONArray.parseArray("[\"users\"]"));
        TicketStore.saveTicket(app, server.store().issueTicket("1005"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Scans every follow record. It is true if any record goes from 1005 to the given id, so the
     * unfollow check passes only when no such record is left.
     */
    private boolean follows(String to) {
        for (JSONObject f : server.store().follows) {
            if ("1005".equals(f.getString("from")) && to.equals(f.getString("to"))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void followingAndUnfollowingSuggestedPlayersThenFinishingOpensHome() {
        Robolectric.buildActivity(LauncherActivity.class).setup();
        TestSupport.settle();
        FollowUsersActivity users = Robolectric.buildActivity(FollowUsersActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        TestSupport.settle();
        assertNotNull(findText(users, "老K"));
        // All suggestions arrive in one load, so the adapter offers no further page.
        assertFalse(users.adapter.hasLoadMore());

        ListView list = users.findViewById(R.id.list_view);
        // The ids come from adapter entities 0 and 1, while the clicks go to ListView children 0
        // and 1. This works only while the list has no header rows and is scrolled to the top, so
        // that child i shows entity i.
        String first = ((UserEntity) users.adapter.getEntity(0)).id;
        String second = ((UserEntity) users.adapter.getEntity(1)).id;
        list.getChildAt(0).findViewById(R.id.follow_status).performClick();
        list.getChildAt(1).findViewById(R.id.follow_status).performClick();
        TestSupport.settle();
        assertTrue(follows(first));
        assertTrue(follows(second));
        // A second tap on the same button unfollows. The first follow must stay, as the check of
        // first before this tap showed it was made.
        list.getChildAt(1).findViewById(R.id.follow_status).performClick();
        TestSupport.settle();
        assertFalse(follows(second));

        tapMenu(users, R.id.menu_confirm);
        TestSupport.settle();

        // Confirming leaves the server's wizard list empty, not missing.
        assertTrue(server.store().users.get("1005").getJSONArray("wizard").isEmpty());
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // Besides the server state, the device keeps its own record that the wizard is done.
        assertTrue(WizardNavigator.isWizardCompleted(app));
        assertTrue(users.isFinishing());
    }
}
