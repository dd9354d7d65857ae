package me.weltator.android.util;

import android.app.ProgressDialog;
import android.content.Context;

import me.weltator.android.R;

public enum ProgressDialogManager {

    INSTANCE;

    private ProgressDialog progressDialog;

    /**
     * Keeps at most one dialog, dismissing the previous one first. It is cancelable, so Back can
     * close it.
     */
    public void show(Context context) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = ProgressDialog.show(context, null, context.getString(R.string.progress_wait_prompt), true);
        progressDialog.setCancelable(true);
    }

    /**
     * The reference is cleared only when the dialog is still showing. After Back closes it, the
     * reference stays.
     */
    public void hide() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

}
