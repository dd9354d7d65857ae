/*
 * Follows a new post through the step where games and text tags are attached and sharing targets
 * are chosen, and also checks the game and tag pickers on their own. composeAndSend fills in and
 * sends the first step, and openNext takes the screen that step starts. Pickers are opened the
 * same way, and their results are handed back with returnResult, so each screen sees what the
 * previous one chose. PostingScreens.reset() runs before every test, and postTitled finds the sent
 * post in the server's store by its title. Recent games and tags persist from one picker to the
 * next within a test, which the recent-item tests rely on.
 */
package me.weltator.android.activity;

import android.content.Intent;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import me.weltator.android.R;
import me.weltator.android.TestSupport;
import me.weltator.android.storage.UserPrefs;
import stub.server.StubServer;

import static me.weltator.android.activity.PostingScreens.composeAndSend;
import static stub.device.Screens.findText;
import static stub.device.Screens.openNext;
import static stub.device.Screens.returnResult;
import static stub.device.Screens.tap;
import static stub.device.Screens.tapMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AppendPostTagActivityTest {
    private StubServer server;

    @Before
    public void setUp() {
        server = TestSupport.startServer();
        TestSupport.signIn(server, "1001");
        PostingScreens.reset();
    }

    @After
    public void tearDown() {
        server.stop();
    }


    @Test
    public void gamesAndTagsPickedGoWithThePost() {
        // The text extra marks a text post; the title passed here is what postTitled looks up at
        // the end.
        AppendPostTagActivity info = openNext(composeAndSend(new Intent().putExtra("text", true), "周末攻略", "浮空岛怎么上"),
                AppendPostTagActivity.class);

        tap(info.findViewById(R.id.games_editor));
        AddGameTagToPostActivity games = openNext(info, AddGameTagToPostActivity.class);
        // Typing part of the name and settling lets the search answer, so the full game name can
        // be tapped in the results.
        games.gameEditText.append("星落");
        TestSupport.settle();
        tap(findText(games, "星落之境"));
        tapMenu(games, R.id.complete_comment);
        // Delivers the picker's result to the info screen as if the picker had closed.
        returnResult(info, games);

        tap(info.findViewById(R.id.txt_content_tag_select));
        AddTextTagToPostActivity tags = openNext(info, AddTextTagToPostActivity.class);
        tags.tagEditText.append("攻略");
        // Appending a space after the word ends it as a tag, the way a user would type it.
        tags.tagEditText.append(" ");
        tapMenu(tags, R.id.complete_comment);
        TestSupport.settle();
        returnResult(info, tags);

        // Sending from the info screen finishes it; the post is expected to carry game 2001 for
        // the chosen game and the single typed tag.
        tapMenu(info, R.id.complete_comment);
        TestSupport.settle();
        assertTrue(info.isFinishing());
        JSONObject post = PostingScreens.postTitled(server, "周末攻略");
        assertNotNull(post);
        assertEquals(List.of("2001"), post.getJSONArray("gameIds"));
        assertEquals(List.of("攻略"), post.getJSONArray("tags"));
    }

    private static AddTextTagToPostActivity openTagPicker() {
        return Robolectric.buildActivity(AddTextTagToPostActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AddTextTagToPostActivity.class)).setup().get();
    }

    @Test
    public void aBlockedTagKeepsThePickerOpenAndTheEleventhTagIsRefused() {
        // Opened on its own rather than from a post, since only the picker's own checks are tested
        // here.
        AddTextTagToPostActivity tags = openTagPicker();
        tags.tagEditText.append("外挂");
        tags.tagEditText.append(" ");
        // Confirming with a blocked word shows the blocked-tag toast naming that word, and the
        // picker stays open.
        tapMenu(tags, R.id.complete_comment);
        TestSupport.settle();
        assertEquals(tags.getString(R.string.ilegal_tag_toast, "外挂"), ShadowToast.getTextOfLatestToast());
        assertFalse(tags.isFinishing());

        tags = openTagPicker();
        // Eleven tags are typed: the tenth reaches the limit and the eleventh is refused with the
        // limit toast, so 10 tags remain.
        for (int i = 1; i <= 11; i++) {
            tags.tagEditText.append("标签" + i);
            tags.tagEditText.append(" ");
        }
        assertEquals("文本标签数已达到上限", ShadowToast.getTextOfLatestToast());
        assertEquals(10, tags.tagEditText.getTags().size());
    }

    @Test
    public void aBlockedTagDeletedLetsTheOtherTagsGo() {
        AddTextTagToPostActivity tags = openTagPicker();
        tags.tagEditText.append("剧情");
        tags.tagEditText.append(" ");
        tags.tagEditText.append("外挂");
        // The blocked word is typed without a trailing space, yet confirming is still refused and
        // the picker stays open.
        tapMenu(tags, R.id.complete_comment);
        TestSupport.settle();
        assertFalse(tags.isFinishing());
        // delete(end - 2, end - 1) removes the first character of the two-character blocked word,
        // leaving one character; the confirm then succeeds and only the earlier tag comes back.
        int end = tags.tagEditText.length();
        tags.tagEditText.getText().delete(end - 2, end - 1);
        tapMenu(tags, R.id.complete_comment);
        TestSupport.settle();
        assertEquals(List.of("剧情"), shadowOf(tags).getResultIntent().getStringArrayListExtra("tags"));
    }

    @Test
    public void pickedGamesAndTagsComeBackAsRecentOnesAndTypedTagsAreSuggested() {
        AddGameTagToPostActivity games = Robolectric.buildActivity(AddGameTagToPostActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AddGameTagToPostActivity.class)).setup().get();
        games.gameEditText.append("星落");
        TestSupport.settle();
        tap(findText(games, "星落之境"));
        tapMenu(games, R.id.complete_comment);
        AddTextTagToPostActivity tags = openTagPicker();
        tags.tagEditText.append("剧情");
        TestSupport.settle();
        // Typing part of a tag and settling brings up a suggestion, which is tapped instead of
        // ending the word with a space.
        tap(findText(tags, "剧情"));
        tapMenu(tags, R.id.complete_comment);
        TestSupport.settle();
        assertEquals(List.of("剧情"), shadowOf(tags).getResultIntent().getStringArrayListExtra("tags"));

        // A fresh picker lists the game confirmed above among the recent ones, so it can be chosen
        // without typing.
        games = Robolectric.buildActivity(AddGameTagToPostActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AddGameTagToPostActivity.class)).setup().get();
        TestSupport.settle();
        tap(findText(games.recentLayout, "星落之境"));
        TestSupport.settle();
        tapMenu(games, R.id.complete_comment);
        // getPendingGames is static, so it still holds the choice after this picker confirms; the
        // recent game kept its id, 2001.
        assertEquals("2001", AddGameTagToPostActivity.getPendingGames().get(0).id);
        tags = openTagPicker();
        TestSupport.settle();
        tap(findText(tags.recentTagLayout, "剧情"));
        tapMenu(tags, R.id.complete_comment);
        TestSupport.settle();
        assertEquals(List.of("剧情"), shadowOf(tags).getResultIntent().getStringArrayListExtra("tags"));
    }

    @Test
    public void aTagUsedAgainComesFirstAmongTheRecentOnes() {
        // Three pickers are confirmed in turn, with the first tag used twice; its latest use
        // should put it first among the recent tags.
        for (String tag : new String[]{"剧情", "画面", "剧情"}) {
            AddTextTagToPostActivity picker = openTagPicker();
            picker.tagEditText.append(tag);
            picker.tagEditText.append(" ");
            tapMenu(picker, R.id.complete_comment);
            TestSupport.settle();
        }
        AddTextTagToPostActivity tags = openTagPicker();
        TestSupport.settle();
        // Child 0 of the recent layout is the first recent tag shown.
        assertEquals("剧情", ((TextView) tags.recentTagLayout.getChildAt(0).findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void aPostSharedToWeiboAndTheWeChatTimelineGoesToBoth() {
        // Marks Weibo as bound in the stored prefs before the screen opens; the log is cleared so
        // that entry 0 under the WeChat tag belongs to this share.
        UserPrefs.setBindWeibo(RuntimeEnvironment.getApplication(), true);
        ShadowLog.clear();
        AppendPostTagActivity info = openNext(composeAndSend(new Intent().putExtra("text", true), "分享一下", "好玩"),
                AppendPostTagActivity.class);
        tap(info.findViewById(R.id.sync_weibo));
        tap(info.findViewById(R.id.sync_weixin));
        tapMenu(info, R.id.complete_comment);
        TestSupport.settle();

        assertEquals("weibo", PostingScreens.postTitled(server, "分享一下").getString("sharedTo"));
        // The WeChat share is started from the application context, so it is read from the
        // application's shadow rather than from the screen's.
        Intent wechat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("me.weltator.android.wxapi.WXEntryActivity", wechat.getComponent().getClassName());
        // The logged share line starts with scene 1, the scene chosen for the timeline, followed
        // by the post's title.
        assertTrue(ShadowLog.getLogsForTag("WeChat").get(0).msg.startsWith("share scene 1 分享一下"));
    }
}
