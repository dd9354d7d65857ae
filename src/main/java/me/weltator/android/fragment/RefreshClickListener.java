package me.weltator.android.fragment;

import android.view.View;

import me.weltator.android.bean.UserEntity;

class RefreshClickListener implements View.OnClickListener {
    final RecommendPersonFragment fragment;

    RefreshClickListener(RecommendPersonFragment recommendPersonFragment) {
        fragment = recommendPersonFragment;
    }

    @Override
    public void onClick(View v) {
        fragment.refreshButton.setEnabled(false);
        // As in the retry listener, an empty queue or removing the last user triggers a fresh
        // load.
        if (fragment.users.size() > 0) {
            fragment.users.remove(0);
            if (fragment.users.size() > 0) {
                fragment.showUser(fragment.users.get(0));
                fragment.refreshButton.setEnabled(true);
                return;
            }
        }
        fragment.loadRecommendUsers();
    }
}
