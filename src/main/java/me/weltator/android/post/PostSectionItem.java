/*
 * Renders one section of a post as an image, a video thumbnail with a play badge, or styled text.
 * The choice is checked in that order, so only the first non-blank field is shown. Image and video
 * sizes come from the screen width, the view's padding and the entity's media dimensions, and are
 * written into the layout params of the image and its group. For a video, bindData also asks the
 * server for its processing state and stores it on the entity. onClickImage later reads that state
 * to play the video, show a waiting toast or do nothing. Tapping an image opens a previewer over
 * the section's image list.
 */
package me.weltator.android.post;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.QuoteSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bokecc.sdk.mobile.demo.play.MediaPlayActivity;

import me.weltator.android.R;
import me.weltator.android.activity.PreviewImagesActivity;
import me.weltator.android.bean.PostSectionEntity;
import me.weltator.android.framework.ApiClient;
import me.weltator.android.framework.DataMap;
import me.weltator.android.framework.EntityViewHolder;
import me.weltator.android.framework.ResponseCallback;
import me.weltator.android.net.error.Meta;
import me.weltator.android.util.BadgeRenderer;
import me.weltator.android.util.DimenUtil;
import me.weltator.android.util.StringUtil;
import me.weltator.android.util.ToastUtil;
import org.apache.commons.lang3.StringUtils;

/**
 * 话题段落
 */
public class PostSectionItem extends EntityViewHolder<PostSectionEntity> {

    public PostSectionItem(Context context) {
        super(context);
    }

    /**
     * Holds nothing of its own, so there is nothing to release.
     */
    @Override
    public void release() {

    }

