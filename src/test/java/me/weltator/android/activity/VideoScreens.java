package me.weltator.android.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import me.weltator.android.TestSupport;
import me.weltator.android.service.SRecorderService;
import me.weltator.android.util.LocalGameManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the video tests share: tiny real videos made with ffmpeg, the phone's media decoders told
 * what ffprobe reads from those files (Robolectric decodes no video), the phone's media provider
 * for videos, and background tasks held until the test lets them run.
 */
public final class VideoScreens {
    private VideoScreens() {
    }

    /** Writes a real H.264 MP4 of the given size ("160x120") and length, with a sound track when asked. */
    public static File makeVideo(File file, String size, double seconds, boolean sound) throws Exception {
        file.getAbsoluteFile().getParentFile().mkdirs();
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-y",
                "-f", "lavfi", "-i", "testsrc=size=" + size + ":rate=10"));
        if (sound) {
            command.addAll(Arrays.asList("-f", "lavfi", "-i", "sine=frequency=440", "-c:a", "aac"));
        }
        command.addAll(Arrays.asList("-t", String.valueOf(seconds), "-c:v", "libx264", "-preset", "ultrafast",
                "-pix_fmt", "yuv420p", file.getPath()));
        run(command);
        return file;
    }

    /** {width, height, duration in ms, rotation in degrees} as ffprobe reads them from the file. */
    public static int[] probe(File file) throws Exception {
        String out = run(Arrays.asList("ffprobe", "-v", "error", "-select_streams", "v:0",
                "-show_entries", "stream=width,height:stream_tags=rotate:stream_side_data=rotation:format=duration",
                "-of", "default=nw=1", file.getPath()));
        int[] info = new int[4];
        for (String line : out.split("\n")) {
            String[] pair = line.trim().split("=", 2);
            if (pair.length < 2) {
                continue;
            }
            switch (pair[0]) {
                case "width": info[0] = Integer.parseInt(pair[1]); break;
                case "height": info[1] = Integer.parseInt(pair[1]); break;
                case "duration": info[2] = (int) Math.round(Double.parseDouble(pair[1]) * 1000); break;
                case "rotate":
                case "rotation": info[3] = ((Integer.parseInt(pair[1]) % 360) + 360) % 360; break;
                default: break;
            }
        }
        return info;
    }

    /**
     * Tells the phone's decoders about the file as it now is: the retriever gets its size,
     * length, rotation and its real frames (taken every 0.1 s, each answering the times it
     * covers that the app asks for), the player its length.
     */
    public static int[] register(File file) throws Exception {
        String path = file.getPath();
        int[] info = probe(file);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(info[0]));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(info[1]));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(info[2]));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, String.valueOf(info[3]));
        File frameDir = Files.createTempDirectory("frames").toFile();
        run(Arrays.asList("ffmpeg", "-v", "error", "-y", "-i", path, "-vf", "fps=10", "-frames:v", "600",
                new File(frameDir, "f%04d.png").getPath()));
        List<Bitmap> frames = new ArrayList<>();
        for (int i = 1; new File(frameDir, String.format("f%04d.png", i)).exists(); i++) {
            byte[] png = Files.readAllBytes(new File(frameDir, String.format("f%04d.png", i)).toPath());
            frames.add(BitmapFactory.decodeByteArray(png, 0, png.length));
        }
        // the times the editor's strip asks for (i / n of the length, n from 5 to 60) and the
        // middle, where a thumbnail is taken
        List<Long> times = new ArrayList<>();
        for (int n = 5; n <= 60; n++) {
            for (int i = 0; i < n; i++) {
                times.add((long) (i * 1.0 / n * info[2] * 1000));
            }
        }
        long middle = (long) info[2] * 1000 / 2;
        times.add(middle);
        for (long time : times) {
            Bitmap frame = frames.get((int) Math.min(frames.size() - 1, time / 100000));
            ShadowMediaMetadataRetriever.addFrame(path, time, frame);
        }
        // ThumbnailUtils scales down to its kinds' sizes (MINI 512x384, FULL_SCREEN 1024x786)
        Bitmap middleFrame = frames.get((int) Math.min(frames.size() - 1, middle / 100000));
        for (int[] size : new int[][]{{512, 384}, {1024, 786}}) {
            float scale = Math.min(1f, Math.min(size[0] / (float) info[0], size[1] / (float) info[1]));
            ShadowMediaMetadataRetriever.addScaledFrame(DataSource.toDataSource(path), middle, size[0], size[1],
                    Bitmap.createScaledBitmap(middleFrame, Math.round(info[0] * scale), Math.round(info[1] * scale), true));
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(info[2], 0));
        return info;
    }

    /**
     * Installs a game with a launcher screen, as the phone's package manager lists it, and has
     * the app read the installed packages again.
     */
    public static void installGame(String packageName, String label) {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo game = new PackageInfo();
        game.packageName = packageName;
        game.applicationInfo = new ApplicationInfo();
        game.applicationInfo.packageName = packageName;
        game.applicationInfo.nonLocalizedLabel = label;
        shadowOf(pm).installPackage(game);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(pm).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(main, launcher);
        LocalGameManager.INSTANCE.reloadInstalledPackages();
    }

    /**
     * Runs the recorder service as the system does once the app has started it (Robolectric
     * only notes the start), with each further start the app has asked for.
     */
    public static ServiceController<SRecorderService> runRecorderService() {
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ServiceController<SRecorderService> service = Robolectric.buildService(SRecorderService.class,
                start != null ? start : new Intent(RuntimeEnvironment.getApplication(), SRecorderService.class)).create();
        deliverStarts(service);
        return service;
    }

    /** Hands the service the starts the app asked for since. */
    public static void deliverStarts(ServiceController<SRecorderService> service) {
        for (Intent start; (start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            service.withIntent(start).startCommand(0, 1);
        }
    }

    /** The next screen of this class the app starts (see {@link #nextStarted(Predicate)}). */

    /** Holds the app's background tasks until {@link PausedExecutorService#runAll()}. */
    public static PausedExecutorService holdBackgroundTasks() {
        PausedExecutorService executor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(executor);
        return executor;
    }

    /** Installs the phone's media provider for videos, empty. */
    public static void installMediaStore() {
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
    }

    /** Adds the video to the media provider, in the album (bucket) named; gives its id. */
    public static int addToMediaStore(File video, String bucket) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DATA, video.getAbsolutePath());
        values.put(MediaStore.Video.Media.BUCKET_DISPLAY_NAME, bucket);
        values.put(MediaStore.Video.Media.BUCKET_ID, (long) bucket.hashCode());
        Uri uri = RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        return (int) ContentUris.parseId(uri);
    }

    private static String run(List<String> command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IOException(command + ": " + out);
        }
        return out;
    }

    /** The videos and video thumbnails tables of the phone's media provider, in SQLite as the system keeps them. */
    public static class MediaProvider extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                    + " bucket_display_name TEXT, bucket_id INTEGER)");
            db.execSQL("CREATE TABLE videothumbnails (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, video_id INTEGER)");
            return true;
        }

        private static String table(Uri uri) {
            return uri.getPath().endsWith("/thumbnails") ? "videothumbnails" : "video";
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
            return "video/mp4";
        }
    }
}
