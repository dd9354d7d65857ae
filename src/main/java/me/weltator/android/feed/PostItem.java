/*
 * Holder for post rows, both plain and with one to three images. After the base binding it fills
 * time, avatar and author name from the post, then queues a footer-padding measurement while
 * itemHeights is non-null.
 */
package me.weltator.android.feed;

import android.annotation.SuppressLint;
import android.content.Context;

import me.weltator.android.R;
import me.weltator.android.post.PostSummaryItem;
import me.weltator.android.util.DateFormatter;

class PostItem extends PostSummaryItem {

    final FeedAdapter adapter;

    PostItem(FeedAdapter adapter, Context context) {
        super(context);
        this.adapter = adapter;
    }

    @SuppressLint("NewApi")
    @Override
    public void bindData() {
        super.bindData();
        this.setText(R.id.time, DateFormatter.INSTANCE.format(getPost().createTime));
        this.loadImage(R.id.avatar, getPost().user.avatar);
        this.setText(R.id.user_name, getPost().user.nickName);
        if (adapter.itemHeights != null) {
            adapter.postFooterPadding(view, position, 0);
        }
    }
}
