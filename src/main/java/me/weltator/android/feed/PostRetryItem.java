/*
 * Holder for a progress-error row. It binds nothing, and a click opens NewPostActivity for the
 * stored post file.
 */
package me.weltator.android.feed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import me.weltator.android.R;
import me.weltator.android.activity.NewPostActivity;
import me.weltator.android.bean.PostProgressEntity;
import me.weltator.android.framework.EntityViewHolder;

class PostRetryItem extends EntityViewHolder<PostProgressEntity> {

    final FeedAdapter adapter;

    PostRetryItem(FeedAdapter adapter, Context context) {
        super(context);
        this.adapter = adapter;
    }

    @Override
    public void bindData() {

    }

    @Override
    public void onItemClick() {
        Intent intent = new Intent(this.context, NewPostActivity.class);
        // The file path is passed through Uri.parse as the intent data. The extra stores the
        // current activity's toString under the source_activity key, and the cast requires context
        // to be an Activity.
        intent.setData(Uri.parse(entity.postFilePath));
        intent.putExtra(this.context.getString(R.string.source_activity), ((Activity)context).toString());
        this.context.startActivity(intent);
    }
}
