/*
 * Holder for an in-progress upload row. bindData shows the entity's progress and wires the cancel
 * control to onClickCancelPublish. That method finds the matching MediaUploadTask in
 * DownloadManager by the file's URI and cancels it.
 */
package me.weltator.android.feed;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

import me.weltator.android.R;
import me.weltator.android.bean.PostProgressEntity;
import me.weltator.android.framework.EntityViewHolder;
import me.weltator.android.util.DownloadManager;
import me.weltator.android.util.MediaUploadTask;

class PublishProgressItem extends EntityViewHolder<PostProgressEntity> {

    final FeedAdapter adapter;

    PublishProgressItem(FeedAdapter adapter, Context context) {
        super(context);
        this.adapter = adapter;
    }

    @Override
    public void bindData() {
        setProgress(R.id.progress, entity.progress);
        bindClick(R.id.cancel_publish, "cancelPublish");
        setText(R.id.title, context.getString(R.string.is_publish_article));
    }

    @Override
    public void onItemClick() {

    }

    public void onClickCancelPublish(View view) {
        // The title lives in the clicked view's grandparent. It is switched to the cancelling text
        // before the task lookup, so it changes even when no task is found.
        TextView titleView = (TextView) ((ViewGroup) view.getParent().getParent()).findViewById(R.id.title);
        titleView.setText(context.getString(R.string.is_cancel_article));
        int index = DownloadManager.INSTANCE.getTaskIndex(Uri.fromFile(new File(entity.postFilePath)));
        if (index != -1) {
            Log.d("debug", "index " + index);
            MediaUploadTask uploadTask = DownloadManager.INSTANCE.getTask(index);
            // Only a running task is cancelled, and cancel(true) allows interruption. An index of
            // -1 is only logged.
            if (uploadTask != null && uploadTask.getStatus() == AsyncTask.Status.RUNNING) {
                uploadTask.cancel(true);
            }
        } else {
            Log.e("error", "exception");
        }
    }
}
