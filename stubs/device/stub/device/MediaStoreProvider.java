package stub.device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

/**
 * Stands in for the phone's media store (the system's MediaProvider): the images and videos on
 * its storage, and their thumbnails, in SQLite tables as the system keeps them; one provider
 * for MediaStore.Images and MediaStore.Video. {@link #scan} adds what a folder holds, and
 * {@link #scanHanded} the files the app hands MediaScannerConnection, as the media scanner does.
 */
public class MediaStoreProvider extends ContentProvider {
    private SQLiteDatabase db;

    /** Installs the provider, empty, under MediaStore's authority. */
    public static void install() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    /** Adds the photo to the store, in the album (bucket) named; gives its id. */
    public static long addImage(File photo, String bucket) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, photo.getAbsolutePath());
        values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, bucket);
        values.put(MediaStore.Images.Media.BUCKET_ID, (long) bucket.hashCode());
        values.put(MediaStore.Images.Media.DATE_ADDED, photo.lastModified() / 1000);
        return ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values));
    }

    /** Adds the video to the store, in the album (bucket) named; gives its id. */
    public static int addVideo(File video, String bucket) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DATA, video.getAbsolutePath());
        values.put(MediaStore.Video.Media.BUCKET_DISPLAY_NAME, bucket);
        values.put(MediaStore.Video.Media.BUCKET_ID, (long) bucket.hashCode());
        return (int) ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values));
    }

    /**
     * Adds the photos (JPEG, PNG) and videos (MP4) of the folder, each in the album of the folder's
     * name, and tells the decoders about the videos; gives how many were added.
     */
    public static int scan(File folder) throws Exception {
        File[] files = folder.listFiles();
        if (files == null) {
            throw new IllegalArgumentException("no media folder " + folder);
        }
        Arrays.sort(files);
        int added = 0;
        for (File file : files) {
            if (add(file.getAbsoluteFile())) {
                added++;
            }
        }
        return added;
    }

    /** Adds a photo (JPEG, PNG) or video (MP4) in the album of its folder's name; false when it is neither. */
    private static boolean add(File file) throws Exception {
        String name = file.getName().toLowerCase(Locale.ROOT);
        if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) {
            addImage(file, file.getParentFile().getName());
        } else if (name.endsWith(".mp4")) {
            Decoders.register(file);
            addVideo(file, file.getParentFile().getName());
        } else {
            return false;
        }
        return true;
    }

    /**
     * Adds the files the app handed the media scanner (MediaScannerConnection.scanFile) that are
     * there and not in the store yet, as the scanner does.
     */
    static void scanHanded() {
        for (String path : ShadowMediaScannerConnection.getSavedPaths()) {
            File file = new File(path).getAbsoluteFile();
            boolean video = file.getName().toLowerCase(Locale.ROOT).endsWith(".mp4");
            try (Cursor known = RuntimeEnvironment.getApplication().getContentResolver().query(video
                    ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    null, MediaStore.MediaColumns.DATA + " = ?", new String[]{file.getPath()}, null)) {
                if (file.isFile() && known.getCount() == 0 && add(file)) {
                    System.out.println("== Media scanner: " + file);
                }
            } catch (Exception e) {
                throw new IllegalStateException("the media scanner cannot read " + file, e);
            }
        }
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                + " bucket_display_name TEXT, bucket_id INTEGER, date_added INTEGER)");
        db.execSQL("CREATE TABLE thumbnails (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, image_id INTEGER)");
        db.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                + " bucket_display_name TEXT, bucket_id INTEGER)");
        db.execSQL("CREATE TABLE videothumbnails (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, video_id INTEGER)");
        return true;
    }

    /** The table of the uri: external/images/media, external/images/thumbnails, external/video/... */
    private static String table(Uri uri) {
        boolean video = uri.getPath().contains("/video/");
        boolean thumbnails = uri.getPath().endsWith("/thumbnails");
        return video ? (thumbnails ? "videothumbnails" : "video") : (thumbnails ? "thumbnails" : "images");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(table(uri), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return uri.getPath().contains("/video/") ? "video/mp4" : "image/jpeg";
    }
}
