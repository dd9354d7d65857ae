/*
 * Static wait dialog that the user cannot dismiss with Back; a new show dismisses the previous
 * dialog first.
 */
package me.weltator.android.util;

import android.app.ProgressDialog;
import android.content.Context;

public class ProgressDialogUtil {

    public static ProgressDialog progressDialog;

    public static void show(Context context) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = ProgressDialog.show(context, null, "请稍候...");
        progressDialog.setCancelable(false);
    }

    public static void hide() {
        // A dialog that exists but is no longer showing keeps its reference.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

}
