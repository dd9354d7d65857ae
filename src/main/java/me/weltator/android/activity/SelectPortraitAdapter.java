/*
 * A grid adapter for picking a single portrait photo. Tapping a cell checks that the file is an
 * image whose bounds decode. If so, it returns a file Uri to the caller with RESULT_OK and
 * finishes the activity; otherwise it shows the illegal-photo toast. Cells are sized to the
 * activity's columnWidth and drawn through ImageLoader.
 */
package me.weltator.android.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;

import java.io.File;

import me.weltator.android.R;
import me.weltator.android.util.FileUtils;
import me.weltator.android.util.ImageLoader;
import me.weltator.android.util.ToastUtil;
import me.weltator.android.view.CachedImageButton;

@SuppressLint("SimpleDateFormat")
class SelectPortraitAdapter extends BaseAdapter {

    final SelectPortraitActivity activity;

    public Object getItem(int position) {
        return getPath(position);
    }

    SelectPortraitAdapter(SelectPortraitActivity activity) {
        this.activity = activity;
    }

    public int getCount() {
        // The count comes from selectedPaths, and getPath reads from the same list.
        return activity.selectedPaths.size();
    }

    /**
     * Returns null when the position is at or past the end of selectedPaths.
     */
    public String getPath(int position) {
        return position >= activity.selectedPaths.size() ? null : activity.selectedPaths.get(position);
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
        // If the recycled view already shows this path, it is returned without rebinding.
        if (path.equals(convertView.getTag())) {
            return convertView;
        }
        convertView.setTag(path);

        CachedImageButton preview = (CachedImageButton) convertView.findViewById(R.id.photo_preview);
        final ImageButton previewCover = (ImageButton) convertView.findViewById(R.id.photo_preview_cover);

        activity.setViewSize(preview, activity.columnWidth);
        activity.setViewSize(previewCover, activity.columnWidth);

        // While the activity's loaded flag is set, the placeholder is drawn before ImageLoader
        // fills the image.
        if (activity.loaded) {
            preview.setImageResource(R.drawable.bg_empty_image);
        }

        ImageLoader.INSTANCE.displayImage(path, preview);

        previewCover.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View view, MotionEvent event) {
                // Highlights the cover on press and clears it on release or cancel.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    previewCover.setBackgroundColor(0x55FFFFFF);
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    previewCover.setBackgroundColor(Color.TRANSPARENT);
                }

                // Only the up event acts, so a cancelled gesture never picks a photo.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (FileUtils.isImage(path)) {
                        // only read the bounds to check that the file decodes
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(path, options);

                        // Positive bounds mean the file decodes. The result Intent carries a file
                        // Uri built from photoPaths at this position, then the activity closes.
                        if (options.outHeight > 0 && options.outWidth > 0) {
                            Intent data = new Intent();
                            data.setData(Uri.fromFile(new File(activity.photoPaths.get(position))));
                            activity.setResult(Activity.RESULT_OK, data);
                            activity.finish();
                        } else {
                            ToastUtil.show(activity.getApplicationContext(), activity.getString(R.string.illegal_photo));
                        }
                    } else {
                        ToastUtil.show(activity.getApplicationContext(), activity.getString(R.string.illegal_photo));
                    }
                }
                // Consumes every event so that the cover sees the full press sequence.
                return true;
            }

        });

        return convertView;
    }

}
