/*
 * On a worker thread, writes the trimmed and possibly rotated video to a new file in the video
 * folder, puts that file in place of the source and asks for it to be scanned. showResult runs on
 * the UI thread and closes the progress dialog. A rotated save starts a new edit pass from the
 * saved file. Otherwise the activity finishes, returning path, size and sync extras unless
 * closeOnDone is set. A failure shows a toast.
 */
package me.weltator.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.File;

import me.weltator.android.util.FileUtils;

public class VideoEditTask extends AsyncTask<Integer, Integer, Boolean> {
	final EditVideoActivity activity;
	String videoPath;
	
	public VideoEditTask(EditVideoActivity activity) {
		this.activity = activity;
	}

	@Override
	protected Boolean doInBackground(Integer... params) {
		return saveVideo(params);
	}
	
	protected Boolean saveVideo(Integer... params) {
		FileUtils.prepareVideoFile(activity.sourcePath);
		videoPath = FileUtils.getFolder(0) + "/"
				+ FileUtils.newVideoName();
		// A negative return from processVideo is treated as failure, and since the delete comes
		// after this check, the source file is still in place.
		if (activity.processVideo(
				activity.sourcePath,
				videoPath,
				activity.trimBar.getStartTime(),
				activity.trimBar.getEndTime(), activity.rotation) < 0)
			return false;
		// Replace the source file with the edited result
		new File(activity.sourcePath).delete();
		if (!new File(videoPath).renameTo(
				new File(activity.sourcePath))) {
			// The output folder may be on another volume, so copy the result instead
			FileUtils.copyFile(new File(videoPath), new File(activity.sourcePath));
			// The copy is judged only by whether the target exists, and the temporary file is
			// deleted only after that check passes.
			if (!new File(activity.sourcePath).exists())
				return false;
			new File(videoPath).delete();
		}
		// videoPath now names the replaced source, which showResult uses for the intent data and
		// for the next pass.
		videoPath = activity.sourcePath;
		FileUtils.scanFile(activity.getContext(), activity.sourcePath);
		return true;
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		showResult(result);
	}
	
	protected void showResult(Boolean result) {
		activity.progressDialog.dismiss();
		if (result) {
			// Rotation is reset to 0 before startEditing, so when the next pass succeeds it takes
			// the finishing branch.
			if (activity.rotation > 0) {
				activity.rotation = 0;
				activity.sourcePath = videoPath;
				activity.startEditing();
			} else {
				if(activity.closeOnDone) {
					 FileUtils.notifyEditDone(activity.getContext());
					activity.finish();
					return;
				}
				Intent intent = new Intent();
				intent.setData(Uri.parse(videoPath));
				intent.putExtra("video_path", activity.sourcePath);
				intent.putExtra("video_width", activity.videoWidth);
				intent.putExtra("video_height", activity.videoHeight);
				intent.putExtra("sync", activity.sync);
				activity.setResult(Activity.RESULT_OK, intent);
				activity.finish();
			}
		} else {
			// Duration 1 is the value of Toast.LENGTH_LONG.
			Toast.makeText(activity, "剪辑失败", 1).show();
		}
	}
}
