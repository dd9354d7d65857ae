/*
 * Lists a user's feed beneath a header that moves with scrolling. The adapter is built with
 * feed/mini, feeds and the given user id. A fake header row reserves room for the activity's
 * header layout, and UserHeaderScrollListener moves that header as the list scrolls. setUser keeps
 * the profile as the list's first entity. A receiver for load_user_profile, registered in onCreate
 * and unregistered in onDestroy, reloads the adapter, and the host must be a UserActivity.
 */
package me.weltator.android.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

import me.weltator.android.MyApplication;
import me.weltator.android.R;
import me.weltator.android.activity.UserActivity;
import me.weltator.android.bean.UserEntity;
import me.weltator.android.feed.UserDataAdapter;
import me.weltator.android.framework.BaseActivity;
import me.weltator.android.framework.BaseListFragment;
import me.weltator.android.framework.Entity;
import me.weltator.android.header.UserHeaderScrollListener;
import me.weltator.android.view.ActionBar;

/**
 * 用户的 feed 列表所在 fragment
 *
 */
@SuppressLint("ValidFragment")
public class UserFeedFragment extends BaseListFragment<UserDataAdapter> {

    /**
     * Created in initViews; setScrollOffset depends on it, so it cannot be called before
     * initViews.
     */
    public UserHeaderScrollListener headerController;

    // 监听器，监听 load_user_profile
    private BroadcastReceiver profileReceiver;

    List<Integer> entityIds = new ArrayList<Integer>();

    /**
     * Must be a BaseActivity, because initViews casts it to read the custom action bar.
     */
    private Context context;

    public UserFeedFragment(String userId, Context context) {
        super(R.layout.f_list_no_refresh, R.id.list_view, null, true);
        this.context = context;
        this.adapter = new UserDataAdapter("feed/mini", "feeds", userId, context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.profileReceiver = new UserProfileReceiver(this);
        // Registered with the activity, so onDestroy unregisters it through getActivity as well.
        getActivity().registerReceiver(profileReceiver, new IntentFilter("load_user_profile"));
    }

    public void setUser(UserEntity user) {
        updateUser(user);
    }

    /**
     * Row 0 is reserved for the user. A user entity already there is replaced; otherwise the user
     * is inserted ahead of the feed, so three feed rows become four.
     */
    private void updateUser(UserEntity user) {
        if (adapter.getCount() > 0) {
            if (adapter.getEntity(0).getEntityType() == Entity.ENTITY_TYPE_USER)
                adapter.setEntity(0, user);
            else
                adapter.insertEntity(0, user);
        } else {
            adapter.insertEntity(0, user);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void setDataSource(UserDataAdapter dataSource) {
        Log.d("debug", " setdatasource ---  ");
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(adapter);
        if (loadMoreEnabled) {
            adapter.addLoadMore();
            listView.setOnScrollListener(this);
        }
        adapter.setInflater(inflater);
    }

    @Override
    protected void initViews() {
        super.initViews();

        //fake_head 将占位view添加到listview的头部
        View head = inflater.inflate(R.layout.v_game_fake_head, null);
        // The adapter is removed and put back around addHeaderView, because older ListView
        // versions reject a header added after an adapter is set.
        ListAdapter tempAdapter = listView.getAdapter();
        listView.setAdapter(null);
        listView.addHeaderView(head);
        listView.setAdapter(tempAdapter);

        UserActivity userActivity = (UserActivity) getActivity();
        // Links the list, the fake header and the activity's real header layout so the header
        // follows the list's scroll position.
        headerController = new UserHeaderScrollListener(getActivity(), listView, head, userActivity.getHeaderLayout(), this);

        listView.setOnScrollListener(headerController);
        headerController.setIconView((ImageView) userActivity.getHeaderLayout().findViewById(R.id.user_avatar));

        adapter.setListView(listView);
        ActionBar actionBar = ((BaseActivity) context).getCustomActionBar();
        //先测量，才能拿到 actionbar 的高度

        actionBar.measure(0, 0);
        // From KitKat the status bar height is added back. For example, a screen of 1920, an
        // action bar of 144 and a status bar of 72 give 1848; older versions give 1776.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            adapter.setTotalHeight(MyApplication.screenHeight - actionBar.getMeasuredHeight() + ((UserActivity) getActivity()).getStatusBarHeight());
        else
            adapter.setTotalHeight(MyApplication.screenHeight - actionBar.getMeasuredHeight());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver from onCreate and drops the reference.
        getActivity().unregisterReceiver(profileReceiver);
        profileReceiver = null;
    }

    /**
     * Delegates to the header controller, which moves the list to the given offset.
     */
    public void setScrollOffset(int offset) {
        this.headerController.smoothScrollToOffset(offset);
    }
}
