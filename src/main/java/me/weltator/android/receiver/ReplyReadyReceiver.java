/*
 * Sends a reply or a post edit once the draft is marked ready, tracking each draft in static maps
 * keyed by the draft uri string. Upload broadcasts arrive in onReceive, where progress updates
 * record the value and call sendReplyIfReady, and any broadcast carrying a status clears that
 * draft. sendReplyIfReady is the single gate and dispatches to postReply or postModify. Their
 * success paths delete the draft file after a delay and then call clearUpload. Other code must
 * store the post id in contentByUri and set readyByUri to true before a send can happen.
 */
package me.weltator.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.util.HashMap;

import me.weltator.android.MyApplication;
import me.weltator.android.R;
import me.weltator.android.activity.NewPostActivity;
import me.weltator.android.framework.ApiClient;
import me.weltator.android.framework.DataMap;
import me.weltator.android.framework.ResponseCallback;
import me.weltator.android.net.error.Meta;
import me.weltator.android.util.DownloadManager;
import me.weltator.android.util.FileUtils;
import me.weltator.android.util.MediaUploadTask;
import me.weltator.android.util.ToastUtil;

public class ReplyReadyReceiver extends BroadcastReceiver {

    /**
     * Latest progress per draft uri string; before sending, only its presence is checked, not its
     * value.
     */
    public static final HashMap<String, Double> progressByUri = new HashMap<String, Double>();

    /**
     * True once the draft may be sent. sendReplyIfReady sets it to false before sending, so later
     * progress broadcasts cannot send the same draft twice.
     */
    public static final HashMap<String, Boolean> readyByUri = new HashMap<String, Boolean>();

    /**
     * Despite its name, this holds the target post id for each draft; the reply text itself is
     * read from the draft file.
     */
    public static final HashMap<String, String> contentByUri = new HashMap<String, String>();

    /**
     * When true for a uri, the draft goes to post/update as an edit instead of as a new reply.
     * clearUpload does not remove entries from this map.
     */
    public static final HashMap<String, Boolean> modifyByUri = new HashMap<String, Boolean>();

    @Override
    public void onReceive(final Context context, Intent intent) {

        boolean isPost = intent.getBooleanExtra("isPost", false);

        // Broadcasts flagged isPost are ignored; only replies and edits are handled here.
        if (isPost) return;
        Bundle bundle = intent.getExtras();

        String status = intent.getStringExtra("status");

        // A null status means a progress update, while any non-null status, whatever its value,
        // cancels and forgets the draft.
        if (status == null) {
            final Uri uri = Uri.parse(intent.getStringExtra("uri"));
            progressByUri.put(uri.toString(), bundle.getDouble("progress"));
            if (readyByUri.get(uri.toString()) != null && readyByUri.get(uri.toString()) == true) {
                Log.d("debug", " completeUpload ");
                sendReplyIfReady(uri, context);
            }
            // Sent on every progress update so that listening screens refresh, whether or not a
            // send was triggered.
            context.sendBroadcast(new Intent("post_progress_updated"));
        } else {
            Uri uri = Uri.parse(intent.getStringExtra("uri"));
            clearUpload(uri, context);
        }
    }

    public static void sendReplyIfReady(final Uri uri, final Context context) {
        Log.d("debug", "comeinto reply");
        Log.d("debug", uri + " ");
        Log.d("debug", progressByUri.get(uri.toString()) + " -- " + readyByUri.get(uri.toString()) + contentByUri.get(uri.toString()));
        Log.d("debug", contentByUri.containsKey(uri.toString()) + " ----- ");
        // All three entries must exist and the ready flag must be true; otherwise the method
        // returns without side effects.
        if (progressByUri.get(uri.toString()) == null
                || contentByUri.get(uri.toString()) == null
                || readyByUri.get(uri.toString()) == null
                || readyByUri.get(uri.toString()) != true) return;
        Log.d("debug", "start reply");
        // Because the flag is cleared first, a failed reply stays unsent until something sets it
        // again, since the reply error path keeps the other entries.
        readyByUri.put(uri.toString(), false);
        String content = NewPostActivity.readPostContent(uri);
        // A draft whose content cannot be read is dropped the same way as a cancelled upload.
        if (content == null) {
            clearUpload(uri, context);
            return;
        }

        if (modifyByUri.get(uri.toString()) != null && modifyByUri.get(uri.toString())) {
            postModify(uri, context, content);
            return;
        }
        postReply(uri, context, content);
    }

