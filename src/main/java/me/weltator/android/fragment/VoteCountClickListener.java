/*
 * Handles a tap on the recommended user's vote count. It opens UserPostsActivity for that user
 * with the "id" extra, the same target as the post-count handler. It also passes the hosting
 * activity's identity under the user_activity key.
 */
package me.weltator.android.fragment;

import android.content.Intent;
import android.view.View;

import me.weltator.android.R;
import me.weltator.android.activity.UserPostsActivity;
import me.weltator.android.bean.UserEntity;

class VoteCountClickListener implements View.OnClickListener {
    final RecommendPersonFragment fragment;
    private final UserEntity entity;

    VoteCountClickListener(RecommendPersonFragment recommendPersonFragment, UserEntity userEntity) {
        fragment = recommendPersonFragment;
        entity = userEntity;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(fragment.getActivity(), UserPostsActivity.class);
        intent.putExtra("id", entity.id);
        // The key is read from the user_activity string resource, and the value is the activity's
        // toString().
        intent.putExtra(fragment.getString(R.string.user_activity), fragment.getActivity().toString());
        fragment.startActivity(intent);
    }
}
