package me.weltator.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;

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

import java.util.List;

import me.weltator.android.R;
import me.weltator.android.TestSupport;
import me.weltator.android.util.FileUtils;
import stub.server.StubServer;

import static me.weltator.android.activity.PostingScreens.findText;
import static me.weltator.android.activity.PostingScreens.tap;
import static me.weltator.android.activity.PostingScreens.tapMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AppendPostTagActivityTest {
    private StubServer server;

    @Before
    public void setUp() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        server = TestSupport.startServer();
        TestSupport.signIn(server, "1001");
        FileUtils.deleteDir(FileUtils.getFolder(2));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Writes a post in the composer and sends it on to the post info screen. */
    private AppendPostTagActivity composeAndSend(String title, String text) {
        NewPostActivity composer = Robolectric.buildActivity(NewPostActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NewPostActivity.class).putExtra("text", true)).setup().get();
        ((EditText) composer.findViewById(R.id.title)).setText(title);
        ((EditText) ((LinearLayout) composer.findViewById(R.id.sections)).getChildAt(0)).setText(text);
        tapMenu(composer, R.id.menu_send);
        TestSupport.settle();
        return Robolectric.buildActivity(AppendPostTagActivity.class, shadowOf(composer).getNextStartedActivity()).setup().get();
    }

    /** Hands a picker's result back to the screen that opened it. */
    private static void returnResult(Activity caller, Activity picker) {
        ShadowActivity.IntentForResult opened = shadowOf(caller).getNextStartedActivityForResult();
        shadowOf(caller).receiveResult(opened.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    @Test
    public void gamesAndTagsPickedGoWithThePost() {
        AppendPostTagActivity info = composeAndSend("周末攻略", "浮空岛怎么上");

        tap(info.findViewById(R.id.games_editor));
        AddGameTagToPostActivity games = Robolectric.buildActivity(AddGameTagToPostActivity.class,
                shadowOf(info).peekNextStartedActivity()).setup().get();
        games.gameEditText.append("星落");
        TestSupport.settle();
        PostingScreens.drawFrame();
        System.out.println("DBG h " + games.listView.getHeight() + " rh " + games.refreshListView.getHeight() + " sv " + games.tagScrollView.getVisibility() + " decor " + games.getWindow().getDecorView().getHeight() + " lr " + games.listView.isLayoutRequested());
        System.out.println("DBG list " + games.listView.getCount() + " adapter " + games.adapter.getCount() + " vis " + games.refreshListView.getVisibility() + " lvchildren " + games.listView.getChildCount());
        tap(findText(games, "星落之境"));
        tapMenu(games, R.id.complete_comment);
        returnResult(info, games);

        tap(info.findViewById(R.id.txt_content_tag_select));
        AddTextTagToPostActivity tags = Robolectric.buildActivity(AddTextTagToPostActivity.class,
                shadowOf(info).peekNextStartedActivity()).setup().get();
        tags.tagEditText.append("攻略");
        tags.tagEditText.append(" ");
        tapMenu(tags, R.id.complete_comment);
        TestSupport.settle();
        returnResult(info, tags);

        tapMenu(info, R.id.complete_comment);
        TestSupport.settle();
        assertTrue(info.isFinishing());
        JSONObject post = server.store().posts.values().stream()
                .filter(p -> "周末攻略".equals(p.getString("title"))).findFirst().orElse(null);
        assertNotNull(post);
        assertEquals(List.of("2001"), post.getJSONArray("gameIds"));
        assertEquals(List.of("攻略"), post.getJSONArray("tags"));
    }
}
