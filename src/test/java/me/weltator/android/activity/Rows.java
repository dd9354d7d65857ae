package me.weltator.android.activity;

import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import me.weltator.android.TestSupport;
import me.weltator.android.framework.EntityAdapter;
import me.weltator.android.framework.EntityViewHolder;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the post and reply screen tests (helper i8) do with a screen: read its text, find a list
 * row by what it holds, scroll the list as a finger would, tap a link inside a text.
 */
public final class Rows {
    private Rows() {
    }

    /** The visible texts under view, in drawing order. */
    public static List<String> texts(View view) {
        return texts(view, new ArrayList<String>());
    }

    private static List<String> texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    /** The first view of the given class under view, or null. */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The first text view under view showing exactly text, or null. */
    public static View byText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = byText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Lets a layout pass run (the frame clock moves on), then lets requests answer. */
    public static void frame() {
        after(50);
    }

    /** Lets the given time pass on the main looper (delayed work runs), then lets requests answer. */
    public static void after(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        TestSupport.settle();
    }

    /** Scrolls to the end of the list, so its load-more row shows and the next pages come. */
    public static void scrollToEnd(ListView list) {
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

    /** Entity types and ids of the adapter's rows, e.g. "20", "11:5101". */
    public static List<String> entities(EntityAdapter adapter) {
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < adapter.entities.size(); i++) {
            int type = adapter.entities.get(i).getEntityType();
            String id = adapter.entities.get(i).id;
            out.add(id != null && id.matches("\\d+") ? type + ":" + id : String.valueOf(type));
        }
        return out;
    }

    /** Taps the link at index of the text view. */
    public static void tapLink(TextView view, int index) {
        Spanned text = (Spanned) view.getText();
        text.getSpans(0, text.length(), ClickableSpan.class)[index].onClick(view);
    }

    /** The next screen the app asked to start, or null. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
