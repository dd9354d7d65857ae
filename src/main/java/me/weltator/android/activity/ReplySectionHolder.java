/*
 * Section-header cell for the reply list. It keeps the ReplyAdapter reference and binds exactly as
 * PostSectionItem does.
 */
package me.weltator.android.activity;

import android.content.Context;

import me.weltator.android.post.PostSectionItem;

class ReplySectionHolder extends PostSectionItem {

    final ReplyAdapter adapter;
    
    ReplySectionHolder(ReplyAdapter replyAdapter, Context context) {
        super(context);
        adapter = replyAdapter;
    }

    @Override
    public void bindData() {
        super.bindData();
    }

}