    /**
     * Style codes: 0 plain, 1 enlarged 1.2 times, 2 bold with monospace, 3 italic with monospace,
     * 4 a grey quote bar. Any nonzero code first gets a serif span over the whole text, so an
     * unknown code yields serif only.
     */
    void applyTextStyle(TextView textView, String text, int style) {
        String validText = StringUtil.normalize(text);
        // Null normalized text or style 0 is set as-is, with no spans and no link movement method.
        if (validText == null || style == 0) {
            textView.setText(validText);
            return;
        }
        SpannableString spannableString = new SpannableString(validText);
        spannableString.setSpan(new TypefaceSpan("serif"), 0, validText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (style == 1) {
            spannableString.setSpan(new RelativeSizeSpan(1.2f), 0, validText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (style == 2) {
            spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, validText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new TypefaceSpan("monospace"), 0, validText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (style == 3) {
            spannableString.setSpan(new StyleSpan(Typeface.ITALIC), 0, validText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new TypefaceSpan("monospace"), 0, validText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (style == 4) {
            spannableString.setSpan(new QuoteSpan(Color.GRAY), 0, validText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        textView.setText(spannableString);
        // The link movement method is only installed on styled text; the plain path above leaves
        // it unchanged.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void bindData() {
        // A non-blank image wins over a video, and a video over text; a section with none of them
        // changes no visibility and only writes a debug log.
        if (!StringUtils.isBlank(entity.image)) {
            hideView(R.id.text);
            showView(R.id.image_group);
            hideView(R.id.btn_video_play);
            View imageView = view.findViewById(R.id.image);
            // Example: a screen 1080 wide with 30 px padding on each side gives 1020; media
            // narrower than a third of the screen (360 here) keeps its own width, so 300 stays 300
            // while 800 uses 1020.
            int maxWidth = DimenUtil.INSTANCE.getScreenWidth() - view.getPaddingLeft() - view.getPaddingRight();
            if (entity.mediaWidth < DimenUtil.INSTANCE.getScreenWidth() / 3) {
                maxWidth = entity.mediaWidth;
            }
            // Keeps the media aspect ratio at the chosen width: 800×600 at width 1020 gives 765,
            // and 300×200 at width 300 gives 200.
            int maxHeight = (int)(1.0 * entity.mediaHeight / entity.mediaWidth * maxWidth);
            ViewGroup.LayoutParams imageParams = imageView.getLayoutParams();
            // With no params yet, new RelativeLayout params get the computed size; otherwise the
            // existing object is changed in place, and setLayoutParams below applies it either
            // way.
            if (imageParams == null) {
                imageParams = new RelativeLayout.LayoutParams(maxWidth, maxHeight);
            } else {
                imageParams.width = maxWidth;
                imageParams.height = maxHeight;
            }
            imageView.setLayoutParams(imageParams);

            View imageGroup = view.findViewById(R.id.image_group);
            // The group wraps its content here; its params are applied after the image is chosen.
            ViewGroup.LayoutParams params = imageGroup.getLayoutParams();
            if (params == null) {
                params = new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT);
            } else {
                params.width = AbsListView.LayoutParams.WRAP_CONTENT;
                params.height = AbsListView.LayoutParams.WRAP_CONTENT;
            }
            // Only a 32-character id is loaded, at the computed size; any other value shows the
            // grey placeholder, and only when the view is an ImageView.
            if (entity.image != null && entity.image.length() == 32) {
                loadImage(R.id.image, entity.image, maxWidth, maxHeight);
            } else if (imageView instanceof ImageView) {
                ((ImageView)imageView).setImageResource(R.drawable.bg_empty_grey);
            }
            imageGroup.setLayoutParams(params);
            // A white group background for images, against black for videos below.
            imageGroup.setBackgroundColor(Color.WHITE);
        } else if (!StringUtils.isBlank(entity.video)) {
            hideView(R.id.text);
            showView(R.id.image_group);
            showView(R.id.btn_video_play);
            ImageView btnVideoPlay = (ImageView) findView(R.id.btn_video_play);
            ImageView imageView = (ImageView)view.findViewById(R.id.image);

            int imageViewHeight = 0;
            int imageViewWidth = 0;

            // Wider-than-tall media fills the padded screen width at a 16:9 box and is cropped to
            // it; media that is square or taller goes to the else branch.
            if (entity.mediaHeight < entity.mediaWidth) {
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageViewWidth = DimenUtil.INSTANCE.getScreenWidth() - view.getPaddingLeft() - view.getPaddingRight();
                // Example: width 1080 gives height 9×1080/16 = 607 after truncation.
                imageViewHeight = (int)(9.0 * imageViewWidth / 16.0);
                // The badge radius is one eighth of the smaller of these two values; for 1920×1080
                // media at width 1080, the first is 607.5, so the radius is about 75.9.
                float bitWidth = (float) imageViewWidth * entity.mediaHeight / entity.mediaWidth;
                float bitHeight = imageViewWidth;
                float radius = 0.0f;
                if (bitWidth > bitHeight) {
                    radius = imageViewWidth / 8.0f;
                } else {
                    radius = bitWidth / 8.0f;
                }
                // With a zero radius no bitmap is set, so the button keeps whatever image it
                // already had.
                if (radius > 0) {
                    btnVideoPlay.setImageBitmap(BadgeRenderer.INSTANCE.createPlayButton(radius));
                }
            } else {
                // Taller or square media gets a box three quarters of the padded width high and
                // 9/16 of that wide, and is fitted inside it without cropping.
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                imageViewHeight = (int) ((DimenUtil.INSTANCE.getScreenWidth() - view.getPaddingLeft() - view.getPaddingRight()) * 3.0 / 4.0);
                // Example: padded width 1080 gives height 810 and width 9×810/16 = 455.
                imageViewWidth = 9 * imageViewHeight / 16;
                // For 1080×1920 media this is 455.6 against 810, so the radius is about 57.0;
                // square media gives 810 for both and a radius of 101.25.
                float bitWidth = (float) imageViewHeight * entity.mediaWidth / entity.mediaHeight;
                float bitHeight = imageViewHeight;
                float radius = 0.0f;
                if (bitHeight > bitWidth) {
                    radius = bitWidth / 8.0f;
                } else {
                    radius = bitHeight / 8.0f;
                }
                if (radius > 0) {
                    btnVideoPlay.setImageBitmap(BadgeRenderer.INSTANCE.createPlayButton(radius));
                }
            }

            View imageGroup = view.findViewById(R.id.image_group);
            ViewGroup.LayoutParams params = imageGroup.getLayoutParams();
            if (params == null) {
                // The group spans the full width at the box height, and the black background fills
                // the area the centered thumbnail leaves.
                params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, imageViewHeight);
            } else {
                params.width = AbsListView.LayoutParams.MATCH_PARENT;
                params.height = imageViewHeight;
            }
            // As with images, only a 32-character preview id is loaded; anything else shows the
            // grey placeholder.
            if (entity.videoPreview != null && entity.videoPreview.length() == 32) {
                loadImage(R.id.image, entity.videoPreview, imageViewWidth, imageViewHeight);
            } else {
                imageView.setImageResource(R.drawable.bg_empty_grey);
            }
            imageGroup.setLayoutParams(params);
            imageGroup.setBackgroundColor(Color.BLACK);
        } else if (!StringUtils.isEmpty(entity.text)) {
            showView(R.id.text);
            hideView(R.id.image_group);
            TextView textView = (TextView)view.findViewById(R.id.text);
            applyTextStyle(textView, entity.text, entity.textStyle);
        } else {
            Log.d("Text", "no text");
        }
        bindClick(R.id.image, "image");
        // Status 0 asks for the video state on every bind until the server answers. OK maps to 2
        // (playable), FAIL to 3, any other status (still processing) to 1; after an error it is
        // asked again. The callback only updates the entity, so the result takes effect on the
        // next click.
        if (entity.video != null && entity.videoStatus == PostSectionEntity.VIDEO_STATUS_UNKNOW) {
            // The callback writes to this captured entity rather than the field, so the result
            // lands on the section that was asked about even if the holder is bound to another
            // entity meanwhile.
            final PostSectionEntity requested = entity;
            ApiClient.requestWithCallback("cc/get", ApiClient.newParams()
                    .addParam("videoid", entity.video), new ResponseCallback() {
                @Override
                public void onSuccess(DataMap response) {
                    if ("OK".equals(response.getString("status"))) {
                        requested.videoStatus = PostSectionEntity.VIDEO_STATUS_OK;
                    } else if ("FAIL".equals(response.getString("status"))) {
                        requested.videoStatus = PostSectionEntity.VIDEO_STATUS_FAILED;
                    } else {
                        requested.videoStatus = PostSectionEntity.VIDEO_STATUS_PROCESSING;
                    }
                }
                @Override
                public void onError(Meta error) {
                    // left at 0, so the next bind asks again
                }
            });
        }
    }

    /**
     * Dispatches on the same image-then-video order as bindData.
     */
    public void onClickImage(View view) {
        if (!StringUtils.isBlank(entity.image)) {
            // The tapped view's current drawable and the image's index in images are handed over
            // through static setters before the activity starts.
            PreviewImagesActivity.setPendingDrawable(((ImageView)view).getDrawable());
            PreviewImagesActivity.setInitialPosition(entity.images.indexOf(entity.image));
            Intent intent = new Intent(context, PreviewImagesActivity.class);
            intent.putExtra("imageIds", entity.images);
            intent.putExtra(context.getString(R.string.source_activity), ((Activity)context).toString());
            context.startActivity(intent);
        } else if (!StringUtils.isBlank(entity.video)) {
            // Only the processing and OK states react; unknown and failed states ignore the tap.
            if (entity.videoStatus == PostSectionEntity.VIDEO_STATUS_PROCESSING) {
                ToastUtil.show(context, "视频正在处理，请稍候观看");
            } else if (entity.videoStatus == PostSectionEntity.VIDEO_STATUS_OK) {
                Intent intent = new Intent(context, MediaPlayActivity.class);
                intent.putExtra("videoId", entity.video);
                intent.putExtra("videoAuthor", entity.postAuthor);
                intent.putExtra("videoDate", entity.postDate);
                intent.putExtra("videoPostId", entity.postId);
                // A null game name is sent as an empty string, so the player always receives a
                // non-null extra.
                intent.putExtra("gameName", entity.gameName != null ? entity.gameName : "");
                intent.putExtra(context.getString(R.string.source_activity), ((Activity)context).toString());
                context.startActivity(intent);
            }
        }
    }
}
