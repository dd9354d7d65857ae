/*
 * Handles the delete button of the long-press dialog. The reply leaves the local list and the
 * dialog closes before the delete request is sent. So the row is already gone when DeleteCallback
 * runs, and a failed request only shows a toast.
 */
package me.weltator.android.activity;

import android.view.View;

import me.weltator.android.bean.PostEntity;
import me.weltator.android.framework.ApiClient;
import me.weltator.android.util.DialogUtil;

class DeleteClickListener implements View.OnClickListener {

    final ReplyHolder holder;

    DeleteClickListener(ReplyHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(View view) {
        this.holder.adapter.entities.remove(this.holder.entity);
        this.holder.adapter.activity.adapter.notifyDataSetChanged();
        DialogUtil.getDialog().dismiss();
        ApiClient.requestWithCallback("post/del", ApiClient.newParams().addParam("postId", this.holder.entity.id), new DeleteCallback(this));
    }
}
