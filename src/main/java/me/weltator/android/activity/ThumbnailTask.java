/*
 * Prepares the editing screen for a recorded video. The background step reads size, duration and
 * rotation, makes a full-screen thumbnail and extracts evenly spaced strip frames into a
 * concurrent queue. Progress value -1 signals that the size is known. Each value of 0 or more
 * tells the UI thread to poll one frame into the frame strip. When done, onFramesExtracted pads
 * the strip with repeated frames and creates and prepares the MediaPlayer. It also installs a crop
 * listener that pauses and resumes playback around zoom and crop gestures.
 */
package me.weltator.android.activity;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.MediaStore;

import java.io.IOException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.Queue;

import me.weltator.android.util.FileUtils;
import me.weltator.android.util.ToastUtil;
import me.weltator.android.view.CropListener;

class ThumbnailTask extends AsyncTask<String, Integer, Boolean> {

	final EditVideoActivity activity;
	/**
	 * Number of strip slots, computed in extractFrames and reused when padding the strip.
	 */
	int frameCount;
	/**
	 * Written on the background thread and polled on the UI thread, which is why a concurrent
	 * queue is used.
	 */
	Queue<Bitmap> frames;
	/**
	 * Most recent good frame, queued again when a later extraction fails.
	 */
	Bitmap lastFrame;
	/**
	 * Counted on the UI thread as frames are polled into the strip.
	 */
	int framesShown;
	/**
	 * Shown and then cleared on the first -1 progress update.
	 */
	Bitmap thumbnail;
	
	ThumbnailTask(EditVideoActivity activity) {
		this.activity = activity;
	}
	
	@Override
	protected Boolean doInBackground(String... params) {
		return extractFrames(params);
	}
	
	protected Boolean extractFrames(String... params) {
		String videoPath = params[0];
		thumbnail = ThumbnailUtils.createVideoThumbnail(
				videoPath,
				MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
		
		int[] info = activity.getVideoInfo(FileUtils.toNativeString(videoPath));
		// Without video info, the thumbnail's size is used and thumbnail-only mode is set.
		// Returning false then avoids the failure path in onFramesExtracted. If the thumbnail is
		// also null, nothing is published and that failure path runs.
		if (info == null) {
			if (thumbnail != null) {
				activity.videoWidth  = thumbnail.getWidth();
				activity.videoHeight = thumbnail.getHeight();
				activity.thumbnailOnly = true;
				publishProgress(-1);
			}
			return false;
		}
		
		// info holds width, height, duration and rotation
		int rotation = info[3];
		// For 90 or 270 degrees the sides swap: a 1920x1080 stream rotated 90 becomes 1080 wide
		// and 1920 high.
		if (rotation == 0 || rotation == 180) {
			activity.videoWidth = info[0];
			activity.videoHeight = info[1];
		}
		else {
			activity.videoWidth = info[1];
			activity.videoHeight = info[0];
		}
		activity.videoDuration = info[2];
		if (activity.videoWidth <= 0 || activity.videoHeight <= 0 || activity.videoDuration <= 0)
			return false;
		publishProgress(-1);
		
		// If the activity is already in thumbnail-only mode, no frames are extracted.
		if (activity.thumbnailOnly)
			return true;
		
		// Screen height minus 10dp on each side, divided by 50dp per frame, with at least 5. For
		// example, 1920px at density 3 gives (1920 - 60) / 150 = 12.
		frameCount = (activity.getScreenSize().y - activity.dpToPx(10) * 2) / activity.dpToPx(50);
		if (frameCount < 5)
			frameCount = 5;
		 
		frames = new ConcurrentLinkedQueue<Bitmap>();
		for (int i = 0; i < frameCount; i++) {
			// Frames are sampled at fractions i / frameCount, so 5 frames use 0, 0.2, 0.4, 0.6 and
			// 0.8.
			int[] buffer = activity.getFrameAt(i * 1.0 / frameCount, false);
			if (buffer == null) {
				// A failure at index 4 or later ends extraction. An earlier failure repeats the
				// last good frame, or adds nothing if none exists yet.
				if (i  >= 4)
					break;
				if (lastFrame != null) {
					frames.add(lastFrame);
					publishProgress(i);
				}
				continue;
			}
			// 100 pixels wide, with the second side scaled by integer math: 1080x1920 gives 100 *
			// 1080 / 1920 = 56.
			Bitmap bitmap = Bitmap.createBitmap(100, 100 * activity.videoWidth / activity.videoHeight, Config.ARGB_8888);
			
			try {
				bitmap.copyPixelsFromBuffer(activity.toPixelBuffer(buffer));				
			} catch (Exception e) {
				// A frame whose pixels cannot be copied is skipped without a progress update, so
				// framesShown ends up lower.
				continue;
			}
			if (rotation != 0)
				bitmap = FileUtils.rotate(bitmap, rotation);
			
			frames.add(bitmap);
			lastFrame = bitmap;
			publishProgress(i);
		}
		
		return true;
	}
	
	protected void onProgressUpdate(Integer... values) {
		onFrameProgress(values);
	}
	
	protected void onFrameProgress(Integer... values) {
		if (values.length == 0)
			return;
		int position = values[0];
		// When no thumbnail is available at this point, the activity reports failure and closes.
		if (position == -1) {
			activity.onVideoSizeReady();
			if (thumbnail != null) {
				Drawable d = new BitmapDrawable(activity.getResources(), thumbnail);
				activity.previewImage.setImageDrawable(d);
				thumbnail = null;
			}
			else {
				ToastUtil.show(activity.getContext(), "录制失败");
				activity.finish();
			}
		}
		else if (position >= 0){
			try {
				// Each frame index polls exactly one queued bitmap.
				activity.frameStrip.addFrame(frames.poll());
				framesShown ++ ;
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		super.onProgressUpdate(values);
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		onFramesExtracted(result);
	}
	
	protected void onFramesExtracted(Boolean result) {
		super.onPostExecute(result);
		// Failure ends the activity only outside thumbnail-only mode.
		if (!result && !activity.thumbnailOnly) {
			ToastUtil.show(activity.getContext(), "录制失败");
			activity.progressDialog.dismiss();
			activity.finish();
			return;
		}
		
		// Fill the strip by repeating frames when fewer were extracted than needed
		if (framesShown > 0 && framesShown < frameCount) {
			for (int i = 1; i <= frameCount - framesShown; i++) {
				// With frameCount 10 and framesShown 6, the four repeats pick indices 0, 3, 5 and
				// 8. The offset i - 1 grows by one with each earlier repeat.
				int indexShown = (int) (i * 1.0f / (frameCount - framesShown) * framesShown); 
				activity.frameStrip.repeatFrame(Math.max(0, indexShown - 1 + i - 1));
			}
		}
		
		// The player is prepared asynchronously. When ready it marks prepared and seeks to the
		// middle, e.g. 4000 ms of an 8000 ms video.
		activity.mediaPlayer = new MediaPlayer();
		try {
			activity.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			activity.mediaPlayer.setDataSource(activity.videoPath);
			// The display is attached only if the surface already exists.
			if (activity.surfaceHolder != null)
				activity.mediaPlayer.setDisplay(activity.surfaceHolder);
			activity.mediaPlayer.setOnPreparedListener(new OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					activity.prepared = true;
					activity.mediaPlayer.seekTo((int) (0.5 * activity.videoDuration));
				}
			});
			activity.mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					activity.onPlaybackCompleted();
				}
			});
			activity.mediaPlayer.prepareAsync();
			
