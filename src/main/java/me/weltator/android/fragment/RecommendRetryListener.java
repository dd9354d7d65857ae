/*
 * Retry handler that drops the user on screen and shows the next queued one, or fetches a new
 * batch when the queue is or becomes empty. The refresh button is disabled meanwhile. It is
 * re-enabled at once when a queued user is shown, and otherwise by RecommendUsersCallback.
 */
package me.weltator.android.fragment;

import me.weltator.android.bean.UserEntity;
import me.weltator.android.framework.OnRetryListener;

class RecommendRetryListener implements OnRetryListener {
    final RecommendPersonFragment fragment;

    RecommendRetryListener(RecommendPersonFragment recommendPersonFragment) {
        fragment = recommendPersonFragment;
    }

    @Override
    public void onRetry() {
        fragment.refreshButton.setEnabled(false);
        if (fragment.users.size() > 0) {
            fragment.users.remove(0);
            if (fragment.users.size() > 0) {
                fragment.showUser(fragment.users.get(0));
                fragment.refreshButton.setEnabled(true);
            } else {
                fragment.loadRecommendUsers();
            }
        } else {
            fragment.loadRecommendUsers();
        }
    }
}
