/*
 * Binds one post row in a game's post list with author avatar, name and formatted creation time,
 * hides the games area, and queues a height measurement for the list footer.
 */
package me.weltator.android.fragment;

import android.content.Context;

import me.weltator.android.R;
import me.weltator.android.post.PostSummaryItem;
import me.weltator.android.util.DateFormatter;

class GamePostItem extends PostSummaryItem {

    final GamePostAdapter adapter;

    GamePostItem(GamePostAdapter adapter, Context context) {
        super(context);
        this.adapter = adapter;
    }

    @Override
    public void bindData() {
        super.bindData();
        setText(R.id.time, DateFormatter.INSTANCE.format(getPost().createTime));
        loadImage(R.id.avatar, getPost().user.avatar);
        setText(R.id.user_name, getPost().user.nickName);
        hideView(R.id.games);
        // Posting defers the measurement until after the view is laid out, when getHeight() is
        // meaningful.
        view.post(new PostItemHeightRunnable(this));
    }

}
