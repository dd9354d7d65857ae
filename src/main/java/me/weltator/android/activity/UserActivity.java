/*
 * Shows one user's profile, whose id comes from the "id" intent extra, with a UserHeaderFragment
 * in the header pager and a UserFeedFragment in the main pager. On the first window-focus change
 * it requests the "user" API. On success it stores the result in the static currentUser and in
 * loadedUser, loads the avatar and binds both fragments. After the header's next layout pass, it
 * hands the header height, the action bar height and the registered pinned, scroll and cover views
 * to the feed fragment's headerController. Fragments register those views through addPinnedViews,
 * addScrollViews and setCoverImage, and the layout listener reads whatever is registered by then.
 */
package me.weltator.android.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import me.weltator.android.R;
import me.weltator.android.adapter.SimpleFragmentPagerAdapter;
import me.weltator.android.bean.UserEntity;
import me.weltator.android.framework.ApiClient;
import me.weltator.android.framework.BaseActivity;
import me.weltator.android.framework.DataMap;
import me.weltator.android.framework.ResponseCallback;
import me.weltator.android.fragment.UserFeedFragment;
import me.weltator.android.fragment.UserHeaderFragment;
import me.weltator.android.net.error.Meta;
import me.weltator.android.util.ImageLoader;
import me.weltator.android.util.ToastUtil;
import org.apache.commons.lang3.StringUtils;

