/*
 * A grid adapter over the activity's photo paths that lets the user tick photos up to maxCount.
 * Selection is kept in the activity's selectedIds as positions turned into strings, such as "3".
 * Each tap toggles one entry, updates the "selected/max" counter and refreshes the options menu. A
 * photo is accepted only if its file is an image whose bounds decode to a positive size.
 */
package me.weltator.android.activity;

import android.annotation.SuppressLint;
import android.graphics.BitmapFactory;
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
import me.weltator.android.util.ToastUtil;
import me.weltator.android.view.CachedImageButton;

@SuppressLint("SimpleDateFormat")
class SelectPhotoAdapter extends BaseAdapter {

    final SelectPhotoActivity activity;

    public Object getItem(int position) {
        return getPath(position);
    }

    SelectPhotoAdapter(SelectPhotoActivity activity) {
        this.activity = activity;
    }

    public int getCount() {
        return activity.photoPaths.size();
    }

    /**
     * Returns null for any position at or past the end of photoPaths.
     */
    public String getPath(int position) {
        return position >= activity.photoPaths.size() ? null : activity.photoPaths.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.c_select_photo, null);
        }
        assert convertView != null;

        final String path = getPath(position);
        // A recycled view whose tag already equals this path is returned as is, which skips
        // re-sizing, reloading and rebinding.
        if (path.equals(convertView.getTag())) {
            return convertView;
        }
        convertView.setTag(path);

        final CachedImageButton preview = (CachedImageButton) convertView.findViewById(R.id.photo_preview);
        final ImageButton previewCover = (ImageButton) convertView.findViewById(R.id.photo_preview_cover);
        final ImageView checkBox = (ImageView) convertView.findViewById(R.id.check_box);

        activity.setViewSize(preview, activity.columnWidth);
        activity.setViewSize(previewCover, activity.columnWidth);

        // When placeholderEnabled is set, the placeholder is shown until ImageLoader replaces it.
        if (activity.placeholderEnabled) {
            preview.setImageResource(R.drawable.bg_empty_image);
        }

        ImageLoader.INSTANCE.displayImage(path, preview);

        previewCover.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Tints the cover while it is pressed and clears the tint on release or
                    // cancel.
                    previewCover.setBackgroundColor(0x55FFFFFF);
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    previewCover.setBackgroundColor(Color.TRANSPARENT);
                }

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // A tap on a ticked position always unticks it. A new tick is added only while
                    // fewer than maxCount are selected. For example, with maxCount 9 and 9 already
                    // ticked, tapping a tenth photo changes nothing and the text stays "9/9".
                    if (activity.selectedIds.contains(position + "")) {
                        activity.selectedIds.remove(position + "");
                        activity.markUnchecked(checkBox);
                    } else if (activity.selectedIds.size() < activity.maxCount) {
                        if (FileUtils.isImage(path)) {
                            // only read the bounds to check that the file decodes
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(path, options);

                            // A zero outHeight or outWidth means the file could not be decoded, so
                            // it is refused with the illegal-photo toast.
                            if (options.outHeight > 0 && options.outWidth > 0) {
                                activity.selectedIds.add(position + "");
                                activity.markChecked(checkBox);
                            } else {
                                ToastUtil.show(activity.getApplicationContext(), activity.getString(R.string.illegal_photo));
                            }
                        } else {
                            ToastUtil.show(activity.getApplicationContext(), activity.getString(R.string.illegal_photo));
                        }
                    }
                    activity.countText.setText((activity.selectedIds != null ? activity.selectedIds.size() : 0) + "/" + activity.maxCount);
                    activity.supportInvalidateOptionsMenu();
                }
                // Returning true consumes the whole gesture, so the cover receives the up event
                // that triggers selection.
                return true;
            }

        });

        // The check state is re-applied from selectedIds on every bind, because the view may have
        // shown another position before.
        if (activity.selectedIds.contains(position + "")) {
            activity.markChecked(checkBox);
        } else {
            activity.markUnchecked(checkBox);
        }

        return convertView;
    }

}
