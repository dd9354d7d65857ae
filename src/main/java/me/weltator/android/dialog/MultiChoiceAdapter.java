/*
 * Backs the multi-choice ListView. Each row shows the item text and a checkbox. Checked rows are
 * tracked in a list of position strings, not in the recycled row views, so state survives
 * scrolling. A row click toggles the box, updates that list and then notifies the listener.
 */
package me.weltator.android.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.weltator.android.R;

class MultiChoiceAdapter extends BaseAdapter {

    private Context context;
    private List<String> items;
    /**
     * Positions are stored as decimal strings, for example row 2 as "2". Because the argument is a
     * String, remove(String) takes the Object overload and removes by value, not by index.
     */
    List<String> checkedKeys;
    ItemCheckListener listener;

    public MultiChoiceAdapter(
            Context context,
            List<String> items,
            List<Boolean> checked,
            ItemCheckListener listener
    ) {
        this.context = context;
        this.items = items;
        this.listener = listener;
        checkedKeys = new ArrayList<String>();
        // Loops over checked rather than items. Each element is unboxed, so a null entry would
        // throw.
        for (int i = 0; i < checked.size(); i++) {
            if (checked.get(i)) {
                checkedKeys.add(String.valueOf(i));
            }
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getItemText(position);
    }

    public String getItemText(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        // Inflates a row only when the ListView has no recycled view to reuse.
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.c_alert_dialog_multichoice_item, null);
        }
        final CheckBox check = (CheckBox) view.findViewById(R.id.multi_check);
        TextView text = (TextView) view.findViewById(R.id.multi_text);
        text.setText(getItemText(position));
        // Must be reset on every bind, because a recycled row still shows the previous row's
        // checkbox state.
        check.setChecked(checkedKeys.contains(String.valueOf(position)));
        // A new listener is set on every bind so that it captures this row's position and checkbox
        // rather than those of the recycled view's earlier row.
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (check.isChecked()) {
                    check.setChecked(false);
                    // The add branch runs only when the box is unchecked, so repeated clicks
                    // alternate between add and remove and never store a position twice.
                    checkedKeys.remove(String.valueOf(position));
                } else {
                    check.setChecked(true);
                    checkedKeys.add(String.valueOf(position));
                }
                if (listener != null) {
                    // The listener receives null for the dialog argument.
                    listener.onItemChecked(null, position, check.isChecked());
                }
            }

        });
        return view;
    }

}