    /**
     * Posts the draft text as a reply to the stored post id. Success announces the new reply id
     * via "reply_status", and failure sends the same action with replySuccess false.
     */
    private static void postReply(final Uri uri, final Context context, String content) {
        ApiClient.requestWithCallback("reply",
                ApiClient.newParams()
                        .addParam("postId", contentByUri.get(uri.toString()))
                        .addParam("content", content),
                new ResponseCallback() {
                    @Override
                    public void onSuccess(DataMap response) {
                        String replyId = response.getString("id");
                        context.sendBroadcast(new Intent("post_progress_updated"));
                        Intent intent = new Intent("reply_status");
                        intent.putExtra("replySuccess", true);
                        intent.putExtra("replyId", replyId);
                        context.sendBroadcast(intent);

                        // Cleanup runs 3000 ms later on the main thread, so the draft file and map
                        // entries still exist briefly after listeners hear of success.
                        new Handler(Looper.getMainLooper()).postDelayed(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        FileUtils.deleteFile(uri.getPath());
                                        clearUpload(uri, context);
                                    }
                                },
                                3000);
                    }

                    @Override
                    public void onError(Meta meta) {
                        Intent intent = new Intent("reply_status");
                        intent.putExtra("replySuccess", false);
                        context.sendBroadcast(intent);
                        Log.d("debug", "failure reply");
                    }
                });
    }

    /**
     * Sends the draft text as new content for the stored post id. Unlike postReply, a failure here
     * also clears the draft and shows a toast.
     */
    private static void postModify(final Uri uri, final Context context, String content) {
        Log.d("debug", "modify start ");

        ApiClient.requestWithCallback("post/update",
                ApiClient.newParams()
                        .addParam("content", content)
                        .addParam("postId", contentByUri.get(uri.toString())),
                new ResponseCallback() {
                    @Override
                    public void onSuccess(DataMap response) {
                        Log.d("debug", "modify success ");

                        context.sendBroadcast(new Intent("reply_modify"));

                        new Handler(Looper.getMainLooper()).postDelayed(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        FileUtils.deleteFile(uri.getPath());
                                        clearUpload(uri, context);
                                    }
                                },
                                3000);

                    }

                    @Override
                    public void onError(Meta meta) {
                        Log.d("debug", "modify fail ");
                        clearUpload(uri, context);
                        ToastUtil.show(MyApplication.appContext, context.getString(R.string.modify_failure));
                    }
                });
    }

    /**
     * The task lookup uses a file uri rebuilt from the uri's path, while the maps use the uri
     * string as given. A running task is cancelled, then the progress, post id and ready entries
     * are removed.
     */
    public static void clearUpload(Uri uri, Context context) {
        int id = DownloadManager.INSTANCE.getTaskIndex(Uri.fromFile(new File(uri.getPath())));
        if (id != -1) {
            MediaUploadTask task = DownloadManager.INSTANCE.getTask(id);
            if (task != null && task.getStatus() == AsyncTask.Status.RUNNING)
                task.cancel(true);
        }
        if (progressByUri.containsKey(uri.toString()))
            progressByUri.remove(uri.toString());

        if (contentByUri.containsKey(uri.toString()))
            contentByUri.remove(uri.toString());

        if (readyByUri.containsKey(uri.toString()))
            readyByUri.remove(uri.toString());

        // Broadcast even when nothing was stored, so listeners refresh after every clear.
        context.sendBroadcast(new Intent("post_progress_updated"));
    }
}
