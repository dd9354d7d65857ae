package me.weltator.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import me.weltator.android.TestSupport;
import stub.server.StubServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class I10ScratchTest {
    StubServer server;

    @After
    public void stop() { if (server != null) server.stop(); }

    static void dump(View v, String ind) {
        if (v.getVisibility() != View.VISIBLE) return;
        String t = v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : "";
        String id = "";
        try { id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : ""; } catch (Exception e) {}
        System.out.println(ind + v.getClass().getSimpleName() + " " + id + t + " " + v.getWidth() + "x" + v.getHeight());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + "  ");
    }

    @Test
    public void run() {
        server = TestSupport.startServer();
        TestSupport.signIn(server, System.getProperty("me", "1001"));
        String screen = System.getProperty("screen", "UserActivity");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), classOf(screen));
        for (String pair : System.getProperty("extras", "id=1002").split(",")) {
            if (pair.contains("=")) intent.putExtra(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        Activity a = Robolectric.buildActivity(classOf(screen), intent).setup().get();
        a.onWindowFocusChanged(true);
        TestSupport.settle();
        for (String act : System.getProperty("actions", "").split(";")) {
            if (act.isEmpty()) continue;
            System.out.println("> " + act);
            String arg = act.substring(act.indexOf(':') + 1);
            if (act.startsWith("tap:")) {
                int id = a.getResources().getIdentifier(arg, "id", a.getPackageName());
                View v = a.findViewById(id);
                v.performClick();
            } else if (act.startsWith("scroll:")) {
                android.widget.ListView lv = listIn(a.getWindow().getDecorView());
                lv.setSelection(lv.getCount() - 1);
            } else if (act.startsWith("bc:")) {
                a.sendBroadcast(new Intent(arg));
            } else if (act.startsWith("item:")) {
                String[] p = arg.split("@");
                java.util.List<android.widget.ListView> ls = new java.util.ArrayList<>();
                lists(a.getWindow().getDecorView(), ls);
                android.widget.ListView lv = ls.get(p[0].equals("x") ? 0 : Integer.parseInt(p[0]));
                int pos = Integer.parseInt(p[1]);
                View child = lv.getChildAt(pos - lv.getFirstVisiblePosition());
                lv.performItemClick(child, pos, lv.getItemIdAtPosition(pos));
            }
            TestSupport.settle();
            Intent n = shadowOf(a).getNextStartedActivity();
            if (n != null) System.out.println("STARTED " + n + " " + n.getExtras());
        }
        dump(a.getWindow().getDecorView(), "");
        try {
            View root = a.getWindow().getDecorView().getRootView();
            android.graphics.Bitmap bm = android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
            bm.eraseColor(android.graphics.Color.WHITE);
            root.draw(new android.graphics.Canvas(bm));
            try (java.io.FileOutputStream o = new java.io.FileOutputStream("/tmp/build/i10s.png")) { bm.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, o); }
        } catch (Exception e) { e.printStackTrace(); }
        Intent next = shadowOf(a).getNextStartedActivity();
        System.out.println("NEXT " + next);
    }

    static void lists(View v, java.util.List<android.widget.ListView> out) {
        if (v instanceof android.widget.ListView && v.isShown()) out.add((android.widget.ListView) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) lists(((ViewGroup) v).getChildAt(i), out);
    }

    static android.widget.ListView listIn(View v) {
        if (v instanceof android.widget.ListView && v.isShown()) return (android.widget.ListView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            android.widget.ListView l = listIn(((ViewGroup) v).getChildAt(i));
            if (l != null) return l;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    static Class<? extends Activity> classOf(String s) {
        try { return (Class<? extends Activity>) Class.forName("me.weltator.android.activity." + s); } catch (Exception e) { throw new RuntimeException(e); }
    }
}
