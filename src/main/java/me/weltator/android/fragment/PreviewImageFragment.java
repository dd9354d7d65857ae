/*
 * Shows one image in a zoomable view. initViews shows the static placeholder drawable if one was
 * set, and otherwise loads the image from imageUrl. It then attaches a PhotoViewAttacher whose tap
 * listener closes the hosting activity, and onDestroy releases that attacher.
 */
package me.weltator.android.fragment;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import me.weltator.android.R;
import me.weltator.android.framework.BaseFragment;
import me.weltator.android.util.ImageLoader;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * 显示大图的fragment
 *
 */
@SuppressLint("ValidFragment")
public class PreviewImageFragment extends BaseFragment {

    // 从图片那里设置过来 如果有，则直接显示，否则按地址加载
    public static Drawable placeholder;

    /**
     * Read only when placeholder is null at the time initViews runs.
     */
    String imageUrl;
    private PhotoViewAttacher attacher;

    public PreviewImageFragment(String imageUrl) {
        super(R.layout.a_preview_image);
        this.imageUrl = imageUrl;
    }

    @Override
    protected void initViews() {
        ImageView imageView = (ImageView) findView(R.id.photo_view);
        // The static placeholder takes priority whenever it is non-null; nothing in this class
        // resets it.
        if (placeholder != null)
            imageView.setImageDrawable(placeholder);
        else
            ImageLoader.INSTANCE.displayImage(imageUrl, imageView);
        attacher = new PhotoViewAttacher(imageView);

        // 点击图片也能finish
        attacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {

            @Override
            public void onViewTap(View view, float x, float y) {
                // A tap anywhere on the image finishes the whole hosting activity, not just this
                // fragment.
                getActivity().finish();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the attacher that initViews created.
        attacher.cleanup();
    }
}
