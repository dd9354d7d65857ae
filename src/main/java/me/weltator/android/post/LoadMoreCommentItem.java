/*
 * Binds a reply-count label for a comment row. Tapping the row opens ReplyActivity for that
 * comment, passing its id, its content and the calling activity's toString() as the source tag.
 * The cast means the holder's context must be an Activity.
 */
package me.weltator.android.post;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import me.weltator.android.R;
import me.weltator.android.activity.ReplyActivity;
import me.weltator.android.bean.LoadMoreCommentEntity;
import me.weltator.android.framework.EntityViewHolder;

public class LoadMoreCommentItem extends EntityViewHolder<LoadMoreCommentEntity> {

    public LoadMoreCommentItem(Context context) {
        super(context);
    }

    @Override
    public void bindData() {
        // The load_more_comment format string is filled with the wrapped comment's replyCount, so
        // the label tracks how many replies exist.
        setText(R.id.load_more_comment, context.getString(R.string.load_more_comment,
                entity.getEntity().replyCount));
    }

    @Override
    public void onItemClick() {
        Intent intent = new Intent(context, ReplyActivity.class);
        intent.putExtra("id", entity.getEntity().id);
        intent.putExtra("content", entity.getEntity().content);

        intent.putExtra(context.getString(R.string.source_activity), ((Activity) context).toString());
        context.startActivity(intent);
    }
}
