/*
 * Merges the recorded video part and the separate audio file into activity.videoPath on a
 * background thread. On success it also copies the result into the video directory. Back on the UI
 * thread, onMergeFinished closes the progress dialog. It either deletes the audio and numbered
 * part files and tells the activity, or shows a failure toast.
 */
package me.weltator.android.activity;

import android.os.AsyncTask;
import android.widget.Toast;

import java.io.File;

import me.weltator.android.util.FileUtils;

class MergeVideoTask extends AsyncTask<Integer, Integer, Boolean> {

	final EditVideoActivity activity;
	
	MergeVideoTask(EditVideoActivity activity) {
		this.activity = activity;
	}
	
	@Override
	protected Boolean doInBackground(Integer... params) {
		return mergeVideos(params);
	}
	
	protected Boolean mergeVideos(Integer... params) {
		// Drops the last four characters, so "/x/clip.mp4" gives base "/x/clip", part
		// "/x/clip-0.mp4" and audio "/x/clip-a.mp4".
		String basename = activity.videoPath.substring(0, activity.videoPath.length() - 4);
		String audio = activity.videoPath.substring(0, activity.videoPath.length() - 4) + "-a.mp4";
		
		File videoFile = new File(basename + "-0.mp4");
		File audioFile = new File(audio);
		
		if (!videoFile.exists() && !audioFile.exists())
			return false;
		
		// A negative result from the native merge counts as failure.
		boolean ok = activity.mergeVideo(
				FileUtils.toNativeString(basename),
				FileUtils.toNativeString(audio),
				0.0,
				0.0,
				FileUtils.toNativeString(activity.videoPath),
				activity.mergeOptions
				) >= 0;
		
		if (ok) {
			File output = FileUtils.getVideoDir(0);
			if (!output.exists())
				output.mkdirs();
			File new_file = new File(output, FileUtils.newVideoName());
			// Keep a copy in the video folder unless the result already lives there
			if (!new File(activity.videoPath).getParentFile().equals(output)) {
				FileUtils.copyFile(new File(activity.videoPath), new_file);
			}
		}

		return ok;
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		onMergeFinished(result);
	}
	
	protected void onMergeFinished(Boolean result) {
		// The dialog is closed whether or not the merge succeeded.
		activity.progressDialog.dismiss();
		// Cleanup runs only when the merge succeeded and the output exists. Part deletion stops at
		// the first missing index, so with parts -0, -1 and -3 present, -3 stays.
		if (result && new File(activity.videoPath).exists()) {
			String basename = activity.videoPath.substring(0, activity.videoPath.length() - 4);
			File audio = new File(basename + "-a.mp4");
			if (audio.exists()) {
				audio.delete();
			}
			// Remove the numbered part files left from recording
			for (int i = 0;; i++) {
				File file = new File(basename + "-" + i + ".mp4");
				if (file.exists()) {
					file.delete();
				} else {
					break;
				}
			}
			activity.onVideoMerged();
			return;
		}
		Toast.makeText(activity, "合并文件失败", Toast.LENGTH_LONG).show();
	}
	
}
