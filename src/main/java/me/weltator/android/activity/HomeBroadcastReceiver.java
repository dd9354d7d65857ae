/*
 * Receives broadcasts for the home screen and routes each known action to the activity: APK
 * download progress and completion, upload failure toasts, screen recording start and stop, and
 * message notifications. On download completion it stores the file as the activity's apkUri and
 * starts an install view intent for it. Actions not listed are ignored.
 */
package me.weltator.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.File;

import me.weltator.android.R;
import me.weltator.android.util.FileUtils;
import me.weltator.android.util.ToastUtil;

class HomeBroadcastReceiver extends BroadcastReceiver {

    final HomeActivity activity;

    HomeBroadcastReceiver(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("downlaod_apk_progress_updated")) {
            // Progress falls back to 0 when the extra is absent.
            activity.downloadDialog.setProgress(intent.getIntExtra("progress", 0));
        } else if (intent.getAction().equals("downlaod_apk_completed")) {
            activity.downloadDialog.dismiss();
            // The file URI is stored on the activity and also passed to the installer intent.
            activity.apkUri = Uri.fromFile(new File(intent.getStringExtra("filePath")));
            final Intent installIntent = new Intent(Intent.ACTION_VIEW);
            installIntent.putExtra(activity.getString(R.string.source_activity),activity.toString());
            installIntent.setDataAndType(activity.apkUri, "application/vnd.android.package-archive");
            installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(installIntent);
        }else if(intent.getAction().equals("upload_post_video_error")) {
            ToastUtil.show(activity.getContext(), "视频发送失败");
        }else if(intent.getAction().equals("upload_post_image_error")) {
            ToastUtil.show(activity.getContext(), "图片发送失败");
        }else if (intent.getAction().equals("me.weltator.screenrecorder.action.started")) {
            activity.onRecordStarted();
        } else if(intent.getAction().equals("me.weltator.screenrecorder.action.stopped")) {
            // A stop is handled only while FileUtils.isActive() is false. The orientation extra,
            // default 0, is stored as rotation before onRecordFinished runs.
            if(!FileUtils.isActive()) {
            	activity.rotation = intent.getIntExtra("orientation", 0);
        		activity.onRecordFinished();
            }
        } else if (intent.getAction().equals("notify_message")) {
        	Log.d("debug", " receive ");
        	// Each notification reloads the message count from the activity.
        	activity.loadMessageCount();
        }
    }
}
