/*
 * Shows a user's games as three GameListFragment pages, built with the intent's user id and list
 * types 0, 1 and 2, matched to tab1 through tab3 by position. The starting page comes from the
 * "currentItem" extra and defaults to 1, so without it the second tab opens first.
 */
package me.weltator.android.activity;

import android.os.Bundle;

import me.weltator.android.R;
import me.weltator.android.framework.TabPagerActivity;
import me.weltator.android.fragment.GameListFragment;

public class UserGamesActivity extends TabPagerActivity {

    private String userId;
    private int currentItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Both extras are read before super.onCreate, so userId is already set whenever the base
        // class calls initFragments.
        userId = getIntent().getStringExtra("id");
        currentItem = getIntent().getIntExtra("currentItem", 1);
        super.onCreate(savedInstanceState);
        getCustomActionBar().setTitle(R.string.actionbar_game);
        this.setCurrentPage(currentItem, true);
    }

    @Override
    protected int[] getTabIds() {
        return new int[]{R.id.tab1, R.id.tab2, R.id.tab3};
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
        fragments.add(new GameListFragment(userId, 0));
        fragments.add(new GameListFragment(userId, 1));
        fragments.add(new GameListFragment(userId, 2));
    }
    @Override
    protected int getLayoutId() {
        return R.layout.a_user_games;
    }

}
