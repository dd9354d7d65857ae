/*
 * Toolbar cell for the reply list. It binds as PostToolBar, then wires the comment button to focus
 * and open the activity's comment input, leaving the input's hint and tag unchanged.
 */
package me.weltator.android.activity;

import android.content.Context;
import android.view.View;

import me.weltator.android.R;
import me.weltator.android.post.PostToolBar;

class ReplyToolbarHolder extends PostToolBar {

    final ReplyAdapter adapter;
    
    ReplyToolbarHolder(ReplyAdapter adapter, Context context) {
        super(context);
        this.adapter = adapter;
    }

    @Override
    public void bindData() {
        super.bindData();
        bindClick(R.id.post_comment_comment, "comment");
    }

    public void onClickComment(View view) {
        adapter.activity.commentInput.requestFocus();
        adapter.activity.toggleCommentInput(true);
    }

}
