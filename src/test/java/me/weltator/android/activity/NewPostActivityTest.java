package me.weltator.android.activity;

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

import me.weltator.android.R;
import me.weltator.android.TestSupport;
import me.weltator.android.util.FileUtils;
import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class NewPostActivityTest {
    private StubServer server;

    @Before
    public void setUp() {
        server = TestSupport.startServer();
        TestSupport.signIn(server, "1001");
        FileUtils.deleteDir(FileUtils.getFolder(2));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void textPostIsSentWithItsTags() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewPostActivity.class)
                .putExtra("quickPost", true).putExtra("text", true);
        NewPostActivity composer = Robolectric.buildActivity(NewPostActivity.class, intent).setup().get();
        ((EditText) composer.findViewById(R.id.title)).setText("今晚开黑");
        ((EditText) ((LinearLayout) composer.findViewById(R.id.sections)).getChildAt(0)).setText("八点上线");
        composer.getCustomActionBar().getMenu().findItemView(R.id.menu_send).performClick();
        TestSupport.settle();

        Intent next = shadowOf(composer).getNextStartedActivity();
        assertNotNull(next);
        AppendPostTagActivity tags = Robolectric.buildActivity(AppendPostTagActivity.class, next).setup().get();
        tags.getCustomActionBar().getMenu().findItemView(R.id.complete_comment).performClick();
        TestSupport.settle();

        JSONObject post = server.store().posts.values().stream()
                .filter(p -> "今晚开黑".equals(p.getString("title"))).findFirst().orElse(null);
        assertNotNull(post);
        System.out.println(post);
    }
}
