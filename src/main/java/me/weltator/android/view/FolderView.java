/*
 * Shows one to three images as a folder-style thumbnail. A single image fills a square, while two
 * or three are stacked diagonally over a folder background. The sizes come from XML attributes or
 * the setters and are read only when setImageResource lays out the children, so a setter takes
 * effect at the next call to it. Each call removes all previous children first.
 */
package me.weltator.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.makeramen.RoundedImageView;

import java.util.Arrays;

import me.weltator.android.R;
import me.weltator.android.util.DensityUtil;
import me.weltator.android.util.ImageLoader;

public class FolderView extends FrameLayout {

    /**
     * Defaults used when an attribute is absent, converted from dp to pixels once at class load.
     */
    private static final int defaultInterval = (int) DensityUtil.INSTANCE.dpToPx(5);
    private static final int defaultMultiSize = (int) DensityUtil.INSTANCE.dpToPx(20);
    private static final int defaultSingleSize = (int) DensityUtil.INSTANCE.dpToPx(35);
    private static final int defaultHeight = (int) DensityUtil.INSTANCE.dpToPx(35);

    private Context context;

    // 多张文档时候图片堆叠间隔
    private float folderInterval;

    // 多张文档时候图片大小
    private float folderMultiSize;

    // 单张文档时候图片大小
    private float folderSingleSize;

    // 文档高度
    private float folderHeight;

    public FolderView(Context context) {
        this(context, null);
    }

    /**
     * With null attrs, as from the one-argument constructor, all four sizes stay 0 until the
     * setters set them.
     */
    public FolderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        if (attrs != null) {
            // Attributes are read by their index in the FolderView styleable, and the array is
            // recycled once read.
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.FolderView, 0, 0);
            folderInterval = typedArray.getDimensionPixelSize(2, defaultInterval);
            folderMultiSize = typedArray.getDimensionPixelSize(0, defaultMultiSize);
            folderSingleSize = typedArray.getDimensionPixelSize(1, defaultSingleSize);
            folderHeight = typedArray.getDimensionPixelSize(3, defaultHeight);

            typedArray.recycle();
        }
    }

    public void setFolderHeight(float folderHeight) {
        this.folderHeight = folderHeight;
    }

    public void setFolderMultiSize(float folderMultiSize) {
        this.folderMultiSize = folderMultiSize;
    }

    public void setFolderInterval(float folderInterval) {
        this.folderInterval = folderInterval;
    }

    public void setFolderSingleSize(float folderSingleSize) {
        this.folderSingleSize = folderSingleSize;
    }

    /**
     * Null or empty input only clears the view. More than three URLs are cut to the first three.
     */
    public void setImageResource(String[] resId) {
        if (resId == null || resId.length == 0) {
            removeAllViews();
            return;
        }
        removeAllViews();
        if (resId.length == 1) {
            showSingleImage(resId[0]);
        } else if (resId.length == 2) {//显示多张
            showStackedImages(resId);
        } else {
            showStackedImages(Arrays.copyOfRange(resId, 0, 3));
        }
    }

    private ImageView createImageView(String url, int borderRad) {
        RoundedImageView imageView = new RoundedImageView(context);

        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setCornerRadius(DensityUtil.INSTANCE.dpToPx(borderRad));
        ImageLoader.INSTANCE.displayImage(url, imageView);
        return imageView;

    }

    private void showSingleImage(String resId) {
        LayoutParams lp = new LayoutParams((int) folderSingleSize, (int) folderSingleSize);
        // Clears any folder background left by an earlier stacked layout.
        setBackgroundResource(0);
        addView(createImageView(resId, 10), lp);
    }

    private void showStackedImages(String[] resId) {
        int count = resId.length;
        // This is the top of the highest stacked image, chosen so that the lowest one ends at
        // folderHeight. For example, in dp with height 35, size 20, interval 5 and three images,
        // top = 35 - 20 - 2*5 = 5.
        float folderTop = folderHeight - folderMultiSize - (float)(count - 1) * folderInterval;
        setBackgroundResource(R.drawable.bg_folder_view);
        // Images are added from last to first, so image 0 is added last and drawn on top. In the
        // example, images 2, 1 and 0 get top/left of 5/10, 10/5 and 15/0, so image 0 ends at 35 on
        // the left edge.
        for (int i = count - 1; i >= 0; i--) {
            LayoutParams lp = new LayoutParams((int) folderMultiSize, (int) folderMultiSize);
            lp.topMargin = (int) ((float)(count - 1 - i) * folderInterval + folderTop);
            lp.leftMargin = (int) (i * folderInterval);
            Log.d("debug", lp.topMargin + ":" + lp.leftMargin);
            addView(createImageView(resId[i], 5), lp);
        }
    }

}
