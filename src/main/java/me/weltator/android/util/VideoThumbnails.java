/*
 * Caches video thumbnails as JPEG files in select_photo under the app cache directory, one file
 * per video path hash and thumbnail kind. A file holding just the word error records an earlier
 * failure, so later calls return null without retrying. getThumbnailPath serves the cached path
 * and otherwise calls createThumbnail, which generates the thumbnail with ThumbnailUtils and
 * writes either the image or the error marker.
 */
package me.weltator.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 获取视频缩略图
 */
public class VideoThumbnails {

    /**
     * 获取缩略图路径，若文件系统中不存在则先创建，创建失败返回 null
     * @param kind 缩略图类型
     * @return 缩略图路径
     */
    public static String getThumbnailPath(Context context, String videoPath, int kind) {
        File cacheDir = new File(context.getCacheDir(), "select_photo");
        File thumbnailFile = new File(cacheDir, FileUtils.hashOf(videoPath) + "_" + kind);
        if (thumbnailFile.exists()) {
            // Only files under 100 bytes are read as text, so real thumbnails are never scanned;
            // the marker itself is five bytes.
            if (thumbnailFile.length() < 100L
                    && "error".equals(FileUtils.readFile(thumbnailFile.getAbsolutePath()))) {
                return null;
            }
            return thumbnailFile.getAbsolutePath();
        }
        // The returned bitmap is only checked for failure. Otherwise only the file it leaves behind matters here.
        if (createThumbnail(context, videoPath, kind) == null) {
            return null;
        }
        // When the cache directory could not be created, createThumbnail returns a bitmap but
        // writes no file, so null is returned here too.
        return thumbnailFile.exists() ? thumbnailFile.getAbsolutePath() : null;
    }

    /**
     * 创建缩略图，若文件系统中已存在，则直接返回文件系统中存在的缩略图
     */
    public static Bitmap createThumbnail(Context context, String videoPath, int kind) {
        Bitmap bitmap = null;

        File cacheDir = new File(context.getCacheDir(), "select_photo");
        // mkdir creates only the last directory level; if it fails, the thumbnail is generated
        // without any caching.
        if (!cacheDir.exists() && !cacheDir.mkdir()) {
            bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, kind);
        } else {
            File tmpImgFile = new File(cacheDir, FileUtils.hashOf(videoPath) + "_" + kind);
            if (tmpImgFile.exists()) {
                if (tmpImgFile.length() < 100L) {
                    if ("error".equals(FileUtils.readFile(tmpImgFile.getAbsolutePath()))) {
                        // 读写出错，则返回 null
                        return null;
                    }
                }
                bitmap = BitmapFactory.decodeFile(tmpImgFile.getAbsolutePath());
                // An unreadable cache file is removed and the thumbnail regenerated, but the new
                // bitmap is not written back.
                if (bitmap == null) {
                    tmpImgFile.delete();
                    bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, kind);
                }
            } else {
                bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, kind);
                if (bitmap == null) {
                    // 记录失败标记，下次直接返回 null
                    FileUtils.writeText("error", tmpImgFile);
                } else {
                    FileOutputStream out = null;
                    try {
                        out = new FileOutputStream(tmpImgFile);
                        // Written at JPEG quality 80; the bitmap is returned even if writing
                        // fails.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } finally {
                        if (out != null) {
                            try {
                                out.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }

        return bitmap;
    }

}
