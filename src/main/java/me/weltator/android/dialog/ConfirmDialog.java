/*
 * Shows a confirm dialog with a title, a content text, agree and disagree text buttons, and an
 * optional custom view placed in the content frame. ConfirmDialogBuilder fills the package-private
 * fields before the dialog is shown. onCreate then inflates the layout, finds the views, binds
 * clicks, copies the fields into the views and applies visibility, in that order. A click on
 * either button runs that button's listener, if one is set, and then dismisses the dialog.
 */
package me.weltator.android.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import me.weltator.android.R;

public class ConfirmDialog extends Dialog implements View.OnClickListener {

    private TextView agreeButton;
    private TextView disagreeButton;
    private TextView titleView;
    private TextView contentView;
    private FrameLayout contentLayout;
    /**
     * Read only by updateVisibility, which runs once in onCreate, so setContentVisible takes
     * effect only when called before the dialog is first created.
     */
    private boolean titleVisible = true;
    private boolean contentVisible = true;
    /**
     * This field and the ones below are written directly by ConfirmDialogBuilder.build() and read
     * in fillViews.
     */
    boolean showSplitLine = false;
    View customView;

    CharSequence      title;
    CharSequence      content;
    String       agreeText;
    String       disagreeText;
    ActionListener agreeListener;
    ActionListener disagreeListener;

    private Context context;

    ConfirmDialog(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires requestFeature before any content is added, so this must stay above
        // setContentView.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background lets the layout's own background show instead of the
        // default dialog frame.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.d_alert_dialog);

        agreeButton = (TextView) findViewById(R.id.agree);
        disagreeButton = (TextView) findViewById(R.id.disagree);
        contentView = (TextView) findViewById(R.id.dialog_content);
        titleView = (TextView) findViewById(R.id.dialog_title);
        contentLayout = (FrameLayout) findViewById(R.id.dialog_content_layout);

        // Every view must be found before these three steps run, because each of them dereferences
        // the view fields.
        bindListeners();
        fillViews();
        updateVisibility();
    }

    private void bindListeners() {
        agreeButton.setOnClickListener(this);
        disagreeButton.setOnClickListener(this);
    }

    private void fillViews() {
        agreeButton.setText(agreeText);
        disagreeButton.setText(disagreeText);
        titleView.setText(title);
        contentView.setText(content);
        // The builder detaches the custom view from any earlier parent, because addView would
        // otherwise throw on a child that already has a parent.
        if (customView != null) {
            contentLayout.removeAllViews();
            contentLayout.addView(customView);
        }
        // Set for multi-choice lists: the split line is shown and the top area's bottom padding is
        // set to zero so that it sits directly on the line.
        if (showSplitLine) {
            findViewById(R.id.split_line).setVisibility(View.VISIBLE);
            ViewGroup top = (ViewGroup) findViewById(R.id.dialog_top);
            top.setPadding(top.getPaddingLeft(), top.getPaddingTop(), top.getPaddingRight(), 0);
        }
    }

    private void updateVisibility() {
        // GONE, rather than INVISIBLE, so a hidden title or content takes no space in the layout.
        int contentduration = contentVisible ? View.VISIBLE : View.GONE;
        contentView.setVisibility(contentduration);

        int titleduration = titleVisible ? View.VISIBLE : View.GONE;
        titleView.setVisibility(titleduration);

    }

    /**
     * Stores the title so that fillViews can use it if onCreate has not run yet, and updates the
     * view immediately if it already exists.
     */
    @Override
    public void setTitle(CharSequence title) {
        this.title = title;
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    @Override
    public void setTitle(int titleId) {
        // Resolves the resource through the context saved in the constructor and then follows the
        // same path as the CharSequence overload.
        this.title = context.getString(titleId);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    public void setContentVisible(boolean visible) {
        this.contentVisible = visible;
    }

    /**
     * The listener runs before dismiss, and dismiss also runs when no listener was set.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.agree:
                if (agreeListener != null) {
                    agreeListener.onAction();
                }
                dismiss();
                break;
            case R.id.disagree:
                if (disagreeListener != null) {
                    disagreeListener.onAction();
                }
                dismiss();
                break;

        }
    }


}
