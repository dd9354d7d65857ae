package me.weltator.android.fragment;

import me.weltator.android.R;
import me.weltator.android.bean.UserEntity;
import me.weltator.android.framework.DataMap;
import me.weltator.android.framework.ResponseCallback;
import me.weltator.android.net.error.Meta;
import me.weltator.android.util.ToastUtil;

class FollowCallback implements ResponseCallback {
    final FollowClickListener listener;

    FollowCallback(FollowClickListener followClickListener) {
        listener = followClickListener;
    }

    @Override
    public void onSuccess(DataMap data) {
        // After a successful follow, the followed user leaves the queue. The next one is shown, or
        // a new batch is loaded when none remain. Nothing is shown once the home screen is left.
        if (listener.fragment.isAdded() && listener.fragment.users.size() > 0) {
            listener.fragment.users.remove(0);
            if (listener.fragment.users.size() > 0) {
                listener.fragment.showUser(listener.fragment.users.get(0));
                listener.fragment.followButton.setEnabled(true);
                return;
            }
            listener.fragment.loadRecommendUsers();
        }
    }

    @Override
    public void onError(Meta meta) {
        // The follow button is enabled again after an error so the follow can be retried.
        listener.fragment.followButton.setEnabled(true);
        if (listener.fragment.isAdded()) ToastUtil.show(listener.fragment.getActivity(), listener.fragment.getString(R.string.net_error));
    }
}
