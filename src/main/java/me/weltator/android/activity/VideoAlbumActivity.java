/*
 * Lets the user pick a video for a post from a grid. The first two cells record a game (this needs
 * root) or capture a new camera video, and the cells after them hold one album per MediaStore
 * video bucket, found by a background AsyncTask. Each path ends in onActivityResult, which puts
 * the video path, thumbnail size and a count of 1 into an Intent. That Intent is either returned
 * to the caller or, when the "quickPost" extra is true, forwarded to NewPostActivity before this
 * activity finishes. videoFile is saved in the instance state so it survives recreation while the
 * camera app is in front. The local game list loads in parallel for SelectGameActivity.
 */
package me.weltator.android.activity;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.GridView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.weltator.android.R;
import me.weltator.android.framework.BaseActivity;
import me.weltator.android.service.SRecorderService;
import me.weltator.android.util.FileUtils;
import me.weltator.android.util.GameListCallback;
import me.weltator.android.util.LocalGameManager;
import me.weltator.android.util.VideoThumbnails;

/**
 * 视频相册页面
 *
 */
public class VideoAlbumActivity extends BaseActivity
{

    private GridView gridView;

    private final int columnCount = 5;
    /** 图集列宽 */
    int columnWidth;

    /** 适配器 */
    VideoAlbumAdapter adapter;

    /** 录像文件 */
    private File videoFile;

    /** false=添加到帖子，true=快速提问 */
    private Boolean quickPost;
    /**
     * Filled asynchronously by loadGames; it stays null until the callback fires, and pickVideo
     * hands over whatever it holds at that moment.
     */
    List<me.weltator.android.bean.GameEntity> games;

    /**
     * Created in loadVideoAlbums and cancelled in onDestroy.
     */
    private AsyncTask<Void, Void, Void> loadTask;

