/*
 * Keeps at most one indeterminate, cancellable wait dialog on screen through a singleton; show
 * replaces any current dialog and hide dismisses it.
 */
package me.weltator.android.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import me.weltator.android.R;

public enum ProgressDialogManager {

    INSTANCE;

    private ProgressDialog progressDialog;

    public void show(Context context) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = ProgressDialog.show(context, null, context.getString(R.string.progress_wait_prompt), true);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // A cancel from a dialog that show has already replaced must not clear the
                // reference to the newer one, hence the identity check.
                if (dialog == progressDialog) {
                    progressDialog = null;
                }
            }
        });
    }

    /**
     * The reference is cleared here when the dialog is still showing. After Back closes it, the
     * cancel listener clears the reference.
     */
    public void hide() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

}
