/*
 * Handles the recommended-users response. Each entry under users.list is appended to the
 * fragment's queue. The header card then shows the head of the queue, or is hidden if the queue is
 * empty. Both buttons are re-enabled on success and on failure.
 */
package me.weltator.android.fragment;

import java.util.List;
import java.util.Map;

import me.weltator.android.bean.UserEntity;
import me.weltator.android.framework.DataMap;
import me.weltator.android.framework.ResponseCallback;
import me.weltator.android.net.error.Meta;

class RecommendUsersCallback implements ResponseCallback {
    final RecommendPersonFragment fragment;

    RecommendUsersCallback(RecommendPersonFragment recommendPersonFragment) {
        fragment = recommendPersonFragment;
    }

    @Override
    public void onSuccess(DataMap data) {
        List<Map<String, Object>> list;
        DataMap usersMap = data.getSubMap("users");
        // A missing "list" key or a null list adds nothing, so an already empty queue leads to the
        // hidden header.
        if (usersMap.containsKey("list")) {
            list = usersMap.getMapList("list");
            if (list != null) {
                for (Map<String, Object> map : list) {
                    Map<String, Object> user_info = map;
                    fragment.users.add(new UserEntity(new DataMap(user_info)));
                }
            }
        }
        if (fragment.users.size() > 0) {
            // 0 is View.VISIBLE and 8 is View.GONE.
            if (fragment.getHeaderView().getVisibility() != 0) {
                fragment.getHeaderView().setVisibility(0);
            }
            // The head is shown, which is the first user of this batch only when the queue was
            // empty beforehand.
            fragment.showUser(fragment.users.get(0));
        } else {
            fragment.getHeaderView().setVisibility(8);
        }
        fragment.followButton.setEnabled(true);
        fragment.refreshButton.setEnabled(true);
    }

    @Override
    public void onError(Meta meta) {
        fragment.followButton.setEnabled(true);
        fragment.refreshButton.setEnabled(true);
    }
}
