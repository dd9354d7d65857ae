package me.weltator.android.activity;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import me.weltator.android.R;
import me.weltator.android.TestSupport;
import me.weltator.android.bean.PostEntity;
import me.weltator.android.framework.ApiClient;
import me.weltator.android.framework.BaseActivity;
import me.weltator.android.framework.DataMap;
import me.weltator.android.framework.ResponseCallback;
import me.weltator.android.net.error.Meta;
import me.weltator.android.receiver.PostReadyReceiver;
import me.weltator.android.receiver.ReplyReadyReceiver;
import me.weltator.android.util.FileUtils;

import static stub.device.Screens.tapMenu;

/**
 * What the writing-posts tests share: tapping what a person sees, the action bar's menu items,
 * and the phone's media provider holding photos the tests make.
 */
public final class PostingScreens {
    private PostingScreens() {
    }

    /**
     * Forgets what an earlier test left in the app's statics and on the phone: the senders' maps,
     * the screens' hand-over lists and the drafts.
     */
    public static void reset() {
        for (java.util.Map<String, ?> map : java.util.List.<java.util.Map<String, ?>>of(PostReadyReceiver.gamesByUri,
                PostReadyReceiver.tagsByUri, PostReadyReceiver.progressByUri, PostReadyReceiver.readyByUri,
                PostReadyReceiver.syncWeiboByUri, PostReadyReceiver.syncWeixinByUri, PostReadyReceiver.sendingByUri,
                ReplyReadyReceiver.progressByUri, ReplyReadyReceiver.readyByUri, ReplyReadyReceiver.contentByUri,
                ReplyReadyReceiver.modifyByUri)) {
            map.clear();
        }
        NewPostActivity.setPendingGames(null);
        NewPostActivity.setPendingTags(null);
        NewPostActivity.setEditEntity(null);
        AppendPostTagActivity.pendingGames = null;
        AppendPostTagActivity.pendingTags = null;
        AddGameTagToPostActivity.clearPendingGames();
        FileUtils.deleteDir(FileUtils.getFolder(2));
    }

    /**
     * Opens the composer with the extras its caller passes, writes the title and the first text
     * section, and taps send; gives the composer.
     */
    public static NewPostActivity composeAndSend(Intent intent, String title, String text) {
        NewPostActivity composer = Robolectric.buildActivity(NewPostActivity.class,
                intent.setClass(RuntimeEnvironment.getApplication(), NewPostActivity.class)).setup().get();
        ((EditText) composer.findViewById(R.id.title)).setText(title);
        ((EditText) ((LinearLayout) composer.findViewById(R.id.sections)).getChildAt(0)).setText(text);
        tapMenu(composer, R.id.menu_send);
        TestSupport.settle();
        return composer;
    }

    /** The post as the app reads it from the server. */
    public static PostEntity fetchPost(String id) {
        PostEntity[] post = new PostEntity[1];
        ApiClient.requestWithCallback("post/get", ApiClient.newParams().addParam("postId", id), new ResponseCallback() {
            @Override
            public void onSuccess(DataMap data) {
                post[0] = new PostEntity(data.getSubMap("post"));
            }

            @Override
            public void onError(Meta meta) {
                throw new AssertionError(meta);
            }
        });
        TestSupport.settle();
        return post[0];
    }

    /** The post the server holds with this title, or null. */
    public static com.alibaba.fastjson.JSONObject postTitled(stub.server.StubServer server, String title) {
        synchronized (server.store()) {
            return server.store().posts.values().stream().filter(p -> title.equals(p.getString("title"))).findFirst().orElse(null);
        }
    }

    /** Writes a real JPEG photo of the given size and colour. */
    public static File writePhoto(File file, int width, int height, int color) throws IOException {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** A photo under the phone's DCIM folder, written and added to the media provider. */
    public static File takePhoto(String bucket, String name, int color) throws IOException {
        File file = writePhoto(new File(new File(FileUtils.dir.getParentFile(), "DCIM"), bucket + "/" + name), 640, 480, color);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, bucket);
        values.put(MediaStore.Images.Media.BUCKET_ID, (long) bucket.hashCode());
        values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        return file;
    }

    /** Installs the phone's media provider (images only), empty. */
    public static void installMediaStore() {
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
    }

    /** The images and thumbnails tables of the phone's media provider, as the system keeps them in SQLite. */
    public static class MediaProvider extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                    + " bucket_display_name TEXT, bucket_id INTEGER, date_added INTEGER)");
            db.execSQL("CREATE TABLE thumbnails (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, image_id INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            String table = uri.getPath().endsWith("/thumbnails") ? "thumbnails" : "images";
            return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, db.insert("images", null, values));
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return db.delete("images", selection, selectionArgs);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return db.update("images", values, selection, selectionArgs);
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }
    }
}
