/*
 * Handles taps on a recommended user's avatar by opening UserActivity from the fragment. The user
 * id it was built with is passed as the "id" extra, so each user shown gets a new listener.
 */
package me.weltator.android.fragment;

import android.content.Intent;
import android.view.View;

import me.weltator.android.activity.UserActivity;
import me.weltator.android.bean.UserEntity;

class AvatarClickListener implements View.OnClickListener {
    final RecommendPersonFragment fragment;
    private final UserEntity entity;

    AvatarClickListener(RecommendPersonFragment recommendPersonFragment, UserEntity userEntity) {
        fragment = recommendPersonFragment;
        entity = userEntity;
    }

    @Override
    public void onClick(View v) {
        // Needs the fragment to be attached, because its activity is used as the Intent's context.
        Intent intent = new Intent(fragment.getActivity(), UserActivity.class);
        intent.putExtra("id", entity.id);
        fragment.startActivity(intent);
    }
}
