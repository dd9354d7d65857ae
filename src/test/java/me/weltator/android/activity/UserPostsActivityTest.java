/*
 * Checks the screen that shows a user's posts and replies in two tabs, and holds the list helpers
 * that UserGamesActivityTest imports. page reaches a tab's list through the pager's adapter, texts
 * reads one text view from each laid-out row, and clickRow taps a data row as a user would. The
 * posts tab is checked first, then the test switches to the replies tab and settles before reading
 * it. Opened rows are checked by the next intent the activity started.
 */
package me.weltator.android.activity;

import android.content.Intent;
import android.support.v4.view.ViewPager;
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

import java.util.ArrayList;
import java.util.List;

import me.weltator.android.R;
import me.weltator.android.TestSupport;
import me.weltator.android.framework.BaseListFragment;
import me.weltator.android.framework.TabPagerActivity;
import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class UserPostsActivityTest {
    /**
     * Started in setUp and stopped in tearDown for each test.
     */
    private StubServer server;

    @Before
    public void setUp() {
        server = TestSupport.startServer();
        TestSupport.signIn(server, "1002");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The list of one tab page of a TabPagerActivity. */
    static ListView page(TabPagerActivity activity, int index) {
        // The fragment is taken from the pager's adapter by index, and its listView field is the
        // list the tests read.
        ViewPager pager = activity.findViewById(R.id.view_pager);
        BaseListFragment<?> fragment = (BaseListFragment<?>) ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(index);
        return fragment.listView;
    }

    /** The texts with the given view id on the rows of a list, top to bottom. */
    static List<String> texts(ListView list, int id) {
        List<String> texts = new ArrayList<>();
        // Only rows currently laid out as children are read, so rows scrolled off screen are
        // missing; header rows without the id are skipped because findViewById gives null.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(id);
            // INVISIBLE and GONE views are both skipped; only VISIBLE counts.
            if (text != null && text.getVisibility() == View.VISIBLE) {
                texts.add(text.getText().toString());
            }
        }
        return texts;
    }

    static void clickRow(ListView list, int row) {
        // Rows are counted from the first data row: with one header, row 0 is adapter position 1,
        // and subtracting the first visible position turns that into the child index.
        int position = list.getHeaderViewsCount() + row;
        // performItemClick calls the list's item click listener the same way a tap on that row
        // would.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
    }

    @Test
    public void postsAndRepliesOfAUserOpenThePostAndTheReply() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserPostsActivity.class).putExtra("id", "1001");
        UserPostsActivity activity = Robolectric.buildActivity(UserPostsActivity.class, intent).setup().get();
        TestSupport.settle();

        ListView posts = page(activity, 0);
        assertEquals(List.of("星落之境新手攻略"), texts(posts, R.id.post_title));
        clickRow(posts, 0);
        Intent post = shadowOf(activity).getNextStartedActivity();
        assertEquals(PostActivity.class.getName(), post.getComponent().getClassName());
        assertEquals("5001", post.getStringExtra("id"));

        // Tapping the second tab switches the pager, and settling lets its list load before it is
        // read.
        activity.findViewById(R.id.tab2).performClick();
        TestSupport.settle();
        ListView replies = page(activity, 1);
        // Only the first two replies are compared; subList fails if fewer than two rows are laid
        // out.
        assertEquals(List.of("学到了", "太整齐了"), texts(replies, R.id.post_content).subList(0, 2));
        // The second reply row opens reply 5105.
        clickRow(replies, 1);
        Intent reply = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReplyActivity.class.getName(), reply.getComponent().getClassName());
        assertEquals("5105", reply.getStringExtra("id"));
    }

    @Test
    public void aUserWithoutPostsShowsEmptyLists() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserPostsActivity.class).putExtra("id", "1005");
        UserPostsActivity activity = Robolectric.buildActivity(UserPostsActivity.class, intent).setup().get();
        TestSupport.settle();

        // User 1005 has no posts or replies, so neither list yields any text.
        assertEquals(List.of(), texts(page(activity, 0), R.id.post_title));
        assertEquals(List.of(), texts(page(activity, 1), R.id.post_content));
    }
}
