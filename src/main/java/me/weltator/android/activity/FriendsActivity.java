/*
 * Shows a FriendsList for a user whose id, nickname and list kind come from the launching intent.
 * The "source" extra picks the title: "followers" gives the follower title, and any other value
 * gives the following title. Both titles are formatted with the nickname.
 */
package me.weltator.android.activity;

import android.os.Bundle;

import me.weltator.android.R;
import me.weltator.android.framework.BaseListActivity;

public class FriendsActivity extends BaseListActivity<FriendsList> {

    String userId;
    String source;
    private String nickName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // All extras are read before the adapter is built and before super.onCreate, so the fields
        // are already set during both.
        userId = getIntent().getStringExtra("id");
        nickName = getIntent().getStringExtra("nickName");
        source = getIntent().getStringExtra("source");

        adapter = new FriendsList(this);
        super.onCreate(savedInstanceState);
        // equals is called on source, so the "source" extra must be present. Without it this line
        // throws before the title is set.
        getCustomActionBar().setTitle(source.equals("followers") ? getString(R.string.friend_follower, nickName): getString(R.string.friend_following, nickName));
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
        return getString(R.string.friend_activity);
    }
}
