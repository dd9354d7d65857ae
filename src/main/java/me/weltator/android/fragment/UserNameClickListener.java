/*
 * Opens UserActivity for the recommended user whose name was tapped, passing that user's id as the
 * "id" extra. It behaves the same as the avatar click handler.
 */
package me.weltator.android.fragment;

import android.content.Intent;
import android.view.View;

import me.weltator.android.activity.UserActivity;
import me.weltator.android.bean.UserEntity;

class UserNameClickListener implements View.OnClickListener {
    final RecommendPersonFragment fragment;
    private final UserEntity entity;

    UserNameClickListener(RecommendPersonFragment recommendPersonFragment, UserEntity userEntity) {
        fragment = recommendPersonFragment;
        entity = userEntity;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(fragment.getActivity(), UserActivity.class);
        intent.putExtra("id", entity.id);
        fragment.startActivity(intent);
    }
}
