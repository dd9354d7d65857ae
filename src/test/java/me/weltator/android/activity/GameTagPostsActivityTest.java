/*
 * Drives the tag-filtered post list under Robolectric against a stub server, signed in as user
 * 1001. One test reaches the list by tapping a tag on a post screen, and the other opens it
 * directly with an empty game filter. Both tests first add the same tag to post 5002, so the
 * effect of the game filter shows in which posts are listed. ids() reads the adapter's post rows
 * in order, and the tests compare them as lists.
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.weltator.android.R;
import me.weltator.android.TestSupport;
import me.weltator.android.bean.PostEntity;
import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class GameTagPostsActivityTest {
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

    /**
     * Runs the activity through its full setup with the given intent, then calls
     * TestSupport.settle() before returning. Callers rely on that wait for the adapter to hold the
     * loaded rows.
     */
    private static GameTagPostsActivity open(Intent intent) {
        GameTagPostsActivity posts = Robolectric.buildActivity(GameTagPostsActivity.class, intent).setup().get();
        TestSupport.settle();
        return posts;
    }

    private static List<String> ids(GameTagPostsActivity posts) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < posts.adapter.getCount(); i++) {
            // Adapter items that are not PostEntity are skipped, so non-post rows never appear in
            // the compared id lists.
            if (posts.adapter.getItem(i) instanceof PostEntity) {
                ids.add(((PostEntity) posts.adapter.getItem(i)).id);
            }
        }
        return ids;
    }

    /** A post, with the same tag on another game's post too. */
    private void tagPost5002With(String tag) {
        // The store is shared with the running server, so post 5002's tag array is changed under
        // the store's lock.
        synchronized (server.store()) {
            server.store().posts.get("5002").getJSONArray("tags").add(tag);
        }
    }

    @Test
    public void aTagOnAPostListsThatGamesPostsWithTheTag() {
        tagPost5002With("攻略");
        Intent postIntent = new Intent(RuntimeEnvironment.getApplication(), PostActivity.class).putExtra("id", "5001");
        PostActivity post = Robolectric.buildActivity(PostActivity.class, postIntent).setup().get();
        TestSupport.settle();
        TextView tags = post.findViewById(R.id.tag);
        ((Spanned) tags.getText()).getSpans(0, tags.length(), ClickableSpan.class)[0].onClick(tags);
        Intent intent = shadowOf(post).getNextStartedActivity();

        GameTagPostsActivity posts = open(intent);
        assertEquals("攻略", posts.getCustomActionBar().getTitle());
        // Only 5001 is expected, although 5002 now carries the same tag. So the intent built by
        // the post screen must restrict the list to that post's game or games.
        assertEquals(Arrays.asList("5001"), ids(posts));
        ListView list = posts.listView;
        // The first data row comes after the header views, and getChildAt counts from the first
        // visible position. The child index is therefore header count minus first visible
        // position.
        TextView author = list.getChildAt(list.getHeaderViewsCount() - list.getFirstVisiblePosition()).findViewById(R.id.user_name);
        assertEquals("阿瑞", author.getText().toString());
    }

    @Test
    public void withoutGamesEveryPostWithTheTagIsListed() {
        tagPost5002With("攻略");
        // An empty gameIds extra means no game restriction. Both tagged posts appear, with 5002
        // listed ahead of 5001.
        GameTagPostsActivity posts = open(new Intent(RuntimeEnvironment.getApplication(), GameTagPostsActivity.class)
                .putExtra("tag", "攻略").putExtra("gameIds", ""));
        assertEquals(Arrays.asList("5002", "5001"), ids(posts));
    }
}
