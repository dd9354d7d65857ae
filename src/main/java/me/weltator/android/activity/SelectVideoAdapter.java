/*
 * A grid adapter for ticking videos up to the activity's maxCount. Cells show an image through
 * ImageLoader when the path is an image, and otherwise a thumbnail from VideoThumbnails, with the
 * activity's videoFlag bitmap on top. Selections are stored in selectedIds as stringified
 * positions. Each tap updates the counter text and refreshes the options menu.
 */
package me.weltator.android.activity;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;

import me.weltator.android.R;
import me.weltator.android.util.FileUtils;
import me.weltator.android.util.ImageLoader;
import me.weltator.android.util.VideoThumbnails;
import me.weltator.android.view.CachedImageButton;

@SuppressLint("SimpleDateFormat")
class SelectVideoAdapter extends BaseAdapter {

    final SelectVideoActivity activity;

    public Object getItem(int position) {
        return getPath(position);
    }

    SelectVideoAdapter(SelectVideoActivity activity) {
        this.activity = activity;
    }

    public int getCount() {
        return activity.videoPaths.size();
    }

    /**
     * Returns null for negative positions as well as for positions past the end.
     */
    public String getPath(int position) {
        return position < activity.videoPaths.size() && position >= 0 ? activity.videoPaths.get(position) : null;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.c_select_video, null);
        }
        assert convertView != null;

        final String path = getPath(position);
        // A recycled view already tagged with this path is reused as is, so the thumbnail is not
        // rebuilt.
        if (path.equals(convertView.getTag())) {
            return convertView;
        }
        convertView.setTag(path);

        CachedImageButton preview = (CachedImageButton) convertView.findViewById(R.id.photo_preview);
        final ImageButton previewCover = (ImageButton) convertView.findViewById(R.id.photo_preview_cover);
        final ImageView checkBox = (ImageView) convertView.findViewById(R.id.check_box);
        ImageView videoFlagView = (ImageView) convertView.findViewById(R.id.video_flag);

        activity.setViewSize(preview, activity.columnWidth);
        activity.setViewSize(previewCover, activity.columnWidth);
        // The flag overlay gets the same square size as the preview.
        activity.setViewSize(videoFlagView, activity.columnWidth);
        videoFlagView.setImageBitmap(activity.videoFlag);

        if (activity.placeholderEnabled) {
            preview.setImageResource(R.drawable.bg_empty_image);
        }

        // Image files go through ImageLoader. Any other file gets a thumbnail built here on the
        // calling thread.
        if (FileUtils.isImage(path)) {
            ImageLoader.INSTANCE.displayImage(path, preview);
        } else {
            preview.setImageBitmap(VideoThumbnails.createThumbnail(activity.getContext(), path, 1));
        }

        previewCover.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    previewCover.setBackgroundColor(0x55FFFFFF);
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    previewCover.setBackgroundColor(Color.TRANSPARENT);
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Unticking always works. Ticking needs fewer than maxCount selected. Unlike
                    // the photo picker, there is no decode check.
                    if (activity.selectedIds.contains(position + "")) {
                        activity.selectedIds.remove(position + "");
                        activity.markUnchecked(checkBox);
                    } else if (activity.selectedIds.size() < activity.maxCount) {
                        activity.selectedIds.add(position + "");
                        activity.markChecked(checkBox);
                    }
                    // The counter reads as "selected/max", for example "2/5".
                    activity.countText.setText((activity.selectedIds != null ? activity.selectedIds.size() : 0) + "/" + activity.maxCount);
                    activity.supportInvalidateOptionsMenu();
                }
                return true;
            }

        });

        // The tick state is re-applied from selectedIds each time the view is bound.
        if (activity.selectedIds.contains(position + "")) {
            activity.markChecked(checkBox);
        } else {
            activity.markUnchecked(checkBox);
        }

        return convertView;
    }

}
