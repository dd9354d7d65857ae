/*
 * Collects the texts, button listeners and an optional custom view, then build() copies them into
 * a new ConfirmDialog. The dialog reads these fields only in its onCreate, so the usual order is
 * to configure, build and then show. setMultiChoiceItems wraps a MultiChoiceAdapter in a ListView,
 * installs it as the custom view and switches the split line on. The public setters return the
 * builder, so calls can be chained.
 */
package me.weltator.android.dialog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.List;

import me.weltator.android.R;

public class ConfirmDialogBuilder {

    private String cancelText;
    private String okText;

    private ActionListener cancelListener;
    private ActionListener okListener;

    private CharSequence title;
    private CharSequence content;

    private boolean showSplitLine;

    private View customView;

    private Context context;

    public ConfirmDialogBuilder(Context context) {
        this.context = context;
    }

    public ConfirmDialogBuilder setTitle(CharSequence title) {
        // A null title is stored as an empty string.
        this.title = title == null ? "" : title;
        return this;
    }

    public ConfirmDialogBuilder setContent(CharSequence content) {
        this.content = content == null ? "" : content;
        return this;
    }

    /**
     * Private, so only setMultiChoiceItems switches the split line on.
     */
    private void setShowSplitLine(boolean show) {
        showSplitLine = show;
    }

    public ConfirmDialogBuilder setCustomView(View view) {
        customView = view;
        return this;
    }

    /**
     * Items and selected states are matched by index. For example, items of size 3 with selected
     * [true, false] start with only row 0 checked, and row 2 starts unchecked. The listener is
     * invoked on each row toggle.
     */
    public ConfirmDialogBuilder setMultiChoiceItems(
            List<String> items,
            List<Boolean> selected,
            ItemCheckListener listener
    ) {
        setShowSplitLine(true);
        ListView browsableView = new ListView(context);
        // A zero divider height and hidden scroll bars keep the list looking like part of the
        // dialog body.
        browsableView.setDividerHeight(0);
        browsableView.setVerticalScrollBarEnabled(false);
        browsableView.setHorizontalScrollBarEnabled(false);
        browsableView.setAdapter(new MultiChoiceAdapter(context, items, selected, listener));
        // Replaces any custom view set earlier, so only the last call takes effect.
        return setCustomView(browsableView);
    }

    public ConfirmDialogBuilder setCancelButton(String buttonText, ActionListener listener) {
        cancelListener = listener;
        // A null text falls back to a string resource. If this setter is never called, the button
        // text and listener stay null, but a click still dismisses the dialog.
        cancelText = (buttonText == null ? context.getString(R.string.prompt_cancel) : buttonText);
        return this;
    }

    public ConfirmDialogBuilder setOkButton(String buttonText, ActionListener listener) {
        okListener = listener;
        okText = (buttonText == null ? context.getString(R.string.prompt_ok) : buttonText);
        return this;
    }

    public ConfirmDialog build() {

        ConfirmDialog dialog = new ConfirmDialog(context);

        dialog.content = this.content;
        dialog.title = this.title;
        dialog.agreeListener = this.okListener;
        dialog.disagreeListener = this.cancelListener;
        dialog.agreeText = this.okText;
        dialog.disagreeText = this.cancelText;
        // A View can have only one parent. Detaching it here lets the same builder build more than
        // once, so the new dialog's addView does not throw.
        if (this.customView != null && this.customView.getParent() instanceof ViewGroup) {
            ((ViewGroup) this.customView.getParent()).removeView(this.customView);
        }
        dialog.customView = this.customView;
        dialog.showSplitLine = this.showSplitLine;

        return dialog;
    }

}
