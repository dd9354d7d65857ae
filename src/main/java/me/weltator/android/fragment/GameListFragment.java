/*
 * Holds a search keyword and a list type for a list screen that uses the f_list layout through the
 * shared list fragment; its adapter is a UserGamesListFragment created with this fragment as
 * owner.
 */
package me.weltator.android.fragment;

import android.annotation.SuppressLint;

import me.weltator.android.R;
import me.weltator.android.framework.BaseListFragment;

@SuppressLint("ValidFragment")
public class GameListFragment extends BaseListFragment<UserGamesListFragment> {

    String keyword;
    int listType;

    public GameListFragment(String keyword, int listType) {
        super(R.layout.f_list, R.id.list_view, null, true);
        this.adapter = new UserGamesListFragment(this);
        this.keyword = keyword;
        this.listType = listType;
    }
}
