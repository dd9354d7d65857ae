/*
 * Lets the user pick up to maxCount videos from the paths given in the "video_paths" extra and
 * hands them back to the caller. onCreate keeps only paths whose files still exist, sizes a
 * three-column grid and gives it a SelectVideoAdapter. selectedIds holds grid positions into
 * videoPaths, so videoPaths must be complete before anything is picked. onClickDone turns those
 * positions back into paths, measures a thumbnail of each and finishes with RESULT_OK.
 */
package me.weltator.android.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.weltator.android.R;
import me.weltator.android.framework.BaseActivity;
import me.weltator.android.util.BadgeRenderer;
import me.weltator.android.util.ToastUtil;
import me.weltator.android.util.VideoThumbnails;

/**
 * Grid of one album's videos for picking several at once, up to maxCount. Done returns them as
 * LocalVideoActivity does: "selected_video_count", "selected_video_&lt;i&gt;" (path),
 * "selected_video_width_&lt;i&gt;" and "selected_video_height_&lt;i&gt;", and "video".
 */
public class SelectVideoActivity extends BaseActivity {

    /** Videos one post can take. */
    private static final int MAX_VIDEOS = 5;

    /**
     * Filled once in onCreate; its indexes are the positions stored in selectedIds.
     */
    List<String> videoPaths = new ArrayList<String>();
    int columnWidth;
    /** Play mark drawn over every cell. */
    Bitmap videoFlag;
    boolean placeholderEnabled;
    /** Positions of the picked videos, as strings, in picking order. */
    List<String> selectedIds = new ArrayList<String>();
    /**
     * Shown as the counter's denominator, e.g. "0/5" at start.
     */
    int maxCount = MAX_VIDEOS;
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
        getCustomActionBar().setTitle(R.string.select_video_title);
        // The menu item exists here because BaseActivity.createMenu ran at the end of
        // super.onCreate.
        countText = (TextView) getCustomActionBar().getMenu().findItemView(R.id.select_count);
        countText.setText("0/" + maxCount);

        GridView gridView = (GridView) getContentView();
        // Three columns less 2dp each: a 1080px screen at density 3 gives 1080/3 − 2·3 = 354px per
        // cell.
        int width = getScreenSize().x / 3 - dpToPx(1) * 2;
        gridView.setColumnWidth(width);
        gridView.setHorizontalSpacing(dpToPx(1));
        gridView.setVerticalSpacing(dpToPx(1));
        columnWidth = width;
        // The play mark is a sixth of a cell, 59px for a 354px cell.
        videoFlag = BadgeRenderer.INSTANCE.createPlayButton(width / 6f);

        // Videos deleted since the album was read are left out.
        List<String> paths = getIntent().getStringArrayListExtra("video_paths");
        if (paths != null) {
            for (String path : paths) {
                if (new File(path).exists()) {
                    videoPaths.add(path);
                }
            }
        }
        placeholderEnabled = true;
        gridView.setAdapter(new SelectVideoAdapter(this));
    }

    void markChecked(ImageView checkBox) {
        checkBox.setImageResource(R.drawable.actionbar_check);
        checkBox.setVisibility(View.VISIBLE);
    }

    void markUnchecked(ImageView checkBox) {
        // INVISIBLE rather than GONE keeps the box's space, so the cell does not shift.
        checkBox.setVisibility(View.INVISIBLE);
    }

    public void onClickDone(View view) {
        // With nothing picked, the screen stays open and only a toast shows.
        if (selectedIds.isEmpty()) {
            ToastUtil.show(getContext(), getString(R.string.no_video_selected));
            return;
        }
        Intent result = new Intent();
        result.putExtra("selected_video_count", selectedIds.size());
        result.putExtra("video", true);
        for (int i = 0; i < selectedIds.size(); i++) {
            // Each entry is parsed back to an int index into videoPaths.
            String path = videoPaths.get(Integer.parseInt(selectedIds.get(i)));
            result.putExtra("selected_video_" + i, path);
            // Made on the UI thread for each video; a null thumbnail leaves out that index's width
            // and height extras, so readers must allow them to be missing.
            Bitmap thumbnail = VideoThumbnails.createThumbnail(this, path, MediaStore.Video.Thumbnails.MINI_KIND);
            if (thumbnail != null) {
                result.putExtra("selected_video_width_" + i, thumbnail.getWidth());
                result.putExtra("selected_video_height_" + i, thumbnail.getHeight());
            }
        }
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public String toString() {
        // BaseActivity takes this as eventTag, the analytics event name of the screen.
        return getString(R.string.select_video_activity);
    }
}
