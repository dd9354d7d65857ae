/*
 * Shows a three-column grid of photos passed in through the launching intent, and works out a
 * display path for each photo on a background task. loadPhotos reads the "photo_paths" and
 * "photo_ids" extras as parallel lists and drops entries whose file is gone. For each remaining
 * photo it queries the MediaStore thumbnails table by image id, using the thumbnail path when one
 * exists and the original path otherwise. Partial results reach the UI thread in batches, where
 * onProgressUpdate appends the new paths to selectedPaths and refreshes the adapter; onDestroy
 * cancels the task.
 */
package me.weltator.android.activity;

import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.GridView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.weltator.android.R;
import me.weltator.android.framework.BaseActivity;

/**
 * Album grid for picking a new avatar.
 *
 */
public class SelectPortraitActivity extends BaseActivity {

	private GridView gridView;
	SelectPortraitAdapter adapter;
	int columnWidth;
	/**
	 * Batch size for progress updates: a snapshot is published when the loop index is a multiple
	 * of 12 (for example at indices 0, 12 and 24) and again at the last photo.
	 */
	private final int columnCount = 12;
	/**
	 * photoPaths and photoIds are parallel lists, where index i of each describes the same photo,
	 * so every removal must hit both lists at the same index.
	 */
	List<String> photoPaths = new ArrayList<String>();
	List<Integer> photoIds = new ArrayList<Integer>();
	/**
	 * Display paths already handed to the UI, in the same order as the background result list,
	 * because onProgressUpdate only appends entries past its current size.
	 */
	List<String> selectedPaths = new ArrayList<String>();
	boolean loaded = false;

	@Override
	protected int getLayoutId() {
		return R.layout.a_select_photo;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling stops later publishProgress calls and onPostExecute from reaching the adapter
		// of a destroyed activity, and cancel(true) also interrupts the worker thread.
		loadTask.cancel(true);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getCustomActionBar().setTitle(R.string.select_photo_title);
		gridView = (GridView) getContentView();
		// three columns, separated by 1dp spacing
		int width = getScreenSize().x / 3 - dpToPx(1) * 2;
		gridView.setColumnWidth(width);
		gridView.setHorizontalSpacing(dpToPx(1));
		gridView.setVerticalSpacing(dpToPx(1));
		columnWidth = width;
		loaded = false;

		adapter = new SelectPortraitAdapter(SelectPortraitActivity.this);
		gridView.setAdapter(adapter);
		loadPhotos();
	}

	private AsyncTask<Void, List<String>, List<String>> loadTask;
	void loadPhotos() {
		loadTask = new AsyncTask<Void, List<String>, List<String>>() {

			@Override
			protected List<String> doInBackground(Void... params) {
                List<String> newPhotoPaths = new ArrayList<String>();
                // The field lists are replaced by the intent's lists, and the loop below removes
                // missing entries from them in place.
                photoPaths = getIntent().getStringArrayListExtra("photo_paths");
                photoIds = getIntent().getIntegerArrayListExtra("photo_ids");
                String[] projection = new String[] {
                        MediaStore.Images.Thumbnails.IMAGE_ID,
                        MediaStore.Images.Thumbnails.DATA
                };
                Uri thumbnailsURI = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
                for (int index = 0; index < photoIds.size(); index++) {
                    File file = new File(photoPaths.get(index));
                    if (!file.exists()) {
                        // drop photos whose file no longer exists
                        photoPaths.remove(index);
                        photoIds.remove(index);
                        // Stepping back makes the next iteration look at the element that slid
                        // into this slot after the removal.
                        index--;
                        // If the removed entry was the last one, the loop ends without reaching
                        // the batch check below, so the paths collected so far are published here
                        // instead.
                        if (index == photoIds.size() - 1 && adapter != null) {
                            publishProgress(new ArrayList<String>(newPhotoPaths));
                        }
                    } else {
                        // prefer the thumbnail path, fall back to the original photo
                        Cursor cursor = getContentResolver().query(thumbnailsURI, projection,
                            projection[0] + "=" + photoIds.get(index), null, null);
                        if (cursor != null && cursor.getCount() > 0) {
                            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Thumbnails.DATA);
                            // When several thumbnails exist for the image, only the first row is
                            // used.
                            cursor.moveToFirst();
                            newPhotoPaths.add(cursor.getString(column_index));
                        } else {
                            newPhotoPaths.add(photoPaths.get(index));
                        }
                        if (cursor != null) {
                            cursor.close();
                        }
                        // publish in batches and after the last photo
                        if ((index % columnCount == 0 || index == photoIds.size() -1) && adapter != null) {
                            // A copy is published so the UI thread reads a fixed snapshot while
                            // this list keeps growing.
                            publishProgress(new ArrayList<String>(newPhotoPaths));
                        }
                    }
				}
				return newPhotoPaths;
			}

			@SafeVarargs
			@Override
			protected final void onProgressUpdate(List<String>... values) {
				// values[0] holds every path found so far, so starting at selectedPaths.size()
				// appends only the new ones. For example, a snapshot of 13 paths after 1 is
				// already shown adds 12.
				for (int i = selectedPaths.size(); i < values[0].size(); i++) {
                    selectedPaths.add(values[0].get(i));
                }
				adapter.notifyDataSetChanged();
				super.onProgressUpdate(values);
			}

			@Override
			protected void onPostExecute(List<String> result) {
				loaded = true;
				super.onPostExecute(result);
			}

		};
		// The serial executor makes this load wait behind any other AsyncTask queued on it.
		loadTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
	}

	@Override
	protected void refreshViews() {
		adapter.notifyDataSetChanged();
		super.refreshViews();
	}
}
