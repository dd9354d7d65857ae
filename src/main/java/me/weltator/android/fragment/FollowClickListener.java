/*
 * Sends a follow request for the user it was built with. The follow button is disabled first and
 * stays disabled until FollowCallback re-enables it, so further taps are blocked while the request
 * is pending.
 */
package me.weltator.android.fragment;

import android.view.View;

import me.weltator.android.bean.UserEntity;
import me.weltator.android.framework.ApiClient;

class FollowClickListener implements View.OnClickListener {
    final RecommendPersonFragment fragment;
    private final UserEntity entity;

    FollowClickListener(RecommendPersonFragment recommendPersonFragment, UserEntity userEntity) {
        fragment = recommendPersonFragment;
        entity = userEntity;
    }

    @Override
    public void onClick(View v) {
        fragment.followButton.setEnabled(false);
        ApiClient.requestWithCallback("follow", ApiClient.newParams().addParam("userId", entity.id), new FollowCallback(this));
    }
}
