/*
 * Shows a game's posts in a list under a fake header view, with scroll events sent to an
 * ActionBarFadeScrollListener that drives the GameActivity's header views. Row heights measured by
 * PostItemHeightRunnable are collected in heights, and together with headerHeight they decide
 * whether a footer pads the list. A receiver for "post_sent" reloads the posts; it is registered
 * in initViews and unregistered in onDestroy.
 */
package me.weltator.android.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

import me.weltator.android.R;
import me.weltator.android.activity.GameActivity;
import me.weltator.android.framework.BaseListFragment;
import me.weltator.android.header.ActionBarFadeScrollListener;

@SuppressLint("ValidFragment")
public class GamePostListFragment extends BaseListFragment {

    public ActionBarFadeScrollListener listController;
    public int headerHeight;

    private BroadcastReceiver postSentReceiver = new PostSentReceiver(this);

    /**
     * Heights of rows measured so far, indexed by position; it fills strictly in order because a
     * row's height is appended only when the list size equals that row's position.
     */
    List<Integer> heights = new ArrayList<Integer>();
    /**
     * Sent as the "gameId" parameter on each post request.
     */
    String gameId;

    public GamePostListFragment(String gameId) {
        super(R.layout.f_list_no_refresh_no_scrollbar, R.id.list_view, null, true);
        this.gameId = gameId;
        adapter = new GamePostAdapter(this);
    }

    @Override
    protected void initViews() {
        super.initViews();

        View fakeHead = inflater.inflate(R.layout.v_game_fake_head, null);

        // re-set the adapter so the header view is added before it
        ListAdapter adapter = listView.getAdapter();
        listView.setAdapter(null);
        listView.addHeaderView(fakeHead);
        listView.setAdapter(adapter);

        GameActivity activity = (GameActivity) getActivity();

        // Needs the GameActivity's header view and head layout to exist already; the cast requires
        // a GameActivity host.
        listController = new ActionBarFadeScrollListener(getActivity(), listView, fakeHead, activity.getHeaderView(), activity.getHeadLayout(), this);
        listView.setOnScrollListener(listController);
        ImageView gameIconView = (ImageView) activity.headerView.findViewById(R.id.img_game_info_icon);
        listController.setIconView(gameIconView);

        getActivity().registerReceiver(postSentReceiver, new IntentFilter("post_sent"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in initViews; Android throws IllegalArgumentException when
        // unregistering a receiver that was never registered.
        getActivity().unregisterReceiver(postSentReceiver);
    }

    public void setFilter(CharSequence title) {
        // listController stays null until initViews runs, so a title set before then is dropped.
        if (listController != null) {
            listController.setTitle(title);
        }
    }

    public void setHeaderOffset(int offset) {
        // Unlike setFilter there is no null check, so this must only be called after initViews.
        listController.scrollTo(offset);
    }

    public void reload() {
        refreshData();
    }

    /**
     * Measures the rows again against a new headerHeight, so the footer padding is recomputed.
     */
    public void applyHeaderHeight() {
        // Emptying the list lets rows re-measure starting again from position 0 as
        // notifyDataSetChanged rebinds them.
        heights.clear();
        adapter.notifyDataSetChanged();
    }
}
