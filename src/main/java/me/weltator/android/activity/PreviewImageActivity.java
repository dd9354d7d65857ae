/*
 * Shows one image full screen with pinch-zoom and drag, and closes on a single tap. The image
 * comes from the intent's data URI or, failing that, an "imageId" extra handed to ImageLoader. A
 * caller may call setPendingDrawable first so a ready drawable appears at once. onCreate shows it,
 * loads the full image only when the file is clearly larger, and then clears it. A
 * PhotoViewAttacher wraps the view for gestures and is released in onDestroy.
 */
package me.weltator.android.activity;

import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import me.weltator.android.R;
import me.weltator.android.framework.BaseActivity;
import me.weltator.android.util.FileUtils;
import me.weltator.android.util.ImageLoader;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * 图片预览界面（可缩放，单击后退出）
 */
public class PreviewImageActivity extends BaseActivity {

    private PhotoViewAttacher photoViewAttacher;

    /**
     * Static hand-off shared by all instances. It must be set before the activity starts, and it
     * is consumed by the next onCreate that has a URI or imageId, then reset to null.
     */
    private static Drawable pendingDrawable;
    public static void setPendingDrawable(Drawable pendingDrawable) {
        PreviewImageActivity.pendingDrawable = pendingDrawable;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.a_preview_image;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        configureWindow();
        configureStatusBar();

        final ImageView previewView = (ImageView) findViewById(R.id.photo_view);

        final Uri uri = getIntent().getData();
        final String imageId = getIntent().getStringExtra("imageId");

        // With neither source the view stays empty, but the attacher and tap-to-close are still
        // set up.
        if (uri != null || imageId != null) {
            if (pendingDrawable != null) {
                // 先显示已传入的图片，需要时再延迟加载原始图片
               previewView.setImageDrawable(pendingDrawable);

                // 判断是否需要显示高分辨率图片
                Point imgSize = uri != null
                        ? FileUtils.getImageSize(uri.getPath())
                        : new Point(0, 0);

                // Replaces the placeholder only when the file exceeds its bounds by more than 20%
                // in either direction. For example, a 1000x800 file over a 200x150 placeholder
                // passes, since 1000 > 240. With only an imageId the size is (0,0), so the
                // placeholder is kept.
                if (imgSize.x > pendingDrawable.getBounds().right  * 1.2 ||
                    imgSize.y > pendingDrawable.getBounds().bottom *1.2) {
                    // Posting defers the heavier load until after the current message, so the
                    // placeholder is drawn first.
                    previewView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (uri != null) {
                                previewView.setImageURI(uri);
                            } else if (imageId != null) {
                                ImageLoader.INSTANCE.displayImage(imageId, previewView);
                            }
                        }
                    });
                }

                pendingDrawable = null;
            } else if (uri != null) {
                previewView.setImageURI(uri);
            } else if (imageId != null) {
                ImageLoader.INSTANCE.displayImage(imageId, previewView);
            }
        }

        // 用于显示拖动和缩放后的图片
        photoViewAttacher = new PhotoViewAttacher(previewView);
        photoViewAttacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                finish();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 释放缩放组件
        photoViewAttacher.cleanup();
    }
}
