package me.weltator.android.util;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.makeramen.RoundedImageView;

public enum ViewHelper {
    INSTANCE;

    private Context context;

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Puts the drawable to the left of the view's text, keeping the text.
     */
    public void setIconAndText(TextView view, int drawableResId) {
        view.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(drawableResId),
                null, null, null);
    }

    /**
     * A round image view of size x size pixels that loads the image at url.
     */
    public ImageView createRoundedUrlImage(Context context, String url, int size) {
        RoundedImageView imageView = new RoundedImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setCornerRadius(size / 2f);
        imageView.setOval(true);
        ImageLoader.INSTANCE.displayImage(url, imageView);
        return imageView;
    }
}
