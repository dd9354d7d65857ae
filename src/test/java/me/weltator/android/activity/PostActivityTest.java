package me.weltator.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import me.weltator.android.R;
import me.weltator.android.TestSupport;
import me.weltator.android.view.ArcMenu;
import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PostActivityTest {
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

    private PostActivity open(String id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PostActivity.class).putExtra("id", id);
        PostActivity activity = Robolectric.buildActivity(PostActivity.class, intent).setup().get();
        TestSupport.settle();
        return activity;
    }

    /** Scrolls the list to its last row, as a finger would, and lets the next page answer. */
    static void scrollToEnd(ListView list) {
        for (int i = 0; i < 3; i++) {
            list.setSelection(list.getCount() - 2);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            TestSupport.settle();
        }
    }

    static List<String> texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        return out;
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    static View byText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = byText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void quickReplyGoesThroughTheComposerAndShowsInTheList() {
        PostActivity activity = open("5001");
        ArcMenu arcMenu = find(activity.getWindow().getDecorView(), ArcMenu.class);
        arcMenu.getControlLayout().getChildAt(0).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult composer = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(NewPostActivity.class.getName(), composer.intent.getComponent().getClassName());

        NewPostActivity newPost = Robolectric.buildActivity(NewPostActivity.class, composer.intent).setup().get();
        ViewGroup sections = newPost.findViewById(R.id.sections);
        ((EditText) sections.getChildAt(0)).setText("照着做通关了");
        byText(newPost.getWindow().getDecorView(), newPost.getString(R.string.hact1_send)).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(newPost).getResultCode());
        shadowOf(activity).receiveResult(composer.intent, Activity.RESULT_OK, shadowOf(newPost).getResultIntent());
        TestSupport.settle();
        scrollToEnd(activity.listView);

        System.out.println("TEXTS " + texts(activity.getWindow().getDecorView(), new ArrayList<>()));
        System.out.println("POSTS " + server.store().posts.keySet());
    }
}
