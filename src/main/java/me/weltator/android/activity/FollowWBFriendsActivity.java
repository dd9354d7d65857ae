/*
 * Hosts a FollowWbFriendsList as the adapter of a BaseListActivity. The subclass supplies only the
 * adapter, the layout, the list view id and a fixed action bar title.
 */
package me.weltator.android.activity;

import android.os.Bundle;

import me.weltator.android.R;
import me.weltator.android.framework.BaseListActivity;

public class FollowWBFriendsActivity extends BaseListActivity<FollowWbFriendsList> {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The adapter is assigned before super.onCreate, in the same order the other list
        // activities here use.
        adapter = new FollowWbFriendsList(this);
        super.onCreate(savedInstanceState);
        getCustomActionBar().setTitle("关注微博好友");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.f_list_no_refresh;
    }

    @Override
    protected int getListViewId() {
        return R.id.list_view;
    }

    @Override
    protected boolean isListEnabled() {
        return true;
    }

    @Override
    public String toString() {
        // Returns the screen name resource, which activities here pass along as the
        // source-activity intent extra.
        return getString(R.string.follow_weibo_friends_activity);
    }
}
