/*
 * Shows one user's posts in two tabs: a TitledListFragment and a UserRepliesFragment, both built
 * from the "id" intent extra and matched by position to tab1 and tab2.
 */
package me.weltator.android.activity;

import android.os.Bundle;

import me.weltator.android.R;
import me.weltator.android.framework.TabPagerActivity;
import me.weltator.android.fragment.TitledListFragment;
import me.weltator.android.fragment.UserRepliesFragment;

public class UserPostsActivity extends TabPagerActivity {

    String userId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate, so userId is already set whenever the base TabPagerActivity
        // calls initFragments.
        userId = getIntent().getStringExtra("id");
        super.onCreate(savedInstanceState);

        getCustomActionBar().setTitle(R.string.actionbar_post);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.a_user_posts;
    }

    @Override
    protected int[] getTabIds() {
        return new int[]{R.id.tab1, R.id.tab2};
    }

    @Override
    protected int getPagerId() {
        return R.id.view_pager;
    }

    @Override
    protected int getIndicatorId() {
        return R.id.indicator;
    }

    @Override
    protected void initFragments() {
        TitledListFragment myPostsFrag = new TitledListFragment(userId);
        UserRepliesFragment whitelistFrag = new UserRepliesFragment(userId);
        // The add order decides which tab shows which list.
        fragments.add(myPostsFrag);
        fragments.add(whitelistFrag);
    }

}
