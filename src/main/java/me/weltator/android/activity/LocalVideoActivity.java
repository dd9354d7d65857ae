/*
 * Shows the local videos handed over in the launching intent and lets the user select, delete,
 * share or return them. onCreate builds the adapter and starts a background task. That task reads
 * the parallel "video_paths" and "video_ids" extras, drops entries whose files are gone and looks
 * up a MediaStore thumbnail path for each id. It hands the growing list to the UI thread in
 * batches. Selected items live in selectedVideos as list positions written as strings, which index
 * videoPaths; the delete, share and finish handlers do nothing until loading ends. A menu refresh
 * re-runs prepareMenu, which enters or leaves selection mode depending on canSelect.
 */
package me.weltator.android.activity;

import android.database.Cursor;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import me.weltator.android.R;
import me.weltator.android.dialog.ActionListener;
import me.weltator.android.framework.BaseActivity;
import me.weltator.android.util.BadgeRenderer;
import me.weltator.android.util.DensityUtil;
import me.weltator.android.util.DialogUtil;
import me.weltator.android.util.VideoThumbnails;
import me.weltator.android.util.ViewHelper;
import me.weltator.android.view.ActionBar;

public class LocalVideoActivity extends BaseActivity {

	/**
	 * Action-bar view of the select-all item, looked up in createMenu; updateSelectAllState swaps
	 * its icon.
	 */
	private View selectAllView;

	private ListView listView;

	// 所有视频的存储路径
	List<String> videoPaths = new ArrayList<String>();

	// 所有视频的ID
	List<Integer> videoIds = new ArrayList<Integer>();

	// 加载的视频
	List<String> loadedVideos = new ArrayList<String>();

	/**
	 * Selected list positions as decimal strings, e.g. "0" and "3"; each handler parses them back
	 * with Integer.parseInt and uses them as indexes into videoPaths.
	 */
	List<String> selectedVideos = new ArrayList<String>();
	
	LocalVideoAdapter adapter;
	
	/**
	 * Kept so onDestroy can cancel it; it is assigned by loadVideos during onCreate.
	 */
	private AsyncTask<Void, List<String>, List<String>> loadTask;

	/**
	 * Play-button badge drawn once in onCreate, sized as one sixth of 50dp converted to pixels.
	 */
	Bitmap thumbnail;
	/**
	 * Turns true only in onPostExecute; delete, share and finish return early while it is false.
	 */
	boolean loaded = false;

	@Override
	protected int getLayoutId() {
		return R.layout.a_local_video;
	}

