/*
 * Covers the home screen end to end under Robolectric against a stub server: the launcher
 * hand-off, forced and optional update downloads, broadcasts home listens to, the feed, discovery
 * and my-games tabs, the top menu and more popup, the game-import prompt screens that home starts,
 * and the bind message. A tall window qualifier keeps many list rows laid out at once, so row()
 * and rowWithText() can reach children directly. started() drains Robolectric's queue of started
 * activities, so tests call it before an action to discard older intents and read get(0)
 * afterwards. api() simulates other users' actions by posting straight to the server over HTTP.
 */
package me.weltator.android.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loveplusplus.update.DownloadService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import me.weltator.android.R;
import me.weltator.android.TestSupport;
import me.weltator.android.bean.FeedAttentEntity;
import me.weltator.android.bean.FeedPostEntity;
import me.weltator.android.bean.FeedVoteEntity;
import me.weltator.android.bean.UserGameEntity;
import me.weltator.android.fragment.FeedListFragment;
import me.weltator.android.fragment.MyGamesFragment;
import me.weltator.android.fragment.RecommendPersonFragment;
import me.weltator.android.framework.BaseListFragment;
import me.weltator.android.receiver.PostReadyReceiver;
import me.weltator.android.storage.TicketStore;
import me.weltator.android.storage.UserPrefs;
import me.weltator.android.util.FileUtils;
import me.weltator.android.util.LocalGameManager;
import me.weltator.android.view.mask.MaskView;
import stub.server.StubServer;
import stub.device.Services;
import stub.device.WebPages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w360dp-h1400dp")
public class HomeActivityTest {
    private StubServer server;
    /**
     * Set by openHome(), so tests can check that the launcher finished after forwarding.
     */
    private LauncherActivity launcher;
    /**
     * Replaced by each openHome() call, so lifecycle steps such as pause, stop, resume and destroy
     * always act on the most recently opened home screen.
     */
    private ActivityController<HomeActivity> homeController;

    @Before
    public void setUp() {
        server = TestSupport.startServer();
        TestSupport.signIn(server, "1001");
        // LocalGameManager is a singleton. Reloading here makes its package list match this test's
        // package manager rather than whatever an earlier test installed.
        LocalGameManager.INSTANCE.reloadInstalledPackages();
    }

    @After
    public void tearDown() {
        server.stop();
        // progressByUri is static, so upload progress broadcast in one test would otherwise still
        // show as publishing rows in the next.
        PostReadyReceiver.progressByUri.clear();
    }

    /** Opens the launcher as a signed-in user and follows it to the home screen. */
    private HomeActivity openHome() {
        // The launcher only forwards a signed-in user. The test checks where it forwarded to, then
        // builds HomeActivity from that very intent so any extras the launcher set are kept.
        launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        homeController = Robolectric.buildActivity(HomeActivity.class, next).setup();
        TestSupport.settle();
        return homeController.get();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The activities started since the last call (taken off Robolectric's list). */
    private static List<Intent> started() {
        List<Intent> intents = new ArrayList<>();
        // Polls the application's queue until it returns null. Each call therefore empties the
        // queue, which is why tests call started() just to discard earlier intents.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            intents.add(i);
        }
        return intents;
    }

    private static Intent startedWithAction(String action) {
        // Drains the whole queue like started() and returns the first intent with the action. The
        // other intents drained are lost, and null is returned if none matches.
        for (Intent intent : started()) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    /** Runs the DownloadService the app has asked for, as the system would. */
    private static void runStartedService() {
        // Settles after the service has run so its progress and result reach the home screen
        // before the test asserts on them.
        Services.run();
        TestSupport.settle();
    }

    /** The home screen's fragment of that class. */
    private static <F extends Fragment> F fragment(HomeActivity home, Class<F> type) {
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        // Fails with the fragment's class name when home holds no fragment of that type.
        throw new AssertionError(type.getSimpleName());
    }

    /** The list row showing the adapter's entity at position, scrolled into view. */
    private static View row(BaseListFragment<?> f, int position) {
        return row(f, position, 0);
    }

    /** The list row showing the adapter's entity at position, its top that far below the list's. */
    private static View row(BaseListFragment<?> f, int position, int top) {
        ListView list = f.listView;
        // Adapter positions exclude the list's header views but list positions include them. For
        // example, adapter position 3 with one header becomes list position 4.
        int p = position + list.getHeaderViewsCount();
        list.setSelectionFromTop(p, top);
        // setSelectionFromTop only requests the scroll; relayout applies it. Then getChildAt is
        // indexed from the first visible position: with p = 4 and first visible 2, the row is
        // child 2.
        relayout(list);
        return list.getChildAt(p - list.getFirstVisiblePosition());
    }

    /** Scrolls the list to its end until no further page comes in. */
    private static void scrollToEnd(ListView list) {
        int count;
        do {
            count = list.getAdapter().getCount();
            // Selects the last item before the footers, so a list that loads more at its end
            // fetches the next page. For example, a count of 21 with one footer selects 19. The
            // loop stops once a settle adds no items.
            list.setSelection(count - 1 - list.getFooterViewsCount());
            relayout(list);
            TestSupport.settle();
        } while (list.getAdapter().getCount() != count);
    }

    private static void relayout(View view) {
        // Measures at exactly the current size and lays out in place. A pending scroll is applied
        // immediately instead of waiting for a layout pass.
        view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.EXACTLY));
        view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
    }

    /** A finger pulling the list down from its top and letting go. */
    private static void pullDown(View view) {
        // All events share one timestamp. After a down at y = 10, there are 33 moves from y = 40
        // to 1000 in steps of 30, then an up at 1000. The tests rely on this drag starting a
        // refresh.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 40; y <= 1000; y += 30) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 1000, 0));
    }

