package me.weltator.android.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import me.weltator.android.R;
import me.weltator.android.TestSupport;
import me.weltator.android.view.ArcMenu;
import me.weltator.android.view.FolderView;
import stub.server.StubServer;

import stub.device.Screens;

import static stub.device.Screens.byText;
import static stub.device.Screens.nextStarted;
import static stub.device.Screens.row;
import static stub.device.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Reading a post (PostActivity) against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PostActivityTest {
    /**
     * Started fresh for each test and stopped afterwards; each test seeds or checks its store().
     */
    private StubServer server;

    @Before
    public void setUp() {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Signs in before the screen is built so its loads run as that user; settle lets those loads
     * finish before the activity is returned.
     */
    private PostActivity open(String userId, String postId) {
        TestSupport.signIn(server, userId);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PostActivity.class).putExtra("id", postId);
        PostActivity activity = Robolectric.buildActivity(PostActivity.class, intent).setup().get();
        TestSupport.settle();
        return activity;
    }

    /**
     * The stored JSON of a post, used both to change seed data before opening and to check what
     * actions changed.
     */
    private JSONObject post(String id) {
        return server.store().posts.get(id);
    }

    @Test
    public void showsThePostAndPagesInItsReplies() {
        PostActivity activity = open("1001", "5001");

        List<String> header = texts(activity.getWindow().getDecorView());
        assertTrue(header.toString(), header.containsAll(Arrays.asList("星落之境新手攻略", "星落之境", "攻略  新手  ", "阿瑞",
                "开局先把主线做到第三章，能解锁浮空岛。", "伙伴优先培养治疗，后面打 boss 轻松很多。")));
        // the image section is loaded from the image host by its bare id, at the row's width
        ImageView image = Screens.rowAt(activity.listView, 1).findViewById(R.id.image);
        assertTrue(image.getDrawable() instanceof BitmapDrawable);

        // Scrolling to the end makes the list load its later replies, so the adapter holds every
        // row listed below; each entry is a number, optionally followed by a colon and an entity
        // id.
        Screens.scrollToEnd(activity.listView);
        assertEquals(Arrays.asList("20", "20", "20", "34:5001", "11:5101", "18:5103", "18:5104", "12:5102"),
                Rows.entities(activity.adapter));
        assertTrue(texts(row(activity.listView, 11, "5101")).containsAll(Arrays.asList("小鹿", "1楼", "感谢分享，治疗确实重要")));
        // The first text of tiny reply 5103 joins the replier's name and the replied-to name in
        // front of the reply's text.
        assertEquals("阿瑞 回复 小鹿:不客气", texts(row(activity.listView, 18, "5103")).get(0));
    }

    @Test
    public void quickReplyGoesThroughTheComposerAndShowsAtTheEnd() {
        PostActivity activity = open("1002", "5001");
        Screens.scrollToEnd(activity.listView);

        // The first child of the arc menu's control layout starts the composer for result, with
        // has_title false.
        Screens.find(activity.getWindow().getDecorView(), ArcMenu.class).getControlLayout().getChildAt(0).performClick();
        ShadowActivity.IntentForResult composer = shadowOf(activity).getNextStartedActivityForResult();
        assertFalse(composer.intent.getBooleanExtra("has_title", true));
        // The composer is built from the captured Intent; its result is handed back with
        // receiveResult, and that return is what makes the screen send the reply.
        NewPostActivity newPost = Robolectric.buildActivity(NewPostActivity.class, composer.intent).setup().get();
        ((EditText) ((ViewGroup) newPost.findViewById(R.id.sections)).getChildAt(0)).setText("照着做通关了");
        byText(newPost.getWindow().getDecorView(), newPost.getString(R.string.hact1_send)).performClick();
        shadowOf(activity).receiveResult(composer.intent, shadowOf(newPost).getResultCode(), shadowOf(newPost).getResultIntent());
        TestSupport.settle();

        // The new reply is found in the store by author 1002, parent 5001 and its text.
        JSONObject reply = server.store().posts.values().stream().filter(p -> "1002".equals(p.getString("userId"))
                && "5001".equals(p.getString("parentId")) && p.getString("content").contains("照着做通关了")).findFirst().get();
        // The new reply is numbered 3, after the two existing floors, and shows at the end of the
        // list.
        assertTrue(texts(row(activity.listView, -1, reply.getString("id"))).containsAll(Arrays.asList("3楼", "照着做通关了")));
        assertEquals(activity.getString(R.string.reply_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedReplyIsToldAndTheListStays() {
        PostActivity activity = open("1002", "5004");
        List<String> before = Rows.entities(activity.adapter);
        // A reply_status broadcast with replySuccess false is sent directly; the screen shows the
        // failure toast and keeps the same rows.
        activity.sendBroadcast(new Intent("reply_status").putExtra("replySuccess", false));
        TestSupport.settle();
        assertEquals(activity.getString(R.string.reply_failure), ShadowToast.getTextOfLatestToast());
        assertEquals(before, Rows.entities(activity.adapter));
    }

    @Test
    public void relatedGamesTagsAndTheAuthorLeadToTheirScreens() {
        // Three games are put on 5004 before opening, so the games area becomes a folder that
        // lists them rather than one name.
        post("5004").put("gameIds", new JSONArray(Arrays.asList("2001", "2002", "2006")));
        PostActivity activity = open("1002", "5004");

        FolderView folder = activity.findViewById(R.id.folder_layout);
        folder.performClick();
        Screens.frame();
        ListView games = activity.folderView.findViewById(R.id.folderContentList);
        assertEquals(Arrays.asList("星落之境", "方块农场", "刀锋之舞"), texts(games));
        // Back closes an open folder first and leaves the screen open.
        activity.onBackPressed();
        assertEquals(View.GONE, activity.folderView.getVisibility());
        assertFalse(activity.isFinishing());
        folder.performClick();
        // Picking a game in the folder opens it by id and closes the folder.
        games.getChildAt(1).performClick();
        assertEquals("2002", nextStarted().getStringExtra("id"));
        assertEquals(View.GONE, activity.folderView.getVisibility());

        // Taps link 0 of the tag text; the tag screen gets that tag and the post's game ids, each
        // followed by a comma.
        Screens.tapLink((TextView) activity.findViewById(R.id.tag), 0);
        Intent tag = nextStarted();
        assertEquals(GameTagPostsActivity.class.getName(), tag.getComponent().getClassName());
        assertEquals("吐槽", tag.getStringExtra("tag"));
        assertEquals("2001,2002,2006,", tag.getStringExtra("gameIds"));
        activity.findViewById(R.id.author_name).performClick();
        Intent user = nextStarted();
        assertEquals(UserActivity.class.getName(), user.getComponent().getClassName());
        assertEquals("1004", user.getStringExtra("id"));
    }

    @Test
    public void aSingleGameShowsItsNameAndOpensIt() {
        PostActivity activity = open("1002", "5004");
        // With a single game, 2006, its name shows directly and the same folder click opens that
        // game.
        assertEquals("刀锋之舞", ((TextView) activity.findViewById(R.id.game_name)).getText().toString());
        activity.findViewById(R.id.folder_layout).performClick();
        assertEquals("2006", nextStarted().getStringExtra("id"));
    }

    @Test
    public void aGameAddedByAnEditShowsOnceThePostIsModified() {
        synchronized (server.store()) {
            post("5004").put("gameIds", new JSONArray());
        }
        PostActivity activity = open("1004", "5004");
        // 5004 starts with no games, so the games row is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.games).getVisibility());

        synchronized (server.store()) {
            post("5004").put("gameIds", new JSONArray(Arrays.asList("2006")));
        }
        // post_modify makes the screen load the post again; the game added in the store then
        // shows.
        activity.sendBroadcast(new Intent("post_modify"));
        TestSupport.settle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.games).getVisibility());
        assertEquals("刀锋之舞", ((TextView) activity.findViewById(R.id.game_name)).getText().toString());
    }

    @Test
    public void voteDevoteAndCancelReachTheServerAndTheVotersLine() {
        PostActivity activity = open("1004", "5002");
        View bar = row(activity.listView, 34, "5002");
        assertEquals("阿瑞 1人赞过", ((TextView) bar.findViewById(R.id.vote_persons_view)).getText().toString());

        // A vote by 1004 is added after the existing voter 1001, and the voters line grows to two
        // names.
        bar.findViewById(R.id.post_comment_vote).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.vote).performClick();
        TestSupport.settle();
        assertEquals(Arrays.asList("1001", "1004"), post("5002").getJSONArray("votes"));
        assertEquals("阿瑞，Mia 2人赞过", ((TextView) bar.findViewById(R.id.vote_persons_view)).getText().toString());

        bar.findViewById(R.id.post_comment_vote).performClick();
        // Devote on a voted post adds a devote and takes away that user's vote.
        ShadowDialog.getLatestDialog().findViewById(R.id.devote).performClick();
        TestSupport.settle();
        assertEquals(Arrays.asList("1004"), post("5002").getJSONArray("devotes"));
        assertEquals(Arrays.asList("1001"), post("5002").getJSONArray("votes"));

        bar.findViewById(R.id.post_comment_vote).performClick();
        // A second devote cancels it, leaving devotes empty.
        ShadowDialog.getLatestDialog().findViewById(R.id.devote).performClick();
        TestSupport.settle();
        assertTrue(post("5002").getJSONArray("devotes").isEmpty());

        // Link 0 of the voters line opens the voters list, which is built from the same Intent and
        // then shows the first voter.
        Screens.tapLink((TextView) bar.findViewById(R.id.vote_persons_view), 0);
        Intent voters = nextStarted();
        assertEquals(VotePostUsersActivity.class.getName(), voters.getComponent().getClassName());
        VotePostUsersActivity list = Robolectric.buildActivity(VotePostUsersActivity.class, voters).setup().get();
        TestSupport.settle();
        assertTrue(texts(list.getWindow().getDecorView()).contains("阿瑞"));
    }

    @Test
    public void theShareDialogSendsToEachTarget() {
        PostActivity activity = open("1004", "5002");
        View bar = row(activity.listView, 34, "5002");
        // Six targets are tried but only five log lines are expected; the last one, share_more, is
        // checked through the chooser Intent instead.
        int[] targets = {R.id.share_qq, R.id.share_qzone, R.id.share_weixin, R.id.share_friend, R.id.share_weibo, R.id.share_more};
        for (int target : targets) {
            bar.findViewById(R.id.post_comment_share).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            dialog.findViewById(target).performClick();
            // Each target closes the share dialog.
            assertFalse(dialog.isShowing());
            TestSupport.settle();
        }
        List<String> shared = new java.util.ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.equals("QQ") || item.tag.equals("Weibo") || item.tag.equals("WeChat")) shared.add(item.tag + " " + item.msg);
        }
        assertEquals(shared.toString(), 5, shared.size());
        assertTrue(shared.get(0).startsWith("QQ share 《方块农场》农场布局分享 http://web.example/post/5002 cflag 0"));
        // The second log line differs from the first by its cflag, 1 instead of 0.
        assertTrue(shared.get(1).endsWith("cflag 1"));
        assertEquals("WeChat share scene 0 《方块农场》农场布局分享", shared.get(2));
        assertEquals("WeChat share scene 1 《方块农场》农场布局分享", shared.get(3));
        assertTrue(shared.get(4).contains("分享一篇 小鹿 的文章《农场布局分享》#方块农场#"));
        // "more" hands a text to the system's chooser
        Intent chooser = nextStarted();
        while (!Intent.ACTION_CHOOSER.equals(chooser.getAction())) chooser = nextStarted();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://web.example/post/5002"));
    }

    @Test
    public void reportSendsTheChosenType() {
        PostActivity activity = open("1004", "5002");
        // For a user who is not the author, the post's more menu hides delete and offers report.
        row(activity.listView, 34, "5002").findViewById(R.id.post_comment_more).performClick();
        assertEquals(View.GONE, activity.getWindow().getDecorView().findViewById(R.id.delete_post).getVisibility());
        activity.getWindow().getDecorView().findViewById(R.id.report_post).performClick();
        TestSupport.settle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 of the report list is picked before confirming; the stored report type is that
        // item's label.
        dialog.getListView().performItemClick(dialog.getListView().getChildAt(1), 1, 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.settle();
        assertEquals("5002", server.store().reports.get(0).getString("postId"));
        assertEquals("广告骚扰", server.store().reports.get(0).getString("type"));
        assertEquals(activity.getString(R.string.post_report_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theAuthorEditsAndDeletesThePost() {
        PostActivity activity = open("1001", "5001");
        View bar = row(activity.listView, 34, "5001");
        bar.findViewById(R.id.post_comment_more).performClick();
        View decor = activity.getWindow().getDecorView();
        // As the author, 1001 gets edit and delete but no report.
        assertEquals(View.GONE, decor.findViewById(R.id.report_post).getVisibility());
        decor.findViewById(R.id.edit_post).performClick();
        // Edit starts the composer for result, and the composer built from that Intent shows the
        // post's title.
        ShadowActivity.IntentForResult edit = shadowOf(activity).getNextStartedActivityForResult();
        NewPostActivity composer = Robolectric.buildActivity(NewPostActivity.class, edit.intent).setup().get();
        assertEquals("星落之境新手攻略", ((TextView) composer.findViewById(R.id.title)).getText().toString());

        bar.findViewById(R.id.post_comment_more).performClick();
        decor.findViewById(R.id.delete_post).performClick();
        // Confirming removes 5001 and 5103 from the store, and the screen finishes.
        byText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定").performClick();
        TestSupport.settle();
        assertFalse(server.store().posts.containsKey("5001"));
        assertFalse(server.store().posts.containsKey("5103"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void replyRowsLeadToTheReplyScreen() {
        // Three more tiny replies, 7100 to 7102, under floor 5101 from user 1003, numbered 3 to 5,
        // so with 5103 and 5104 the floor has five.
        for (int i = 0; i < 3; i++) {
            server.store().posts.put("710" + i, new JSONObject().fluentPut("id", "710" + i).fluentPut("parentId", "5101")
                    .fluentPut("userId", "1003").fluentPut("content", "楼中楼" + i).fluentPut("number", 3 + i)
                    .fluentPut("createTime", 1716050000000L + i));
        }
        PostActivity activity = open("1003", "5001");
        Screens.scrollToEnd(activity.listView);
        // three tiny replies are shown, the other two are behind "more comments"
        assertEquals(Arrays.asList("11:5101", "18:5103", "18:5104", "18:7100", "35:5101", "12:5102"),
                Rows.entities(activity.adapter).subList(4, 10));
        View more = row(activity.listView, 35, "5101");
        assertEquals("查看全部5条评论", texts(more).get(0));
        more.performClick();
        assertEquals("5101", nextStarted().getStringExtra("id"));

        // Replying to tiny reply 5103 targets floor 5101 and carries that reply's author as
        // commentNickName and commentId.
        row(activity.listView, 18, "5103").findViewById(R.id.reply_comment).performClick();
        Intent tiny = nextStarted();
        assertEquals("5101", tiny.getStringExtra("id"));
        assertEquals("阿瑞", tiny.getStringExtra("commentNickName"));
        assertEquals("1001", tiny.getStringExtra("commentId"));

        View floor = row(activity.listView, 11, "5101");
        // The floor's comment button opens a reply to 5101, and its vote button votes on 5101 the
        // same way a post's does.
        floor.findViewById(R.id.post_comment_comment).performClick();
        Intent comment = nextStarted();
        assertEquals("5101", comment.getStringExtra("id"));
        assertTrue(comment.getBooleanExtra("reply", false));
        floor.findViewById(R.id.post_comment_vote).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.vote).performClick();
        TestSupport.settle();
        assertEquals(Arrays.asList("1001", "1003"), post("5101").getJSONArray("votes"));
        assertEquals("阿瑞，老K 2人赞过", ((TextView) floor.findViewById(R.id.vote_persons_view)).getText().toString());
    }

    @Test
    public void myReplyFloorCanBeDeletedAndOthersReported() {
        PostActivity activity = open("1003", "5001");
        Screens.scrollToEnd(activity.listView);
        View decor = activity.getWindow().getDecorView();
        row(activity.listView, 11, "5101").findViewById(R.id.post_comment_more).performClick();
        // The report on floor 5101 needs only the dialog's confirm, and it is stored against 5101.
        decor.findViewById(R.id.report_reply).performClick();
        TestSupport.settle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.settle();
        assertEquals("5101", server.store().reports.get(0).getString("postId"));

        row(activity.listView, 12, "5102").findViewById(R.id.post_comment_more).performClick();
        // The menu is taken as the decor's last child, the overlay just opened, so the ids resolve
        // in it rather than in the menu opened earlier for 5101.
        ViewGroup overlays = (ViewGroup) decor;
        View menu = overlays.getChildAt(overlays.getChildCount() - 1);
        assertEquals(View.GONE, menu.findViewById(R.id.report_reply).getVisibility());
        menu.findViewById(R.id.delete_reply).performClick();
        byText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定").performClick();
        TestSupport.settle();
        assertFalse(server.store().posts.containsKey("5102"));
        // After deleting 5102 its row is gone and the other rows stay in order.
        assertEquals(Arrays.asList("20", "20", "20", "34:5001", "11:5101", "18:5103", "18:5104"), Rows.entities(activity.adapter));
    }

    @Test
    public void theFirstReadGuideShowsOnceAndIsReported() {
        // Opened as 1002, the screen shows the guide, and readPost is recorded in that user's
        // jobs.
        PostActivity activity = open("1002", "5004");
        Screens.after(300); // the job is asked for 200 ms after the screen shows
        Screens.after(300); // and the guide comes 200 ms after the answer
        assertNotNull(byText(activity.getWindow().getDecorView(), "我知道了"));
        assertTrue(server.store().users.get("1002").getJSONArray("jobs").contains("readPost"));

        // Opened again as 1001, with the same two waits, no guide appears.
        PostActivity again = open("1001", "5004");
        Screens.after(300);
        Screens.after(300);
        assertNull(byText(again.getWindow().getDecorView(), "我知道了"));
    }
}
