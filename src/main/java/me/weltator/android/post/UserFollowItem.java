/*
 * Binds a user row with an avatar, a nickname and a follow control registered under the "follow"
 * click key. Tapping the follow control opens InviteWBActivity with the user's id, nickname and
 * avatar; tapping the row itself does nothing.
 */
package me.weltator.android.post;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import me.weltator.android.R;
import me.weltator.android.activity.InviteWBActivity;
import me.weltator.android.bean.UserEntity;
import me.weltator.android.framework.EntityViewHolder;

public class UserFollowItem extends EntityViewHolder<UserEntity> {

    public UserFollowItem(Context context) {
        super(context);
    }

    @Override
    public void bindData() {
        loadImage(R.id.avatar, entity.avatar);
        setText(R.id.user_name, entity.nickName);
        bindClick(R.id.follow_status, "follow");
    }

    @Override
    public void onItemClick() {

    }

    public void onClickFollow(View v) {
        startActivity(new Intent(context, InviteWBActivity.class)
                .putExtra("id", entity.id)
                .putExtra("name", entity.nickName)
                .putExtra("avatar", entity.avatar));
    }

}
