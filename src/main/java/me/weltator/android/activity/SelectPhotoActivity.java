package me.weltator.android.activity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.weltator.android.R;
import me.weltator.android.framework.BaseActivity;
import me.weltator.android.util.ToastUtil;

/**
 * Grid of one album's photos for picking several at once, up to maxCount. Done returns them as
 * "selected_photo_count" and "selected_photo_&lt;i&gt;" (path) with "selected_photo_width_&lt;i&gt;" and
 * "selected_photo_height_&lt;i&gt;", in the order they were picked.
 */
public class SelectPhotoActivity extends BaseActivity {

    /** Photos one post can take. */
    private static final int MAX_PHOTOS = 9;

    List<String> photoPaths = new ArrayList<String>();
    int columnWidth;
    /** Recycled cells show a blank cover until their photo is loaded. */
    boolean placeholderEnabled;
    /** Positions of the picked photos, as strings, in picking order. */
    List<String> selectedIds = new ArrayList<String>();
    int maxCount = MAX_PHOTOS;
    TextView countText;

    @Override
    protected int getLayoutId() {
        return R.layout.a_select_photo;
    }

    @Override
    protected int getMenuId() {
        return R.menu.select_photo;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getCustomActionBar().setTitle(R.string.select_photo_title);
        countText = (TextView) getCustomActionBar().getMenu().findItemView(R.id.select_count);
        countText.setText("0/" + maxCount);

        GridView gridView = (GridView) getContentView();
        // three columns, separated by 1dp spacing
        int width = getScreenSize().x / 3 - dpToPx(1) * 2;
        gridView.setColumnWidth(width);
        gridView.setHorizontalSpacing(dpToPx(1));
        gridView.setVerticalSpacing(dpToPx(1));
        columnWidth = width;

        // Photos deleted since the album was read are left out.
        List<String> paths = getIntent().getStringArrayListExtra("photo_paths");
        if (paths != null) {
            for (String path : paths) {
                if (new File(path).exists()) {
                    photoPaths.add(path);
                }
            }
        }
        placeholderEnabled = true;
        gridView.setAdapter(new SelectPhotoAdapter(this));
    }

    void markChecked(ImageView checkBox) {
        checkBox.setImageResource(R.drawable.actionbar_check);
        checkBox.setVisibility(View.VISIBLE);
    }

    void markUnchecked(ImageView checkBox) {
        checkBox.setVisibility(View.INVISIBLE);
    }

    public void onClickDone(View view) {
        if (selectedIds.isEmpty()) {
            ToastUtil.show(getContext(), getString(R.string.no_photo_selected));
            return;
        }
        Intent result = new Intent();
        result.putExtra("selected_photo_count", selectedIds.size());
        for (int i = 0; i < selectedIds.size(); i++) {
            String path = photoPaths.get(Integer.parseInt(selectedIds.get(i)));
            result.putExtra("selected_photo_" + i, path);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            result.putExtra("selected_photo_width_" + i, options.outWidth);
            result.putExtra("selected_photo_height_" + i, options.outHeight);
        }
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public String toString() {
        return getString(R.string.select_photo_activity);
    }
}
