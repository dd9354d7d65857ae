/*
 * Binds one user row: avatar, nickname, an optional hint, and a follow button whose icon shows the
 * follow relation. Tapping the row opens UserActivity for that user. Tapping the button sends
 * follow or unfollow, and on success flips ifollow locally and redraws the icon. The follow button
 * is hidden when the row shows the logged-in user.
 */
package me.weltator.android.post;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.flurry.android.FlurryAgent;

import org.apache.commons.lang3.StringUtils;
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
    public void bindData() {
        loadImage(R.id.avatar, entity.avatar);
        setText(R.id.user_name, entity.nickName);
        updateFollowStatus();
        // A hint is shown only when StringUtils.isEmpty(entity.hint) is false; otherwise the brief row is hidden.
        if (!StringUtils.isEmpty(entity.hint)) {
            setText(R.id.user_brief, entity.hint);
        } else {
            hideView(R.id.user_brief);
        }
        bindClick(R.id.follow_status, "follow");

        // This runs after updateFollowStatus, which always shows the button, so the hide for the
        // user's own row has to come last to take effect.
        if (TicketStore.userId.equals(entity.id)) {
            hideView(R.id.follow_status);
        } else {
            showView(R.id.follow_status);
        }
    }

    @Override
    public void onItemClick() {
        Intent intent = new Intent(context, UserActivity.class).putExtra("id", entity.id);
        intent.putExtra(context.getString(R.string.source_activity), ((Activity) context).toString());
        context.startActivity(intent);
    }

    public void updateFollowStatus() {
        // Three icons: mutual when ifollow and followi are both true, followed when only ifollow
        // is true, and not followed otherwise, even if followi alone is true.
        ImageView followBtn = (ImageView) view.findViewById(R.id.follow_status);
        showView(followBtn);

        if (entity.ifollow && entity.followi) {
            followBtn.setImageResource(R.drawable.btn_both_followed_grey);
        } else if (entity.ifollow) {
            followBtn.setImageResource(R.drawable.btn_has_followed_grey);
        } else {
            followBtn.setImageResource(R.drawable.btn_not_followed);
        }
    }

    public void onClickFollow(View view) {
        // The endpoint is chosen from the current state, so a second tap reverses the first.
        // followed keeps the entity the request was made for.
        String url = entity.ifollow ? "unfollow" : "follow";
        final UserEntity followed = entity;
        ApiClient.requestWithCallback(url,
                                             ApiClient.newParams().addParam("userId", entity.id),
                                             new ResponseCallback() {
                                                 @Override
                                                 public void onSuccess(DataMap result) {
                                                     // The flag is toggled locally rather than read from
                                                     // the response, and the Flurry event is picked from
                                                     // the new value.
                                                     followed.ifollow = !followed.ifollow;
                                                     FlurryAgent.logEvent(context.getString(followed.ifollow ? R.string.follow_user : R.string.cancel_follow));
                                                     updateFollowStatus();
                                                 }

                                                 @Override
                                                 public void onError(Meta error) {
                                                     ToastUtil.show(context, "关注失败");
                                                 }
                                             }
        );
    }
}
