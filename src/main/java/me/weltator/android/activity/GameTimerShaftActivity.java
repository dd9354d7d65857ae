package me.weltator.android.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.weltator.android.R;
import me.weltator.android.bean.GameStatusEntity;
import me.weltator.android.bean.UserGameEntity;
import me.weltator.android.bean.type.UserGameFeedType;
import me.weltator.android.fragment.GameTimerShaftFragment;
import me.weltator.android.fragment.GameTimerShaftHeaderFragment;
import me.weltator.android.framework.ApiClient;
import me.weltator.android.framework.BaseActivity;
import me.weltator.android.framework.DataMap;
import me.weltator.android.framework.ResponseCallback;
import me.weltator.android.header.TimerShaftHeaderScrollListener;
import me.weltator.android.net.error.Meta;
import me.weltator.android.util.ImageLoader;
import me.weltator.android.util.ToastUtil;

/**
 * One user's timeline for one game: a header with the game, the user and the status, over the
 * timeline list with its comment box. Opened after setUserGame, or with the user game's "id"
 * alone; "reply" with "commentNickName" and "commentId" starts a reply to that user.
 */
public class GameTimerShaftActivity extends BaseActivity {

    /** handed over by the screen that opens this one */
    private static UserGameEntity pendingUserGame;

    public static void setUserGame(UserGameEntity userGame) {
        pendingUserGame = userGame;
    }

    UserGameEntity userGame;
    String userGameId;

    private View headerView;
    private ImageView userIcon;
    private final ArrayList<View> fadeViews = new ArrayList<View>();

    GameTimerShaftHeaderFragment headerFragment;
    GameTimerShaftFragment timelineFragment;

    @Override
    protected int getLayoutId() {
        return R.layout.a_game_timershaft;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        userGameId = getIntent().getStringExtra("id");
        // The handed-over entity is used only when it is the one asked for.
        if (pendingUserGame != null && (userGameId == null || userGameId.equals(pendingUserGame.id))) {
            userGame = pendingUserGame;
            userGameId = userGame.id;
        }
        pendingUserGame = null;
        if (userGameId == null) {
            finish();
            return;
        }

        getCustomActionBar().setDisplayHomeAsUpEnabled(true);
        getCustomActionBar().setTitle("");

        headerView = findViewById(R.id.layout_timershaft_header);
        userIcon = (ImageView) headerView.findViewById(R.id.img_user_icon);

        headerFragment = new GameTimerShaftHeaderFragment(this);
        if (userGame != null) {
            headerFragment.setGameEntity(userGame);
            timelineFragment = new GameTimerShaftFragment(userGame, this);
            bindUser();
        } else {
            timelineFragment = new GameTimerShaftFragment(userGameId, this);
            loadUserGame();
        }
        getSupportFragmentManager().beginTransaction()
                .add(R.id.layout_timershaft_header_info, headerFragment)
                .add(R.id.layout_timershaft_list, timelineFragment)
                .commit();

        // Once the header and the list are laid out, the header is tied to the list's scrolling.
        headerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                TimerShaftHeaderScrollListener scrollHelper = timelineFragment.scrollHelper;
                if (scrollHelper == null || headerView.getHeight() == 0) {
                    return;
                }
                GameActivity.removeLayoutListener(headerView, this);
                scrollHelper.setPlaceholderHeight(headerView.getHeight());
                scrollHelper.setHeaderOffset(getActionBarHeight());
                scrollHelper.setFadeViews(fadeViews);
                if (userGame != null) {
                    scrollHelper.setTitle(userGame.game.name);
                }
                scrollHelper.transformEnabled = true;
                // The first page is asked for now: the load-more row would ask only once it
                // scrolls into view, below the header on a short screen.
                timelineFragment.refreshData();
                if (getIntent().getBooleanExtra("reply", false)) {
                    startReply(getIntent().getStringExtra("commentNickName"), getIntent().getStringExtra("commentId"));
                }
            }
        });
    }

    /**
     * Shows the owner's avatar in the header.
     */
    private void bindUser() {
        ImageLoader.INSTANCE.displayImage(userGame.user.avatar, userIcon);
    }

    /**
     * With only an id, the user game is taken from the newest status row of its timeline
     * (feed/game), then shown in the header and at the head of the list.
     */
    private void loadUserGame() {
        showLoading();
        ApiClient.requestWithCallback("feed/game", ApiClient.newParams()
                .addParam("userGame", userGameId)
                .addParam("count", 10), new ResponseCallback() {
            @Override
            public void onSuccess(DataMap data) {
                hideLoading();
                DataMap feeds = data.getSubMap("userGameFeeds");
                if (feeds == null || !feeds.containsKey("list")) {
                    return;
                }
                List<Map<String, Object>> list = feeds.getMapList("list");
                for (Map<String, Object> item : list) {
                    if (UserGameFeedType.ArchivedUserGame.name().equals(item.get("type"))) {
                        updateEntity(new GameStatusEntity(new DataMap(item)).userGame);
                        return;
                    }
                }
            }

            @Override
            public void onError(Meta meta) {
                hideLoading();
                ToastUtil.show(getContext(), getString(R.string.net_error));
            }
        });
    }

    /**
     * Shows a user game loaded after the screen opened.
     */
    void updateEntity(UserGameEntity entity) {
        userGame = entity;
        bindUser();
        headerFragment.setGameEntity(entity);
        if (headerFragment.getView() != null) {
            headerFragment.bindData();
        }
        timelineFragment.updateEntity(entity);
        if (timelineFragment.scrollHelper != null) {
            timelineFragment.scrollHelper.setTitle(entity.game.name);
        }
    }

    /**
     * Folds the header away and opens the comment box as a reply to the given user.
     */
    private void startReply(String nickName, String userId) {
        timelineFragment.scrollTo(headerView.getHeight() - getActionBarHeight());
        EditText commentEdit = getCommentEditText();
        commentEdit.requestFocus();
        setSoftInputShown(true);
        commentEdit.setHint(getString(R.string.comment_other_hint, nickName));
        commentEdit.setTag(userId);
    }

    public View getHeaderView() {
        return headerView;
    }

    /**
     * Views that fade out as the header folds.
     */
    public void addFadeViews(ArrayList<View> views) {
        fadeViews.addAll(views);
    }

    public EditText getCommentEditText() {
        return timelineFragment.getCommentInput();
    }

    @Override
    public String toString() {
        return getString(R.string.game_timershaft_activity);
    }
}
