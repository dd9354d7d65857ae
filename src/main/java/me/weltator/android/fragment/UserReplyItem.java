/*
 * Row for one reply in a user's reply list. It binds like a post summary, then adds the time, the
 * author's avatar and the author's name. A tap opens ReplyActivity with the reply id, its content
 * and the source activity.
 */
package me.weltator.android.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;

import me.weltator.android.R;
import me.weltator.android.activity.ReplyActivity;
import me.weltator.android.post.PostSummaryItem;
import me.weltator.android.util.DateFormatter;

class UserReplyItem extends PostSummaryItem {
    final UserRepliesAdapter adapter;

    UserReplyItem(UserRepliesAdapter userRepliesAdapter, Context context) {
        super(context);
        adapter = userRepliesAdapter;
    }

    @Override
    public void onItemClick() {
        Intent intent = new Intent(context, ReplyActivity.class);
        intent.putExtra("id", entity.id);
        intent.putExtra("content", getPost().content);
        // Both the key and the value come from the adapter's fragment activity, so the fragment
        // must still be attached when the row is tapped.
        intent.putExtra(adapter.fragment.getActivity().getString(R.string.source_activity), adapter.fragment.getActivity().toString());
        context.startActivity(intent);
    }

    @Override
    @SuppressLint({"NewApi"})
    public void bindData() {
        // Base binding runs first, and these fields are then filled from getPost(), whose user
        // must be non-null.
        super.bindData();
        setValue(R.id.time, DateFormatter.INSTANCE.format(getPost().createTime));
        loadImage(R.id.avatar, getPost().user.avatar);
        setValue(R.id.user_name, getPost().user.nickName);
    }
}
