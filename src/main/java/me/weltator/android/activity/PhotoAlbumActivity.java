/*
 * Builds an album grid whose adapter reads the shared albums list, columnWidth and showPlaceholder
 * fields. The camera entry goes into albums first in onCreate, and folders from a background
 * MediaStore query are appended after it once the query finishes. Picker results (request 1) and
 * camera results (request 2) both pass through onActivityResult into deliver, which forwards them
 * to the composer or returns them, then finishes. The camera's output path is kept in photoFile
 * and survives instance-state recreation.
 */
package me.weltator.android.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.weltator.android.R;
import me.weltator.android.framework.BaseActivity;
import me.weltator.android.util.FileUtils;

/**
 * 图片相册页面: the camera tile, then one tile per MediaStore image folder. Picking a folder opens
 * SelectPortraitActivity (portrait mode, from CropIntentBuilder.pickPhoto) or SelectPhotoActivity;
 * their result goes back to the caller, or on to NewPostActivity for a quick post.
 */
public class PhotoAlbumActivity extends BaseActivity {

    private GridView gridView;

    /** 图集列宽 */
    int columnWidth;

    PhotoAlbumAdapter adapter;

    /** 手机相册, the camera tile first */
    List<PhotoAlbumEntry> albums = new ArrayList<PhotoAlbumEntry>();

    /** true once the albums are loaded; recycled tiles then show a blank cover first */
    boolean showPlaceholder;

    /** true when picking an avatar */
    boolean portraitMode;

    /** false=添加到帖子，true=快速发帖 */
    private boolean quickPost;

    /** 拍照文件 */
    private File photoFile;

    /**
     * Kept so onDestroy can cancel the query; it is assigned in onCreate through loadPhotoAlbums.
     */
    private AsyncTask<Void, Void, List<PhotoAlbumEntry>> loadTask;

    @Override
    protected int getLayoutId() {
        return R.layout.a_photo_album;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the camera output path if the activity was rebuilt while the camera app was
        // open, since request 2 reads photoFile.
        if (savedInstanceState != null && savedInstanceState.getString("photoFile") != null) {
            photoFile = new File(savedInstanceState.getString("photoFile"));
        }

        quickPost = getIntent().getBooleanExtra("quickPost", false);
        portraitMode = getIntent().getBooleanExtra("pickPortrait", false);
        getCustomActionBar().setTitle(R.string.photo_album_title);
        gridView = (GridView) findViewById(R.id.grid_view);

        // Three columns with 1 dp gaps, as in the video album.
        int width = getScreenSize().x / 3 - (dpToPx(1) * 2);
        // Subtracting two spacings per column keeps three columns plus two gaps within the screen:
        // with a 1080 px screen and dpToPx(1) = 3, each column is 360 - 6 = 354 px, and 3 × 354 +
        // 2 × 3 = 1068 fits.
        gridView.setColumnWidth(width);
        gridView.setHorizontalSpacing(dpToPx(1));
        gridView.setVerticalSpacing(dpToPx(1));
        columnWidth = width;

        adapter = new PhotoAlbumAdapter(this);
        gridView.setAdapter(adapter);

        // The camera entry is added before the load starts, so it stays at index 0 and
        // onPostExecute appends the folders after it.
        PhotoAlbumEntry camera = new PhotoAlbumEntry(this);
        camera.isTakePhoto = true;
        albums.add(camera);
        loadPhotoAlbums();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (photoFile != null) {
            outState.putString("photoFile", photoFile.getAbsolutePath());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling lets the background loop stop at its next isCancelled check, and keeps
        // onPostExecute from running on a destroyed activity.
        loadTask.cancel(true);
    }

    /**
     * Makes a grid cell square.
     */
    void sizeView(View view, int size) {
        // Reuses the view's existing LayoutParams, so the view must already have them, as it does
        // after being inflated into a parent.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = size;
        params.height = size;
        view.setLayoutParams(params);
    }

    /**
     * 拍照: the camera writes into a new file under DCIM/Camera (request 2).
     */
    void takePhoto() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // The millisecond timestamp gives each shot its own name. The path is kept in the
            // field because, with EXTRA_OUTPUT set, the camera's result intent need not carry the
            // path.
            photoFile = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
            intent.putExtra(getString(R.string.source_activity), toString());
            startActivityForResult(intent, 2);
        } else {
            Toast.makeText(this, getString(R.string.no_sdcard_msg), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled camera or picker leaves this activity open, so the user can choose again.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == 1) {
            // The picker's result is passed on unchanged.
            deliver(data);
        } else if (requestCode == 2) {
            String path = photoFile.getAbsolutePath();
            FileUtils.scanFile(getContext(), path);
            Intent result = new Intent();
            // Portrait mode returns only the file Uri as data. Other modes return the multi-photo
            // extras with a count of 1.
            if (portraitMode) {
                result.setData(Uri.fromFile(photoFile));
            } else {
                // The same extras as SelectPhotoActivity gives for one photo.
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Bounds-only decoding fills outWidth and outHeight without allocating the bitmap.
                // If the file cannot be decoded, both are -1.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, options);
                result.putExtra("selected_photo_count", 1);
                result.putExtra("selected_photo_0", path);
                result.putExtra("selected_photo_width_0", options.outWidth);
                result.putExtra("selected_photo_height_0", options.outHeight);
            }
            deliver(result);
        }
    }

