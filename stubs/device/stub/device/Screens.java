package stub.device;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import me.weltator.android.framework.BaseActivity;
import me.weltator.android.framework.EntityAdapter;
import me.weltator.android.framework.EntityViewHolder;

import static org.robolectric.Shadows.shadowOf;

/**
 * A person's hand on the phone's screen, shared by the program's start ({@link Device}) and the
 * tests: the main looper's time passing, taps and touches as a finger makes them, what a screen
 * shows (texts, rows, links), scrolling a list, action-bar items, and the screens the app opens
 * with the results they hand back.
 */
public final class Screens {
    private Screens() {
    }

    /** Lets time pass as on a phone while background work answers (about 3 s; the looper's clock moves). */
    public static void settle() {
        settle(null);
    }

    /**
     * Lets about 3 s pass: the main looper's clock moves on (delayed work and animations run),
     * background requests answer, and the screen shown (current) is drawn, with its dialog on top, and
     * the phone's parts work each turn; current is null when no one follows the screens (the tests
     * call the parts they need).
     */
    public static void settle(Activity current) {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (current != null) {
                draw(current.getWindow().getDecorView());
                if (dialog(current) != null) {
                    draw(dialog(current).getWindow().getDecorView());
                }
                Phone.tick(current);
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Bitmap frameBuffer;

    /** Draws the view as the screen shows it (scrolls and flings move on as they are drawn). */
    private static void draw(View view) {
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            return;
        }
        if (frameBuffer == null || frameBuffer.getWidth() < view.getWidth() || frameBuffer.getHeight() < view.getHeight()) {
            frameBuffer = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        }
        view.draw(new Canvas(frameBuffer));
    }

    /** The dialog showing over the screen (the latest shown of those the screen opened), or null. */
    public static Dialog dialog(Activity screen) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Context owner = shown.get(i).getContext();
            while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
                owner = ((ContextWrapper) owner).getBaseContext();
            }
            if (owner == screen && shown.get(i).isShowing()) {
                return shown.get(i);
            }
        }
        return null;
    }

    /** Lets the screens lay out and draw: a frame's worth of main-looper time. */
    public static void drawFrame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Lets a layout pass run (the frame clock moves on), then lets requests answer. */
    public static void frame() {
        after(50);
    }

    /** Lets the given time pass on the main looper (delayed work runs), then lets requests answer. */
    public static void after(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    /**
     * Taps the view as a finger would: the nearest view up from it that acts on a touch or a
     * click takes it (a disabled one does nothing); in a list row with neither, a view of the row
     * that acts on touch (a cover over the row) or else the list's item click. A text that is one
     * link as a whole fires its link.
     */
    public static void tap(View view) {
        if (view instanceof TextView && ((TextView) view).getMovementMethod() instanceof LinkMovementMethod
                && ((TextView) view).getText() instanceof Spanned) {
            Spanned text = (Spanned) ((TextView) view).getText();
            ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
            if (links.length == 1 && text.getSpanStart(links[0]) == 0 && text.getSpanEnd(links[0]) == text.length()) {
                links[0].onClick(view);
                return;
            }
        }
        for (View child = view; child != null; child = child.getParent() instanceof View ? (View) child.getParent() : null) {
            if (!child.isEnabled() && (child.isClickable() || child.isLongClickable())) {
                return;
            }
            if (touchListened(child)) {
                touch(child);
                return;
            }
            if (child.hasOnClickListeners()) {
                child.performClick();
                return;
            }
            if (child.getParent() instanceof AdapterView) {
                View cover = touchable(child);
                if (cover != null) {
                    touch(cover);
                    return;
                }
                AdapterView<?> list = (AdapterView<?>) child.getParent();
                int position = list.getPositionForView(child);
                list.performItemClick(child, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        view.performClick();
    }

    /** A long press on the view: the nearest view up from it that takes one, or its list row. */
    public static void longTap(View view) {
        for (View child = view; child.getParent() instanceof View; child = (View) child.getParent()) {
            if (child.isLongClickable() && child.performLongClick()) {
                return;
            }
            if (child.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) child.getParent();
                int position = list.getPositionForView(child);
                if (list.getOnItemLongClickListener() != null) {
                    list.getOnItemLongClickListener().onItemLongClick(list, child, position, list.getItemIdAtPosition(position));
                }
                return;
            }
        }
    }

    /** A finger pressing and lifting on the view (the album grids act on touch, not on click). */
    public static void touch(View view) {
        touch(view, 1, 1, 1, 1);
    }

    /** A finger pressing at x, y of the view (pixels), moving to x2, y2 and lifting there. */
    public static void touch(View view, float x, float y, float x2, float y2) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; (x2 != x || y2 != y) && step <= 10; step++) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + step * 30, MotionEvent.ACTION_MOVE,
                    x + (x2 - x) * step / 10, y + (y2 - y) * step / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + (x2 != x || y2 != y ? 350 : 50), MotionEvent.ACTION_UP, x2, y2, 0));
    }

    static boolean touchListened(View view) {
        try {
            Field info = View.class.getDeclaredField("mListenerInfo");
            info.setAccessible(true);
            Object listeners = info.get(view);
            if (listeners == null) {
                return false;
            }
            Field touch = listeners.getClass().getDeclaredField("mOnTouchListener");
            touch.setAccessible(true);
            return touch.get(listeners) != null;
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }

    private static View touchable(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (touchListened(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = touchable(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the action bar menu item with this id (a disabled one does nothing). */
    public static void tapMenu(BaseActivity activity, int id) {
        tap(activity.getCustomActionBar().getMenu().findItemView(id));
    }

    /** Taps the link (a clickable span) at index of the text view. */
    public static void tapLink(TextView view, int index) {
        Spanned text = (Spanned) view.getText();
        text.getSpans(0, text.length(), ClickableSpan.class)[index].onClick(view);
    }

    /** Taps the visible link under view that covers exactly this text (spaces around it aside); false when none does. */
    public static boolean tapLink(View view, String link) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof TextView && ((TextView) view).getText() instanceof Spanned) {
            Spanned text = (Spanned) ((TextView) view).getText();
            for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
                if (link.equals(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString().strip())) {
                    span.onClick(view);
                    return true;
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (tapLink(((ViewGroup) view).getChildAt(i), link)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The visible texts under view, in drawing order; as shown, only those on the screen (not a
     * pager's other pages), and an empty box's hint in brackets.
     */
    public static List<String> texts(View view, boolean shown) {
        return texts(view, shown, new ArrayList<String>());
    }

    /** The visible texts under view, in drawing order. */
    public static List<String> texts(View view) {
        return texts(view, false, new ArrayList<String>());
    }

    private static List<String> texts(View view, boolean shown, List<String> out) {
        if (view.getVisibility() != View.VISIBLE || shown && !view.getGlobalVisibleRect(new android.graphics.Rect())) {
            return out;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text != null && text.length() > 0) {
                out.add(text.toString());
            } else if (shown && hint != null && hint.length() > 0) {
                out.add("(" + hint + ")");
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), shown, out);
            }
        }
        return out;
    }

    /** The first view of the given class under view, or null. */
    public static <T extends View> T find(View view, Class<T> type) {
        List<T> found = all(view, type::isInstance, type, false);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * The views under view that match, in drawing order; visible ones only when asked (a view
     * is visible when it and all its parents under view are).
     */
    public static <T extends View> List<T> all(View view, Predicate<View> which, Class<T> type, boolean visible) {
        List<T> out = new ArrayList<>();
        collect(view, which, type, visible, out);
        return out;
    }

    private static <T extends View> void collect(View view, Predicate<View> which, Class<T> type, boolean visible, List<T> out) {
        if (visible && view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (type.isInstance(view) && which.test(view)) {
            out.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), which, type, visible, out);
            }
        }
    }

    /** Whether the view shows the drawable resource of this name (as its image or background). */
    public static boolean showsDrawable(View view, String name) {
        int id = view.getResources().getIdentifier(name, "drawable", view.getContext().getPackageName());
        if (id == 0) {
            return false;
        }
        Drawable.ConstantState state = view.getResources().getDrawable(id, view.getContext().getTheme()).getConstantState();
        Drawable shown = view instanceof ImageView ? ((ImageView) view).getDrawable() : null;
        return state != null && (shown != null && shown.getConstantState() == state
                || view.getBackground() != null && view.getBackground().getConstantState() == state);
    }

    /** The first text view under view showing exactly text (shown or not), or null. */
    public static View byText(View view, String text) {
        List<TextView> found = all(view, v -> text.contentEquals(((TextView) v).getText()), TextView.class, false);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The visible view showing exactly this text, or null. */
    public static View findText(View view, String text) {
        List<TextView> found = all(view, v -> text.contentEquals(((TextView) v).getText()), TextView.class, true);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The visible view of the screen showing exactly this text once it is drawn, or null. */
    public static View findText(Activity activity, String text) {
        View found = null;
        for (int frame = 0; frame < 5 && found == null; frame++) {
            drawFrame();
            found = findText(activity.getWindow().getDecorView(), text);
        }
        return found;
    }

    /** The list a row of which shows this text. */
    public static AdapterView<?> listShowing(Activity activity, String text) {
        View view = findText(activity, text);
        while (!(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        return (AdapterView<?>) view.getParent();
    }

    /** The row text in the list, scrolling the list down to it as a finger would; null when no row shows it. */
    public static View findInList(Activity activity, AdapterView<?> list, String text) {
        for (int position = 0; position < list.getCount(); position++) {
            list.setSelection(position);
            View found = findText(activity, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Scrolls to the end of the list, so its load-more row shows and the next pages come. */
    public static void scrollToEnd(AdapterView<?> list) {
        for (int i = 0; i < 3; i++) {
            list.setSelection(list.getCount() - 2);
            frame();
        }
    }

    /** Scrolls the row of the first entity that matches (type -1: any) to the top and gives its view. */
    public static View row(ListView list, int entityType, String id) {
        EntityAdapter adapter = (EntityAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        for (int i = 0; i < adapter.entities.size(); i++) {
            if ((entityType == -1 || adapter.entities.get(i).getEntityType() == entityType) && (id == null || id.equals(adapter.entities.get(i).id))) {
                list.setSelection(i + list.getHeaderViewsCount());
                frame();
                break;
            }
        }
        for (int i = 0; i < list.getChildCount(); i++) {
            Object tag = list.getChildAt(i).getTag();
            if (tag instanceof EntityViewHolder && (entityType == -1 || ((EntityViewHolder<?>) tag).entity.getEntityType() == entityType)
                    && (id == null || id.equals(((EntityViewHolder<?>) tag).entity.id))) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Scrolls the row of the adapter's entity at index to the top and gives its view. */
    public static View rowAt(ListView list, int index) {
        list.setSelection(index + list.getHeaderViewsCount());
        frame();
        return list.getChildAt(index + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
    }

    /** The next screen the app asked to start, or null. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * The next screen the app starts that the caller takes, dropping those started before it; the
     * main looper runs meanwhile, for at most about 15 s. Null when none comes.
     */
    public static Intent nextStarted(Predicate<Intent> which) {
        for (int i = 0; i < 5; i++) {
            for (Intent next; (next = nextStarted()) != null; ) {
                if (which.test(next)) {
                    return next;
                }
            }
            settle();
        }
        return null;
    }

    /** The next screen of this class the app starts (see {@link #nextStarted(Predicate)}). */
    public static Intent nextStarted(Class<? extends Activity> screen) {
        return nextStarted(intent -> intent.getComponent() != null
                && screen.getName().equals(intent.getComponent().getClassName()));
    }

    /** Opens the screen the activity started last. */
    public static <T extends Activity> T openNext(Activity from, Class<T> type) {
        Intent next = shadowOf(from).peekNextStartedActivity();
        if (next == null || !type.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to open, got " + next);
        }
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** Hands a finished screen's result back to the screen that opened it for a result (its next such request). */
    public static void returnResult(Activity caller, Activity opened) {
        ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
        giveResult(caller, request.intent, opened);
    }

    /** Hands the finished screen's result to the screen that asked for it with request. */
    public static void giveResult(Activity caller, Intent request, Activity finished) {
        shadowOf(caller).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }
}
