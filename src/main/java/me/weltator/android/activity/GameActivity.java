/*
 * Shows one game's page: a header with the game's icon, names, genre and platform links and a
 * two-page head pager, above two tabs listing the game's posts and players, with a floating arc
 * menu for quick posts. onCreate finds the game id or finishes, then builds the views. The first
 * window-focus change loads the user's record for the game, and bindGame fills the header, tab
 * counts, list filters and scroll geometry from it. The two lists share one header, and only the
 * list on the settled page keeps its scroll controller enabled. Time on the page is logged between
 * onStart and onStop.
 */
package me.weltator.android.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.UnderlinePageIndicator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.weltator.android.R;
import me.weltator.android.adapter.FixedFragmentPagerAdapter;
import me.weltator.android.bean.CategoryEntity;
import me.weltator.android.bean.UserGameEntity;
import me.weltator.android.bean.type.UserGameType;
import me.weltator.android.bean.type.UserJobAction;
import me.weltator.android.dialog.ConfirmDialogBuilder;
import me.weltator.android.fragment.GameHeaderFragment;
import me.weltator.android.fragment.GamePostListFragment;
import me.weltator.android.fragment.GameUsersFragment;
import me.weltator.android.fragment.MyGameHeaderFragment;
import me.weltator.android.framework.ApiClient;
import me.weltator.android.framework.BaseActivity;
import me.weltator.android.framework.DataMap;
import me.weltator.android.framework.ResponseCallback;
import me.weltator.android.framework.share.QQShareBuilder;
import me.weltator.android.framework.share.WeChatShareBuilder;
import me.weltator.android.framework.share.WeiboShareBuilder;
import me.weltator.android.net.error.Meta;
import me.weltator.android.storage.TicketStore;
import me.weltator.android.storage.UserJobPrefs;
import me.weltator.android.util.ConfigManager;
import me.weltator.android.util.DimenUtil;
import me.weltator.android.util.TimeUtil;
import me.weltator.android.util.ImageLoader;
import me.weltator.android.util.IntentUtil;
import me.weltator.android.util.JobActionLoader;
import me.weltator.android.util.NotificationHelper;
import me.weltator.android.util.Precondition;
import me.weltator.android.util.ToastUtil;
import me.weltator.android.util.ViewAnimUtils;
import me.weltator.android.view.ActionListener;
import me.weltator.android.view.ArcMenu;
import me.weltator.android.view.mask.MaskBuilder;
import me.weltator.android.view.mask.MaskTarget;
import me.weltator.android.view.mask.MaskView;
import org.apache.commons.lang3.StringUtils;

/**
 * Serves as the page-change listener of the main posts/players pager, and is registered both on
 * that pager and on its underline indicator.
 */
public class GameActivity extends BaseActivity implements ViewPager.OnPageChangeListener {
    /**
     * Two tab labels whose index matches the main pager page; bindGame rewrites their text with
     * the post and player counts.
     */
    private TextView[] tabViews;
    private UnderlinePageIndicator underlineIndicator;
    private CirclePageIndicator circleIndicator;

    /**
     * Views handed to both list controllers in bindGame's layout listener so they fade as the
     * header scrolls; it starts with the two name texts and the circle indicator, and header
     * fragments add theirs through addFadeViews.
     */
    ArrayList<View> fadeViews;

    private ImageView headBackground;


    private ArcMenu arcMenu;
    /**
     * The arc menu's control layout, kept so the first-post guide can aim its mask at it.
     */
    View arcMenuLayout;

    public View getHeaderView() {
        return headerView;
    }

    public View getHeadLayout() {
        return headLayout;
    }

