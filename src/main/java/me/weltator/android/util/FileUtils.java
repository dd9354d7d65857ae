package me.weltator.android.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import me.weltator.android.R;
import me.weltator.android.activity.LocalVideoActivity;
/**
 * Files and folders of the app on external storage, media files, and the root shell and
 * screen recorder checks.
 */
public class FileUtils {

    /**
     * The app's folder on external storage. It holds small marker and list files and the work,
     * draft and video folders.
     */
    public static final File dir = new File(Environment.getExternalStorageDirectory(), "Playbox");

    /**
     * Per-user cache files that may be thrown away.
     */
    public static final File cacheDir = new File(dir, "Cache");

    /**
     * Folders of getFolder: 0 temporary files, 1 images, 2 post and reply drafts.
     */
    private static final String[] FOLDERS = {"Temp", "Image", "Draft"};

    /**
     * Folders of getVideoDir: 0 the user's videos (camera shots and finished recordings), 1
     * edited clips, 2 raw game recordings.
     */
    private static final String[] VIDEO_FOLDERS = {"Video", "Clip", "Record"};

    private static final String IMAGE_HOST = "http://image.service.example";

    /**
     * True from startRecording until stopRecording: the recorder may stop and restart between
     * parts meanwhile.
     */
    private static volatile boolean recordingActive = false;

    // ---------- text files ----------

    /**
     * The whole file as UTF-8 text, or null if it is missing or unreadable.
     */
    public static String readFile(File file) {
        if (!file.isFile()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            return ShellCommand.readAll(in);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            close(in);
        }
    }

    public static String readFile(String path) {
        return readFile(new File(path));
    }

    public static String readFile(Uri uri) {
        return readFile(new File(uri.getPath()));
    }

    /**
     * Replaces the file's content, making its folders first. Errors are only logged.
     */
    public static void writeText(String text, File file) {
        write(text, file, false);
    }

    public static void writeText(String text, String path) {
        write(text, new File(path), false);
    }

    /**
     * Adds the text at the end of the file, creating it if needed.
     */
    public static void writeString(String text, File file) {
        write(text, file, true);
    }

