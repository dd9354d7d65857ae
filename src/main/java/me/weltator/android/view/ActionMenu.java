package me.weltator.android.view;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The item views of an ActionBar, in the order they sit in its item layout, each kept under the
 * id of its menu item.
 */
public class ActionMenu {

    private final List<Integer> ids = new ArrayList<Integer>();
    private final List<View> views = new ArrayList<View>();

    public void add(int id, View view) {
        ids.add(id);
        views.add(view);
    }

    /**
     * The view at index is swapped; the item keeps its id.
     */
    public void replace(int index, View view) {
        views.set(index, view);
    }

    public int size() {
        return views.size();
    }

    /**
     * Returns the view of the item with this id, or null when the menu has none.
     */
    public View findItemView(int id) {
        int index = ids.indexOf(id);
        return index < 0 ? null : views.get(index);
    }
}
