/*
 * List screen of one user's replies. The userId is fixed at construction and read by
 * UserRepliesAdapter when it builds its request.
 */
package me.weltator.android.fragment;

import android.annotation.SuppressLint;

import me.weltator.android.R;
import me.weltator.android.framework.BaseListFragment;

@SuppressLint({"ValidFragment"})
public class UserRepliesFragment extends BaseListFragment {
    String userId;

    public UserRepliesFragment(String userId) {
        super(R.layout.f_list, R.id.list_view, null, true);
        this.userId = userId;
    }

    @Override
    protected void initViews() {
        // The adapter is built here, not in the constructor, because its constructor needs the
        // fragment's activity.
        this.adapter = new UserRepliesAdapter(this);
        super.initViews();
    }
}
