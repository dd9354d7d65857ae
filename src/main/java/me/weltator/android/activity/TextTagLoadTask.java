/*
 * Loads text tags from the activity's tag database on a worker thread and shows them as tappable
 * rows in recentTagLayout. doInBackground hands off to loadTags, and onPostExecute to showTags, so
 * the database read happens off the UI thread and the view work on it. Tapping a row appends that
 * tag to the activity's tag edit text.
 */
package me.weltator.android.activity;

import android.os.AsyncTask;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import me.weltator.android.R;
import me.weltator.android.bean.TagEntity;
import me.weltator.android.util.ToastUtil;

class TextTagLoadTask extends AsyncTask<String, Void, ArrayList<TagEntity>> {
	final AddTextTagToPostActivity activity;

	TextTagLoadTask(AddTextTagToPostActivity activity) {
		this.activity = activity;
	}

	protected ArrayList<TagEntity> loadTags(String... params) {
		ArrayList<TagEntity> tagEntityList = activity.tagDatabase
				.loadTags(10);
		return tagEntityList;
	}

	protected void showTags(ArrayList<TagEntity> tagEntityList) {
		if (tagEntityList != null) {
			// Old rows are removed first, so running the task again does not duplicate them.
			activity.recentTagLayout.removeAllViews();
			for (int i = 0; i < tagEntityList.size(); i++) {
				LinearLayout linearLayout = (LinearLayout) activity
						.getLayoutInflater().inflate(R.layout.c_tag,
								activity.recentTagLayout, false);
				final TextView nameView = (TextView) linearLayout
						.findViewById(R.id.name);
				nameView.setText(tagEntityList.get(i).name);
				linearLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Once 10 tags are present, a toast is shown and nothing is appended.
						if (activity.tags.size() >= 10) {
							ToastUtil.show(activity.getContext(), "文本标签数已达到上限");
						} else {
							String tag = nameView.getText().toString().trim();
							// Example: with text "a", tapping "b" gives "a b ". If "b" is already
							// in activity.tags, only the leading space is added, giving "a  ".
							activity.tagEditText.append(" ");
							if (!activity.tags.contains(tag.trim())) {
								activity.tagEditText.append(tag);
								activity.tagEditText.append(" ");
							}
						}
					}
				});
				activity.recentTagLayout.addView(linearLayout);
				// Dividers go only between rows, so n tags give n-1 dividers.
				if (i != tagEntityList.size() - 1) {
					View v = activity.getLayoutInflater().inflate(
							R.layout.v_divider, activity.recentTagLayout, false);
					activity.recentTagLayout.addView(v);
				}
			}
			// An empty result hides the scroll view. A null result skips this whole block and
			// leaves the layout as it was.
			if (activity.recentTagLayout.getChildCount() == 0) {
				activity.hideView(activity.scrollView);
			}
			super.onPostExecute(tagEntityList);
		}
	}

	@Override
	protected ArrayList<TagEntity> doInBackground(String... params) {
		return loadTags(params);
	}

	@Override
	protected void onPostExecute(ArrayList<TagEntity> result) {
		showTags(result);
	}

}
