package me.weltator.android.activity;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import me.weltator.android.TestSupport;
import me.weltator.android.framework.BaseListFragment;
import me.weltator.android.framework.Entity;
import stub.server.StubServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class I5ExploreTest {
    private StubServer server;

    @Before
    public void setUp() {
        server = TestSupport.startServer();
        TestSupport.signIn(server, System.getProperty("uid", "1001"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static void texts(View v, String indent, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append(indent).append(v.getResources().getResourceEntryName(v.getId() == -1 ? android.R.id.empty : v.getId())).append(": ").append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), indent + " ", out);
        }
    }

    @Test
    public void explore() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        TestSupport.settle();
        for (Intent i; (i = shadowOf(home).getNextStartedActivity()) != null; ) System.out.println("STARTED " + i + " " + i.getExtras());
        int tab = Integer.getInteger("tab", 0);
        home.setCurrentPage(tab, false);
        TestSupport.settle();
        BaseListFragment<?> f = null;
        for (android.support.v4.app.Fragment x : home.getSupportFragmentManager().getFragments()) System.out.println("FRAG " + x);
        f = (BaseListFragment<?>) home.getSupportFragmentManager().getFragments().get(tab);
        for (Entity e : f.adapter.entities) System.out.println("ENTITY " + e.getEntityType() + " " + e.getClass().getSimpleName() + " " + e.id);
        ListView lv = f.listView;
        System.out.println("LIST first=" + lv.getFirstVisiblePosition() + " last=" + lv.getLastVisiblePosition() + " children=" + lv.getChildCount() + " h=" + lv.getHeight());
        for (int i = 0; i < lv.getChildCount(); i++) {
            StringBuilder sb = new StringBuilder();
            texts(lv.getChildAt(i), "  ", sb);
            int[] loc = new int[2];
            lv.getChildAt(i).getLocationOnScreen(loc);
            System.out.println("ROW " + i + " y=" + loc[1] + "\n" + sb);
        }
    }
}
