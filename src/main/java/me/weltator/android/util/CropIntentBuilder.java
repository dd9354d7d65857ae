/*
 * Assembles an Intent for CropImageActivity around a source Uri, with optional output Uri and
 * square-aspect extras, and launches it for a result. Static helpers read the output Uri or the
 * error from the returned Intent and open PhotoAlbumActivity so the user can pick a photo.
 */
package me.weltator.android.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import me.weltator.android.R;
import me.weltator.android.activity.CropImageActivity;
import me.weltator.android.activity.PhotoAlbumActivity;

public class CropIntentBuilder {


    private Intent intent;

    public CropIntentBuilder(Uri source) {
        intent = new Intent();
        intent.setData(source);
    }

    public CropIntentBuilder withOutput(Uri out) {
        intent.putExtra(MediaStore.EXTRA_OUTPUT, out);
        return this;
    }

    public CropIntentBuilder withSquareAspect() {
        intent.putExtra("aspect_x", 1);
        intent.putExtra("aspect_y", 1);
        return this;
    }

    /**
     * start a new activity, expect a result
     */
    public void start(Activity activity) {
        // Uses request code 6709 by default; onActivityResult must check for that code.
        start(activity, 6709);
    }

    public void start(Activity activity, int code) {
        activity.startActivityForResult(buildIntent(activity), code);
    }

    /**
     * Sets the target class and returns the builder's own Intent rather than a new one, so later
     * with* calls still change an Intent that was already returned.
     */
    public Intent buildIntent(Context context) {
        intent.setClass(context, CropImageActivity.class);
        return intent;
    }

    public static Uri getOutput(Intent result) {
        return (Uri) result.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    }

    /**
     * Gives null when the result carries no "error" extra.
     */
    public static Throwable getError(Intent result) {
        return (Throwable) result.getSerializableExtra("error");
    }

    public static void pickPhoto(final Activity activity) {
        // Uses request code 9162 by default.
        pickPhoto(activity, 9162);
    }

    /**
     * Starts PhotoAlbumActivity with pickPortrait set; if no activity can handle the Intent, a
     * short toast is shown and nothing is thrown.
     */
    public static void pickPhoto(final Activity activity, int code) {
        // let the user pick a photo from the device.
        Intent intent = new Intent(activity, PhotoAlbumActivity.class);
        intent.putExtra("pickPortrait", true);
        // ignore output.
        try {
            activity.startActivityForResult(intent, code);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, R.string.crop__pick_error, Toast.LENGTH_SHORT)
                    .show();
        }
    }
}