			activity.frameStrip.cropListener = new CropListener() {
				// Set when zooming pauses playback, so that crop end or reset can resume it.
				// It is set back to false once playback has been resumed.
				boolean wasPlaying = false;
				@Override
				public void onZoom(double position) {
					if (activity.mediaPlayer.isPlaying()) {
						wasPlaying = true;
						activity.pausePlayback();
					}
					activity.hideView(activity.previewImage);
					activity.hideView(activity.playButton);
					// The position is a fraction of the duration, so 0.25 of 8000 ms seeks to 2000
					// ms.
					activity.mediaPlayer.seekTo((int) (activity.videoDuration * position));
					activity.cropReset = false;
				}
				@Override
				public void onCropStart() {
					activity.showView(activity.playButton);
					activity.cropReset = false;
					if (wasPlaying) {
						activity.startPlayback();
						wasPlaying = false;
					}
				}
				@Override
				public void onCropEnd() {
					activity.showView(activity.playButton);
					activity.cropReset = false;
					activity.updateCropRange();
					if (wasPlaying) {
						activity.startPlayback();
						wasPlaying = false;
					}
				}
				@Override
				public void onReset() {
					activity.showView(activity.playButton);
					activity.cropReset = true;
					activity.updateCropRange();
					if (wasPlaying) {
						activity.startPlayback();
						wasPlaying = false;
					}
				}
			};
			// Fraction of the strip that covers one second, e.g. 1000 / 20000 ms = 0.05.
			activity.frameStrip.secondFraction = 1000.0 / activity.videoDuration;

			activity.showView(activity.playButton);
			
			// In thumbnail-only mode playback starts on its own after 500 ms.
			if (activity.thumbnailOnly) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						activity.startPlayback();
					}
				}, 500);
			}
		} catch (IOException e) {
			e.printStackTrace();
			ToastUtil.show(activity.getContext(), "录制失败");
			activity.finish();
		}
		activity.progressDialog.dismiss();
	}
	
}