    @Override
    protected int getLayoutId() {
        return R.layout.a_video_album;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the camera output file so request 3 can still find it after the activity is
        // recreated.
        if (savedInstanceState != null && savedInstanceState.getString("videoFile") != null) {
            videoFile = new File(savedInstanceState.getString("videoFile"));
        }
        // Defaults to false, which means the result goes back to the caller.
        quickPost = getIntent().getBooleanExtra("quickPost", false);
        getCustomActionBar().setTitle(R.string.video_album_title);
        gridView = (GridView) findViewById(R.id.root_layout);

        // Each column is a third of the screen width minus 2 dp; for example, a 1080 px screen at
        // density 3 gives 360 - 6 = 354 px. The value is also kept in columnWidth.
        int width = getScreenSize().x / 3 - (dpToPx(1) * 2);
        gridView.setColumnWidth(width);
        gridView.setHorizontalSpacing(dpToPx(1));
        gridView.setVerticalSpacing(dpToPx(1));
        columnWidth = width;

        adapter = new VideoAlbumAdapter(this);
        gridView.setAdapter(adapter);

        // add new album
        hasLoadedAlbums = false;
        // The presets are added before loading starts, so they take the first two grid positions
        // ahead of any found album.
        addPresetAlbums();
        loadVideoAlbums();

        loadGames();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (videoFile != null) {
            // The absolute path is stored so onCreate can rebuild the File.
            outState.putString("videoFile", videoFile.getAbsolutePath());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancel(true) may interrupt the worker, and a cancelled AsyncTask skips onPostExecute, so
        // albums is not changed after destroy.
        loadTask.cancel(true);
    }

    /** 手机相册 */
    List<VideoAlbumItem> albums = new ArrayList<VideoAlbumItem>();
    /**
     * Set to false in onCreate and to true in onQueryDone once the found albums are merged.
     */
    boolean hasLoadedAlbums;

    private void addPresetAlbums() {
        VideoAlbumItem cameraItem = new VideoAlbumItem(this);
        // shootGame marks the cell that starts game recording.
        cameraItem.shootGame = true;
        albums.add(cameraItem);

        VideoAlbumItem video = new VideoAlbumItem(this);
        // shootVideo marks the cell that starts camera capture.
        video.shootVideo = true;
        albums.add(video);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 1 acts only on RESULT_OK and reuses the returned Intent with its extras
        // unchanged, adding quickPost and a source name only when forwarding.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                if (quickPost) {
                    data.putExtra("quickPost", quickPost);
                    // setComponent turns the result Intent into the launch Intent for
                    // NewPostActivity, keeping all its extras.
                    data.setComponent(new ComponentName(this, NewPostActivity.class));
                    data.putExtra(getString(R.string.source_activity), toString());
                    startActivity(data);
                    finish();
                } else {
                    setResult(RESULT_OK, data);
                    finish();
                }
            }
        } else if(requestCode == 2) {
            if (data != null) {
                if (data.getData() != null) {
                    String videoPath = data.getData().getPath();
                    // The thumbnail is made only to read its size; when it is null, the width and
                    // height extras are left out.
                    Bitmap videoBit = VideoThumbnails.createThumbnail(this, videoPath, 1);
                    if(videoBit != null) {
                        data.putExtra("selected_video_width_0", videoBit.getWidth());
                        data.putExtra("selected_video_height_0", videoBit.getHeight());
                    }
                    // The _0 suffix together with a count of 1 describes a single-video selection.
                    data.putExtra("selected_video_count", 1);
                    data.putExtra("selected_video_0", videoPath);
                    data.putExtra("quickPost", quickPost);
                    data.putExtra("video", true);

                    if (quickPost) {
                        data.setComponent(new ComponentName(this, NewPostActivity.class));
                        data.putExtra(getString(R.string.source_activity), toString());
                        startActivity(data);
                        finish();
                    } else {
                        setResult(RESULT_OK, data);
                        finish();
                    }
                }
            }
        } else if(requestCode == 3) {
            // Request 3 is the camera capture, written to videoFile by recordVideo.
            if(resultCode == RESULT_OK) {

                try {
                    // Asks FileUtils to scan the new file so the media store sees it; a failure is
                    // only logged.
                    FileUtils.scanFile(getContext(), videoFile.getCanonicalPath());
                } catch (IOException e) {
                    e.printStackTrace();
                }

                Intent data2 = new Intent();
                // An IOException is only logged, and data2 is still returned or forwarded below.
                try {
                    Bitmap videoBit = VideoThumbnails.createThumbnail(this, videoFile.getCanonicalPath(), 1);
                    if(videoBit != null) {
                        data2.putExtra("selected_video_width_0", videoBit.getWidth());
                        data2.putExtra("selected_video_height_0", videoBit.getHeight());
                    }
                    data2.putExtra("selected_video_count", 1);
                    data2.putExtra("selected_video_0", videoFile.getCanonicalPath());
                    data2.putExtra("quickPost", quickPost);
                    data2.putExtra("video", true);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (quickPost) {
                    data2.setComponent(new ComponentName(this, NewPostActivity.class));
                    data2.putExtra(getString(R.string.source_activity), toString());
                    startActivity(data2);
                    finish();
                } else {
                    setResult(RESULT_OK, data2);
                    finish();
                }

            }
        }
    }

    /**
     * 录制游戏视频
     */
    final void pickVideo() {
        // Either root check is enough; otherwise a toast asks for root permission.
        if (FileUtils.isRootAvailable() || FileUtils.hasRootPermission()) {
            // Recording continues in the click listener handed to FileUtils.confirmStorageSpace,
            // which is given a requirement of 100,000,000 bytes.
            FileUtils.confirmStorageSpace(getContext(),
                    100000000L,                                 // 100M
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            FlurryAgent.logEvent(getString(R.string.record_game));
                            // Any recording in progress is stopped before a game is chosen.
                            SRecorderService.stopRecording();
                            // The game list is handed over through a static field, not through an
                            // Intent extra.
                            SelectGameActivity.games = VideoAlbumActivity.this.games;
                            Intent intent = new Intent(VideoAlbumActivity.this,
                                    SelectGameActivity.class);
                            try {
                                // The new file's path becomes the Intent data; this activity does
                                // not keep it, and request 2 reads the path back from the returned
                                // Intent.
                                intent.setData(Uri.parse(VideoAlbumActivity.this
                                        .newVideoFile().getCanonicalPath()));
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                            intent.putExtra(
                                    VideoAlbumActivity.this
                                            .getString(R.string.source_activity),
                                    VideoAlbumActivity.this.toString());
                            VideoAlbumActivity.this.startActivityForResult(
                                    intent, 2);
                        }
                    }, false);
        } else {
            Toast.makeText(this, R.string.root_permission_needed, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 录制新视频
     */
    final void recordVideo() {
        // Capture is offered only when external storage is mounted; otherwise a toast says there
        // is no SD card.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            FlurryAgent.logEvent(getString(R.string.record_video));
            Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            String fileName = FileUtils.newVideoName();
            File dir = FileUtils.getVideoDir(0);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // Kept for request 3 and saved in onSaveInstanceState.
            videoFile = new File(dir , fileName);

            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(videoFile));
            intent.putExtra(getString(R.string.source_activity), toString());
            startActivityForResult(intent, 3);
        } else {
            Toast.makeText(this, this.getString(R.string.no_sdcard_msg), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 创建新视频文件
     */
    final File newVideoFile() {
        // Game recordings go to video dir 2, while camera captures use dir 0 in recordVideo.
        File dir = FileUtils.getVideoDir(2);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, FileUtils.newVideoName());
    }

    @SuppressWarnings("unchecked")
    private void loadVideoAlbums() {
        showLoading();

        // doInBackground runs on a worker thread, while onProgressUpdate and onPostExecute run on
        // the UI thread, so albums is only changed there, through the found list.
        loadTask = new AsyncTask<Void, Void, Void>() {

            /** Albums found in the background; added to albums on the UI thread. */
            private final List<VideoAlbumItem> found = new ArrayList<VideoAlbumItem>();

            @Override
            protected Void doInBackground(Void... params) {
                return queryAlbums(params);
            }

            @Override
            protected void onPostExecute(Void result) {
                onQueryDone(result);
            }

            @Override
            public void onProgressUpdate(Void...params) {
                refreshAdapter(params);
            }

            protected Void queryAlbums(Void...params) {
                // buckets maps a bucket id to its album so later videos join it, while found keeps
                // the albums in the order they were created.
                Map<Long, VideoAlbumItem> buckets = new HashMap<Long, VideoAlbumItem>();
                String videoThumbPath = ""; //视频封面缩略图路径
                String [] projThumb = new String[] {
                    MediaStore.Video.Thumbnails.VIDEO_ID,
                    MediaStore.Video.Media.DATA
                };

                String[] videoColumns = {
                        MediaStore.Video.Media._ID,
                        MediaStore.Video.Media.DATA,
                        MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
                        MediaStore.Video.Media.BUCKET_ID
                };
                // Queries every external video with no selection and no sort order.
                Cursor cursor = getContentResolver().query(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        videoColumns, null, null, null);


                // With no cursor or no rows it returns early; onPostExecute still runs, adds
                // nothing and leaves only the two preset cells.
                if (cursor == null || cursor.getCount() <= 0) {
                    if (cursor != null) {
                        cursor.close();
                    }
                    return null;
                }

                int videoIdCIndex = cursor.getColumnIndexOrThrow(videoColumns[0]);
                int videoPathCIndex = cursor.getColumnIndexOrThrow(videoColumns[1]);
                int videoBucketCIndex = cursor.getColumnIndexOrThrow(videoColumns[2]);
                int videoBucketIdCIndex = cursor.getColumnIndexOrThrow(videoColumns[3]);

                // 从最新的视频开始遍历，按bucket分组
                for (int i = cursor.getCount() - 1; i >= 0; i--) {
                    cursor.moveToPosition(i);
                    String path = cursor.getString(videoPathCIndex);
                    int imgId = cursor.getInt(videoIdCIndex);
                    Long bucketId = cursor.getLong(videoBucketIdCIndex);

                    // Rows whose file no longer exists are skipped, so they create no album and
                    // add to no count.
                    if (!(new File(path)).exists()) {
                        Log.e("error", path + " system can't found the specified path");
                        continue;
                    }

                    // The first existing video seen in a bucket creates its album and looks up its
                    // thumbnail by VIDEO_ID.
                    if (!buckets.containsKey(bucketId)) {
                        Cursor thumbCursor = getContentResolver()
                                .query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                                        projThumb,
                                        projThumb[0] + "=" + imgId,
                                        null,
                                        null);


                        VideoAlbumItem newAlbum = new VideoAlbumItem(VideoAlbumActivity.this);
                        if (thumbCursor == null
                                || thumbCursor.getCount() <= 0) {
                            // With no thumbnail row, the cover falls back to the video file
                            // itself.
                            newAlbum.coverPath = path;
                        } else {
                            int index = thumbCursor.getColumnIndexOrThrow(projThumb[1]);
                            // Only the first thumbnail row is used.
                            thumbCursor.moveToFirst();
                            videoThumbPath = thumbCursor.getString(index);
                            newAlbum.coverPath = videoThumbPath;
                        }

                        newAlbum.videoCount = 1;
                        newAlbum.videoPaths.add(path);
                        newAlbum.videoIds.add(Integer.valueOf(imgId));

                        // The album title is the bucket display name from the main cursor's
                        // current row.
                        newAlbum.title = cursor.getString(videoBucketCIndex);
                        buckets.put(bucketId, newAlbum);
                        found.add(newAlbum);

                        if (thumbCursor != null) {
                            thumbCursor.close();
                        }
                        // Progress is published after every fifth new album (5, 10, 15, …); the
                        // UI-thread callback only notifies the adapter.
                        if (found.size() % 5 == 0) {
                            this.publishProgress();
                        }
                    } else {
                        // Later videos in the same bucket are appended; the cover and title stay
                        // those of the first video seen.
                        VideoAlbumItem existingAlbum = buckets.get(bucketId);
                        existingAlbum.videoPaths.add(path);
                        existingAlbum.videoIds.add(Integer.valueOf(imgId));
                        existingAlbum.videoCount++;
                    }

                }

                // refresh adapter
                this.publishProgress();
                cursor.close();
                return null;
            }

            protected void refreshAdapter(Void... params) {
                adapter.notifyDataSetChanged();
            }

            protected void onQueryDone(Void result) {
                // The found albums are merged after the two presets, once, on the UI thread.
                albums.addAll(found);
                adapter.notifyDataSetChanged();
                hideLoading();
                hasLoadedAlbums = true;
            }
        };

        // Runs on the thread pool executor, so it does not wait behind other AsyncTasks on the
        // serial executor.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void loadGames() {
        LocalGameManager.loadLocalGames(getContext(), true, new GameListCallback() {

            @Override
            public void onGamesLoaded(List<me.weltator.android.bean.GameEntity> gameList) {
                // Replaces the list each time the callback fires.
                games = gameList;
            }

        });
    }

    @Override
    protected void refreshViews() {
        // The adapter is notified before the base refresh runs.
        adapter.notifyDataSetChanged();
        super.refreshViews();
    }

    @Override
    public String toString() {
        // This name is sent as the source_activity extra on the intents started from this screen.
        return getString(R.string.video_album_activity);
    }

}
