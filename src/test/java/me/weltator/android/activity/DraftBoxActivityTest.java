/*
 * Exercises the draft box over drafts written by the real composer: listing order, reopening,
 * deleting one, clearing all, and sending a draft through the posting screens. saveDraft saves
 * through the composer's menu and then backdates the new file, so each test decides the order the
 * box sees. PostingScreens.reset runs before each test. Only the sending test starts a StubServer,
 * and it stops it in finally. openBox and confirm both settle, so loading and dialog actions
 * finish before the assertions.
 */
package me.weltator.android.activity;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import android.os.Looper;

import java.io.File;
import java.time.Duration;

import me.weltator.android.R;
import me.weltator.android.TestSupport;
import me.weltator.android.util.FileUtils;
import stub.server.StubServer;

import static stub.device.Screens.findText;
import static stub.device.Screens.openNext;
import static stub.device.Screens.returnResult;
import static stub.device.Screens.tap;
import static stub.device.Screens.tapMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class DraftBoxActivityTest {

    @Before
    public void setUp() {
        PostingScreens.reset();
    }

    /** Writes a post in the composer and keeps it as a draft; gives the draft file. */
    private static File saveDraft(String title, String text, long modified) {
        NewPostActivity composer = Robolectric.buildActivity(NewPostActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NewPostActivity.class)).setup().get();
        ((EditText) composer.findViewById(R.id.title)).setText(title);
        ((EditText) ((LinearLayout) composer.findViewById(R.id.sections)).getChildAt(0)).setText(text);
        tapMenu(composer, R.id.menu_save_draft);
        File[] drafts = FileUtils.getFolder(2).listFiles();
        File newest = null;
        for (File draft : drafts) {
            // The new draft is the file whose time is neither 1000 nor 2000, the two stamps
            // earlier calls set; this holds only while tests use those two stamps.
            if (draft.lastModified() != 1000L && draft.lastModified() != 2000L) {
                newest = draft;
            }
        }
        // If no file matched, newest is still null and this throws; otherwise the stamp decides
        // list order, so the 2000 draft is newer than the 1000 one.
        newest.setLastModified(modified);
        return newest;
    }

    private static DraftBoxActivity openBox() {
        DraftBoxActivity box = Robolectric.buildActivity(DraftBoxActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DraftBoxActivity.class)).setup().get();
        TestSupport.settle();
        return box;
    }

    private static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(R.id.agree).performClick();
        TestSupport.settle();
    }

    @Test
    public void draftsAreListedNewestFirstReopenedDeletedAndCleared() {
        saveDraft("旧的草稿", "前天写的", 1000L);
        // An empty title is listed under the placeholder name the assertions look for.
        saveDraft("", "还没起标题", 2000L);

        DraftBoxActivity box = openBox();
        assertEquals(2, box.adapter.getCount());
        // The loading text must be gone, which shows the list finished loading.
        assertNull(findText(box, "正在加载…"));
        // Newest first: the 2000 draft's row position is lower than the 1000 draft's.
        assertTrue(box.listView.getPositionForView(findText(box, "未命名"))
                < box.listView.getPositionForView(findText(box, "旧的草稿")));

        tap(findText(box, "旧的草稿"));
        NewPostActivity composer = openNext(box, NewPostActivity.class);
        assertEquals("旧的草稿", ((EditText) composer.findViewById(R.id.title)).getText().toString());

        // The row's delete button is reached from the title text two parents up.
        tap(((View) findText(box, "未命名").getParent().getParent()).findViewById(R.id.delete));
        confirm();
        assertNull(findText(box, "未命名"));
        // Deleting removes the file on disk as well as the row.
        assertEquals(1, FileUtils.getFolder(2).listFiles().length);

        tapMenu(box, R.id.menu_clear_drafts);
        confirm();
        assertNull(findText(box, "旧的草稿"));
        assertEquals(0, box.adapter.getCount());
    }

    @Test
    public void aDraftSentFromTheBoxClosesItAndLeavesTheListOncePostSent() {
        StubServer server = TestSupport.startServer();
        try {
            TestSupport.signIn(server, "1001");
            saveDraft("草稿里的帖子", "终于写完了", 1000L);
            DraftBoxActivity box = openBox();

            tap(findText(box, "草稿里的帖子"));
            NewPostActivity composer = openNext(box, NewPostActivity.class);
            tapMenu(composer, R.id.menu_send);
            TestSupport.settle();
            AppendPostTagActivity info = openNext(composer, AppendPostTagActivity.class);
            tapMenu(info, R.id.complete_comment);
            TestSupport.settle();
            // Results go back innermost first: the tag screen to the composer, then the composer
            // to the box, which then finishes.
            returnResult(composer, info);
            returnResult(box, composer);
            assertTrue(box.isFinishing());
            assertNotNull(PostingScreens.postTitled(server, "草稿里的帖子"));

            // Advances the main clock four seconds so work delayed after sending runs; only then
            // is the sent draft gone from the list.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            TestSupport.settle();
            assertEquals(0, box.adapter.getCount());
        } finally {
            server.stop();
        }
    }
}
