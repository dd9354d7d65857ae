package stub.device;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import me.weltator.android.framework.BaseActivity;

import stub.server.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part of the program's start: Robolectric hosts the app as a phone would. It starts
 * the backend stand-in, opens a screen (the launcher unless -Dscreen names an activity class,
 * with -Dextras "key=value,key=value"), plays -Dactions (separated by ';': "tap:<id name or
 * shown text>", "type:<id name>=<text>", "menu:<id name>" (an action-bar item), "back"), follows
 * the screens that open and, when one closes, comes back to the one below it, then prints the
 * text on the screen and writes a PNG of it to -Dout.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Device {
    private Activity current;
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();

    @Test
    public void run() throws Exception {
        StubServer server = StubServer.start(Integer.getInteger("port", 0));
        System.setProperty("service.url", server.baseUrl());
        try {
            String screen = System.getProperty("screen", "me.weltator.android.activity.LauncherActivity");
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), Class.forName(screen));
            for (String pair : System.getProperty("extras", "").split(",")) {
                if (pair.contains("=")) {
                    intent.putExtra(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
                }
            }
            Phone.setUp();
            open(intent);
            for (String action : System.getProperty("actions", "").split(";")) {
                if (!action.trim().isEmpty()) {
                    act(action.trim());
                }
            }
            System.out.println("== Screen: " + current.getClass().getName());
            for (String text : texts(current.getWindow().getDecorView(), new ArrayList<>())) {
                System.out.println(text);
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("== Dialog:");
                for (String text : texts(dialog.getWindow().getDecorView(), new ArrayList<>())) {
                    System.out.println(text);
                }
            }
            String out = System.getProperty("out", "target/screen.png");
            View root = current.getWindow().getDecorView().getRootView();
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                    Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.WHITE);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream stream = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            System.out.println("== PNG: " + out);
        } finally {
            server.stop();
        }
    }

    private void open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        current = Robolectric.buildActivity(cls, intent).setup().windowFocusChanged(true).get();
        settle();
    }

    /** Runs the main looper until the background requests have answered, then follows new screens. */
    private void settle() throws ClassNotFoundException {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Phone.tick(current);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null) {
            next = shadowOf(current).getNextStartedActivity();
        }
        android.app.Instrumentation.ActivityResult answer = next != null && next.getComponent() == null ? Phone.answer(next) : null;
        if (answer != null) {
            shadowOf(current).receiveResult(next, answer.getResultCode(), answer.getResultData());
            settle();
        } else if (next != null && next.getComponent() != null) {
            System.out.println("-> " + next.getComponent().getShortClassName());
            open(next);
        } else if (current.isFinishing() && screens.size() > 1) {
            screens.pop().pause().stop().destroy();
            current = screens.peek().get();
            System.out.println("<- " + current.getClass().getSimpleName());
            screens.peek().restart().start().resume();
            settle();
        }
    }

    private void act(String action) throws ClassNotFoundException {
        System.out.println("> " + action);
        if (Phone.act(action, current)) {
            // the phone's part played it
        } else if (action.equals("back")) {
            current.onBackPressed();
        } else if (action.startsWith("menu:")) {
            if (current instanceof BaseActivity) {
                ((BaseActivity) current).getCustomActionBar().getMenu().findItemView(id(action.substring(5))).performClick();
            } else {
                shadowOf(current).clickMenuItem(id(action.substring(5)));
            }
        } else if (action.startsWith("type:")) {
            String[] parts = action.substring(5).split("=", 2);
            ((EditText) current.findViewById(id(parts[0]))).setText(parts[1]);
        } else if (action.startsWith("tap:")) {
            String target = action.substring(4);
            View view = find(target);
            if (view == null) {
                throw new IllegalStateException("nothing to tap: " + target);
            }
            tap(view);
        }
        settle();
    }

    private void tap(View view) {
        for (View child = view; child.getParent() instanceof View; child = (View) child.getParent()) {
            if (child.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) child.getParent();
                int position = list.getPositionForView(child);
                list.performItemClick(child, position, list.getItemIdAtPosition(position));
                return;
            }
            if (child.hasOnClickListeners()) {
                child.performClick();
                return;
            }
        }
        view.performClick();
    }

    private int id(String name) {
        return current.getResources().getIdentifier(name, "id", current.getPackageName());
    }

    private View find(String target) {
        int id = id(target);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View found = id != 0 ? dialog.findViewById(id) : byText(dialog.getWindow().getDecorView(), target);
            if (found != null) {
                return found;
            }
        }
        return id != 0 ? current.findViewById(id) : byText(current.getWindow().getDecorView(), target);
    }

    private View byText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = byText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private List<String> texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text != null && text.length() > 0) {
                out.add(text.toString());
            } else if (hint != null && hint.length() > 0) {
                out.add("(" + hint + ")");
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }
}
