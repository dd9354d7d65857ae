/*
 * Shows a toast with the outcome of a reply delete request, reaching a context through the click
 * listener's holder. Success and failure each show a fixed message and change no list state.
 */
package me.weltator.android.activity;

import me.weltator.android.framework.DataMap;
import me.weltator.android.framework.ResponseCallback;
import me.weltator.android.net.error.Meta;
import me.weltator.android.util.ToastUtil;

class DeleteCallback implements ResponseCallback {
    final DeleteClickListener clickListener;

    DeleteCallback(DeleteClickListener deleteClickListener) {
        this.clickListener = deleteClickListener;
    }

    @Override
    public void onSuccess(DataMap data) {
        ToastUtil.show(this.clickListener.holder.context, "评论已删除");
    }

    @Override
    public void onError(Meta error) {
        ToastUtil.show(this.clickListener.holder.context, "删除评论失败");
    }
}
