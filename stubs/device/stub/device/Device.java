package stub.device;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import android.support.v4.view.ViewPager;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import me.weltator.android.framework.BaseActivity;

import stub.server.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part of the program's start: Robolectric hosts the app as a phone would (a
 * phone-sized screen). It starts the backend stand-in, opens the launcher (or -Dscreen, for the
 * user -Dstub.weibo.uid signed in through the launcher, with -Dextras and -Ddata), plays -Dactions
 * (see the README), keeps every opened screen on a stack, hands a closing screen's result to the
 * one below and shows that one again, prints toasts, then prints the text on the screen (and of a
 * dialog) and writes a PNG of both to -Dout; at the end the phone stops the app's services.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Device {
    /** An opened screen: its controller, the intent that opened it, whether the one below asked for its result. */
    private static final class Shown {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final boolean forResult;
        boolean resumed = true;

        Shown(ActivityController<? extends Activity> controller, Intent intent, boolean forResult) {
            this.controller = controller;
            this.intent = intent;
            this.forResult = forResult;
        }
    }

    private Activity current;
    private final Deque<Shown> screens = new ArrayDeque<>();
    private final List<Intent> askedForResult = new ArrayList<>();

    @Test
    public void run() throws Exception {
        StubServer server = StubServer.start(Integer.getInteger("port", 0));
        System.setProperty("service.url", server.baseUrl());
        try {
            Phone.setUp();
            String screen = System.getProperty("screen");
            if (screen != null && System.getProperty("stub.weibo.uid") != null) {
                // signed in as the launcher does it, then the screen asked for opens alone
                open(new Intent(RuntimeEnvironment.getApplication(), Class.forName("me.weltator.android.activity.LauncherActivity")));
                act("tap:weibo");
                while (!screens.isEmpty()) {
                    close(screens.pop());
                }
                while (Screens.nextStarted() != null) {
                    // screens the sign-in opened, closed with it
                }
            }
            Intent intent = new Intent(RuntimeEnvironment.getApplication(),
                    Class.forName(screen != null ? screen : "me.weltator.android.activity.LauncherActivity"));
            putExtras(intent, System.getProperty("extras", ""));
            if (System.getProperty("data") != null) {
                intent.setData(Uri.parse(System.getProperty("data")));
            }
            open(intent);
            for (String action : System.getProperty("actions", "").split(";")) {
                if (!action.trim().isEmpty()) {
                    act(action.stripLeading());
                }
            }
        } finally {
            if (current != null) {
                print();
            }
            Phone.tearDown();
            server.stop();
        }
    }

    /**
     * Extras "key=value,key:type=value": a type of int, long, boolean or list (a string list,
     * items split by '|'), else a string; a comma starts the next extra only where "key=" follows it.
     */
    private static void putExtras(Intent intent, String extras) {
        for (String pair : extras.split(",(?=[\\w.]+(:\\w+)?=)")) {
            if (!pair.contains("=")) {
                continue;
            }
            String key = pair.substring(0, pair.indexOf('='));
            String value = pair.substring(pair.indexOf('=') + 1);
            String type = key.contains(":") ? key.substring(key.indexOf(':') + 1) : "string";
            key = key.contains(":") ? key.substring(0, key.indexOf(':')) : key;
            switch (type) {
                case "int": intent.putExtra(key, Integer.parseInt(value)); break;
                case "long": intent.putExtra(key, Long.parseLong(value)); break;
                case "boolean": intent.putExtra(key, Boolean.parseBoolean(value)); break;
                case "list": intent.putStringArrayListExtra(key, new ArrayList<>(Arrays.asList(value.split("\\|")))); break;
                default: intent.putExtra(key, value); break;
            }
        }
    }

    private void print() throws Exception {
        System.out.println("== Screen: " + current.getClass().getName());
        for (String text : Screens.texts(current.getWindow().getDecorView(), true)) {
            System.out.println(text);
        }
        View root = current.getWindow().getDecorView().getRootView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = shownDialog();
        if (dialog != null) {
            System.out.println("== Dialog:");
            View box = dialog.getWindow().getDecorView();
            for (String text : Screens.texts(box, true)) {
                System.out.println(text);
            }
            canvas.drawColor(0x99000000);
            canvas.translate((bitmap.getWidth() - box.getWidth()) / 2f, (bitmap.getHeight() - box.getHeight()) / 2f);
            box.draw(canvas);
        }
        String out = System.getProperty("out", "target/screen.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("== PNG: " + out);
    }

    private Dialog shownDialog() {
        return Screens.dialog(current);
    }

    /** Opens the screen on top of the others (alone when the intent clears the task). */
    private void open(Intent intent) throws ClassNotFoundException {
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!screens.isEmpty()) {
                close(screens.pop());
            }
        } else if (!screens.isEmpty() && screens.peek().controller.get().isFinishing()) {
            System.out.println("== Finishing: " + screens.peek().controller.get().getClass().getSimpleName());
            close(screens.pop());
        } else if (!screens.isEmpty()) {
            screens.peek().controller.pause().stop();
            screens.peek().resumed = false;
        }
        boolean forResult = askedForResult.remove(intent);
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup().windowFocusChanged(true);
        screens.push(new Shown(controller, intent, forResult));
        current = controller.get();
        settle();
    }

    private static void close(Shown shown) {
        if (shown.resumed) {
            shown.controller.pause().stop();
        }
        shown.controller.destroy();
    }

    /**
     * Lets time pass (see {@link Screens#settle(Activity)}; the phone prints toasts), then follows the
     * screen the app started (or hands an outside app's answer back), or, when the shown screen
     * finishes, hands its result to the one below and shows that one again.
     */
    private void settle() throws ClassNotFoundException {
        Screens.settle(current);
        for (ShadowActivity.IntentForResult asked; (asked = shadowOf(current).getNextStartedActivityForResult()) != null; ) {
            askedForResult.add(asked.intent);
        }
        Intent next = Screens.nextStarted();
        if (next != null && next.getComponent() == null) {
            Instrumentation.ActivityResult answer = Phone.answer(next);
            askedForResult.remove(next);
            if (answer != null) {
                shadowOf(current).receiveResult(next, answer.getResultCode(), answer.getResultData());
            } else if (!Phone.inFront()) {
                System.out.println("-> (no app takes " + next + ")");
            }
            settle();
        } else if (next != null) {
            System.out.println("-> " + next.getComponent().getShortClassName());
            open(next);
        } else if (current.isFinishing() && screens.size() > 1) {
            Shown top = screens.pop();
            System.out.println("== Finishing: " + current.getClass().getSimpleName());
            top.controller.pause();
            top.resumed = false;
            while (screens.size() > 1 && screens.peek().controller.get().isFinishing()) {
                close(screens.pop());
            }
            Shown below = screens.peek();
            current = below.controller.get();
            if (top.forResult) {
                shadowOf(current).receiveResult(top.intent, shadowOf(top.controller.get()).getResultCode(),
                        shadowOf(top.controller.get()).getResultIntent());
            }
            below.controller.restart().resume().windowFocusChanged(true);
            below.resumed = true;
            top.controller.stop().destroy();
            System.out.println("<- " + current.getClass().getSimpleName());
            settle();
        } else if (current.isFinishing()) {
            System.out.println("== Finishing: " + current.getClass().getSimpleName());
        }
    }

    private void act(String action) throws ClassNotFoundException {
        System.out.println("> " + action);
        if (Phone.act(action, current)) {
            // the phone's part played it
        } else if (action.trim().equals("back")) {
            current.onBackPressed();
        } else if (action.startsWith("menu:")) {
            if (current instanceof BaseActivity) {
                tap(((BaseActivity) current).getCustomActionBar().getMenu().findItemView(id(action.substring(5).trim())));
            } else {
                shadowOf(current).clickMenuItem(id(action.substring(5).trim()));
            }
        } else if (action.startsWith("type:")) {
            String[] parts = action.substring(5).split("=", 2);
            EditText box = (EditText) find(parts[0].trim(), true);
            if (box == null) {
                throw new IllegalStateException("no text box: " + parts[0]);
            }
            box.requestFocus();
            box.setSelection(box.length());
            // as a keyboard types: one character at a time at the cursor, after what the box holds
            parts[1].codePoints().forEach(c -> box.getText().replace(box.getSelectionStart(), box.getSelectionEnd(),
                    new String(Character.toChars(c))));
        } else if (action.startsWith("clear:")) {
            EditText box = (EditText) find(action.substring(6).trim(), true);
            if (box == null) {
                throw new IllegalStateException("no text box: " + action.substring(6));
            }
            box.requestFocus();
            box.getText().clear();
        } else if (!action.contains(":")) {
            throw new IllegalArgumentException("unknown action: " + action);
        } else {
            String verb = action.substring(0, action.indexOf(':'));
            String target = action.substring(action.indexOf(':') + 1).trim();
            if (verb.equals("tap") && target.matches("\\d+,\\d+") || verb.equals("drag") && target.matches("\\d+,\\d+-\\d+,\\d+")) {
                // a finger on that point of the screen (dp from its top left), on whatever is drawn
                // there, lifted there or after moving to the second point
                float dp = current.getResources().getDisplayMetrics().density;
                String[] xy = target.split("[,-]");
                finger(Integer.parseInt(xy[0]) * dp, Integer.parseInt(xy[1]) * dp,
                        Integer.parseInt(xy[xy.length - 2]) * dp, Integer.parseInt(xy[xy.length - 1]) * dp);
                settle();
                return;
            }
            if (verb.equals("tap") && find(target, false) == null && tapLink(target)) {
                settle();
                return;
            }
            View view = target.isEmpty() ? current.getWindow().getDecorView() : find(target, false);
            if (view == null) {
                throw new IllegalStateException("nothing to " + verb + ": " + target);
            }
            switch (verb) {
                case "tap": tap(view); break;
                case "hold": Screens.longTap(view); break;
                case "swipe": {
                    ViewPager pager = around(view, ViewPager.class);
                    pager.setCurrentItem(pager.getCurrentItem() + 1, true);
                    break;
                }
                case "scroll": Screens.scrollToEnd(around(view, AdapterView.class)); break;
                case "refresh": pull(around(view, PullToRefreshBase.class)); break;
                default: throw new IllegalArgumentException("unknown action: " + action);
            }
        }
        settle();
    }

    /** A finger on the screen at x, y (pixels), lifted at x2, y2: the window on top (a dialog's, in the middle) takes it. */
    private void finger(float x, float y, float x2, float y2) {
        View root = current.getWindow().getDecorView();
        Dialog dialog = shownDialog();
        float dx = 0;
        float dy = 0;
        if (dialog != null) {
            View box = dialog.getWindow().getDecorView();
            dx = (root.getWidth() - box.getWidth()) / 2f;
            dy = (root.getHeight() - box.getHeight()) / 2f;
            root = box;
        }
        Screens.touch(root, x - dx, y - dy, x2 - dx, y2 - dy);
    }

    /**
     * Taps the view as a finger at its middle: when something on top there takes touches (a view
     * drawn over it, a dialog over the screen), the touch goes to what is on top.
     */
    private void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        Dialog dialog = shownDialog();
        boolean underDialog = dialog != null && view.getRootView() != dialog.getWindow().getDecorView();
        boolean covered = underDialog;
        for (View up = view; !covered && up.getParent() instanceof ViewGroup; up = (View) up.getParent()) {
            ViewGroup parent = (ViewGroup) up.getParent();
            for (int i = parent.indexOfChild(up) + 1; i < parent.getChildCount() && !covered; i++) {
                covered = takesTouch(parent.getChildAt(i), x, y);
            }
        }
        if (underDialog) {
            finger(x, y, x, y);
        } else if (covered) {
            Screens.touch(view.getRootView(), x, y, x, y);
        } else {
            Screens.tap(view);
        }
    }

    /** Whether the view, or one under it, at x, y of the window takes a finger's touch there. */
    private static boolean takesTouch(View view, float x, float y) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        if (view.getVisibility() != View.VISIBLE || x < at[0] || x >= at[0] + view.getWidth() || y < at[1] || y >= at[1] + view.getHeight()) {
            return false;
        }
        try {
            if (view.isClickable() || view.isLongClickable() || Screens.touchListened(view)
                    || view.getClass().getMethod("onTouchEvent", MotionEvent.class).getDeclaringClass() != View.class) {
                return true;
            }
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (takesTouch(((ViewGroup) view).getChildAt(i), x, y)) {
                return true;
            }
        }
        return false;
    }

    /** A finger pulling the list down from its top and letting go (pull to refresh). */
    private static void pull(PullToRefreshBase<?> refresh) {
        if (refresh.getRefreshableView() instanceof AdapterView) {
            ((AdapterView<?>) refresh.getRefreshableView()).setSelection(0);
            Screens.drawFrame();
        }
        long start = android.os.SystemClock.uptimeMillis();
        float x = refresh.getWidth() / 2f;
        refresh.dispatchTouchEvent(android.view.MotionEvent.obtain(start, start, android.view.MotionEvent.ACTION_DOWN, x, 20, 0));
        for (int step = 1; step <= 20; step++) {
            refresh.dispatchTouchEvent(android.view.MotionEvent.obtain(start, start + step * 16,
                    android.view.MotionEvent.ACTION_MOVE, x, 20 + step * 40, 0));
        }
        refresh.dispatchTouchEvent(android.view.MotionEvent.obtain(start, start + 400, android.view.MotionEvent.ACTION_UP, x, 820, 0));
    }

    /** The view of the class at or above the view, else the first shown under it. */
    private static <T> T around(View view, Class<T> type) {
        for (View up = view; up != null; up = up.getParent() instanceof View ? (View) up.getParent() : null) {
            if (type.isInstance(up)) {
                return type.cast(up);
            }
        }
        List<View> under = Screens.all(view, type::isInstance, View.class, true);
        if (under.isEmpty()) {
            throw new IllegalStateException("no " + type.getSimpleName() + " at " + view);
        }
        return type.cast(under.get(0));
    }

    private boolean tapLink(String text) {
        Dialog dialog = shownDialog();
        return Screens.tapLink((dialog != null ? dialog.getWindow() : current.getWindow()).getDecorView(), text);
    }

    private int id(String name) {
        return current.getResources().getIdentifier(name, "id", current.getPackageName());
    }

    /**
     * The view on the screen named by target ("name#n": the n-th match, from 1) in the showing dialog,
     * else on the screen (not a pager's other page; a scroll view is scrolled to it): by id name, by
     * the text shown, by a text box's hint, by the name of the drawable it shows; a list on the screen is scrolled down to a row that shows it. A text box (by id or hint) when asked.
     */
    private View find(String target, boolean box) {
        int n = 1;
        if (target.matches(".*#\\d+")) {
            n = Integer.parseInt(target.substring(target.lastIndexOf('#') + 1));
            target = target.substring(0, target.lastIndexOf('#'));
        }
        List<View> roots = new ArrayList<>();
        if (shownDialog() != null) {
            roots.add(shownDialog().getWindow().getDecorView());
        }
        roots.add(current.getWindow().getDecorView());
        for (View root : roots) {
            View found = find(root, target, n, box);
            if (found != null) {
                return found;
            }
        }
        for (View root : roots) {
            for (AdapterView<?> list : Screens.all(root, v -> v.getGlobalVisibleRect(new Rect()), AdapterView.class, true)) {
                int first = list.getFirstVisiblePosition();
                for (int position = 0; position < list.getCount(); position++) {
                    list.setSelection(position);
                    Screens.drawFrame();
                    View found = find(list, target, n, box);
                    if (found != null) {
                        return found;
                    }
                }
                list.setSelection(first);
                Screens.drawFrame();
            }
        }
        return null;
    }

    private View find(View root, String target, int n, boolean box) {
        int id = id(target);
        List<List<View>> ways = new ArrayList<>();
        ways.add(Screens.all(root, v -> id != 0 && v.getId() == id, View.class, true));
        if (!box) {
            ways.add(Screens.all(root, v -> v instanceof TextView && target.contentEquals(((TextView) v).getText()), View.class, true));
        }
        ways.add(Screens.all(root, v -> v instanceof TextView && ((TextView) v).getHint() != null && target.contentEquals(((TextView) v).getHint()), View.class, true));
        if (!box) {
            ways.add(Screens.all(root, v -> Screens.showsDrawable(v, target), View.class, true));
        }
        for (List<View> found : ways) {
            List<View> matches = found.stream().filter(v -> (!box || v instanceof EditText) && shown(v)).limit(n).toList();
            if (matches.size() >= n) {
                return matches.get(n - 1);
            }
        }
        return null;
    }

    /** Whether the view is on the screen, once a scroll view holding it below the fold has been scrolled to it. */
    private static boolean shown(View view) {
        if (!view.getGlobalVisibleRect(new Rect())) {
            view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
            Screens.drawFrame();
        }
        return view.getGlobalVisibleRect(new Rect());
    }
}
