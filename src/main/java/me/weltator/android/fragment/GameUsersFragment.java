/*
 * Lists the players of one game through GameUsersDataSource; reload just refreshes the data.
 */
package me.weltator.android.fragment;

import android.annotation.SuppressLint;

@SuppressLint("ValidFragment")
public class GameUsersFragment extends GamePostListFragment {

	public GameUsersFragment(String gameId) {
		super(gameId);
		this.adapter = new GameUsersDataSource(this);
	}

	@Override
	public void reload() {
		refreshData();
	}
}
