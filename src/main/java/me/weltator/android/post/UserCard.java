package me.weltator.android.post;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.flurry.android.FlurryAgent;

import b.a.a.a.c;
import me.weltator.android.R;
import me.weltator.android.activity.UserActivity;
import me.weltator.android.bean.UserEntity;
import me.weltator.android.framework.ApiClient;
import me.weltator.android.framework.DataMap;
import me.weltator.android.framework.EntityViewHolder;
import me.weltator.android.framework.ResponseCallback;
import me.weltator.android.net.error.Meta;
import me.weltator.android.storage.TicketStore;
import me.weltator.android.util.ToastUtil;

public class UserCard extends EntityViewHolder<UserEntity> {

    public UserCard(Context context) {
        super(context);
    }

    @Override
    public void bindViews() {
        loadImage(R.id.avatar, data.avatar);
        setText(R.id.user_name, data.nickName);
        updateFollowStatus();
        // A hint is shown only when c.a(data.hint) is false; otherwise the brief row is hidden.
        if (!c.a(data.hint)) {
            setText(R.id.user_brief, data.hint);
        } else {
            hideById(R.id.user_brief);
        }
        bindClick(R.id.follow_status, "follow");

        // The user's own card never shows a follow button. TicketStore.userId must be non-null
        // here.
        if (TicketStore.userId.equals(data.id)) {
            hideById(R.id.follow_status);
        } else {
            showById(R.id.follow_status);
        }
    }

    @Override
    public void onItemClick() {
        Intent intent = new Intent(context, UserActivity.class).putExtra("id", data.id);
        // The caller's identity string is passed under the source_activity key.
        intent.putExtra(context.getString(R.string.source_activity), ((Activity) context).toString());
        context.startActivity(intent);
    }

    public void updateFollowStatus() {
        // The button is shown first. bindViews hides it afterwards on the user's own card, so that
        // hide must come after this call.
        ImageView followBtn = (ImageView) itemView.findViewById(R.id.follow_status);
        show(followBtn);

        // The mutual-follow image needs both flags. followi only changes the image and is never
        // changed here.
        if (data.ifollow && data.followi) {
            FlurryAgent.logEvent(context.getString(R.string.follow_user));
            followBtn.setImageResource(R.drawable.btn_both_followed_grey);
        } else if (data.ifollow) {
            FlurryAgent.logEvent(context.getString(R.string.follow_user));
            followBtn.setImageResource(R.drawable.btn_has_followed_grey);
        } else {
            FlurryAgent.logEvent(context.getString(R.string.cancel_follow));
            followBtn.setImageResource(R.drawable.btn_not_followed);
        }
    }

    public void onClickFollow(View view) {
        // The endpoint is chosen from the current local flag. The flag flips only on success, and
        // it flips locally without reading the result.
        String url = data.ifollow ? "unfollow" : "follow";
        ApiClient.requestWithCallback(url,
                                             ApiClient.newParams().put("userId", data.id),
                                             new ResponseCallback() {
                                                 @Override
                                                 public void onSuccess(DataMap result) {
                                                     UserCard.this.data.ifollow = !UserCard.this.data.ifollow;
                                                     updateFollowStatus();
                                                 }

                                                 @Override
                                                 public void onError(Meta error) {
                                                     ToastUtil.showToast(context, "关注失败");
                                                 }
                                             }
        );
    }
}
