/*
 * Checks the screen that lists installed apps against the user's games. An app already among the
 * user's games shows a view label and opens its game page, while any other installed app can be
 * added through CreateGameActivity. The intent extras map package names to game ids, which is how
 * the screen tells which apps are already owned. setUp installs com.example.starfall and deletes
 * the created-packages file, and tearDown undoes both, so every test starts from the same package
 * list with nothing recorded.
 */
package me.weltator.android.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;

import me.weltator.android.R;
import me.weltator.android.TestSupport;
import me.weltator.android.util.FileUtils;
import stub.device.Screens;
import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AddLocalGamesActivityTest {
    private StubServer server;
    /**
     * CreateGameActivity appends created package names here; after one game is made, the test
     * expects the package followed by a comma.
     */
    private final File created = new File(FileUtils.dir, "create_game_pkg.dat");

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        TestSupport.signIn(server, "1001");
        created.delete();
        GameDetailActivityTest.install("com.example.starfall");
    }

    @After
    public void tearDown() {
        GameDetailActivityTest.uninstall("com.example.starfall");
        created.delete();
        server.stop();
    }

    /**
     * Matches on the package-name text of each row and returns that row's action view; only rows
     * currently laid out as children are searched, and null is returned when none match.
     */
    private static View label(ListView list, String packageName) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (packageName.contentEquals(((TextView) list.getChildAt(i).findViewById(R.id.game_pkg_name)).getText())) {
                return list.getChildAt(i).findViewById(R.id.add_new_local_game);
            }
        }
        return null;
    }

    /** Ticks the named choices in the latest multi-choice dialog and confirms it. */
    static void choose(String... names) {
        // Settles first, so the dialog opened by the caller's click is the latest one and its list
        // is filled.
        TestSupport.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView items = Screens.find(dialog.getWindow().getDecorView(), ListView.class);
        // Every row containing a name is clicked, so a name shown in several rows ticks all of
        // them; the dialog is then confirmed through the button found by its text.
        for (String name : names) {
            for (int i = 0; i < items.getChildCount(); i++) {
                View row = Screens.findText(items.getChildAt(i), name);
                if (row != null) {
                    items.getChildAt(i).performClick();
                }
            }
        }
        Screens.findText(dialog.getWindow().getDecorView(), "确定").performClick();
    }

    @Test
    public void addsAnInstalledAppAsANewGame() {
        // as the "my games" local tab opens it: my games' packages mapped to their ids
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddLocalGamesActivity.class)
                .putExtra("com.example.starfall", "2001");
        AddLocalGamesActivity add = Robolectric.buildActivity(AddLocalGamesActivity.class, intent).setup().get();
        ListView list = add.findViewById(R.id.list_view);
        // starfall is mapped to game 2001, so it gets the view label; the app's own package is not
        // in the map, so its row offers adding.
        assertEquals("查看", ((TextView) label(list, "com.example.starfall")).getText().toString());
        assertEquals("添加游戏", ((TextView) label(list, "me.weltator.android")).getText().toString());

        label(list, "me.weltator.android").performClick();
        // Adding starts CreateGameActivity for a result; building the form from that same intent
        // lets the result be fed back later with receiveResult.
        Intent createIntent = shadowOf(add).getNextStartedActivityForResult().intent;
        CreateGameActivity form = Robolectric.buildActivity(CreateGameActivity.class, createIntent).setup().get();
        TestSupport.settle();
        // After the settle, the form is prefilled from the installed app: its name comes from the
        // app's label and iconUrl is set.
        assertEquals("示例应用", ((TextView) form.findViewById(R.id.name)).getText().toString());
        assertNotNull(form.iconUrl);
        form.findViewById(R.id.platform).performClick();
        // Android is the only platform picked, and the saved game is then expected to carry only
        // category 3001.
        choose("Android");
        form.getCustomActionBar().getMenu().findItemView(R.id.menu_confirm).performClick();
        TestSupport.settle();

        JSONObject game = null;
        // Iterates the games map while holding the store's lock; if several games bear the form's
        // name, the last one seen wins, and if none matches the next line fails on null.
        synchronized (server.store()) {
            for (JSONObject g : server.store().games.values()) {
                if ("示例应用".equals(g.getString("name"))) {
                    game = g;
                }
            }
        }
        assertEquals("me.weltator.android", game.getString("packageName"));
        assertEquals(form.iconUrl, game.getString("icon"));
        assertEquals(Arrays.asList("3001"), game.getJSONArray("categoryIds"));
        assertEquals("me.weltator.android,", FileUtils.readFile(created));
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());

        // The form's result is handed back to the list by hand, as the framework would on return;
        // the row then shows the added label and is disabled, so the same app cannot be added
        // twice.
        shadowOf(add).receiveResult(createIntent, Activity.RESULT_OK, null);
        TestSupport.settle();
        TextView done = (TextView) label(list, "me.weltator.android");
        assertEquals("已添加", done.getText().toString());
        assertFalse(done.isEnabled());
    }

    @Test
    public void aGameAlreadyMineOpensItsPage() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddLocalGamesActivity.class)
                .putExtra("com.example.starfall", "2001");
        AddLocalGamesActivity add = Robolectric.buildActivity(AddLocalGamesActivity.class, intent).setup().get();
        // Tapping the view label of an owned app opens GameActivity directly, with the id taken
        // from the intent's package-to-id extra.
        label(add.findViewById(R.id.list_view), "com.example.starfall").performClick();

        Intent game = shadowOf(add).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        assertEquals("2001", game.getStringExtra("id"));
    }
}
