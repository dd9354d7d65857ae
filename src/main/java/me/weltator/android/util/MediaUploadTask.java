package me.weltator.android.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.bokecc.sdk.mobile.a.ApiException;
import com.bokecc.sdk.mobile.c.UploadInfo;
import com.bokecc.sdk.mobile.c.UploadListener;
import com.bokecc.sdk.mobile.c.Uploader;
import com.bokecc.sdk.mobile.demo.play.MediaPlayActivity;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import me.weltator.android.receiver.PostReadyReceiver;
import me.weltator.android.receiver.ReplyReadyReceiver;

/**
 * Uploads the local media of a post or reply draft and writes the returned ids into the draft,
 * so the draft can then be sent as it is. Each finished upload is reported to PostReadyReceiver
 * (isPost) or ReplyReadyReceiver with the ACTION_UPLOAD_PROGRESS broadcast; the last one, with
 * progress 1.0, comes after the draft is marked ready to send. A failed upload reports progress
 * -1; a cancelled one broadcasts a "status", which makes the receiver drop the draft's state.
 */
public class MediaUploadTask extends AsyncTask<Void, Double, Boolean> {

    /**
     * Action of the progress broadcast; extras isPost (boolean), uri (the draft Uri as a
     * string), progress (double, 0 to 1, or -1 on failure) and status (a String, only on cancel).
     */
    public static final String ACTION_UPLOAD_PROGRESS = "upload_progress_updated";

    /**
     * Longest side of an uploaded picture in pixels.
     */
    private static final int MAX_IMAGE_SIDE = 1280;

    private final Context context;
    final Uri draftUri;
    final boolean isPost;
    private String failedAction;

    /**
     * draftUri is the draft file's path as a Uri, as NewPostActivity hands it on.
     */
    public MediaUploadTask(Context context, Uri draftUri, boolean isPost) {
        this.context = context;
        this.draftUri = draftUri;
        this.isPost = isPost;
    }

    /**
     * The file Uri DownloadManager.getTaskIndex looks tasks up by.
     */
    public Uri getFileUri() {
        return Uri.fromFile(new File(draftUri.getPath()));
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        String content = FileUtils.readFile(draftUri);
        if (content == null) {
            Log.e("MediaUploadTask", "draft not readable: " + draftUri);
            return false;
        }
        try {
            JSONObject draft = new JSONObject(content);
            JSONArray sections = draft.getJSONArray("sections");
            List<String[]> pending = new ArrayList<String[]>();
            for (int i = 0; i < sections.length(); i++) {
                JSONObject section = sections.getJSONObject(i);
                for (String key : new String[]{"image_src", "video_thumbnail_src", "video_src"}) {
                    if (isLocal(section.optString(key))) {
                        pending.add(new String[]{String.valueOf(i), key});
                    }
                }
            }
            for (int done = 0; done < pending.size(); done++) {
                if (isCancelled()) {
                    return false;
                }
                JSONObject section = sections.getJSONObject(Integer.parseInt(pending.get(done)[0]));
                String key = pending.get(done)[1];
                String url = "video_src".equals(key)
                        ? uploadVideo(localFile(section.getString(key)), draft.optString("title"))
                        : uploadImage(localFile(section.getString(key)));
                if (url == null) {
                    failedAction = "video_src".equals(key) ? "upload_post_video_error" : "upload_post_image_error";
                    return false;
                }
                section.put(key, url);
                // Written after each file, so a later try uploads only what is left.
                FileUtils.writeText(draft.toString(), new File(draftUri.getPath()));
                if (done + 1 < pending.size()) {
                    publishProgress((done + 1) / (double) pending.size());
                }
            }
            return true;
        } catch (JSONException e) {
            Log.e("MediaUploadTask", "bad draft " + draftUri + ": " + e);
            return false;
        }
    }

    /**
     * A media reference that is still a file on the device rather than an uploaded id.
     */
    private static boolean isLocal(String src) {
        return src.startsWith("file://") || (src.startsWith("/") && new File(src).isFile());
    }

    private static File localFile(String src) {
        return new File(src.startsWith("file://") ? Uri.parse(src).getPath() : src);
    }

    /**
     * Sends the picture, scaled down to MAX_IMAGE_SIDE and as JPEG, to the image host; gives its
     * id (a post section keeps the image host's bare id), or null on failure.
     */
    private String uploadImage(File file) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = ImageUtil.INSTANCE.calculateSampleSize(bounds, MAX_IMAGE_SIDE, MAX_IMAGE_SIDE);
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (bitmap == null) {
            Log.e("MediaUploadTask", "not a picture: " + file);
            return null;
        }
        byte[] data = ImageUtil.INSTANCE.toJpegBytes(bitmap);
        bitmap.recycle();
        HttpResponse response = HttpUtil.INSTANCE.uploadImage(data);
        if (response == null || response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            return null;
        }
        try {
            return new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8")).getString("id");
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Sends the video to the CC video cloud and waits for the uploader to finish; gives the
     * cloud's video id, or null on failure. A reply has no title, so its video goes by its file
     * name.
     */
    private String uploadVideo(File file, String title) {
        final String[] videoId = new String[1];
        final CountDownLatch finished = new CountDownLatch(1);
        Uploader uploader = new Uploader(new UploadInfo(MediaPlayActivity.CC_USER_ID,
                title.length() > 0 ? title : file.getName(), file.getAbsolutePath()), MediaPlayActivity.CC_API_KEY);
        uploader.setUploadListener(new UploadListener() {
            @Override
            public void onError(ApiException e, int progress) {
                Log.e("MediaUploadTask", "video upload failed at " + progress + "%: " + e.getMessage());
            }

            @Override
            public void onProgress(long total, long value, String msg) {
            }

            @Override
            public void onSuccess(UploadInfo uploadInfo, int progress) {
                videoId[0] = uploadInfo.getVideoId();
            }

            @Override
            public void onFinish(String msg) {
                finished.countDown();
            }
        });
        uploader.start();
        try {
            finished.await();
        } catch (InterruptedException e) {
            // cancel(true) interrupts the wait; the uploader stops after its current chunk
            uploader.pause();
            return null;
        }
        return videoId[0];
    }

    @Override
    protected void onProgressUpdate(Double... values) {
        sendProgress(values[0], null);
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (success) {
            // The receivers send a draft only once it is marked, so the mark comes before the
            // last progress report that triggers the send.
            if (isPost) {
                PostReadyReceiver.sendingByUri.put(draftUri.toString(), true);
            } else {
                ReplyReadyReceiver.readyByUri.put(draftUri.toString(), true);
            }
            sendProgress(1.0, null);
        } else {
            if (failedAction != null) {
                context.sendBroadcast(new Intent(failedAction).setPackage(context.getPackageName()));
            }
            // Progress -1 shows the draft as failed in the feed, where a tap reopens it to retry.
            sendProgress(-1.0, null);
        }
    }

    @Override
    protected void onCancelled() {
        sendProgress(-1.0, "cancelled");
    }

    private void sendProgress(double progress, String status) {
        Intent intent = new Intent(ACTION_UPLOAD_PROGRESS);
        intent.setPackage(context.getPackageName());
        intent.putExtra("isPost", isPost);
        intent.putExtra("uri", draftUri.toString());
        intent.putExtra("progress", progress);
        if (status != null) {
            intent.putExtra("status", status);
        }
        context.sendBroadcast(intent);
    }
}
