package me.weltator.android.util;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the media upload tasks of post and reply drafts, so a progress row or a receiver can
 * find and cancel the task of a draft.
 */
public enum DownloadManager {
    INSTANCE;

    private Context context;
    private final List<MediaUploadTask> tasks = new ArrayList<MediaUploadTask>();

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Starts uploading the media of the draft at draftUri (a file path), replacing an earlier
     * task of the same draft.
     */
    public synchronized MediaUploadTask startUpload(Uri draftUri, boolean isPost) {
        MediaUploadTask task = new MediaUploadTask(context, draftUri, isPost);
        int old = getTaskIndex(task.getFileUri());
        if (old != -1) {
            tasks.remove(old).cancel(true);
        }
        tasks.add(task);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task;
    }

    public synchronized MediaUploadTask getTask(int index) {
        return index >= 0 && index < tasks.size() ? tasks.get(index) : null;
    }

    /**
     * Index of the task of the draft with this file Uri, or -1.
     */
    public synchronized int getTaskIndex(Uri fileUri) {
        for (int i = 0; i < tasks.size(); i++) {
            if (tasks.get(i).getFileUri().equals(fileUri)) {
                return i;
            }
        }
        return -1;
    }
}