    private static void write(String text, File file, boolean append) {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(file, append);
            out.write(text.getBytes("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            close(out);
        }
    }

    public static long readLong(Context context, String key) {
        return context.getSharedPreferences("weltator_preference", Context.MODE_PRIVATE).getLong(key, 0);
    }

    public static void writeLong(Context context, String key, long value) {
        context.getSharedPreferences("weltator_preference", Context.MODE_PRIVATE).edit().putLong(key, value).commit();
    }

    // ---------- delete and copy ----------

    public static boolean deleteFile(File file) {
        return file.delete();
    }

    public static boolean deleteFile(String path) {
        return deleteFile(new File(path));
    }

    /**
     * Deletes the folder with everything in it.
     */
    public static void deleteDir(File folder) {
        File[] children = folder.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    deleteDir(child);
                } else {
                    child.delete();
                }
            }
        }
        folder.delete();
    }

    public static boolean copyFile(File source, File target) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(source);
            out = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            if (out != null) {
                close(out);
                target.delete();
            }
            return false;
        } finally {
            close(in);
            close(out);
        }
    }

    private static void close(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // ---------- folders and names ----------

    /**
     * A work folder (see FOLDERS), made if missing.
     */
    public static File getFolder(int type) {
        File folder = new File(dir, FOLDERS[type]);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder;
    }

    public static String getDraftDirPath() {
        return getFolder(2).getAbsolutePath();
    }

    /**
     * A video folder (see VIDEO_FOLDERS); callers make it when they write into it.
     */
    public static File getVideoDir(int type) {
        return new File(dir, VIDEO_FOLDERS[type]);
    }

    /**
     * A new file for a game recording, named after the game when there is one. Its folder is
     * made, since the recorder writes there directly.
     */
    public static File getVideoFile(String gameName) {
        File folder = getVideoDir(2);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        String name = newVideoName();
        if (gameName != null) {
            name = gameName.replace('/', '_') + "_" + name;
        }
        return new File(folder, name);
    }

    /**
     * A new video file name from the current time, such as "VID_20150601_203015_123.mp4".
     */
    public static String newVideoName() {
        return "VID_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + ".mp4";
    }

    // ---------- media ----------

    /**
     * The address to fetch a post image from: uploaded images are full URLs, and a bare image id
     * is at /image/&lt;id&gt; on the image host. Null stays null.
     */
    public static String getImageUrl(String image) {
        if (image == null || image.length() == 0) {
            return null;
        }
        if (image.startsWith("http://") || image.startsWith("https://")) {
            return image;
        }
        return System.getProperty("service.url", IMAGE_HOST) + "/image/" + image;
    }

    /**
     * Width and height of the image file, read without decoding its pixels; (-1, -1) if it is
     * not an image.
     */
    public static Point getImageSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return new Point(options.outWidth, options.outHeight);
    }

    /**
     * Whether the path names a picture, by its extension.
     */
    public static boolean isImage(String path) {
        if (path == null) {
            return false;
        }
        String lower = path.toLowerCase(Locale.US);
        return lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png")
                || lower.endsWith(".gif") || lower.endsWith(".bmp") || lower.endsWith(".webp");
    }

    /**
     * The bitmap turned clockwise by the given degrees.
     */
    public static Bitmap rotate(Bitmap bitmap, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Turns a decoded photo upright by the EXIF orientation of its file.
     */
    public static Bitmap adjustBitmap(Bitmap bitmap, String path) {
        int degrees = 0;
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                degrees = 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                degrees = 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                degrees = 270;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return degrees == 0 || bitmap == null ? bitmap : rotate(bitmap, degrees);
    }

    /**
     * Adds the file to the media store so galleries and the video album list it.
     */
    public static void scanFile(Context context, String path) {
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }

    public static void notifyEditDone(Context context) {
        ToastUtil.show(context, "视频已保存");
    }

    /**
     * Opens the user's own videos (camera shots, recordings and clips in the app's folder, as the
     * media store lists them, newest first) in LocalVideoActivity.
     */
    public static void openVideos(Context context) {
        ArrayList<String> paths = new ArrayList<String>();
        ArrayList<Integer> ids = new ArrayList<Integer>();
        Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA},
                MediaStore.Video.Media.DATA + " LIKE ?", new String[]{dir.getAbsolutePath() + "/%"},
                MediaStore.Video.Media._ID + " DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getInt(0));
                paths.add(cursor.getString(1));
            }
            cursor.close();
        }
        Intent intent = new Intent(context, LocalVideoActivity.class);
        intent.putStringArrayListExtra("video_paths", paths);
        intent.putIntegerArrayListExtra("video_ids", ids);
        intent.putExtra(context.getString(R.string.source_activity), context.toString());
        context.startActivity(intent);
    }

    /**
     * A recording made by the root shell belongs to root; it is opened up so the app can read,
     * replace and delete it.
     */
    public static void prepareVideoFile(String path) {
        File file = new File(path);
        if (file.exists() && !(file.canRead() && file.canWrite())) {
            runCommand("chmod 666 '" + path.replace("'", "'\\''") + "'", true);
        }
    }

    /**
     * The resolved absolute path, as the native video code opens files.
     */
    public static String toNativeString(String path) {
        try {
            return new File(path).getCanonicalPath();
        } catch (IOException e) {
            return new File(path).getAbsolutePath();
        }
    }

    // ---------- text and lists ----------

    /**
     * MD5 of the text in hex, for file names.
     */
    public static String hashOf(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Replaces, in place, every character of chars with the replacement.
     */
    public static void replaceChars(StringBuilder builder, String chars, char replacement) {
        for (int i = 0; i < builder.length(); i++) {
            if (chars.indexOf(builder.charAt(i)) >= 0) {
                builder.setCharAt(i, replacement);
            }
        }
    }

    /**
     * Whether both lists hold the same items, in any order; null counts as empty.
     */
    public static boolean isSameList(List<String> first, List<String> second) {
        int firstSize = first == null ? 0 : first.size();
        int secondSize = second == null ? 0 : second.size();
        if (firstSize != secondSize) {
            return false;
        }
        return firstSize == 0 || (first.containsAll(second) && second.containsAll(first));
    }

    public static boolean containsPackage(String[] packages, String packageName) {
        for (String saved : packages) {
            if (saved.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    // ---------- storage, root and recording ----------

    public static boolean isExternalStorageReady() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Runs the listener (with BUTTON_POSITIVE) when external storage has the bytes free. Else it
     * tells the user how much is left, offering to go on anyway only when allowLowSpace.
     */
    public static void confirmStorageSpace(Context context, long bytes,
                                           final DialogInterface.OnClickListener listener, boolean allowLowSpace) {
        long free = Environment.getExternalStorageDirectory().getUsableSpace();
        if (free >= bytes) {
            listener.onClick(null, DialogInterface.BUTTON_POSITIVE);
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle("存储空间不足")
                .setMessage("需要" + bytes / (1024 * 1024) + "M空间，剩余" + free / (1024 * 1024) + "M");
        if (allowLowSpace) {
            builder.setPositiveButton("继续", listener).setNegativeButton("取消", null);
        } else {
            builder.setPositiveButton("知道了", null);
        }
        builder.show();
    }

    /**
     * Whether the device has a su binary in one of the folders of its PATH.
     */
    public static boolean isRootAvailable() {
        return onPath("su");
    }

    /**
     * Whether the program is in one of the folders of the PATH (/system/bin, /system/xbin ...).
     */
    private static boolean onPath(String program) {
        String path = System.getenv("PATH");
        if (path == null) {
            return false;
        }
        for (String folder : path.split(":")) {
            if (!folder.isEmpty() && new File(folder, program).exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether su grants this app root, by running "id" through it.
     */
    public static boolean hasRootPermission() {
        ShellResult result = runCommand("id", true);
        return result.isSuccess() && result.stdout.contains("uid=0");
    }

    /**
     * Whether the system screen recorder is there (Android 4.4 and later).
     */
    public static boolean isRecordSupported() {
        return Build.VERSION.SDK_INT >= 19 && onPath("screenrecord");
    }

    /**
     * Whether a screenrecord process runs.
     */
    public static boolean isRecorderRunning() {
        ShellResult result = runCommand("ps", false);
        return result.stdout.contains("screenrecord");
    }

    public static boolean isActive() {
        return recordingActive;
    }

    /**
     * Asks the recorder service to record while the game with this package runs. The service
     * answers with the "me.weltator.screenrecorder.action.started" broadcast.
     */
    public static void startRecording(String packageName) {
        recordingActive = true;
        Context context = AppContextHolder.INSTANCE.getContext();
        context.sendBroadcast(new Intent("me.weltator.screenrecorder.action.start")
                .setPackage(context.getPackageName())
                .putExtra("package", packageName));
    }

    /**
     * Ends the recording session; the recorder finishes the file at path and answers with the
     * "me.weltator.screenrecorder.action.stopped" broadcast.
     */
    public static void stopRecording(Context context, String path) {
        recordingActive = false;
        context.sendBroadcast(new Intent("me.weltator.screenrecorder.action.stop")
                .setPackage(context.getPackageName())
                .putExtra("path", path));
    }

    /**
     * Runs the command in "su" when asRoot, else in "sh".
     */
    public static ShellResult runCommand(String command, boolean asRoot) {
        Log.d("FileUtils", (asRoot ? "su: " : "sh: ") + command);
        return ShellRunner.instance.execute(asRoot, command);
    }
}