    /**
     * A quick post opens the composer with the picked photos; otherwise they go back to the
     * caller.
     */
    private void deliver(Intent data) {
        // Portrait picks always return to the caller, even when quickPost is set.
        if (quickPost && !portraitMode) {
            data.putExtra("quickPost", true);
            // Setting the component turns the result intent, extras and all, into the launch
            // intent for NewPostActivity.
            data.setComponent(new ComponentName(this, NewPostActivity.class));
            data.putExtra(getString(R.string.source_activity), toString());
            startActivity(data);
        } else {
            setResult(RESULT_OK, data);
        }
        // Finishing in both branches means that, after a quick post, going back from the composer
        // does not return here.
        finish();
    }

    /**
     * Groups the MediaStore images by folder, newest first; each folder's newest photo is its
     * cover.
     */
    private void loadPhotoAlbums() {
        showLoading();
        loadTask = new AsyncTask<Void, Void, List<PhotoAlbumEntry>>() {

            @Override
            protected List<PhotoAlbumEntry> doInBackground(Void... params) {
                String[] columns = {
                        MediaStore.Images.Media._ID,
                        MediaStore.Images.Media.DATA,
                        MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                        MediaStore.Images.Media.BUCKET_ID
                };
                Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        columns, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
                // Folders are keyed by BUCKET_ID rather than by name, so two folders with the same
                // display name stay separate. The list keeps the first-seen order, which the
                // HashMap does not.
                Map<Long, PhotoAlbumEntry> buckets = new HashMap<Long, PhotoAlbumEntry>();
                List<PhotoAlbumEntry> found = new ArrayList<PhotoAlbumEntry>();
                if (cursor == null) {
                    return found;
                }
                // Checking isCancelled on every row lets the cancel in onDestroy cut a long scan
                // short.
                while (cursor.moveToNext() && !isCancelled()) {
                    String path = cursor.getString(1);
                    // Rows may outlive their files.
                    if (path == null || !new File(path).exists()) {
                        continue;
                    }
                    long bucketId = cursor.getLong(3);
                    PhotoAlbumEntry album = buckets.get(bucketId);
                    if (album == null) {
                        album = new PhotoAlbumEntry(PhotoAlbumActivity.this);
                        album.title = cursor.getString(2);
                        album.coverUrl = "file://" + path;
                        buckets.put(bucketId, album);
                        found.add(album);
                    }
                    album.photoPaths.add(path);
                    // photoIds holds the _ID of each photo at the same index as its path in
                    // photoPaths.
                    album.photoIds.add(cursor.getInt(0));
                    album.photoCount++;
                }
                cursor.close();
                return found;
            }

            @Override
            protected void onPostExecute(List<PhotoAlbumEntry> found) {
                albums.addAll(found);
                hideLoading();
                showPlaceholder = true;
                adapter.notifyDataSetChanged();
            }
        };
        // THREAD_POOL_EXECUTOR runs the query in parallel rather than queuing it behind other
        // AsyncTasks on the default serial executor.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public String toString() {
        // This string is also sent as the source_activity extra to the camera and to the composer.
        return getString(R.string.photo_album_activity);
    }
}
