/*
 * Lists the users who voted on a post, using a VotePostUsersList adapter in the list_view of the
 * a_list layout. The "id" extra is kept in userId, and the adapter is created before
 * super.onCreate runs the BaseListActivity setup.
 */
package me.weltator.android.activity;

import android.os.Bundle;

import me.weltator.android.R;
import me.weltator.android.framework.BaseListActivity;

/**
 * 点赞帖子的列表
 *
 */
public class VotePostUsersActivity extends BaseListActivity<VotePostUsersList> {

    String userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        userId = getIntent().getStringExtra("id");
        // The adapter is assigned before super.onCreate, so it is already set when the base setup
        // runs.
        adapter = new VotePostUsersList(this);
        super.onCreate(savedInstanceState);

        getCustomActionBar().setTitle(getString(R.string.actionbar_vote_people));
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
    protected int getLayoutId() {
        return R.layout.a_list;
    }

    @Override
    public String toString() {
        return getString(R.string.vote_users_activity);
    }

}
