/*
 * Tests the post composer, NewPostActivity, under Robolectric against a StubServer that each test
 * starts and then signs user 1001 into. The Screens helpers drive the screens: openNext picks up
 * the activity a screen just started, tapMenu and tap press controls, and returnResult passes a
 * finished screen's result back to its caller. Tests then check the JSON draft the composer
 * writes, or the posts and images that reached the server's store. tagAndSend needs the composer
 * to have sent already; it then walks the post info screen, its game picker and its tag editor in
 * that order and returns to the composer. PostingScreens.reset runs before each test and
 * server.stop after each one.
 */
package me.weltator.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import me.weltator.android.R;
import me.weltator.android.TestSupport;
import me.weltator.android.bean.PostEntity;
import me.weltator.android.util.FileUtils;
import me.weltator.android.view.ArcMenu;
import stub.server.StubServer;

import stub.device.Screens;

import static me.weltator.android.activity.PostingScreens.composeAndSend;
import static stub.device.Screens.findInList;
import static stub.device.Screens.findText;
import static stub.device.Screens.openNext;
import static stub.device.Screens.returnResult;
import static stub.device.Screens.tap;
import static stub.device.Screens.tapMenu;
import static stub.device.Screens.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import stub.device.Camera;
import stub.device.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewPostActivityTest {
    /**
     * Started fresh for each test in setUp and stopped in tearDown; assertions read its store() to
     * see what the app actually sent.
     */
    private StubServer server;

    @Before
    public void setUp() {
        server = TestSupport.startServer();
        // Every test in this class acts as user 1001, signed in before any screen is built.
        TestSupport.signIn(server, "1001");
        PostingScreens.reset();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The quick-post entries of a screen's arc menu: text, image, video. */
    private static List<View> quickPostEntries(Activity activity) {
        ArcMenu menu = null;
        View decor = activity.getWindow().getDecorView();
        // Only the decor view's direct children are scanned, and the scan stops at the first
        // ArcMenu; with no such child, menu stays null and the next loop throws
        // NullPointerException.
        for (int i = 0; menu == null && i < ((android.view.ViewGroup) decor).getChildCount(); i++) {
            if (((android.view.ViewGroup) decor).getChildAt(i) instanceof ArcMenu) {
                menu = (ArcMenu) ((android.view.ViewGroup) decor).getChildAt(i);
            }
        }
        List<View> items = new ArrayList<>();
        // Children that are not ImageViews are skipped, so the returned indexes follow ImageView
        // order alone; the tests take index 0 as the text entry and 1 as the image entry.
        for (int i = 0; i < menu.getChildCount(); i++) {
            if (menu.getChildAt(i) instanceof ImageView) {
                items.add(menu.getChildAt(i));
            }
        }
        return items;
    }

    /** Picks the game and the tag on the post info screen and sends the post. */
    private static void tagAndSend(NewPostActivity composer, String keyword, String gameName, String tag) {
        // The composer's send must already have started the info screen, because openNext reads
        // the activity the composer started.
        AppendPostTagActivity info = openNext(composer, AppendPostTagActivity.class);
        tap(info.findViewById(R.id.games_editor));
        AddGameTagToPostActivity games = openNext(info, AddGameTagToPostActivity.class);
        // The keyword fills the game search; settle lets the matching results arrive before the
        // row showing gameName is looked up and tapped.
        games.gameEditText.append(keyword);
        TestSupport.settle();
        tap(findText(games, gameName));
        tapMenu(games, R.id.complete_comment);
        // The game picker's result must be passed back into the info screen before the tag editor
        // is opened from it.
        returnResult(info, games);
        tap(info.findViewById(R.id.txt_content_tag_select));
        AddTextTagToPostActivity tags = openNext(info, AddTextTagToPostActivity.class);
        tags.tagEditText.append(tag);
        tags.tagEditText.append(" ");
        tapMenu(tags, R.id.complete_comment);
        TestSupport.settle();
        returnResult(info, tags);
        // Completing the info screen sends the post; its result then goes back to the composer,
        // which by then should be finishing.
        tapMenu(info, R.id.complete_comment);
        TestSupport.settle();
        returnResult(composer, info);
        assertTrue(composer.isFinishing());
    }

    @Test
    public void whatIsWrittenIsKeptInADraftAndHandedToThePostInfoScreen() throws Exception {
        // Writes a real 640x480 JPEG under FileUtils.dir so the composer has a decodable file at
        // the path the extras name.
        File photo = Camera.writePhoto(new File(FileUtils.dir, "DCIM/Camera/IMG_5.jpg"), 640, 480, Color.BLUE);
        // The first game of post 5001 becomes the composer's game; it is why the info screen's
        // game field later contains that game's name.
        NewPostActivity.setGame(PostingScreens.fetchPost("5001").games.get(0));
        // The extras describe one selected photo with its path, width and height, the same keys
        // SelectPhotoActivity returns in PhotoAlbumActivityTest; composeAndSend then types the
        // title and text and sends.
        NewPostActivity composer = composeAndSend(new Intent().putExtra("quickPost", true)
                .putExtra("selected_photo_count", 1).putExtra("selected_photo_0", photo.getPath())
                .putExtra("selected_photo_width_0", 640).putExtra("selected_photo_height_0", 480), "新地图", "刚解锁");

        AppendPostTagActivity info = openNext(composer, AppendPostTagActivity.class);
        TestSupport.settle();
        // The draft travels to the info screen as its intent data, a file Uri whose parent folder
        // must be FileUtils.getFolder(2).
        Uri draft = info.getIntent().getData();
        assertEquals(FileUtils.getFolder(2), new File(draft.getPath()).getParentFile());
        // readPostContent turns the draft Uri back into the post JSON; sections[0] holds the typed
        // text and sections[1] the photo.
        JSONObject json = JSON.parseObject(NewPostActivity.readPostContent(draft));
        assertEquals("新地图", json.getString("title"));
        assertEquals("刚解锁", json.getJSONArray("sections").getJSONObject(0).getString("text"));
        // the upload has put the image host's id in place of the photo's path
        synchronized (server.store()) {
            assertTrue(server.store().images.containsKey(json.getJSONArray("sections").getJSONObject(1).getString("image_src")));
        }
        // The 640 from selected_photo_width_0 is carried into the photo section as media_width.
        assertEquals(640, json.getJSONArray("sections").getJSONObject(1).getIntValue("media_width"));
        assertTrue(info.gameEditText.getText().toString().contains("星落之境"));
        // A new post shows the share bar; the edit test below expects it GONE.
        assertEquals(View.VISIBLE, info.findViewById(R.id.share_bar).getVisibility());
    }

    @Test
    public void aReplyGoesBackToItsCallerAsADraftUri() {
        // With has_title false the composer hides its title field and, on send, returns its draft
        // to the caller instead of going on.
        NewPostActivity composer = Robolectric.buildActivity(NewPostActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NewPostActivity.class).putExtra("has_title", false)).setup().get();
        assertEquals(View.GONE, composer.findViewById(R.id.title).getVisibility());
        ((EditText) ((LinearLayout) composer.findViewById(R.id.sections)).getChildAt(0)).setText("同问");
        tapMenu(composer, R.id.menu_send);

        // The reply comes back to the caller as RESULT_OK, with the draft Uri as the result
        // intent's data.
        assertEquals(Activity.RESULT_OK, shadowOf(composer).getResultCode());
        Uri draft = shadowOf(composer).getResultIntent().getData();
        JSONObject json = JSON.parseObject(NewPostActivity.readPostContent(draft));
        // With the title hidden, the draft still has a title key, holding an empty string.
        assertEquals("", json.getString("title"));
        assertEquals("同问", json.getJSONArray("sections").getJSONObject(0).getString("text"));
    }

    @Test
    public void anEmptyPostIsNeitherKeptNorSent() {
        NewPostActivity composer = Robolectric.buildActivity(NewPostActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NewPostActivity.class)).setup().get();
        // Both send and save-draft are tapped on an empty composer; the toast check sees only the
        // later tap, while the finishing, started-activity and folder checks cover both.
        tapMenu(composer, R.id.menu_send);
        tapMenu(composer, R.id.menu_save_draft);

        assertEquals(composer.getString(R.string.hact1_empty_post), ShadowToast.getTextOfLatestToast());
        assertFalse(composer.isFinishing());
        assertNull(shadowOf(composer).getNextStartedActivity());
        // listFiles is read as an array, so folder 2 has to exist for this line to pass; zero
        // entries means no draft file was written by either tap.
        assertEquals(0, FileUtils.getFolder(2).listFiles().length);
    }

    @Test
    public void anEditedPostIsSentAsAnUpdateOfItself() {
        PostEntity post = PostingScreens.fetchPost("5001");
        // The post count before the edit, kept so the test can show that the send updates 5001
        // rather than adding a new post.
        int posts = server.store().posts.size();
        // The entity is handed over statically before the composer is built with id 5001; the
        // composer is then expected to show its title and its three sections.
        NewPostActivity.setEditEntity(post);
        NewPostActivity composer = Robolectric.buildActivity(NewPostActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NewPostActivity.class).putExtra("id", "5001")).setup().get();
        EditText title = composer.findViewById(R.id.title);
        assertEquals("星落之境新手攻略", title.getText().toString());
        assertEquals(3, ((LinearLayout) composer.findViewById(R.id.sections)).getChildCount());
        title.setText("星落之境新手攻略（更新）");
        tapMenu(composer, R.id.menu_send);
        TestSupport.settle();

        AppendPostTagActivity info = openNext(composer, AppendPostTagActivity.class);
        // When editing, the info screen hides the share bar.
        assertEquals(View.GONE, info.findViewById(R.id.share_bar).getVisibility());
        // The info screen is completed without picking a game or a tag again.
        tapMenu(info, R.id.complete_comment);
        TestSupport.settle();
        synchronized (server.store()) {
            assertEquals(posts, server.store().posts.size());
            assertEquals("星落之境新手攻略（更新）", server.store().posts.get("5001").getString("title"));
            // gameIds stays [2001] even though no game was picked again, and text_style 1 on
            // sections[2] shows that section styling survives the edit round trip.
            assertEquals(List.of("2001"), server.store().posts.get("5001").getJSONArray("gameIds"));
            assertEquals(1, JSON.parseObject(server.store().posts.get("5001").getString("content"))
                    .getJSONArray("sections").getJSONObject(2).getIntValue("text_style"));
        }
    }

    @Test
    public void postsWrittenFromTheHomeScreenReachTheFeedAndTheGame() throws Exception {
        // The media provider is installed so the album screen can list the photo that
        // Camera.takePhoto adds to the Camera folder.
        MediaStoreProvider.install();
        Camera.takePhoto("Camera", "IMG_9.jpg", Color.YELLOW);
        // The app is entered through the launcher, which starts the home screen whose arc menu
        // holds the quick-post entries.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        HomeActivity home = openNext(launcher, HomeActivity.class);
        TestSupport.settle();

        // Index 0 is the text quick-post entry; it starts the composer directly.
        quickPostEntries(home).get(0).performClick();
        NewPostActivity text = openNext(home, NewPostActivity.class);
        ((EditText) text.findViewById(R.id.title)).setText("今晚开黑");
        ((EditText) ((LinearLayout) text.findViewById(R.id.sections)).getChildAt(0)).setText("八点星落之境见");
        tapMenu(text, R.id.menu_send);
        TestSupport.settle();
        tagAndSend(text, "星落", "星落之境", "开黑");

        // Index 1 is the image entry; it starts the album picker, and the album then starts the
        // composer.
        quickPostEntries(home).get(1).performClick();
        PhotoAlbumActivity album = openNext(home, PhotoAlbumActivity.class);
        TestSupport.settle();
        // The album tile is reached from its name's text view two parents up, and its cover is
        // touched, as coverOf does in PhotoAlbumActivityTest.
        touch(((View) findText(album, "Camera").getParent().getParent()).findViewById(R.id.album_preview_cover));
        SelectPhotoActivity select = openNext(album, SelectPhotoActivity.class);
        // A frame is drawn so the photo grid has laid out children before its first tile is
        // touched.
        Screens.drawFrame();
        touch(((android.view.ViewGroup) select.getContentView()).getChildAt(0).findViewById(R.id.photo_preview_cover));
        tapMenu(select, R.id.select_done);
        returnResult(album, select);
        NewPostActivity image = openNext(album, NewPostActivity.class);
        ((EditText) image.findViewById(R.id.title)).setText("今日截图");
        tapMenu(image, R.id.menu_send);
        TestSupport.settle();
        tagAndSend(image, "星落", "星落之境", "截图");

        // postTitled finds each sent post in the server's store by its title.
        JSONObject textPost = PostingScreens.postTitled(server, "今晚开黑");
        JSONObject imagePost = PostingScreens.postTitled(server, "今日截图");
        assertEquals(List.of("2001"), textPost.getJSONArray("gameIds"));
        assertEquals(List.of("截图"), imagePost.getJSONArray("tags"));
        // The image post's first section is the photo, and its image_src must be a key of the
        // server's image map.
        String imageId = JSON.parseObject(imagePost.getString("content")).getJSONArray("sections")
                .getJSONObject(0).getString("image_src");
        synchronized (server.store()) {
            assertTrue(server.store().images.containsKey(imageId));
        }

        // the senders' rows give way to the posts once post_sent reloads the feed (time passes as the posts send)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        TestSupport.settle();
        // The success text no longer shows anywhere on the home screen.
        assertNull(findText(home, home.getString(R.string.hpost_publish_success)));
        // listShowing picks the home list that shows the image post; the text post must be in that
        // same list.
        assertNotNull(findInList(home, Screens.listShowing(home, "今日截图"), "今晚开黑"));
        // The game screen for 2001 gets window focus after setup, and after settle its posts list
        // must show both new posts.
        GameActivity game = Robolectric.buildActivity(GameActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GameActivity.class).putExtra("id", "2001"))
                .setup().windowFocusChanged(true).get();
        TestSupport.settle();
        assertNotNull(findInList(game, game.postsFragment.listView, "今晚开黑"));
        assertNotNull(findInList(game, game.postsFragment.listView, "今日截图"));
    }
}