    /** A tap at the middle of target, given to view (both on screen). */
    private static void tapAt(View view, View target) {
        int[] at = new int[2];
        target.getLocationOnScreen(at);
        int[] origin = new int[2];
        view.getLocationOnScreen(origin);
        // Turns the target's screen position into coordinates local to view, aimed at the target's
        // centre. For example, a 100×60 target at (40, 900) in a view at (0, 80) gets tapped at
        // (90, 850).
        float x = at[0] - origin[0] + target.getWidth() / 2f;
        float y = at[1] - origin[1] + target.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Returns the adapter index of the first entity of that type, without header views as row()
     * expects, or -1 when there is none.
     */
    private static int indexOf(BaseListFragment<?> f, Class<?> type) {
        for (int i = 0; i < f.adapter.getCount(); i++) {
            if (type.isInstance(f.adapter.getEntity(i))) {
                return i;
            }
        }
        return -1;
    }

    private static String textOf(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Calls the backend stand-in as another user would, from their own phone. */
    private String api(String userId, String api, String... keyValues) throws IOException {
        // The body is "p=" plus a ticket issued for userId, so the server treats the call as
        // coming from that user, followed by "&key=value" pairs. keyValues must alternate keys and
        // values, and only values are URL-encoded. An odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + "/" + api).openConnection();
        connection.setDoOutput(true);
        StringBuilder body = new StringBuilder("p=").append(URLEncoder.encode(server.store().issueTicket(userId), "UTF-8"));
        for (int i = 0; i < keyValues.length; i += 2) {
            body.append('&').append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
        }
        connection.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        // Reading the input stream completes the request; the response body is returned as UTF-8
        // text.
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void openingHomeForcesTheUpdateDownloadsItCachesTheProfileAndShowsBadges() {
        // A minimum version code of 2 makes the update mandatory: the dialog's other button quits
        // the app rather than postponing.
        server.store().config.put("android_min_version_code", "2");
        HomeActivity home = openHome();

        assertTrue(launcher.isFinishing());
        assertEquals("阿瑞", UserPrefs.getUserName(home));
        assertEquals(2, home.messageCount);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("发现新版本", text(dialog, R.id.dialog_title));
        assertEquals("退出", text(dialog, R.id.disagree));
        // Discards the intents from opening home, so the install intent is looked for only among
        // those that follow.
        started();
        dialog.findViewById(R.id.agree).performClick();
        assertTrue(home.downloadDialog.isShowing());

        // After the service runs, the download dialog has reached 100 and closed, and an install
        // intent for the downloaded package has been started. The file's length matches the
        // server's copy.
        runStartedService();
        assertEquals(100, home.downloadDialog.getProgress());
        assertFalse(home.downloadDialog.isShowing());
        Intent install = startedWithAction(Intent.ACTION_VIEW);
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(install.getData().getPath());
        assertEquals(server.store().files.get("weltator.apk").length, apk.length());

        // Going through stop and back to resume checks again. With the package already downloaded,
        // the dialog now prompts to install, and agreeing starts the install for the same file.
        homeController.pause().stop().start().resume();
        Dialog again = ShadowDialog.getLatestDialog();
        assertEquals("请安装新版本", text(again, R.id.dialog_title));
        again.findViewById(R.id.agree).performClick();
        assertEquals(install.getData(), startedWithAction(Intent.ACTION_VIEW).getData());
    }

    @Test
    public void theSeedConfigAsksNothingAndAnOptionalUpdateIsOfferedOnceADay() {
        HomeActivity home = openHome();
        // The seed config raises no update dialog at all.
        assertNull(ShadowDialog.getLatestDialog());
        home.finish();

        // A maximum version code of 2 offers an optional update, whose accept button starts a
        // background download.
        server.store().config.put("android_max_version_code", "2");
        openHome();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("后台下载", text(dialog, R.id.agree));
        started();
        dialog.findViewById(R.id.agree).performClick();
        runStartedService();
        assertNotNull(startedWithAction(Intent.ACTION_VIEW));

        // Clears the dialog record so the third open can show that it asked nothing. The optional
        // offer was already made earlier the same day.
        ShadowDialog.reset();
        openHome();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void homeBroadcastsToastRecordingStateOpenTheEditorAndRecountMessages() throws Exception {
        HomeActivity home = openHome();
        started();

        // Each broadcast is settled before its toast is read, because the toast only appears once
        // home's receiver has run.
        home.sendBroadcast(new Intent("upload_post_video_error"));
        TestSupport.settle();
        assertEquals("视频发送失败", ShadowToast.getTextOfLatestToast());
        home.sendBroadcast(new Intent("upload_post_image_error"));
        TestSupport.settle();
        assertEquals("图片发送失败", ShadowToast.getTextOfLatestToast());
        home.sendBroadcast(new Intent("me.weltator.screenrecorder.action.started"));
        TestSupport.settle();
        assertEquals(home.getString(R.string.screen_recorder_started), ShadowToast.getTextOfLatestToast());

        // Points the recorder at a real temporary file. The stopped broadcast then opens the video
        // editor with that path as data and passes the orientation extra on as rotate.
        File video = File.createTempFile("record", ".mp4");
        home.screenRecorder.outputPath = video.getPath();
        home.sendBroadcast(new Intent("me.weltator.screenrecorder.action.stopped").putExtra("orientation", 90));
        TestSupport.settle();
        Intent edit = started().get(0);
        assertEquals(EditVideoActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(video.getPath(), edit.getData().toString());
        assertEquals(90, edit.getIntExtra("rotate", 0));

        int count = home.messageCount;
        synchronized (server.store()) {
            // Copies message 7001 under the new id 7999, which adds one message. The
            // notify_message broadcast makes home recount, so the count rises by one.
            JSONObject message = (JSONObject) server.store().messages.get("7001").clone();
            server.store().messages.put("7999", message.fluentPut("id", "7999"));
        }
        home.sendBroadcast(new Intent("notify_message"));
        TestSupport.settle();
        assertEquals(count + 1, home.messageCount);
    }

    @Test
    public void backTwiceLeavesHome() {
        HomeActivity home = openHome();
        // The first back press only shows a toast; the second, in the same test, finishes home.
        home.onBackPressed();
        assertEquals("再次点击退出", ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void feedTabPagesRefreshesAndOpensPostsUsersAndGames() throws Exception {
        HomeActivity home = openHome();
        FeedListFragment feed = fragment(home, FeedListFragment.class);
        // The feed's first page is cached in a file named after the current ticket, so a different
        // sign-in reads a different cache file.
        assertTrue(new File(home.getCacheDir(), "feed.json" + TicketStore.ticket).exists());
        View first = row(feed, 0);
        assertEquals("铁壁要塞第十关录像", textOf(first, R.id.post_title));
        started();
        first.performClick();
        Intent post = started().get(0);
        assertEquals(PostActivity.class.getName(), post.getComponent().getClassName());
        // The avatar in the first row opens the author's profile, here user 1003.
        first.findViewById(R.id.avatar).performClick();
        assertEquals("1003", started().get(0).getStringExtra("id"));

        // In the vote row, the author is the signed-in user 1001, and tapping the name opens that
        // user's profile.
        View vote = row(feed, indexOf(feed, FeedVoteEntity.class));
        assertEquals("阿瑞", textOf(vote, R.id.post_author));
        vote.findViewById(R.id.post_author).performClick();
        assertEquals("1001", started().get(0).getStringExtra("id"));

        int attent = indexOf(feed, FeedAttentEntity.class);
        FeedAttentEntity entity = (FeedAttentEntity) feed.adapter.getEntity(attent);
        row(feed, attent).findViewById(R.id.game_msg).performClick();
        Intent game = started().get(0);
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(entity.userGame.game.id, game.getStringExtra("id"));

        // Bringing the last row into view and settling loads another page, so the count grows.
        int count = feed.adapter.getCount();
        row(feed, count - 1);
        TestSupport.settle();
        assertTrue(feed.adapter.getCount() > count);

        // User 1002's new post appears only after a pull-down. row(feed, 0) scrolls back to the
        // top before the pull.
        api("1002", "post", "title", "新的一帖", "content", "{\"title\":\"新的一帖\",\"sections\":[{\"text\":\"你好\"}]}");
        row(feed, 0);
        pullDown(feed.refreshView);
        TestSupport.settle();
        assertEquals("新的一帖", textOf(row(feed, 0), R.id.post_title));
    }

    @Test
    public void theFeedComesFromItsCacheWhenTheServerIsGone() {
        // The first open writes the feed cache. With the server stopped, the second open still
        // shows the cached first row.
        openHome().finish();
        server.stop();
        FeedListFragment feed = fragment(openHome(), FeedListFragment.class);
        assertEquals("铁壁要塞第十关录像", textOf(row(feed, 0), R.id.post_title));
    }

    @Test
    public void anEmptyFeedShowsItsPlaceholderAsHighAsTheList() {
        // With no feed events, the list holds a single placeholder row whose height is set to the
        // list's full height.
        server.store().feedEvents.clear();
        FeedListFragment feed = fragment(openHome(), FeedListFragment.class);
        assertEquals(feed.listView.getHeight(), row(feed, 0).getLayoutParams().height);
    }

    @Test
    public void aFeedThatFailedToLoadRetriesFromItsLoadMoreRow() {
        // The port is kept so the server restarted later is reachable at the address the app
        // already uses.
        int port = server.port();
        server.stop();
        HomeActivity home = openHome();
        FeedListFragment feed = fragment(home, FeedListFragment.class);
        // A failed first load leaves one row, of entity type 22, and the pager stays on the first
        // tab.
        assertEquals(1, feed.adapter.getCount());
        assertEquals(22, feed.adapter.getEntity(0).getEntityType());
        assertEquals(0, home.getViewPager().getCurrentItem());

        String ticket = TicketStore.ticket;
        // The restarted server is given the app's current ticket for user 1001, so the retry is
        // accepted as the same user.
        server = StubServer.start(port);
        server.store().tickets.put(ticket, "1001");
        // Bringing the retry row into view and settling retries the load, which puts posts at the
        // top.
        row(feed, 0);
        TestSupport.settle();
        assertTrue(feed.adapter.getEntity(0) instanceof FeedPostEntity);
    }

    @Test
    public void aSentPostReloadsTheFeedAndOffersItsGamesNotYetCollected() throws Exception {
        HomeActivity home = openHome();
        FeedListFragment feed = fragment(home, FeedListFragment.class);
        // Posts as the signed-in user, naming games 2005 and 2001.
        api("1001", "post", "title", "刚发的帖", "gamesId", "2005,2001",
                "content", "{\"title\":\"刚发的帖\",\"sections\":[{\"text\":\"试试\"}]}");
        started();
        // The broadcast lists the games with a trailing comma. The prompt's gameIds keeps only
        // 2005, the game not yet collected, in the same comma-terminated form.
        home.sendBroadcast(new Intent("post_sent").putExtra("gameIds", "2005,2001,"));
        TestSupport.settle();
        assertEquals("刚发的帖", textOf(row(feed, 0), R.id.post_title));
        Intent prompt = started().get(0);
        assertEquals(LocalGamesActivity.class.getName(), prompt.getComponent().getClassName());
        assertEquals("2005,", prompt.getStringExtra("gameIds"));
        assertEquals(home.getString(R.string.prompt_post_game_list), prompt.getStringExtra("title"));
    }

    @Test
    public void theFirstUseGuideOverAGameIconOpensTheGameAndMarksTheJobDone() {
        HomeActivity home = openHome();
        FeedListFragment feed = fragment(home, FeedListFragment.class);
        int position = indexOf(feed, UserGameEntity.class);
        // Places the game row 300px below the list's top. After settling, the guide mask is the
        // decor view's last child and the list is disabled.
        View row = row(feed, position, 300);
        TestSupport.settle();
        ViewGroup decor = (ViewGroup) home.getWindow().getDecorView();
        View mask = decor.getChildAt(decor.getChildCount() - 1);
        assertTrue(mask instanceof MaskView);
        assertFalse(feed.listView.isEnabled());
        // Showing the guide has already recorded the clickGame job for the user on the server.
        synchronized (server.store()) {
            assertTrue(server.store().users.get("1001").getJSONArray("jobs").contains("clickGame"));
        }
        started();
        // A tap on the mask over the game icon opens that row's game, removes the mask and enables
        // the list again.
        tapAt(mask, row.findViewById(R.id.game_icon));
        Intent game = started().get(0);
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(((UserGameEntity) feed.adapter.getEntity(position)).game.id, game.getStringExtra("id"));
        assertNull(mask.getParent());
        assertTrue(feed.listView.isEnabled());
    }

    @Test
    public void aBatchOfFollowedGamesShowsThreeAndExpandsAndShrinks() throws Exception {
        // User 1002 follows four games in one batch request.
        api("1002", "game/attent/batch", "data", "[{\"type\":0,\"gameId\":\"2003\"},{\"type\":0,\"gameId\":\"2004\"},"
                + "{\"type\":0,\"gameId\":\"2005\"},{\"type\":0,\"gameId\":\"2006\"}]");
        FeedListFragment feed = fragment(openHome(), FeedListFragment.class);
        // The batch shows its first three games. Only the first two have a split line below them,
        // and row 3 is the header offering to expand the remaining 4 − 3 = 1 game.
        for (int i = 0; i < 3; i++) {
            assertEquals("1002", ((UserGameEntity) feed.adapter.getEntity(i)).user.id);
        }
        assertEquals(View.VISIBLE, row(feed, 1).findViewById(R.id.split_line).getVisibility());
        assertEquals(View.GONE, row(feed, 2).findViewById(R.id.split_line).getVisibility());
        View header = row(feed, 3);
        assertEquals("展开其余1个游戏", textOf(header, R.id.game_status_detail));
        // Expanding inserts the hidden game 2006 at index 4, below the header, and the header then
        // offers to collapse. Collapsing removes it again, so index 4 is once more a post.
        header.performClick();
        assertEquals("2006", ((UserGameEntity) feed.adapter.getEntity(4)).game.id);
        header = row(feed, 3);
        assertEquals("收起", textOf(header, R.id.game_status_detail));
        header.performClick();
        assertTrue(feed.adapter.getEntity(4) instanceof FeedPostEntity);
    }

    @Test
    public void publishingRowsFollowTheUploadAndAFailedOneReopensTheComposer() throws Exception {
        HomeActivity home = openHome();
        FeedListFragment feed = fragment(home, FeedListFragment.class);
        File draft = File.createTempFile("draft", ".json");
        // The same intent is sent several times, and each putExtra overwrites progress. A value of
        // 0.5 shows a publishing row, -1.0 turns it into type 30, which reopens the composer on
        // the draft when tapped, and 1.0 turns it into type 31.
        Intent upload = new Intent("upload_progress_updated").setPackage(home.getPackageName())
                .putExtra("isPost", true).putExtra("uri", draft.getPath());
        home.sendBroadcast(upload.putExtra("progress", 0.5));
        TestSupport.settle();
        assertEquals("正在发布…", textOf(row(feed, 0), R.id.title));
        home.sendBroadcast(upload.putExtra("progress", -1.0));
        TestSupport.settle();
        assertEquals(30, feed.adapter.getEntity(0).getEntityType());
        started();
        row(feed, 0).performClick();
        Intent retry = started().get(0);
        assertEquals(NewPostActivity.class.getName(), retry.getComponent().getClassName());
        assertEquals(draft.getPath(), retry.getData().toString());
        home.sendBroadcast(upload.putExtra("progress", 1.0));
        TestSupport.settle();
        assertEquals(31, feed.adapter.getEntity(0).getEntityType());
    }

    @Test
    public void discoveryTabOpensAnEntryAndRecommendsUsersToFollow() {
        HomeActivity home = openHome();
        // The discover tab moves the pager to page 1.
        home.findViewById(R.id.discover_tab).performClick();
        assertEquals(1, home.getViewPager().getCurrentItem());
        RecommendPersonFragment discovery = fragment(home, RecommendPersonFragment.class);
        View first = row(discovery, 0);
        assertEquals("本周推荐：星落之境", textOf(first, R.id.title));
        started();
        first.performClick();
        TestSupport.settle();
        Intent game = started().get(0);
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        assertEquals("2001", game.getStringExtra("id"));
        // Opening the entry raises its view count on the server to 1.
        synchronized (server.store()) {
            assertEquals(1, server.store().discoveries.get("9001").getIntValue("pv"));
        }

        // The refresh button cycles the recommended user, and a settle later brings back the first
        // one. Following shows the next user and records a follow from 1001 to 1004 on the server.
        View card = discovery.getHeaderView();
        assertEquals("Mia", textOf(card, R.id.user_name));
        card.findViewById(R.id.refesh_recommend_person).performClick();
        assertEquals("路人甲", textOf(card, R.id.user_name));
        card.findViewById(R.id.refesh_recommend_person).performClick();
        TestSupport.settle();
        assertEquals("Mia", textOf(card, R.id.user_name));
        card.findViewById(R.id.follow_recommend).performClick();
        TestSupport.settle();
        assertEquals("路人甲", textOf(card, R.id.user_name));
        synchronized (server.store()) {
            assertTrue(server.store().follows.stream()
                    .anyMatch(f -> "1001".equals(f.getString("from")) && "1004".equals(f.getString("to"))));
        }
    }

    @Test
    public void aRecommendedUserFollowedAsHomeIsLeftIsStillFollowed() {
        HomeActivity home = openHome();
        home.findViewById(R.id.discover_tab).performClick();
        View card = fragment(home, RecommendPersonFragment.class).getHeaderView();
        assertEquals("Mia", textOf(card, R.id.user_name));
        // the answer comes only once the person has left the app
        synchronized (server.store()) {
            // Home is destroyed while the store's lock is held. After the lock is released and the
            // test settles, the follow must still be on the server, so the request is not dropped
            // along with the screen.
            card.findViewById(R.id.follow_recommend).performClick();
            homeController.pause().stop().destroy();
        }
        TestSupport.settle();
        synchronized (server.store()) {
            assertTrue(server.store().follows.stream()
                    .anyMatch(f -> "1001".equals(f.getString("from")) && "1004".equals(f.getString("to"))));
        }
    }

    @Test
    public void eachDiscoveryTypeOpensItsOwnScreen() {
        HomeActivity home = openHome();
        RecommendPersonFragment discovery = fragment(home, RecommendPersonFragment.class);
        // Indexes line up with the first four discovery rows. Each row opens its own screen with
        // the matching id extra.
        Class<?>[] screens = {GameActivity.class, PostActivity.class, UserActivity.class, GameTimerShaftActivity.class};
        String[] ids = {"2001", "5002", "1003", "4001"};
        started();
        for (int i = 0; i < screens.length; i++) {
            row(discovery, i).performClick();
            Intent opened = started().get(0);
            assertEquals(screens[i].getName(), opened.getComponent().getClassName());
            assertEquals(ids[i], opened.getStringExtra("id"));
        }
    }

    /** Puts these packages on the phone, as if the user had installed them. */
    static void install(String... packageNames) {
        for (String packageName : packageNames) {
            PackageInfo info = new PackageInfo();
            info.packageName = packageName;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = packageName;
            // Registers a minimal package with Robolectric's package manager.
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
        // The singleton caches installed packages, so it must reload before it sees the new ones.
        LocalGameManager.INSTANCE.reloadInstalledPackages();
    }

    @Test
    public void myGamesTabListsWantedPlayingAndPlayedWithNewPostCountsAndOpensTheGame() throws Exception {
        HomeActivity home = openHome();
        // The my-games tab is pager page 2. Each header button switches the list, and a settle
        // reloads it, so its first game changes.
        home.findViewById(R.id.iplay_tab).performClick();
        assertEquals(2, home.getViewPager().getCurrentItem());
        MyGamesFragment games = fragment(home, MyGamesFragment.class);
        assertEquals("星落之境", textOf(row(games, 0), R.id.game_name));
        games.getHeaderView().findViewById(R.id.willPlay_btn).performClick();
        TestSupport.settle();
        assertEquals("跳跳喵", textOf(row(games, 0), R.id.game_name));
        games.getHeaderView().findViewById(R.id.played_btn).performClick();
        TestSupport.settle();
        assertEquals("铁壁要塞", textOf(row(games, 0), R.id.game_name));

        // A new post by user 1002 on game 2001 appears as "+1" on the playing row, but only after
        // a pull-down refresh.
        api("1002", "post", "title", "星落之境心得", "gamesId", "2001",
                "content", "{\"title\":\"星落之境心得\",\"sections\":[{\"text\":\"好玩\"}]}");
        games.getHeaderView().findViewById(R.id.playing_btn).performClick();
        row(games, 0);
        pullDown(games.refreshView);
        TestSupport.settle();
        View playing = row(games, 0);
        assertEquals("+1", textOf(playing, R.id.new_post_count));
        started();
        playing.findViewById(R.id.game_content_layout).performClick();
        Intent game = started().get(0);
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        assertEquals("2001", game.getStringExtra("id"));
    }

    @Test
    public void launchingAnInstalledGameWithoutALauncherScreenStartsNothing() {
        // The installed package has no launchable screen, so tapping launch starts no activity.
        install("com.example.starfall");
        HomeActivity home = openHome();
        MyGamesFragment games = fragment(home, MyGamesFragment.class);
        started();
        row(games, 0).findViewById(R.id.lauch_btn).performClick();
        assertTrue(started().isEmpty());
        // Removes the package again at the end through GameDetailActivityTest's helper.
        GameDetailActivityTest.uninstall("com.example.starfall");
    }

    @Test
    public void aReloadedGameRowShowsTheTagsItHasGot() {
        HomeActivity home = openHome();
        MyGamesFragment games = fragment(home, MyGamesFragment.class);
        games.getHeaderView().findViewById(R.id.played_btn).performClick();
        TestSupport.settle();
        assertEquals(View.GONE, row(games, 0).findViewById(R.id.tags).getVisibility());
        // User game 4002 gets tags in the store. The row must re-bind on refresh so the tags view
        // turns visible.
        server.store().userGames.get("4002").put("tags", new JSONArray(List.of("塔防", "烧脑")));
        pullDown(games.refreshView);
        TestSupport.settle();
        assertEquals(View.VISIBLE, row(games, 0).findViewById(R.id.tags).getVisibility());
    }

    @Test
    public void localGamesListInstalledGamesUncollectedFirstAndTheAddRowOpensTheirList() {
        install("com.example.starfall", "com.example.deepspace");
        HomeActivity home = openHome();
        MyGamesFragment games = fragment(home, MyGamesFragment.class);
        games.getHeaderView().findViewById(R.id.local_btn).performClick();
        TestSupport.settle();
        // Installed games that are not collected come first: deepspace's game at row 2, then
        // starfall's at row 4. Row 0 holds the add button.
        assertEquals("深空贸易", textOf(row(games, 2), R.id.game_name));
        assertEquals("星落之境", textOf(row(games, 4), R.id.game_name));
        started();
        row(games, 0).findViewById(R.id.add_new_local_game).performClick();
        Intent add = started().get(0);
        assertEquals(AddLocalGamesActivity.class.getName(), add.getComponent().getClassName());
        // The add screen's intent carries one extra per installed package, mapping the package
        // name to its game id.
        assertEquals("2005", add.getStringExtra("com.example.deepspace"));
        assertEquals("2001", add.getStringExtra("com.example.starfall"));

        AddLocalGamesActivity list = Robolectric.buildActivity(AddLocalGamesActivity.class, add).setup().get();
        ListView rows = list.findViewById(R.id.list_view);
        // Only rows that are laid out are checked. Rows for the installed packages show the
        // see-game label, and tapping deepspace's row opens game 2005.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (textOf(row, R.id.game_pkg_name).startsWith("com.example.")) {
                assertEquals(list.getString(R.string.see_game), textOf(row, R.id.add_new_local_game));
            }
            if ("com.example.deepspace".equals(textOf(row, R.id.game_pkg_name))) {
                row.findViewById(R.id.add_new_local_game).performClick();
            }
        }
        Intent game = started().get(0);
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        assertEquals("2005", game.getStringExtra("id"));
    }

    /** The view of the home menu's item at index (0 search, 1 messages, 2 more). */
    private static View menuItem(HomeActivity home, int index) {
        return ((ViewGroup) home.findViewById(R.id.item_layout)).getChildAt(index);
    }

    /** The more-actions popup, laid last over the window. */
    private static View popup(HomeActivity home) {
        ViewGroup decor = (ViewGroup) home.getWindow().getDecorView();
        return decor.getChildAt(decor.getChildCount() - 1);
    }

    /** Taps the view showing this text, through its nearest clickable parent. */
    private static void tapText(View root, String text) {
        View view = withText(root, text);
        // Climbs to the nearest ancestor with a click listener and clicks it. If no view shows the
        // text, withText returns null and this loop throws NullPointerException.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private static View withText(View view, String text) {
        // Depth-first search that returns the first TextView, including subclasses, whose text
        // equals the string by content, so styled text also matches.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void arcMenuQuickPostsAndTheSearchMessageAndMoreMenuItemsOpenTheirScreens() {
        HomeActivity home = openHome();
        Class<?>[] screens = {NewPostActivity.class, PhotoAlbumActivity.class, VideoAlbumActivity.class};
        started();
        for (int i = 0; i < screens.length; i++) {
            // The arc menu is opened again each round, because tapping an item hides it. Children
            // 1 to 3 are the quick-post items, in the order of screens.
            home.arcMenu.getControlLayout().getChildAt(0).performClick();
            assertEquals(View.VISIBLE, home.arcMenu.getMaskLayout().getVisibility());
            View item = home.arcMenu.getChildAt(1 + i);
            assertEquals(View.VISIBLE, item.getVisibility());
            item.performClick();
            assertEquals(View.GONE, item.getVisibility());
            Intent quickPost = started().get(0);
            assertEquals(screens[i].getName(), quickPost.getComponent().getClassName());
            assertTrue(quickPost.getBooleanExtra("quickPost", false));
        }

        menuItem(home, 0).performClick();
        assertEquals(SearchActivity.class.getName(), started().get(0).getComponent().getClassName());

        assertTrue(home.messageCount > 0);
        menuItem(home, 1).performClick();
        Intent messages = started().get(0);
        assertEquals(NotificationActivity.class.getName(), messages.getComponent().getClassName());
        // Marks every message read on the server. The OK result from the message screen makes home
        // recount, so the count drops to zero.
        synchronized (server.store()) {
            server.store().messages.values().forEach(m -> m.put("read", true));
        }
        shadowOf(home).receiveResult(messages, Activity.RESULT_OK, null);
        TestSupport.settle();
        assertEquals(0, home.messageCount);

        // The more popup shows the user's name. Tapping it opens that user's profile and hides the
        // popup.
        menuItem(home, 2).performClick();
        assertEquals("阿瑞", textOf(popup(home), R.id.user_name));
        tapText(popup(home), "阿瑞");
        Intent profile = started().get(0);
        assertEquals(UserActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("1001", profile.getStringExtra("id"));
        assertEquals(View.GONE, popup(home).getVisibility());
    }

    @Test
    public void morePopupOpensDraftsVideosRecordingAndSettingsWhoseLogoutLeavesHome() {
        HomeActivity home = openHome();
        started();
        String[] entries = {"草稿箱", "我的视频"};
        Class<?>[] screens = {DraftBoxActivity.class, LocalVideoActivity.class};
        for (int i = 0; i < entries.length; i++) {
            menuItem(home, 2).performClick();
            tapText(popup(home), entries[i]);
            assertEquals(screens[i].getName(), started().get(0).getComponent().getClassName());
        }

        menuItem(home, 2).performClick();
        tapText(popup(home), "录制游戏");
        // The recording entry depends on the device: with root or recording support it opens game
        // selection, otherwise it shows a toast.
        if (FileUtils.isRootAvailable() || FileUtils.isRecordSupported()) {
            assertEquals(SelectGameActivity.class.getName(), started().get(0).getComponent().getClassName());
        } else {
            assertEquals(home.getString(R.string.root_permission_needed), ShadowToast.getTextOfLatestToast());
        }

        menuItem(home, 2).performClick();
        tapText(popup(home), "设置");
        Intent settings = started().get(0);
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        // A result with logout set sends the user back to the launcher and finishes home.
        shadowOf(home).receiveResult(settings, Activity.RESULT_OK, new Intent().putExtra("logout", true));
        assertEquals(LauncherActivity.class.getName(), started().get(0).getComponent().getClassName());
        assertTrue(home.isFinishing());
    }

    /** The row of this list that shows the text (laid out on a tall window). */
    private static View rowWithText(ListView list, String text) {
        // Only children already laid out are searched; this is why the window is tall. The
        // AssertionError carries the missing text.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (withText(list.getChildAt(i), text) != null) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(text);
    }

    /** The user's relation to the game on the server: 0 wanted, 1 playing, 2 played, null none. */
    private Integer userGameType(String userId, String gameId) {
        synchronized (server.store()) {
            // Returns the type of the first matching user game in the store's value order, or null
            // if the user has none for that game.
            return server.store().userGames.values().stream()
                    .filter(ug -> userId.equals(ug.getString("userId")) && gameId.equals(ug.getString("gameId")))
                    .map(ug -> ug.getInteger("type")).findFirst().orElse(null);
        }
    }

    /** Opens the prompt screen Home has started, as the system would. */
    private static <A extends Activity> A openPrompt(Class<A> type) {
        // Takes the first intent from the drained queue, checks that it is for the expected screen
        // and builds that screen from it.
        Intent prompt = started().get(0);
        assertEquals(type.getName(), prompt.getComponent().getClassName());
        A activity = Robolectric.buildActivity(type, prompt).setup().get();
        TestSupport.settle();
        return activity;
    }

    /** The list of a list screen, inside its pull-to-refresh wrapper. */
    private static ListView listOf(Activity activity) {
        return ((PullToRefreshListView) activity.findViewById(R.id.list_view)).getRefreshableView();
    }

    /** Marks the game in this row through its state buttons. */
    private static void mark(ListView list, String gameName, int stateButton) {
        View row = rowWithText(list, gameName);
        // Opens the row's state panel first, so that the state button can be tapped.
        row.findViewById(R.id.game_msg_layout).performClick();
        row.findViewById(stateButton).performClick();
    }

    @Test
    public void theDoubanPromptImportsTheMarkedDoubanGamesInOneBatch() {
        // With user 1003 signed in, home starts the import prompt with loadDoubanGame set.
        TestSupport.signIn(server, "1003");
        openHome();
        AttendGamesActivity attend = openPrompt(AttendGamesActivity.class);
        assertTrue(attend.getIntent().getBooleanExtra("loadDoubanGame", false));
        ListView list = listOf(attend);
        assertNull(withText(list, "铁壁要塞"));
        mark(list, "刀锋之舞", R.id.state_want_btn);
        mark(list, "星落之境", R.id.state_cancel_btn);
        TestSupport.settle();
        // The confirm button's label counts the marks, here 1/2. Tapping it submits the batch:
        // 2006 becomes wanted, 2001 stays absent, and 2003 keeps type 1.
        tapText(attend.getWindow().getDecorView(), "1/2");
        TestSupport.settle();

        assertTrue(attend.isFinishing());
        assertEquals(Integer.valueOf(0), userGameType("1003", "2006"));
        assertNull(userGameType("1003", "2001"));
        assertEquals(Integer.valueOf(1), userGameType("1003", "2003"));
    }

    @Test
    public void aLongDoubanListIsImportedPageByPage() {
        synchronized (server.store()) {
            for (int i = 1; i <= 30; i++) {
                String id = String.valueOf(2100 + i);
                // Adds 30 games, 2101 to 2130, copied from game 2005 with their own names and
                // package names, plus an import entry for each with a rating of 3.0.
                server.store().games.put(id, ((JSONObject) server.store().games.get("2005").clone())
                        .fluentPut("id", id).fluentPut("name", "游戏" + i).fluentPut("packageName", "com.example.g" + i));
                server.store().doubanGames.get("db1003").add(new JSONObject().fluentPut("gameId", id).fluentPut("rating", 3.0));
            }
        }
        TestSupport.signIn(server, "1003");
        openHome();
        AttendGamesActivity attend = openPrompt(AttendGamesActivity.class);
        assertEquals("30", textOf(attend.findViewById(R.id.list_view), R.id.game_count));
        // Pages through the whole list before confirming, so all rows are marked.
        scrollToEnd(listOf(attend));
        tapText(attend.getWindow().getDecorView(), "30/32");
        TestSupport.settle();
        assertFalse(attend.isFinishing());
        // The first submit covers only part of the list: 2127 becomes type 2 but 2130 does not
        // yet. The screen stays open with 2 games left, and the second submit adds 2130 and
        // finishes.
        assertEquals(Integer.valueOf(2), userGameType("1003", "2127"));
        assertNull(userGameType("1003", "2130"));
        assertEquals("2", textOf(attend.findViewById(R.id.list_view), R.id.game_count));
        tapText(attend.getWindow().getDecorView(), "2/2");
        TestSupport.settle();
        assertTrue(attend.isFinishing());
        assertEquals(Integer.valueOf(2), userGameType("1003", "2130"));
    }

    @Test
    public void reimportingAsksTheServerToCrawlDoubanAgainAndForgetsTheCheck() {
        TestSupport.signIn(server, "1003");
        HomeActivity home = openHome();
        AttendGamesActivity attend = openPrompt(AttendGamesActivity.class);
        SharedPreferences prefs = home.getSharedPreferences("weltator_preference", Context.MODE_PRIVATE);
        // The preference key is the user id followed by "douban_game". It is stored as false while
        // the prompt is pending, and after reimport it reads true, whether stored or removed.
        assertFalse(prefs.getBoolean("1003douban_game", true));
        tapText(attend.findViewById(R.id.list_view), "重新导入");
        TestSupport.settle();
        assertTrue(attend.isFinishing());
        synchronized (server.store()) {
            // Reimport asks the server to crawl again, which sets doubanCrawlTime on user 1003.
            assertTrue(server.store().users.get("1003").containsKey("doubanCrawlTime"));
        }
        assertTrue(prefs.getBoolean("1003douban_game", true));
    }

    @Test
    public void doubanGamesUnknownHereShowTheTotalsAndTheFeedbackLink() {
        synchronized (server.store()) {
            // The only imported entry names game 2999, which these checks show is unknown to this
            // app. The screen shows totals with 0 matched games.
            server.store().doubanGames.put("db1003", new JSONArray().fluentAdd(new JSONObject().fluentPut("gameId", "2999")));
        }
        TestSupport.signIn(server, "1003");
        openHome();
        AttendGamesActivity attend = openPrompt(AttendGamesActivity.class);
        assertEquals(View.VISIBLE, attend.findViewById(R.id.no_game_layout).getVisibility());
        assertTrue(textOf(attend.getWindow().getDecorView(), R.id.no_game_text).startsWith("一共导入1款游戏，其中0款"));
        // The feedback link opens feedback with the doubanGame flag set and finishes the prompt.
        tapText(attend.findViewById(R.id.no_game_layout), attend.getString(R.string.hact1_report_problem));
        Intent feedback = started().get(0);
        assertEquals(FeedbackActivity.class.getName(), feedback.getComponent().getClassName());
        assertTrue(feedback.getBooleanExtra("doubanGame", false));
        assertTrue(attend.isFinishing());
    }

    @Test
    public void theLocalGamesPromptFollowsTheNewlyInstalledGamesOnceAndThenStaysQuiet() {
        install("com.example.starfall", "com.example.deepspace");
        openHome().finish();
        LocalGamesActivity local = openPrompt(LocalGamesActivity.class);
        // The first prompt offers only 2005.
        assertEquals("2005,", local.getIntent().getStringExtra("gameIds"));
        ListView list = listOf(local);
        mark(list, "深空贸易", R.id.state_played_btn);
        tapText(local.getWindow().getDecorView(), "1/1");
        TestSupport.settle();
        assertTrue(local.isFinishing());
        assertEquals(Integer.valueOf(2), userGameType("1001", "2005"));

        // After two more installs, the next prompt names only 2006 and does not offer 2005 again.
        install("com.example.hopcat", "com.example.bladedance");
        openHome();
        Intent prompt = started().get(0);
        assertEquals("2006,", prompt.getStringExtra("gameIds"));
    }

    /** Plays Douban's sign-in page in the shown dialog's web view: it loads, then redirects back. */
    private static void signInAtDouban() throws IOException {
        WebPages.load(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // Settles after loading, so the request that follows the redirect back has completed.
        TestSupport.settle();
    }

    @Test
    public void theBindMessageBindsDoubanAndHidesItself() throws Exception {
        HomeActivity home = openHome();
        View message = home.findViewById(R.id.tab_message);
        assertEquals(View.VISIBLE, message.getVisibility());
        home.findViewById(R.id.bind_douban).performClick();
        signInAtDouban();

        assertEquals(View.GONE, message.getVisibility());
        synchronized (server.store()) {
            assertEquals("db10001", server.store().users.get("1001").getString("doubanId"));
        }
        home.finish();
        // The hidden bind message stays hidden on a fresh home screen.
        assertEquals(View.GONE, openHome().findViewById(R.id.tab_message).getVisibility());
    }

    @Test
    public void aClosedBindMessageStaysClosed() {
        HomeActivity home = openHome();
        // Closing the message hides it for later visits too, without binding anything on the
        // server.
        home.findViewById(R.id.close_message).performClick();
        assertEquals(View.GONE, home.findViewById(R.id.tab_message).getVisibility());
        home.finish();
        assertEquals(View.GONE, openHome().findViewById(R.id.tab_message).getVisibility());
        synchronized (server.store()) {
            assertNull(server.store().users.get("1001").getString("doubanId"));
        }
    }

    @Test
    public void aUserWithDoubanBoundSeesNoBindMessage() {
        TestSupport.signIn(server, "1003");
        // User 1003 already has the account bound, so the message is never shown.
        assertEquals(View.GONE, openHome().findViewById(R.id.tab_message).getVisibility());
    }

    @Test
    public void eachResumeRecountsUnreadMessagesAndNewFeedRows() throws Exception {
        HomeActivity home = openHome();
        ImageView feedBadge = home.findViewById(R.id.new_action_status);
        homeController.pause().resume();
        TestSupport.settle();
        // With no new feed rows, the badge drawable holds no bitmap.
        assertNull(((BitmapDrawable) feedBadge.getDrawable()).getBitmap());

        // A new post by user 1002 and a read message 7002 are both picked up on the next resume.
        // The badge gets a bitmap, and the count falls from 2 to 1.
        api("1002", "post", "title", "又一帖", "content", "{\"title\":\"又一帖\",\"sections\":[{\"text\":\"嗨\"}]}");
        synchronized (server.store()) {
            server.store().messages.get("7002").put("read", true);
        }
        homeController.pause().resume();
        TestSupport.settle();
        assertNotNull(((BitmapDrawable) feedBadge.getDrawable()).getBitmap());
        assertEquals(1, home.messageCount);
    }
}