public class UserActivity extends
        BaseActivity
        implements
            ViewPager.OnPageChangeListener,
            View.OnClickListener
{

    /**
     * Static, so it is shared by every instance and visible to other classes in the package; set
     * on each successful load and reset to null by onDestroy.
     */
    static UserEntity currentUser;

    UserFeedFragment infoFragment;
    private ViewPager mainPager;

    private SimpleFragmentPagerAdapter infoAdapter;
    private ViewPager infoHeadPager;
    UserHeaderFragment profileFragment;
    private View headerHeadView;

    View headerLayout;



    ImageView coverImage;

    /** 用户头像 */
    ImageView avatarView;

    /**
     * Required; readIntentArgs finishes the activity when it is blank.
     */
    private String userId;

    /**
     * Makes loadUser run only on the first onWindowFocusChanged call, not on every later focus
     * gain or loss.
     */
    private boolean hasLoaded;

    private boolean hasPendingLoad = false;

    /** The user loaded by this screen instance. */
    private UserEntity loadedUser;

    /**
     * Passed to the headerController as fade views; filled by addPinnedViews.
     */
    ArrayList<View> pinnedViews;
    /**
     * Passed to the headerController as enable views; filled by addScrollViews.
     */
    ArrayList<View> scrollViews;

    @Override
    protected int getLayoutId() {
        return R.layout.a_user_data;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Set before super.onCreate so the style is in place before the base activity's own setup
        // runs.
        setThemeStyle(1);
        super.onCreate(savedInstanceState);

        // finish() only schedules the close, so onCreate still continues and builds the views and
        // fragments below even with a blank userId.
        readIntentArgs();

        headerLayout   = findViewById(R.id.layout_user_header);
        headerHeadView = findViewById(R.id.user_header_head);
        mainPager      = (ViewPager) findViewById(R.id.viewpager_main);
        infoHeadPager  = (ViewPager) findViewById(R.id.viewpager_user_info_head);
        avatarView     = (ImageView) findViewById(R.id.user_avatar);
        avatarView.setOnClickListener(this);

        // Both lists are created before the pagers are set up, so add calls made by the fragments
        // have a list to append to.
        pinnedViews = new ArrayList<View>();
        scrollViews = new ArrayList<View>();

        // Runs after headerHeadView and avatarView are found, because it edits their layout
        // params.
        applyStatusBarPadding();
        setupInfoPager();
        setupHeadPager();

        getCustomActionBar().setDisplayHomeAsUpEnabled(true);
        getCustomActionBar().setDisplayShowHomeEnabled(true);
        getCustomActionBar().setBackgroundResource(android.R.color.transparent);
        getCustomActionBar().setIcon(R.drawable.icon_trans_96);
        getCustomActionBar().setTitle(" ");

        // Reads the action bar icon's bounds only for the debug log; nothing else uses rect.
        ImageView iconView = (ImageView) getCustomActionBar().getActionBarIconView();
        Rect rect = new Rect(iconView.getLeft(), iconView.getTop(), iconView.getRight(), iconView.getBottom());
        Log.d("debug", rect.left + "--useractivity-- " + rect.top);
    }

    /**
     * 读取Activity启动参数，即intent参数
     *
     */
    private void readIntentArgs() {
        userId = getIntent().getStringExtra("id");

        if (StringUtils.isBlank(userId)) {
            finish();
        }
    }

    /**
     * 初始化用户信息页
     *
     */
    private void setupInfoPager() {
        ArrayList<Fragment> fragments = new ArrayList<Fragment>();

        // The feed fragment gets the user id now; its header controller is configured only after
        // the user has loaded, in bindUser.
        infoFragment = new UserFeedFragment(userId, getContext());
        fragments.add(infoFragment);

        mainPager.setAdapter(new SimpleFragmentPagerAdapter(getSupportFragmentManager(), fragments));
        // The listener is this activity, so onPageScrollStateChanged below receives the pager's
        // drag events.
        mainPager.setOnPageChangeListener(this);
    }

    /**
     * 初始化UserHeaderFragment
     *
     */
    private void setupHeadPager() {
        ArrayList<Fragment> fragments = new ArrayList<Fragment>();

        // The header fragment receives this activity, which exposes addPinnedViews, addScrollViews
        // and setCoverImage.
        profileFragment = new UserHeaderFragment(this);
        fragments.add(profileFragment);

        infoAdapter = new SimpleFragmentPagerAdapter(getSupportFragmentManager(), fragments);
        infoHeadPager.setAdapter(infoAdapter);
    }

    /**
     * 适配android 4.4 statubar 透明效果
     *
     */
    private void applyStatusBarPadding() {
        // Below API 19 nothing changes. From 19 on, the status bar height is added in three
        // places: for example, with a 25 px status bar, a 200 px header becomes 225 px, the
        // avatar's top margin grows by 25 px, and the header pager gets 25 px of top padding.
        if (android.os.Build.VERSION.SDK_INT < 19) return;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) headerHeadView.getLayoutParams();
        params.height += getStatusBarHeight();
        headerHeadView.setLayoutParams(params);

        RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams) avatarView.getLayoutParams();
        relativeLayoutParams.topMargin += getStatusBarHeight();

        avatarView.setLayoutParams(relativeLayoutParams);

        infoHeadPager.setPadding(0, getStatusBarHeight(), 0, 0);
    }

    /** 添加不滚动View到集合 */
    public void addPinnedViews(ArrayList<View> views) {
        // Appends; a view added twice is kept twice.
        pinnedViews.addAll(views);
    }

    /** 添加滚动View到集合 */
    public void addScrollViews(ArrayList<View> views) {
        scrollViews.addAll(views);
    }

    /** 设置背景覆盖图片 */
    public void setCoverImage(ImageView coverImage) {
        this.coverImage = coverImage;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!hasLoaded) {
            hasLoaded = true;
            // The load starts here rather than in onCreate, and only on the first focus change.
            loadUser();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the shared static so other classes no longer see this screen's user.
        currentUser = null;
    }

    /**
     * 获取用户信息
     *
     */
    private void loadUser() {
        // The loading indicator is hidden again on both the success path and the error path.
        showLoading();
        ApiClient.requestWithCallback("user", ApiClient.newParams()
                .addParam("userId", userId),
                new ResponseCallback() {

                    @Override
                    public void onSuccess(DataMap entity) {
                        hideLoading();
                        // Only the "user" sub-map of the response is used.
                        currentUser = new UserEntity(entity.getSubMap("user"));
                        // loadedUser keeps this instance's user even after the static currentUser
                        // is cleared; onClick reads it.
                        loadedUser = currentUser;
                        ImageLoader.INSTANCE.displayImage(currentUser.avatar,
                                avatarView);
                        // setUser must come before bindUser on the header fragment;
                        // bindUser(currentUser, true) below then also passes the user to the feed
                        // fragment.
                        profileFragment.setUser(currentUser);
                        profileFragment.bindUser();
                        bindUser(currentUser, true);
                        // Enabled only after a successful load; the error path leaves it
                        // unchanged.
                        infoFragment.headerController.transformEnabled = true;
                    }

                    @Override
                    public void onError(Meta meta) {
                        hideLoading();
                        ToastUtil.show(getContext(), "获取用户信息失败");
                    }

                });
    }

    /**
     * 设置用户UI
     *
     * @param updateInfo 是否加载其他fragment的用户信息
     */
    private void bindUser(final UserEntity user, boolean updateInfo) {

        // The listener fires on the next global layout, when headerLayout has a real height, and
        // then removes itself, so each bindUser call configures the controller once rather than on
        // every layout.
        headerLayout.getViewTreeObserver().addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {
                private int headerHeight;

                @Override
                public void onGlobalLayout() {
                    headerHeight = headerLayout.getHeight();

                    // The measured header height becomes the placeholder height, so the feed
                    // leaves that much room for the header.
                    infoFragment.headerController.setPlaceholderHeight(headerHeight);
                    // The action bar height in pixels is used as the header offset.
                    infoFragment.headerController.setHeaderOffset((float) getCustomActionBar().getHeight());
                    infoFragment.headerController.setFadeViews(pinnedViews);
                    infoFragment.headerController.setSecondaryIconView(coverImage);
                    infoFragment.headerController.setEnableViews(scrollViews);

                    if (infoFragment != null) {
                        infoFragment.headerController.setTitle(user.nickName);
                    }

                    removeLayoutListener(headerLayout, this);
                }
            });

        // When false, only the header controller is configured and the feed fragment keeps its
        // current user.
        if (updateInfo) {
            infoFragment.setUser(user);
        }
    }

    @SuppressLint("NewApi")
    public static void removeLayoutListener(View v,
            ViewTreeObserver.OnGlobalLayoutListener listener) {
        // Below API 16 only the older method name exists; both calls remove the same listener.
        if (Build.VERSION.SDK_INT < 16) {
            v.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
        } else {
            v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        }
    }

    @Override
    public String toString() {
        // Returns the localized user_activity string as this screen's name.
        return getString(R.string.user_activity);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.user_avatar: {
            // Needs both a loaded user and an avatar; before the load finishes, or when there is
            // no avatar, a tap does nothing.
            if (loadedUser != null && loadedUser.avatar != null) {
                Intent intent = new Intent(UserActivity.this,
                        PreviewImageActivity.class);
                // The avatar value itself is passed as the "imageId" extra.
                intent.putExtra("imageId", loadedUser.avatar);
                startActivity(intent);
            }
            break;
         }
        default: break;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
            int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // When a drag starts, the header's upward translation is negated into a positive offset
        // for the feed; for example, a translationY of -120.5 becomes 120.5 and is truncated to
        // 120 by the int cast.
        if (state == ViewPager.SCROLL_STATE_DRAGGING) {
            float translation = -headerLayout.getTranslationY();
            infoFragment.setScrollOffset((int) translation);
        }
    }

    public View getHeaderLayout() {
        return headerLayout;
    }

}
