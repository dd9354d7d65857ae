package me.weltator.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * Image button that loads the picture at imageUrl (a file path) off the UI thread, sampled down
 * to its own size. Only the result for the latest url is shown (see BitmapLoadTask).
 */
public class CachedImageButton extends ImageButton {

    String imageUrl;

    public CachedImageButton(Context context) {
        super(context);
    }

    public CachedImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CachedImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Starts loading url; a load still running for an earlier url is discarded when it ends.
     */
    public void setImageUrl(String url) {
        imageUrl = url;
        new BitmapLoadTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 2);
    }

    /**
     * Decodes url with the largest power-of-two sample size that keeps it at least as big as this
     * view (full size before layout). When memory runs out, the sample size is doubled and the
     * decode tried again, at most recycleCount times; after that null is returned.
     */
    Bitmap loadBitmap(String url, int recycleCount) {
        if (url == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(url, options);
        int target = Math.max(getWidth(), getHeight());
        options.inSampleSize = 1;
        while (target > 0 && options.outWidth / (options.inSampleSize * 2) >= target
                && options.outHeight / (options.inSampleSize * 2) >= target) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        for (int tries = 0; ; tries++) {
            try {
                return BitmapFactory.decodeFile(url, options);
            } catch (OutOfMemoryError e) {
                if (tries >= recycleCount) {
                    return null;
                }
                options.inSampleSize *= 2;
            }
        }
    }
}