    /**
     * Only valid after onCreate has created the list, because the field stays null until then.
     */
    public void addFadeViews(List<View> views) {
        fadeViews.addAll(views);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before content is added, so this must stay ahead of
        // super.onCreate.
        requestFeature(1);
        super.onCreate(savedInstanceState);

        // Opening from a notification clears the notification counter.
        boolean f = getIntent().getBooleanExtra("fromNotification", false);
        if (f) {
            NotificationHelper.INSTANCE.resetCount();
        }
        // The id is looked up in three places: the "id" extra, then "gameId" when that is blank,
        // then IntentUtil only when the result is still null. A present but empty "gameId"
        // therefore skips the last lookup and ends at the finish below.
        gameId = getIntent().getStringExtra("id");
        if (StringUtils.isBlank(gameId)) {
            gameId = getIntent().getStringExtra("gameId");
        }
        if (gameId == null) {
            gameId = IntentUtil.getIdFromIntent(getIntent());
        }

        // Without an id nothing can be loaded, so the page closes before any view is built.
        if (StringUtils.isBlank(gameId)) {
            finish();
            return;
        }

        getCustomActionBar().setDisplayHomeAsUpEnabled(true);
        getCustomActionBar().setDisplayShowHomeEnabled(true);
        getCustomActionBar().setTitle(getString(R.string.actionbar_game));
        getCustomActionBar().setBackgroundResource(android.R.color.transparent);
        getCustomActionBar().setIcon(R.drawable.icon_trans_96);

        headerView = findViewById(R.id.layout_game_real_header);

        categoriesText = (TextView) headerView.findViewById(R.id.txt_game_info_categories);
        platformsText = (TextView) headerView.findViewById(R.id.txt_game_info_platforms);
        briefText = (TextView) headerView.findViewById(R.id.txt_game_info_brief);
        showInfoButton = (TextView) headerView.findViewById(R.id.img_game_info_show_info);
        iconView = (ImageView) headerView.findViewById(R.id.img_game_info_icon);
        nameText = (TextView) headerView.findViewById(R.id.txt_game_info_name);
        enameText = (TextView) headerView.findViewById(R.id.txt_game_info_ename);

        // Opens the full details page and records in the log map that details were viewed. The map
        // exists by then because onStart creates it.
        showInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getContext(), GameDetailActivity.class);
                i.putExtra(getString(R.string.source_activity), GameActivity.this.toString());
                i.putExtra("id", gameId);
                logParams.put(getString(R.string.game_watch_detail), "true");
                startActivity(i);
            }
        });

        // Holds pixels, not dp: 98dp converted for this screen. It is used as the height the
        // header collapses to and as the lists' scroll bound.
        headerDp = DimenUtil.INSTANCE.dpToPx(98);

        headLayout = (FrameLayout) findViewById(R.id.layout_game_info_head);
        bottomLayout = (LinearLayout) findViewById(R.id.layout_game_info_bottom);
        headPager = (ViewPager) headLayout.findViewById(R.id.viewpager_game_info_head);
        headBackground = (ImageView) headLayout.findViewById(R.id.img_game_info_head_background);

        // Created here, before initHeadPager, because initHeadPager appends the circle indicator
        // to this list.
        fadeViews = new ArrayList<>();
        fadeViews.add(enameText);
        fadeViews.add(nameText);

        // The order matters. initMainPager colours tabViews[0], so the tabs must exist first.
        // initArcMenu hands its control layout to the list fragments, so it must run after
        // initMainPager.
        initTabs();
        initHeadPager();
        initMainPager();

        adjustHeadForStatusBar();

        initArcMenu();

        // Read once at creation; showGuideIfNeeded checks the same job flag again before it shows
        // anything.
        guidePending = UserJobPrefs.isJobAction(this, UserJobAction.attentGame);
    }

    /**
     * Each start creates a fresh log map and clock. Game values are put again when the game is
     * already loaded, because the earlier map was replaced.
     */
    @Override
    protected void onStart() {
        super.onStart();
        startTime = System.currentTimeMillis();
        logParams = new HashMap<>();
        logParams.put(getString(R.string.game_source_page),
                getIntent().getStringExtra(getString(R.string.source_activity)));
        logParams.put(getString(R.string.game_watch_detail), "false");
        if (userGame != null) {
            putGameParams(userGame);
        }
    }

    /**
     * Copies the game's id, name, rating, rated-user count, player count and joined platform names
     * into the log map. Numbers are turned into strings, since every map value is a String.
     */
    private void putGameParams(UserGameEntity usergame) {
        logParams.put(getString(R.string.game_id), usergame.game.id);
        logParams.put(getString(R.string.game_name), usergame.game.name);
        logParams.put(getString(R.string.game_avg_score),
                new StringBuilder().append(usergame.game.ratingValue).toString());
        logParams.put(getString(R.string.game_comment_user),
                new StringBuilder().append(usergame.game.ratedUserCount).toString());
        logParams.put(getString(R.string.game_play_user),
                new StringBuilder().append(usergame.game.userCount).toString());
        logParams.put(getString(R.string.game_platform), joinCategoryNames(usergame.game.platforms));
    }

    /**
     * Logs one analytics event per visible span, with the duration from the last onStart to now
     * added to the map.
     */
    @Override
    protected void onStop() {
        super.onStop();
        endTime = System.currentTimeMillis();
        logParams.put(getString(R.string.game_watch_time), TimeUtil.formatDuration(startTime, endTime));
        FlurryAgent.logEvent(getString(R.string.game_activity), logParams);
    }

    private long startTime;
    private long endTime;
    Map<String, String> logParams;

    /**
     * Joins names with " / ", e.g. "PC" and "PS4" give "PC / PS4"; an empty list gives "".
     */
    private String joinCategoryNames(List<CategoryEntity> categories) {
        StringBuilder sb = new StringBuilder("");
        for (int i = 0; i < categories.size(); ++i) {
            sb.append(categories.get(i).name);
            if (i < categories.size() - 1) {
                sb.append(" / ");
            }
        }
        return sb.toString();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.a_game;
    }

    /**
     * The header block that the lists translate while scrolling; header fragments reach it through
     * getHeaderView.
     */
    public View headerView;
    private TextView nameText;
    private TextView enameText;
    private ImageView iconView;

    private TextView showInfoButton;

    private TextView categoriesText;
    private TextView platformsText;
    private TextView briefText;
    public FrameLayout headLayout;
    public ViewPager headPager;
    public LinearLayout bottomLayout;

    /**
     * Set at creation when the follow-game job applies, and cleared once the guide mask has been
     * shown.
     */
    boolean guidePending = false;
    /**
     * Makes the body below run only on the first focus change, when the root layout already has
     * its measured height.
     */
    boolean focusHandled = false;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!focusHandled) {
            focusHandled = true;
            // Loading starts here rather than in onCreate, so the list geometry below is set on
            // the same pass.
            loadAttention();
            // Each list's header height is the root height minus the collapsed header, e.g. 1800px
            // − 294px = 1506px. Posts is the page shown first, so only its controller is enabled
            // now.
            postsFragment.headerHeight = (int) (findViewById(R.id.root_layout).getHeight() - headerDp);
            postsFragment.applyHeaderHeight();
            postsFragment.listController.enabled = true;
            playersFragment.headerHeight = (int) (findViewById(R.id.root_layout).getHeight() - headerDp);
            playersFragment.applyHeaderHeight();
            // The players list reports no scrolling while its page is away, so its load-more row
            // would never ask: the first page is asked for now.
            playersFragment.refreshData();
        }
    }

    @Override
    protected int getMenuId() {
        return R.menu.game;
    }

    /**
     * The listener-removal method was renamed in API 16; older devices need the deprecated name.
     */
    @SuppressLint("NewApi")
    public static void removeLayoutListener(final View v, final ViewTreeObserver.OnGlobalLayoutListener listener) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            v.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
        } else {
            v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        }
    }

    /**
     * The tab clicks report a drag first, so the list being switched to receives the header's
     * current offset before the page changes. The tags 0 and 1 match the page indexes.
     */
    private void initTabs() {
        tabViews = new TextView[2];
        View tab1 = findViewById(R.id.tab1);
        View tab2 = findViewById(R.id.tab2);
        tabViews[0] = (TextView) tab1;
        tabViews[1] = (TextView) tab2;
        tab1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GameActivity.this.onPageScrollStateChanged(ViewPager.SCROLL_STATE_DRAGGING);
                mainPager.setCurrentItem(0);
            }
        });
        tab2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GameActivity.this.onPageScrollStateChanged(ViewPager.SCROLL_STATE_DRAGGING);
                mainPager.setCurrentItem(1);
            }
        });
        tab1.setTag(0);
        tab2.setTag(1);
    }

    /**
     * The head pager holds an intro page and a details page. It stays disabled and shows one page
     * until bindGame finds the game attended.
     */
    private void initHeadPager() {
        List<Fragment> fragments = new ArrayList<>();
        introFragment = new GameHeaderFragment(this);
        detailFragment = new MyGameHeaderFragment(this);
        fragments.add(introFragment);
        fragments.add(detailFragment);

        headAdapter = new FixedFragmentPagerAdapter(getSupportFragmentManager(), fragments);
        headAdapter.pageCount = 2;
        headPager.setAdapter(headAdapter);
        headPager.setEnabled(false);
        ViewPager.OnPageChangeListener headPagerListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int i) {
            }

            // Cross-fades only while leaving page 0, and not while settling. Intro views use alpha
            // −5v+1 (1 at v=0, 0.5 at 0.1, 0 from 0.2). Detail views use 5v−4 (0 at 0.8, 0.5 at
            // 0.9, 1 at 1). Between 0.2 and 0.8 both stay faded.
            @Override
            public void onPageScrolled(int i, float v, int i2) {
                List<View> headViews = introFragment.getHeadViews();
                List<View> views = detailFragment.getViews();
                Log.d("debug", " --- currentItem --- " + headPager.getCurrentItem());
                if (i == 0) {
                    if (v < 0.5f && pageScrollState != ViewPager.SCROLL_STATE_SETTLING) {
                        float alpha = ViewAnimUtils.clamp(-5.0f * v + 1, 0, 1);
                        for (View it : headViews) {
                            it.setAlpha(alpha);
                        }
                    } else if (v > 0.5f && pageScrollState != ViewPager.SCROLL_STATE_SETTLING) {
                        float alpha = ViewAnimUtils.clamp(5.0f * v - 4, 0, 1);
                        for (View it : views) {
                            it.setAlpha(alpha);
                        }
                    }
                }
                // During a drag the page not currently shown is reset to full alpha, so a reversed
                // drag never reveals half-faded views.
                if (headPager.getCurrentItem() == 0 && pageScrollState == ViewPager.SCROLL_STATE_DRAGGING) {
                    for (View it : views) {
                        it.setAlpha(1.0f);
                    }
                } else if (headPager.getCurrentItem() == 1 && pageScrollState == ViewPager.SCROLL_STATE_DRAGGING) {
                    for (View it : headViews) {
                        it.setAlpha(1.0f);
                    }
                }
            }

            // Stores the state that onPageScrolled checks. Any non-idle state restores the current
            // page's views to full alpha before fading begins.
            @Override
            public void onPageScrollStateChanged(int i) {
                pageScrollState = i;
                if (pageScrollState != ViewPager.SCROLL_STATE_IDLE) {
                    List<View> headViews = introFragment.getHeadViews();
                    List<View> views = detailFragment.getViews();
                    if (headPager.getCurrentItem() == 0) {
                        for (View it : headViews) {
                            it.setAlpha(1.0f);
                        }
                    } else {
                        for (View it : views) {
                            it.setAlpha(1.0f);
                        }
                    }
                }
            }
        };
        // circleIndicator.setViewPager below makes the indicator the pager's listener. The same
        // listener is therefore set on the indicator too, and the indicator passes the events on.
        headPager.setOnPageChangeListener(headPagerListener);
        headPager.setCurrentItem(0);

        circleIndicator = (CirclePageIndicator) headerView.findViewById(R.id.indicator_game_info_header);
        // Hidden until bindGame finds the game attended, since only then are there two pages to
        // indicate.
        circleIndicator.setVisibility(View.INVISIBLE);
        circleIndicator.setRadius(DimenUtil.INSTANCE.dpToPx(3));
        circleIndicator.setViewPager(headPager);
        circleIndicator.setOnPageChangeListener(headPagerListener);
        circleIndicator.setBackgroundColor(0);
        circleIndicator.setPageColor(0xFF868485);
        circleIndicator.setFillColor(0xFFFFFFFF);
        circleIndicator.setStrokeColor(0);
        circleIndicator.setStrokeWidth(0);
        circleIndicator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // The indicator fades with the header as the lists scroll.
        fadeViews.add(circleIndicator);
    }

    /**
     * On KitKat and later, the head grows by the status bar height, and the icon, name and English
     * name move down by the same amount. The head pager gets matching top padding. For example, a
     * 75px bar turns a 600px head into 675px. The casts require the layout parents to be a
     * RelativeLayout and a FrameLayout.
     */
    private void adjustHeadForStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int height = getStatusBarHeight();
            RelativeLayout.LayoutParams headLayoutParams = (RelativeLayout.LayoutParams) (this.headLayout.getLayoutParams());
            headLayoutParams.height += height;
            headLayout.setLayoutParams(headLayoutParams);
            FrameLayout.LayoutParams iconLayoutParams = (FrameLayout.LayoutParams) (this.iconView.getLayoutParams());
            FrameLayout.LayoutParams nameLayoutParams = (FrameLayout.LayoutParams) (this.nameText.getLayoutParams());
            FrameLayout.LayoutParams enameLayoutParams = (FrameLayout.LayoutParams) (this.enameText.getLayoutParams());
            iconLayoutParams.topMargin += height;
            enameLayoutParams.topMargin += height;
            nameLayoutParams.topMargin += height;
            this.iconView.setLayoutParams(iconLayoutParams);
            nameText.setLayoutParams(nameLayoutParams);
            enameText.setLayoutParams(enameLayoutParams);
            headPager.setPadding(0, getStatusBarHeight(), 0, 0);
        }
    }

    /**
     * Both list fragments are created from the game id. The activity listens through the pager and
     * the underline indicator.
     */
    private void initMainPager() {
        mainPager = (ViewPager) findViewById(R.id.viewpager_main);

        List<Fragment> fragments = new ArrayList<Fragment>();
        postsFragment = new GamePostListFragment(gameId);
        playersFragment = new GameUsersFragment(gameId);
        fragments.add(postsFragment);
        fragments.add(playersFragment);

        mainPager.setAdapter(new FixedFragmentPagerAdapter(getSupportFragmentManager(), fragments));
        mainPager.setOnPageChangeListener(this);
        underlineIndicator = (UnderlinePageIndicator) findViewById(R.id.indicator);
        underlineIndicator.setViewPager(mainPager);
        underlineIndicator.setOnPageChangeListener(this);
        underlineIndicator.setFades(false);

        // The first tab is coloured directly because tab colours otherwise change only in
        // onPageSelected.
        tabViews[0].setTextColor(getResources().getColor(R.color.my_text_tab_selected));

        mainPager.setCurrentItem(0);
    }

    GamePostListFragment postsFragment;
    GameUsersFragment playersFragment;


    ViewPager mainPager;
    GameHeaderFragment introFragment;
    MyGameHeaderFragment detailFragment;

    FixedFragmentPagerAdapter headAdapter;

    int pageScrollState;

    /**
     * Passes this page's name as the source so the search page can record where it was opened
     * from.
     */
    public void onClickSearchMenuItem(View v) {
        Intent intent = new Intent(this, SearchActivity.class);
        intent.putExtra(getString(R.string.source_activity), toString());

        startActivity(intent);
    }
    /**
     * Hands the entity over through a static field before launching. Request code 0 is what
     * onActivityResult checks to reload everything after an edit.
     */
    public void onClickEditComment(View v) {
        if (userGame != null) {
            RankGameActivity.pendingEntity = userGame;
            Intent i = new Intent(getContext(), RankGameActivity.class);
            i.putExtra(getContext().getString(R.string.source_activity), getContext().toString());
            startActivityForResult(i, 0);
        }
    }

    /**
     * Builds the arc menu as a full-size overlay on the decor view and gives its control layout to
     * both lists. It adds three quick-post items: text, image and video. Each item does nothing
     * until the game is loaded. Each one stores the game on NewPostActivity, hides the mask and
     * opens its editor.
     */
    private void initArcMenu() {
        arcMenu = new ArcMenu(getContext());
        final View maskLayout = arcMenu.getMaskLayout();
        ((ViewGroup) getWindow().getDecorView()).addView(arcMenu, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        arcMenuLayout = arcMenu.getControlLayout();
        playersFragment.setControlLayout(arcMenu.getControlLayout());
        postsFragment.setControlLayout(arcMenu.getControlLayout());
        ImageView postText = new ImageView(this);
        postText.setImageResource(R.drawable.btn_quick_post_text);
        arcMenu.setOnCenterClick(new ActionListener() {
            @Override
            public void onAction() {
                // Tapping the centre closes the guide mask if one is showing.
                if (guideMask != null) {
                    guideMask.dismiss();
                }
            }
        });
        arcMenu.addItem(postText, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (userGame == null) {
                    return;
                }
                maskLayout.setVisibility(View.INVISIBLE);
                NewPostActivity.setGame(userGame.game);
                Intent i = new Intent(GameActivity.this, NewPostActivity.class);
                i.putExtra("quickPost", true);
                i.putExtra("text", true);
                i.putExtra(getString(R.string.source_activity), GameActivity.this.toString());
                startActivity(i);
            }
        });
        ImageView postImage = new ImageView(this);
        postImage.setImageResource(R.drawable.btn_quick_post_image);
        arcMenu.addItem(postImage, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (userGame == null) {
                    return;
                }
                NewPostActivity.setGame(userGame.game);
                maskLayout.setVisibility(View.INVISIBLE);
                Intent i = new Intent(GameActivity.this, PhotoAlbumActivity.class);
                i.putExtra("quickPost", true);
                i.putExtra(getString(R.string.source_activity), GameActivity.this.toString());
                startActivity(i);
            }
        });
        ImageView postVideo = new ImageView(this);
        postVideo.setImageResource(R.drawable.btn_quick_post_video);
        arcMenu.addItem(postVideo, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (userGame == null) {
                    return;
                }
                NewPostActivity.setGame(userGame.game);
                maskLayout.setVisibility(View.INVISIBLE);
                Intent i  = new Intent(GameActivity.this, VideoAlbumActivity.class);
                i.putExtra("quickPost", true);
                i.putExtra("video", true);
                i.putExtra(getString(R.string.source_activity), GameActivity.this.toString());
                startActivity(i);
            }
        });
        // The saved menu position is keyed by user id. 0 hides the menu, 2 shows it, and any other
        // value, including the default 1, resets it.
        SharedPreferences prefs = getSharedPreferences("weltator_preference", MODE_PRIVATE);
        int position = prefs.getInt(TicketStore.getUserId(this) + "show_post_arcmenu_location", 1);
        if (position == 0) {
            arcMenu.hideMenu();
        } else if (position == 2) {
            arcMenu.showMenu();
        } else {
            arcMenu.resetMenu();
        }
    }

    /**
     * Null until the first successful load; every action that needs the game checks it first.
     */
    UserGameEntity userGame = null;

    @Override
    protected int getMoreActionsLayoutId() {
        return R.layout.d_game_more_actions;
    }

    /**
     * Closes the more-actions popup, then asks for confirmation before removing the game from the
     * user's collection.
     */
    public void onClickUnAttend(View v) {
        dismissPopup(moreActionsView);
        ConfirmDialogBuilder dialogBuilder = new ConfirmDialogBuilder(getContext());
        dialogBuilder.setTitle(getString(R.string.cancel_collection_alert_title)).setContent(getString(R.string.cancel_collection_alert_content))
                .setCancelButton(getString(R.string.prompt_giveup), null).setOkButton(getString(R.string.prompt_ok), new me.weltator.android.dialog.ActionListener() {
                    @Override
                    public void onAction() {
                        cancelAttention(gameId);
                    }
                });
        dialogBuilder.build().show();
    }

    /**
     * Fetches the user's record for this game, binds it, fills the log map, then fetches the
     * add-post job with showGuideIfNeeded as its precondition. It runs on first focus, after an
     * edit result and after a cancelled attention. A failure only hides the loader and shows a
     * toast.
     */
    final void loadAttention() {
        showLoading();
        ApiClient.requestWithCallback("game/attent/get", ApiClient.newParams()
                .addParam("userId", TicketStore.userId)
                .addParam("gameId", gameId), new ResponseCallback() {
            @Override
            public void onSuccess(DataMap data) {
                hideLoading();
                UserGameEntity ug = new UserGameEntity(data.getSubMap("usergame"));
                bindGame(ug);
                putGameParams(ug);
                JobActionLoader loader = new JobActionLoader();
                loader.setPrecondition(new Precondition() {
                    @Override
                    public boolean isSatisfied() {
                        return showGuideIfNeeded();
                    }
                });
                loader.fetchJob(GameActivity.this, UserJobAction.addPostGame);
            }

            @Override
            public void onError(Meta meta) {
                hideLoading();
                ToastUtil.show(getContext(), "获取游戏信息失败");
            }
        });
    }

    MaskView guideMask;

    /**
     * Returns true only when it schedules the guide. This needs a pending guide, a loaded game of
     * type 1 or 2, and the follow-game job flag. The mask is built 200 ms later around the arc
     * menu. Its circle radius is 26dp, its image is offset by (115dp − image width, 26dp − 150dp =
     * −124dp), and the text sits a further 80dp right and 90dp up.
     */
    public boolean showGuideIfNeeded() {
        if (guidePending && userGame != null && (userGame.type == 1 || userGame.type == 2) && UserJobPrefs.isJobAction(this, UserJobAction.attentGame)) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    MaskTarget target = new MaskTarget(arcMenuLayout);
                    Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.guide_game_post);
                    int radius = dpToPx(26);
                    int offsetX = -bm.getWidth() + dpToPx(115);
                    int offsetY = radius - dpToPx(150);
                    guideMask = new MaskBuilder(GameActivity.this)
                            .setTarget(target)
                            .setFirstRadius(radius)
                            .setFirstImage(bm, offsetX, offsetY)
                            .setTextPosition(offsetX + dpToPx(80), offsetY - dpToPx(90))
                            .build();
                    // Cleared only after the mask is built, so a later call cannot stack a second
                    // guide.
                    guidePending = false;
                }
            }, 200);
            return true;
        }
        return false;
    }

    /**
     * When a drag starts, the header's offset (−translationY, e.g. 200 for a header moved up
     * 200px) goes to the list that is not shown, so it lines up when revealed. At idle, the enable
     * step is posted to run after this callback, then enables only the current page's list.
     */
    @Override
    public void onPageScrollStateChanged(int state) {
        log("on page scroll state changed " + state + " current item " + mainPager.getCurrentItem());
        if (state == ViewPager.SCROLL_STATE_DRAGGING) {
            float offset = - headerView.getTranslationY();
            if (mainPager.getCurrentItem() == 0) {
                playersFragment.setHeaderOffset((int) offset);
            } else {
                postsFragment.setHeaderOffset((int) offset);
            }
        } else if (state == ViewPager.SCROLL_STATE_IDLE) {
            new Handler(Looper.myLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (mainPager.getCurrentItem() == 0) {
                        postsFragment.listController.enabled = true;
                        playersFragment.listController.enabled = false;
                    } else if (mainPager.getCurrentItem() == 1) {
                        postsFragment.listController.enabled = false;
                        playersFragment.listController.enabled = true;
                    }
                }
            });

        }
    }

    @Override
    public void onPageScrolled(int i, float v, int i2) {

    }

    /**
     * n matches the two tab labels; the current page's tab gets the selected colour.
     */
    private void refreshTabColors() {
        int currentItem = mainPager.getCurrentItem();
        int n = 2;
        for (int i = 0; i < n; ++i) {
            if (i == currentItem) {
                tabViews[i].setTextColor(getResources().getColor(R.color.my_text_tab_selected));
            } else {
                tabViews[i].setTextColor(getResources().getColor(R.color.my_text_tab));
            }
        }
    }

    @Override
    public void onPageSelected(int i) {
        refreshTabColors();
    }

    /**
     * Only the edit launch (request code 0) returning OK reloads the game record and both lists.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("debug", " resultcode " + resultCode + " --- " + requestCode);
        if (resultCode == Activity.RESULT_OK && requestCode == 0) {
            this.loadAttention();
            postsFragment.reload();
            playersFragment.reload();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * On success, clears the intro page's attended flag and reloads. bindGame then drops the head
     * pager to one page because the type is no longer attended.
     */
    private void cancelAttention(String gameId) {
        showLoading();
        ApiClient.requestWithCallback("game/attent/del", ApiClient.newParams()
                .addParam("gameId", gameId), new ResponseCallback() {
            @Override
            public void onSuccess(DataMap data) {
                hideLoading();
                introFragment.attended = false;
                loadAttention();
            }

            @Override
            public void onError(Meta meta) {
                hideLoading();
                ToastUtil.show(getContext(), "取消收藏失败");
            }
        });
    }

    /**
     * Sets the head pager to one page for games not attended and two for attended ones, then fills
     * everything that depends on the game. The first image becomes the background, the lists are
     * filtered by name, and the tabs show counts, e.g. postCount 12 gives "文章 12 ". The genre and
     * platform rows hide when empty.
     */
    private void bindGame(UserGameEntity usergame) {
        if (headAdapter != null) {
            if (!UserGameType.hasAttented(usergame.type)) {
                this.headAdapter.pageCount = 1;
                this.headAdapter.notifyDataSetChanged();
                hideView(circleIndicator);
            } else {
                this.headAdapter.pageCount = 2;
                this.headAdapter.notifyDataSetChanged();
                showView(circleIndicator);
            }
        }

        List<String> images = usergame.game.images;
        if (images != null && images.size() > 0) {
            ImageLoader.INSTANCE.displayImage(images.get(0), headBackground);
        }
        userGame = usergame;
        getCustomActionBar().setTitle(usergame.game.name);
        if (postsFragment != null) {
            postsFragment.setFilter(usergame.game.name);
        }
        if (playersFragment != null) {
            playersFragment.setFilter(usergame.game.name);
        }

        tabViews[0].setText("文章 " + usergame.game.postCount + " ");
        tabViews[1].setText("玩家 " + usergame.game.userCount + " ");
        if (!StringUtils.isEmpty(usergame.game.desc)) {
            briefText.setText(usergame.game.desc);
            showView(briefText);
        } else {
            hideView(briefText);
        }

        bindCategories(categoriesText, usergame.game.genres);
        if (usergame.game.genres == null || usergame.game.genres.isEmpty()) {
            hideViewById(R.id.categories);
        }
        else {
            showViewById(R.id.categories);
        }
        List<CategoryEntity> platforms = usergame.game.platforms;
        // Sorts the entity's own list in place. loadAttention logs platforms after this call, so
        // the logged order is the sorted one.
        sortCategories(platforms);
        bindCategories(platformsText, platforms);
        if (usergame.game.platforms == null || usergame.game.platforms.isEmpty()) {
            hideViewById(R.id.platforms);
        } else {
            showViewById(R.id.platforms);
        }

        // One-shot listener that waits for the header's new layout. It then sets both lists'
        // spacer to the header height, their scroll bound to the collapsed height, and hands over
        // the fade views. Each bindGame adds a fresh listener.
        headerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                headerPx = headerView.getHeight();
                postsFragment.listController.setSpacerHeight(headerPx);
                playersFragment.listController.setSpacerHeight(headerPx);
                postsFragment.listController.setScrollBounds(headerDp);
                playersFragment.listController.setScrollBounds(headerDp);
                postsFragment.listController.setFadeViews(fadeViews);
                playersFragment.listController.setFadeViews(fadeViews);
                removeLayoutListener(headerView, this);
            }
        });
        if (!UserGameType.hasAttented(usergame.type)) {
            headPager.setEnabled(false);
            circleIndicator.setVisibility(View.INVISIBLE);
        } else {
            headPager.setEnabled(true);
            circleIndicator.setVisibility(View.VISIBLE);
        }
        introFragment.bindGame(usergame);
        detailFragment.bindGame(usergame);
        enameText.setText(userGame.game.ename);
        nameText.setText(userGame.game.name);
        ImageLoader.INSTANCE.displayImage(userGame.game.icon, iconView);

        // The overflow menu item appears only for attended games, matching the check in
        // onClickMoreMenuItem.
        viewFinder.findItemView(R.id.overflow).setVisibility(UserGameType.hasAttented(usergame.type) ? View.VISIBLE : View.GONE);
    }

    /**
     * Updates the posts tab count without reloading the game.
     */
    public void setPostCount(int postCount) {
        tabViews[0].setText("文章 " + postCount + " ");
    }

    /**
     * Header height in pixels, measured by bindGame's layout listener.
     */
    int headerPx = 0;
    float headerDp = 0;

    /**
     * Shows up to three categories separated by spaces, each a clickable span that opens that
     * category's page with its id and name. Span offsets come from the raw names, each followed by
     * one space. For example, "RPG" and "Action" give spans at 0–3 and 4–10. A null list leaves
     * the text empty.
     */
    private void bindCategories(TextView textView, List<CategoryEntity> list) {
        textView.setText("");
        if (list != null) {
            CharSequence text = "";
            int position = 0;
            List<GameSpanInfo> infos = new ArrayList<>();
            for (int i = 0; i < list.size() && i < 3; ++i) {
                final CategoryEntity category = list.get(i);
                GameSpanInfo info = new GameSpanInfo(this);
                info.position = position;
                info.text = category.name;
                info.span = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        Intent i = new Intent(GameActivity.this.getContext(), CategoryActivity.class);
                        i.putExtra(GameActivity.this.getString(R.string.source_activity), GameActivity.this.toString());
                        i.putExtra("id", category.id);
                        i.putExtra("tag", category.name);
                        startActivity(i);
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        // Links are drawn without an underline.
                        ds.setUnderlineText(false);
                    }
                };
                text = TextUtils.concat(text, ConfigManager.INSTANCE.processCategoryName(info.text), " ");
                infos.add(info);
                position += info.text.length() + 1;
            }
            SpannableString string = new SpannableString(text);
            for (GameSpanInfo info : infos) {
                string.setSpan(info.span, info.position, info.position + info.text.length(), 0);
            }
            textView.getTextSize();
            textView.setText(string);
            // Without a link movement method, the clickable spans would not receive taps.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * The more-actions popup opens only once the game is loaded and attended.
     */
    @Override
    public void onClickMoreMenuItem(View v) {
        if (userGame != null && UserGameType.hasAttented(userGame.type)) {
            super.onClickMoreMenuItem(v);
        }
    }

    /**
     * Each share handler builds its content from the current game; when none is loaded, nothing is
     * shared, but the popup is still closed. Qzone differs from QQ only by the Qzone flag, and the
     * timeline share differs from WeChat only by setTimeline.
     */
    public void onClickShareQzone(View v) {
        GameInfoHolder holder = buildShareContent(this.userGame);
        if (holder != null) {
            QQShareBuilder builder = new QQShareBuilder(this);
            builder.setTitle(holder.text).setSummary(holder.url).setImageUrl(holder.tagName)
                    .setTargetUrl(holder.subtitle).enableQzoneFlag().share();
        }
        onCloseShareDialog(v);
    }

    public void onClickShareQQ(View v) {
        GameInfoHolder holder = buildShareContent(this.userGame);
        if (holder != null) {
            QQShareBuilder builder = new QQShareBuilder(this);
            builder.setTitle(holder.text).setSummary(holder.url).setImageUrl(holder.tagName)
                    .setTargetUrl(holder.subtitle).share();
        }
        onCloseShareDialog(v);
    }

    public void onClickShareWeChat(View v) {
        GameInfoHolder holder = buildShareContent(this.userGame);
        if (holder != null) {
            WeChatShareBuilder builder = new WeChatShareBuilder(this);
            builder.setTitle(holder.text).setDescription(holder.url).setImageUrl(holder.tagName)
                    .setTargetUrl(holder.subtitle).share();
        }
        onCloseShareDialog(v);
    }

    public void onClickShareWeChatTimeline(View v) {
        GameInfoHolder holder = buildShareContent(this.userGame);
        if (holder != null) {
            WeChatShareBuilder builder = new WeChatShareBuilder(this);
            builder.setTitle(holder.text).setDescription(holder.url).setImageUrl(holder.tagName)
                    .setTimeline().setTargetUrl(holder.subtitle).share();
        }
        onCloseShareDialog(v);
    }

    public void onClickShareWeibo(View v) {
        GameInfoHolder holder = buildShareContent(this.userGame);
        if (holder != null) {
            WeiboShareBuilder builder = new WeiboShareBuilder(this);
            // Weibo takes one text, so the holder's text, comment, handle and link are joined with
            // spaces.
            builder.setImageUrl(holder.tagName)
                    .setText(holder.text + " " + holder.url + " " + "@SampleStudio " + holder.subtitle)
                    .share();
        }
        onCloseShareDialog(v);
    }

    public void onCloseShareDialog(View v) {
        dismissPopup(moreActionsView);
    }

    /**
     * Builds share content from the user's record. The text field reads "我" + type description +
     * 「name」:. The url field carries the comment, when not blank, followed by the star value. The
     * other two fields are the site link and the icon's image address. Returns null with no game.
     */
    public GameInfoHolder buildShareContent(UserGameEntity ug) {
        if (ug != null) {
            GameInfoHolder holder = new GameInfoHolder(this);
            holder.text = "我" + ug.getTypeDesc() + "「" + ug.game.name + "」:";
            if (StringUtils.isNotBlank(ug.comment)) {
                holder.url = ug.comment;
            }
            holder.url += ug.getStar();
            holder.subtitle = "http://www.sample-site.example/";
            holder.tagName = "http://image.sample-site.example/" + ug.game.icon;
            return holder;
        }
        return null;
    }

    /**
     * Sorts by weight, highest first. Collections.sort is stable, so categories with equal weight
     * keep their incoming order.
     */
    private void sortCategories(List<CategoryEntity> categories) {
        Collections.sort(categories, new Comparator<CategoryEntity>() {
            @Override
            public int compare(CategoryEntity lhs, CategoryEntity rhs) {
                if (lhs.weight > rhs.weight) {
                    return -1;
                } else if (lhs.weight == rhs.weight) {
                    return 0;
                }
                return 1;
            }
        });
    }

    /**
     * Returns the page's display name, which is passed as the source extra to the pages opened
     * from here.
     */
    @Override
    public String toString() {
        return getString(R.string.game_activity);
    }

    /**
     * Set once in onCreate, and used by every request and fragment of this page.
     */
    String gameId;

}
