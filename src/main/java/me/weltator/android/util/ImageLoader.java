package me.weltator.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;
import java.util.List;

/**
 * The app's entry to Universal Image Loader: images are kept in memory and on disk, and a local
 * path works like a URL.
 */
public enum ImageLoader {
    INSTANCE;

    private DisplayImageOptions options;

    public void setContext(Context context) {
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .defaultDisplayImageOptions(options)
                .threadPoolSize(3)
                .diskCacheSize(50 * 1024 * 1024)
                .build();
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().init(config);
    }

    public void displayImage(String url, ImageView imageView) {
        displayImage(url, imageView, null, null);
    }

    /**
     * Both listeners may be null.
     */
    public void displayImage(String url, ImageView imageView, ImageLoadingListener listener,
                             ImageLoadingProgressListener progressListener) {
        com.nostra13.universalimageloader.core.ImageLoader.getInstance()
                .displayImage(toUri(url), imageView, options, listener, progressListener);
    }

    /**
     * The bitmap of url from the memory cache, else decoded from the disk cache, else null. It
     * reads files, so call it off the main thread.
     */
    public Bitmap getCachedBitmap(String url) {
        com.nostra13.universalimageloader.core.ImageLoader loader =
                com.nostra13.universalimageloader.core.ImageLoader.getInstance();
        String uri = toUri(url);
        List<Bitmap> bitmaps = MemoryCacheUtils.findCachedBitmapsForImageUri(uri, loader.getMemoryCache());
        for (Bitmap bitmap : bitmaps) {
            if (bitmap != null && !bitmap.isRecycled()) {
                return bitmap;
            }
        }
        File file = DiskCacheUtils.findInCache(uri, loader.getDiskCache());
        return file == null ? null : BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    public void clearCache() {
        com.nostra13.universalimageloader.core.ImageLoader loader =
                com.nostra13.universalimageloader.core.ImageLoader.getInstance();
        loader.clearMemoryCache();
        loader.clearDiskCache();
    }

    /**
     * Universal Image Loader takes local files only as file:// URIs; a bare image id (a post's
     * image, maybe with "?w=") is on the image host.
     */
    private static String toUri(String url) {
        if (url != null && !url.startsWith("/") && !url.contains("://")) {
            return FileUtils.getImageUrl(url);
        }
        return url != null && url.startsWith("/") ? "file://" + url : url;
    }
}
