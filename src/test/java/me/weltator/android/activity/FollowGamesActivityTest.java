/*
 * Drives the games step of the sign-up wizard against a stub server as user 1005. setUp starts the
 * server, saves a ticket for 1005, clears the activity's static gameFollowStates and installs the
 * com.example.starfall package before reloading LocalGameManager. openStep runs the launcher and
 * builds the games activity from the intent the launcher started. The tests then read the server's
 * store to see which games were saved, which wizard steps remain and which screen opens next.
 * tearDown stops the server after each test.
 */
package me.weltator.android.activity;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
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
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import me.weltator.android.R;
import me.weltator.android.TestSupport;
import me.weltator.android.bean.UserGameEntity;
import me.weltator.android.storage.TicketStore;
import me.weltator.android.util.LocalGameManager;
import stub.server.StubServer;

import static stub.device.Screens.findText;
import static stub.device.Screens.tapMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The games step of the wizard, opened as WizardNavigator opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class FollowGamesActivityTest {
    /**
     * Started in setUp and stopped in tearDown, once for every test.
     */
    private StubServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        server = TestSupport.startServer();
        TicketStore.saveTicket(app, server.store().issueTicket("1005"));
        // gameFollowStates is static, so it lives as long as the class does; clearing it here
        // stops states picked in one test from leaking into the next.
        FollowGamesActivity.gameFollowStates.clear();
        PackageInfo starfall = new PackageInfo();
        starfall.packageName = "com.example.starfall";
        starfall.applicationInfo = new ApplicationInfo();
        starfall.applicationInfo.packageName = starfall.packageName;
        // The package goes into the shadow package manager first, and the reload on the next line
        // reads it from there. The first test then expects game 2001 to be saved with type 1.
        shadowOf(app.getPackageManager()).installPackage(starfall);
        LocalGameManager.INSTANCE.reloadInstalledPackages();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens the launcher as user 1005, whose wizard has the games and users steps left. */
    private FollowGamesActivity openStep() {
        // The launcher is only set up and not kept. The games step is built from the next intent
        // the launcher started on the application, so it gets exactly the extras the launcher put
        // in.
        Robolectric.buildActivity(LauncherActivity.class).setup();
        TestSupport.settle();
        FollowGamesActivity games = Robolectric.buildActivity(FollowGamesActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        TestSupport.settle();
        return games;
    }

    /** The user's games in the server's store: game id -> type. */
    private Map<String, Integer> storedGames() {
        // Keeps only rows whose userId is 1005. If two rows share a gameId, the one met later in
        // iteration replaces the earlier in the map.
        Map<String, Integer> types = new HashMap<>();
        for (JSONObject ug : server.store().userGames.values()) {
            if ("1005".equals(ug.getString("userId"))) {
                types.put(ug.getString("gameId"), ug.getIntValue("type"));
            }
        }
        return types;
    }

    @Test
    public void installedGameAndAMarkedSuggestionAreFollowedAndTheUsersStepOpens() {
        FollowGamesActivity games = openStep();
        assertNotNull(findText(games, "给你正在玩的Android游戏评分"));
        assertNotNull(findText(games, "星落之境"));
        assertNotNull(findText(games, "下面有哪些在玩/玩过的游戏？"));

        // Clicks the view findText returns for the playing-state label. The loop below then learns
        // which row that click marked by looking for a row with game.flag 2 and type 1.
        findText(games, games.getString(R.string.hact1_state_playing)).performClick();
        String marked = null;
        // The adapter holds entities of other kinds too, so only UserGameEntity rows are checked.
        // If several rows match, marked ends as the last one. If none match, marked stays null,
        // stored.get(null) returns null and the later check fails.
        for (int i = 0; i < games.adapter.getCount(); i++) {
            if (games.adapter.getEntity(i) instanceof UserGameEntity) {
                UserGameEntity row = (UserGameEntity) games.adapter.getEntity(i);
                if (row.game.flag == 2 && row.type == 1) {
                    marked = row.game.id;
                }
            }
        }
        // Next sends the follows. settle comes before the store is read so that the save has
        // landed.
        tapMenu(games, R.id.menu_next);
        TestSupport.settle();

        Map<String, Integer> stored = storedGames();
        assertEquals(Integer.valueOf(1), stored.get("2001"));
        assertEquals(Integer.valueOf(1), stored.get(marked));
        // Exactly two rows for 1005: the installed game and the marked suggestion, and nothing
        // else.
        assertEquals(2, stored.size());
        // After the save the server's wizard list for 1005 holds only "users", so the games step
        // has removed itself.
        assertEquals(JSONArray.parseArray("[\"users\"]"), server.store().users.get("1005").getJSONArray("wizard"));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(FollowUsersActivity.class.getName(), next.getComponent().getClassName());
        // The users step is opened with last=true because it is the only step left.
        assertTrue(next.getBooleanExtra("last", false));
        assertTrue(games.isFinishing());
    }

    @Test
    public void aSuggestionShowsItsStateButtonsBelowTheGameFromTheStart() {
        FollowGamesActivity games = openStep();
        ListView list = (ListView) games.findViewById(R.id.list_view);
        int open = 0;
        // Only rows the ListView has laid out as children are checked. For each visible
        // state_group, its top must be at or below the bottom of that row's game_msg_layout, so
        // the buttons sit under the game text.
        for (int i = 0; i < list.getChildCount(); i++) {
            View strip = list.getChildAt(i).findViewById(R.id.state_group);
            if (strip != null && strip.getVisibility() == View.VISIBLE) {
                assertTrue(strip.getTop() >= list.getChildAt(i).findViewById(R.id.game_msg_layout).getBottom());
                open++;
            }
        }
        // At least one row must show its strip without any tap.
        assertTrue(open > 0);
    }

    @Test
    public void aFailedSaveKeepsTheStepOpen() {
        FollowGamesActivity games = openStep();
        // With the server stopped before Next, the save fails. The step must then show a toast
        // starting with "关注游戏失败", start nothing and stay open.
        server.stop();
        tapMenu(games, R.id.menu_next);
        TestSupport.settle();

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("关注游戏失败"));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(games.isFinishing());
    }

    @Test
    public void backLeavesTheStepOnlyOnASecondPress() {
        FollowGamesActivity games = openStep();
        // The first back press only shows the "再次点击退出" toast. The second one finishes the
        // activity.
        games.onBackPressed();
        assertFalse(games.isFinishing());
        assertEquals("再次点击退出", ShadowToast.getTextOfLatestToast());
        games.onBackPressed();
        assertTrue(games.isFinishing());
    }
}