	@Override
	protected int getMenuId() {
		return R.menu.local_video;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// cancel(true) asks AsyncTask to interrupt the worker thread, so a load still running
		// stops publishing to the destroyed activity.
		loadTask.cancel(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getCustomActionBar().setTitle(R.string.local_video);

		listView = (ListView) findViewById(R.id.list_view);

		loaded = false;

		thumbnail = BadgeRenderer.INSTANCE
				.createPlayButton(DensityUtil.INSTANCE.dpToPx(50.0f) / 6);

		adapter = new LocalVideoAdapter(this);
		listView.setAdapter(adapter);

		// Must run after the adapter is attached, because each progress update calls
		// adapter.notifyDataSetChanged.
		loadVideos();
	}

	// 刷新时间间隔
	private final int progressInterval = 12;

	private final int initialMode = 1;
	
	/**
	 * Starts the background load; results reach the field loadedVideos only through
	 * onProgressUpdate, never by the return value.
	 */
	void loadVideos() {
		
		loadTask = new AsyncTask<Void, List<String>, List<String>>() {

			@Override
			protected List<String> doInBackground(final Void... params) {
				// Local list that shadows the field; the worker fills only this one, and the UI
				// thread copies new entries into the field.
				final List<String> loadedVideos = new ArrayList<String>();

				// Replaces both fields with the intent's lists; position i of videoPaths and
				// position i of videoIds describe the same video.
				videoPaths = getIntent().getStringArrayListExtra(
						"video_paths");
				videoIds = getIntent().getIntegerArrayListExtra(
						"video_ids");
				// video_id is matched in the selection and _data holds the thumbnail file path.
				final String[] videoColumns = { "video_id", "_data" };
				final Uri videoThumbnailUri = MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI;

				// videoIds.size() is re-read on each pass because missing files are removed inside
				// the loop.
				for (int i = 0; i < videoIds.size(); i++) {
					// 如果视频文件不存在，则将该ID和地址从列表中删除
					File videoFile = new File(videoPaths.get(i));
					// Removing slot i from both lists and stepping i back makes the next pass look
					// at the entry that shifted into slot i.
					if (!videoFile.exists()) {
						videoPaths.remove(i);
						videoIds.remove(i);
						i--;
						// True only when the removed entry was the last one: with five entries and
						// the fifth missing, the size drops to 4 and i to 3, so 3 == 3 and the
						// batch gathered so far is still published.
						if (i == videoIds.size() - 1 && adapter != null) {
							publishProgress(new ArrayList<String>(loadedVideos));
						}
						continue;
					}

					// 从数据库中搜索对应的视频缩略图地址
					final Cursor cursor = getContentResolver().query(videoThumbnailUri, videoColumns,
									videoColumns[0] + "=" + videoIds.get(i), null, null);

					// Takes the _data path of the first matching thumbnail row.
					if (cursor != null && cursor.getCount() > 0) {
						int columnIndex = cursor.getColumnIndexOrThrow(videoColumns[1]);
						cursor.moveToFirst();
						loadedVideos.add(cursor.getString(columnIndex));
					}
					else {
						// 如果没有搜索到该视频的缩略图，则预先加在视频地址
						loadedVideos.add(videoPaths.get(i));
					}
					// Closed on both branches, so each query releases its cursor before the next
					// pass.
					if (cursor != null) {
						cursor.close();
					}

					// Publishes at every twelfth index and at the last one, e.g. 0, 12, 24 and the
					// final index; each call sends a fresh copy because the worker keeps
					// appending.
					if ((i % progressInterval == 0 || i == videoIds.size() - 1) && adapter != null) {
						publishProgress(new ArrayList<String>(loadedVideos));
					}
				}
				return loadedVideos;
			}

			@Override
			protected void onProgressUpdate(List<String>... values) {
				
				// Each update passes a copy of the growing list, so only entries past the current size
				// are copied, which avoids duplicates.
				for (int i = loadedVideos.size(); i < values[0].size(); i++) {
					loadedVideos.add(values[0].get(i));
				}
				// Runs on the UI thread after the new entries are appended, so the list grows
				// batch by batch.
				adapter.notifyDataSetChanged();
				super.onProgressUpdate(values);
			}

			@Override
			protected void onPostExecute(final List<String> result) {
				// Marks loading complete; the returned list is not used here.
				loaded = true;
				super.onPostExecute(result);
			}

		};

		// SERIAL_EXECUTOR runs this task in the shared one-at-a-time queue, behind any other task
		// queued there.
		loadTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
	}

	@Override
	public boolean prepareMenu(ActionBar actionBar) {
		// canSelect true leaves selection mode and false enters it; all shown handlers set it to
		// true before invalidating the menu.
		if (canSelect) {

			exitSelectMode();
		}
		else {

			enterSelectMode();
		}

		return super.prepareMenu(actionBar);
	}

	@Override
	protected boolean createMenu(ActionBar actionBar) {

		super.createMenu(actionBar);

		// Cached for updateSelectAllState, which casts it to TextView.
		selectAllView = actionBar.getMenu().findItemView(
				R.id.select_all);

		// Hides as many children of item_layout as viewFinder holds, so the selection actions
		// start hidden.
		for (int i = 0; i < viewFinder.size(); i++) {
			((ViewGroup) getCustomActionBar().findViewById(R.id.item_layout)).getChildAt(i).setVisibility(View.GONE);
		}

		return true;
	}

	// ///////////////////////
	// On Click Callback //
	// ///////////////////////

	// 删除
	public void onClickDelete(View view) {
		if (!loaded) {
			return;
		}

		if (selectedVideos.size() == 0) {
			Toast.makeText(this, getString(R.string.no_video_selected),
					Toast.LENGTH_SHORT).show();
			return;
		}

		// The confirmation text is formatted with the number of selected videos.
		String errMsg = getString(R.string.delete_local_video,
				selectedVideos.size());

		DialogUtil.showConfirmDialog(this, errMsg, new ActionListener() {

			@Override
			public void onAction() {
				// First pass deletes the files and nulls their slots instead of removing them, so
				// the positions of the other selected entries stay valid.
				for (String selectedVideo : selectedVideos) {
					Integer index = Integer.parseInt(selectedVideo);
					String videoPath = videoPaths.get(index);
					File videoFile = new File(videoPath);
					videoFile.delete();

					videoPaths.set(index, null);
				}

				// Second pass removes null slots from all three parallel lists together; i--
				// re-checks the slot that shifted down, e.g. [a, null, null, d] becomes [a, d].
				for (int i = 0; i < videoPaths.size(); i++) {

					if (videoPaths.get(i) == null) {
						videoPaths.remove(i);
						videoIds.remove(i);
						loadedVideos.remove(i);
						i--;
					}
				}
				adapter.notifyDataSetChanged();

				// Setting canSelect and invalidating the menu makes prepareMenu leave selection
				// mode.
				canSelect = true;
				supportInvalidateOptionsMenu();
			}

		}, null);

	}

	// 分享
	public void onClickShare(View view) {
		if (!loaded) {
			return;
		}

		if (selectedVideos.size() == 0) {
			Toast.makeText(this, getString(R.string.no_video_selected),
					Toast.LENGTH_SHORT).show();
			return;
		}

		ArrayList<Uri> uris = new ArrayList<Uri>();

		for (String selectedVideo : selectedVideos) {

			Integer index = Integer.parseInt(selectedVideo);
			String videoPath = videoPaths.get(index);

			Uri uri = Uri.fromFile(new File(videoPath));
			uris.add(uri);
		}

		// One file goes out through ACTION_SEND with a single EXTRA_STREAM; two or more use
		// ACTION_SEND_MULTIPLE with a Uri list.
		boolean multiple = uris.size() > 1;

		Intent shareIntent = new Intent(
				multiple ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
		shareIntent.setType("video/*");

		shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
		// The extra key comes from a string resource; the value is this activity's toString name.
		shareIntent.putExtra(getString(R.string.source_activity), toString());

		if (multiple) {
			shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		}
		else {
			shareIntent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
		}
		// Request code 1 is the case handled in onActivityResult.
		startActivityForResult(Intent.createChooser(shareIntent, getTitle()), 1);

	}

	// 全选
	boolean allSelected = false;

	/**
	 * Flips allSelected, swaps the button icon, sets the checkboxes of the rows on screen, then
	 * either records every position or clears the selection.
	 */
	public void onClickSelect(View view) {

		allSelected = !allSelected;

		if (allSelected) {
			ViewHelper.INSTANCE.setIconAndText(((TextView) view),
					R.drawable.actionbar_selectinvert);
		}
		else {
			ViewHelper.INSTANCE.setIconAndText((TextView) view,
					R.drawable.actionbar_selectall);
		}

		// Only rows currently on screen exist as children, so rows that are scrolled off are not
		// touched here.
		for (int i = 0; i < listView.getChildCount(); i++) {

			RelativeLayout videoItem = (RelativeLayout) listView.getChildAt(i);
			CheckBox checkBox = (CheckBox) videoItem
					.findViewById(R.id.selectVideo);

			checkBox.setChecked(allSelected);
		}

		if (allSelected) {
			// Adds each adapter position once; with four rows it records "0" to "3", and contains
			// keeps earlier picks from being duplicated.
			for (int j = 0; j < listView.getCount(); j++) {
				if (!selectedVideos.contains(j + "")) {
					selectedVideos.add(j + "");
				}
			}
		}
		else {
			selectedVideos.clear();
		}
	}

	/**
	 * Read by prepareMenu to choose between leaving and entering selection mode.
	 */
	boolean canSelect = true;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// Only a successful share (request code 1) restores the menu; other results leave the mode
		// as it is.
		switch (requestCode) {
		case 1:
			/*
			 * 若成功分享视频，则恢复OptionsMenu
			 */
			if (resultCode == RESULT_OK) {
				canSelect = true;
				supportInvalidateOptionsMenu();
			}
			break;
		}
	}

	/**
	 * Returns the selected paths to the caller and finishes; an empty selection does nothing.
	 */
	public void onFinishClick(View view) {
		if (!loaded) {
			return;
		}

		if (selectedVideos.size() > 0)
		{
			Intent result = new Intent();
			// Result extras: the count, a video flag, then selected_video_<i> with the path, plus
			// width and height when a thumbnail could be made; i follows the order of
			// selectedVideos, not the list position.
			result.putExtra("selected_video_count", selectedVideos.size());
			result.putExtra("video", true);
			int i = 0;
			for (Iterator it = selectedVideos.iterator(); it.hasNext();) {
				Integer videoId = Integer.parseInt((String) it.next());
				String selectedVideo = videoPaths.get(videoId);
				result.putExtra("selected_video_" + i, selectedVideo);

				// The thumbnail is built only to read its dimensions.
				Bitmap thumbnail = VideoThumbnails.createThumbnail(this,
						selectedVideo,
						MediaStore.Video.Thumbnails.MINI_KIND);

				if (thumbnail != null) {
					result.putExtra("selected_video_width_" + i, thumbnail.getWidth());
					result.putExtra("selected_video_height_" + i, thumbnail.getHeight());
				}

				i++;
			}

			setResult(RESULT_OK, result);
			finish();
		}

	}

	@Override
	public void onBackPressed() {
		String cancelString = getResources().getString(R.string.cancel);
		// enterSelectMode sets the title to the cancel text, so back leaves selection mode instead
		// of closing the screen.
		if (getCustomActionBar().getTitle().equals(cancelString)) {
			canSelect = true;
			supportInvalidateOptionsMenu();
		}
		else {
			super.onBackPressed();
		}
	}
	
	@Override
	protected void refreshViews() {
		adapter.notifyDataSetChanged();
		super.refreshViews();
	}

	// ///////////////
	// Private //
	// ///////////////

	String formatSize(long size) {
		// Limits are strict greater-than in powers of 1024: 1536 gives "1.5KB", exactly 1024 gives
		// "1024B", 3145728 gives "3MB".
		DecimalFormat df = new DecimalFormat("0.##");
		return size > Math.pow(1024, 3)
				? df.format(size / Math.pow(1024, 3)) + "GB"
				: (size > Math.pow(1024, 2)
						? df.format(size / Math.pow(1024, 2)) + "MB"
						: size > 1024
								? df.format(size / 1024.0) + "KB"
								: df.format(size) + "B");
	}

	/**
	 * Sets the title that onBackPressed checks, shows the action items, and swaps share buttons
	 * for checkboxes on the rows on screen.
	 */
	private void enterSelectMode() {

		getCustomActionBar().setTitle(R.string.cancel);

		for (int i = 0; i < viewFinder.size(); i++) {
			((ViewGroup) getCustomActionBar().findViewById(R.id.item_layout)).getChildAt(i).setVisibility(View.VISIBLE);
		}

		for (int i = 0; i < listView.getChildCount(); i++) {

			RelativeLayout videoItem = (RelativeLayout) listView.getChildAt(i);
			View share = videoItem.findViewById(R.id.share_layout);
			share.setVisibility(View.GONE);

			View checkBox = videoItem.findViewById(R.id.selectVideo);
			checkBox.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Clears the selection and unchecks and hides the checkboxes of the rows on screen, restoring
	 * their share buttons.
	 */
	private void exitSelectMode() {

		getCustomActionBar().setTitle(R.string.select_video_title);

		selectedVideos.clear();

		for (int i = 0; i < viewFinder.size(); i++) {
			((ViewGroup) getCustomActionBar().findViewById(R.id.item_layout)).getChildAt(i).setVisibility(View.GONE);
		}

		for (int i = 0; i < listView.getChildCount(); i++) {

			RelativeLayout videoItem = (RelativeLayout) listView.getChildAt(i);
			View share = videoItem.findViewById(R.id.share_layout);
			share.setVisibility(View.VISIBLE);

			CheckBox checkBox = (CheckBox) videoItem
					.findViewById(R.id.selectVideo);
			checkBox.setVisibility(View.GONE);
			checkBox.setChecked(false);
		}

	}
	
	/**
	 * Compares counts only: five loaded and five selected shows the invert icon, anything else the
	 * select-all icon; it always returns false.
	 */
	final boolean updateSelectAllState() {
		
		if (loadedVideos.size() == selectedVideos.size()) {
			allSelected = true;
			ViewHelper.INSTANCE.setIconAndText(((TextView) selectAllView),
					R.drawable.actionbar_selectinvert);
		}
		else {
			allSelected = false;
			ViewHelper.INSTANCE.setIconAndText((TextView) selectAllView,
					R.drawable.actionbar_selectall);
		}
		
		return false;
	}

	@Override
	public String toString() {
		// Used as the source-activity value in the share intent.
		return getString(R.string.local_video_activity);
	}

}
