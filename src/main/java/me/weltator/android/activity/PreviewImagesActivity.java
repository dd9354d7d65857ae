/*
 * Pages through several images, one PreviewImageFragment per id in the intent's "imageIds" list,
 * starting at the page set through setInitialPosition. imageIds is read before super.onCreate, so
 * it is already set if the base class builds its fragments during creation.
 */
package me.weltator.android.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;

import java.util.List;

import me.weltator.android.R;
import me.weltator.android.fragment.PreviewImageFragment;
import me.weltator.android.framework.TabPagerActivity;

/**
 * 带分页器的图片预览界面
 */
public class PreviewImagesActivity extends TabPagerActivity {

    /**
     * Static and never reset here, so a position set for one launch stays in effect for later
     * launches until it is set again.
     */
    private static int initialPosition = 0;
    public static void setInitialPosition(int initialPosition) {
        PreviewImagesActivity.initialPosition = initialPosition;
    }

    private List<String> imageIds;

    @Override
    protected int getLayoutId() {
        return R.layout.a_preview_images;
    }

    @Override
    protected int getInitialPage() {
        return initialPosition;
    }

    @Override
    protected int[] getTabIds() {
        // No tab views and no indicator are supplied; only the pager id is given.
        return null;
    }

    @Override
    protected int getPagerId() {
        return R.id.view_pager;
    }

    @Override
    protected int getIndicatorId() {
        return 0;
    }

    @Override
    protected void initFragments() {
        // If the intent has no "imageIds" extra the list is null and this loop throws a
        // NullPointerException.
        for (String imageId : imageIds) {
            fragments.add(new PreviewImageFragment(imageId));
        }
    }

    private static Drawable pendingDrawable;
    public static void setPendingDrawable(Drawable pendingDrawable) {
        PreviewImagesActivity.pendingDrawable = pendingDrawable;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        imageIds = getIntent().getStringArrayListExtra("imageIds");
        super.onCreate(savedInstanceState);
        configureWindow();
        configureStatusBar();
    }
}
