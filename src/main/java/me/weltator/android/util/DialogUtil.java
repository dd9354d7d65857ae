package me.weltator.android.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;

import me.weltator.android.dialog.ActionListener;
import me.weltator.android.dialog.ConfirmDialog;
import me.weltator.android.dialog.ConfirmDialogBuilder;

public class DialogUtil {

    /**
     * The dialog the last showDialog call opened; its click listeners dismiss it through this.
     */
    private static Dialog dialog;

    /**
     * Asks the question with ok and cancel buttons; either listener may be null. The dialog
     * closes after the button's listener ran.
     */
    public static void showConfirmDialog(Context context, String message, ActionListener okListener,
                                         ActionListener cancelListener) {
        ConfirmDialog confirmDialog = new ConfirmDialogBuilder(context)
                .setTitle(message)
                .setOkButton(null, okListener)
                .setCancelButton(null, cancelListener)
                .build();
        confirmDialog.setContentVisible(false);
        confirmDialog.show();
    }

    /**
     * Shows the layout as a dialog, with listeners[i] on the view with ids[i].
     */
    public static void showDialog(Context context, int layoutResId, int[] ids, View.OnClickListener[] listeners) {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(layoutResId);
        dialog.setCanceledOnTouchOutside(true);
        for (int i = 0; i < ids.length; i++) {
            dialog.findViewById(ids[i]).setOnClickListener(listeners[i]);
        }
        dialog.show();
    }

    public static Dialog getDialog() {
        return dialog;
    }
}
