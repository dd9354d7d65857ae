/*
 * Shows the fixed load_total_comment label in the same load_more_comment view that the reply-count
 * row uses, and does nothing when the row is tapped.
 */
package me.weltator.android.post;

import android.content.Context;

import me.weltator.android.R;
import me.weltator.android.bean.LoadTotalCommentEntity;
import me.weltator.android.framework.EntityViewHolder;

public class LoadTotalCommentItem extends EntityViewHolder<LoadTotalCommentEntity> {

    public LoadTotalCommentItem(Context context) {
        super(context);
    }

    @Override
    public void bindData() {
        setText(R.id.load_more_comment, context.getString(R.string.load_total_comment));
    }

    @Override
    public void onItemClick() {
    }
}
