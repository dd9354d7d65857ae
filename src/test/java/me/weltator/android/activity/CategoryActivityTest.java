/*
 * Drives the genre flow end to end against a StubServer: a game page is opened, the first
 * clickable span in its genre line is tapped, and the intent that tap starts is fed into a new
 * CategoryActivity. The server is started with user 1001 signed in before each test and stopped
 * after it, so state does not carry over between tests. The test checks the bar title, the listed
 * game names in adapter order, and that tapping the first row opens that game's page.
 */
package me.weltator.android.activity;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.weltator.android.R;
import me.weltator.android.TestSupport;
import me.weltator.android.bean.GameEntity;
import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CategoryActivityTest {
    private StubServer server;

    @Before
    public void setUp() {
        server = TestSupport.startServer();
        TestSupport.signIn(server, "1001");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void listsTheGamesOfTheGenreTappedOnAGamePage() {
        GameActivity game = GameActivityTest.open("2003");
        TextView genres = game.headerView.findViewById(R.id.txt_game_info_categories);
        ((Spanned) genres.getText()).getSpans(0, genres.length(), ClickableSpan.class)[0].onClick(genres);
        Intent intent = shadowOf(game).getNextStartedActivity();
        CategoryActivity category = Robolectric.buildActivity(CategoryActivity.class, intent).setup().get();
        // Lets the category's request finish and reach the adapter before it is read.
        TestSupport.settle();

        // The expected title comes from the intent itself, so the check holds for whichever tag
        // the genre span puts there.
        assertEquals(intent.getStringExtra("tag"), category.getCustomActionBar().getTitle());
        List<String> names = new ArrayList<>();
        for (int i = 0; i < category.adapter.getCount(); i++) {
            names.add(((GameEntity) category.adapter.getItem(i)).name);
        }
        assertEquals(Arrays.asList("铁壁要塞", "深空贸易"), names);

        ListView list = category.listView;
        int first = list.getHeaderViewsCount();
        // performItemClick takes an adapter position that counts header views, while getChildAt
        // indexes visible children; subtracting getFirstVisiblePosition maps the first game row to
        // its on-screen child.
        list.performItemClick(list.getChildAt(first - list.getFirstVisiblePosition()), first, 0);
        Intent opened = shadowOf(category).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), opened.getComponent().getClassName());
        // The first listed game is 2003, the same game the flow started from.
        assertEquals("2003", opened.getStringExtra("id"));
    }
}
