/*
 * Loads a bitmap for a CachedImageButton off the UI thread. It applies the bitmap only if the
 * button's imageUrl still equals the URL captured when loading started; otherwise the bitmap is
 * recycled. params[0] is passed through as the recycle count.
 */
package me.weltator.android.view;

import android.graphics.Bitmap;
import android.os.AsyncTask;

class BitmapLoadTask extends AsyncTask<Integer, Void, Bitmap> {

    private String imageKey;
    final CachedImageButton owner;

    @Override
    protected Bitmap doInBackground(Integer... params) {
        return loadBitmap(params);
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        applyBitmap(result);
    }

    BitmapLoadTask(CachedImageButton owner) {
        super();
        // 指向CachedImageButton的指针
        this.owner = owner;
    }

    protected Bitmap loadBitmap(Integer... params) {
        // The URL is captured on the background thread so that applyBitmap can detect a later
        // change of imageUrl.
        imageKey = owner.imageUrl;
        int recycleCount = params[0];
        return owner.loadBitmap(owner.imageUrl, recycleCount);
    }

    protected void applyBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            if (owner.imageUrl != null && owner.imageUrl.equals(imageKey)) {
                // 控制图片加载的先后，只载入最后一次的图片
                owner.setImageBitmap(bitmap);
            } else {
                if (bitmap != null) {
                    // 回收map
                    bitmap.recycle();
                }
            }
        }
    }
}
