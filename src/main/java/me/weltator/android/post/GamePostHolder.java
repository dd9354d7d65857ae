/*
 * Shows one post from a user-game timeline as its relative time, its title and a summary, and
 * opens the post screen when tapped. The title and summary views are hidden when their text is
 * empty and shown otherwise.
 */
package me.weltator.android.post;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import me.weltator.android.R;
import me.weltator.android.activity.PostActivity;
import me.weltator.android.bean.GamePostEntity;
import me.weltator.android.framework.EntityViewHolder;
import me.weltator.android.util.DateFormatter;

import org.apache.commons.lang3.StringUtils;

/**
 * A post on a user-game timeline: title, a short summary and when it was posted. Tapping it
 * opens the post.
 */
public class GamePostHolder extends EntityViewHolder<GamePostEntity> {

    public GamePostHolder(Context context) {
        super(context);
    }

    @Override
    public void bindData() {
        setText(R.id.time, DateFormatter.INSTANCE.format(entity.createTime));

        if (StringUtils.isEmpty(entity.post.title)) {
            hideView(R.id.post_title);
        } else {
            showView(R.id.post_title);
            setText(R.id.post_title, entity.post.title);
        }

        // The summary is fetched once and reused, so the same text decides visibility and fills
        // the view.
        String summaryText = entity.post.getSummaryText(60);
        if (StringUtils.isEmpty(summaryText)) {
            hideView(R.id.post_content);
        } else {
            showView(R.id.post_content);
            setText(R.id.post_content, summaryText);
        }
    }

    @Override
    public void onItemClick() {
        Intent intent = new Intent(context, PostActivity.class);
        intent.putExtra("id", entity.post.id);
        // The cast requires this holder to be built with an Activity context; any other Context
        // throws ClassCastException on tap.
        intent.putExtra(context.getString(R.string.source_activity), ((Activity) context).toString());
        context.startActivity(intent);
    }
}
