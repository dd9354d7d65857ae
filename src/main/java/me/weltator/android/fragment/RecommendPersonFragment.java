/*
 * Discovery tab screen. A header card shows one recommended user at a time above the paged
 * discovery list from DiscoverAdapter. loadRecommendUsers fetches users into the users queue, and
 * showUser displays the head of that queue. The follow, refresh and retry handlers drop the head
 * and show the next user, or fetch again once the queue runs dry. Between onStart and onStop the
 * visit is timed, and onStop logs its duration with the load-more, refresh and row counts as one
 * Flurry event.
 */
package me.weltator.android.fragment;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.makeramen.RoundedImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.weltator.android.MyApplication;
import me.weltator.android.R;
import me.weltator.android.bean.GameEntity;
import me.weltator.android.bean.UserEntity;
import me.weltator.android.framework.ApiClient;
import me.weltator.android.framework.BaseListFragment;
import me.weltator.android.util.DensityUtil;
import me.weltator.android.util.ImageLoader;
import me.weltator.android.util.TimeUtil;

public class RecommendPersonFragment extends BaseListFragment<DiscoverAdapter> {
    private ImageView avatarView;
    private LinearLayout gamesLayout;
    private TextView userNameView;
    private TextView publishPostCountView;
    private TextView getVoteCountView;
    private TextView relationGameView;
    TextView refreshButton;
    ImageView followButton;
    /**
     * Created in onStart and filled in onStop, so onStop relies on onStart having run first.
     */
    private Map<String, String> eventParams;
    /**
     * Incremented through DiscoverAdapter on each loadMore (loadMoreCount) and load
     * (refreshCount).
     */
    int loadMoreCount;
    int refreshCount;
    private long startTime;
    private long stopTime;
    /**
     * Queue of recommended users, where index 0 is the one on screen. RecommendUsersCallback
     * appends to it, and the follow, refresh and retry handlers remove from the front.
     */
    List<UserEntity> users;

    public RecommendPersonFragment() {
        super(R.layout.f_discovery, R.id.list_view, null, true);
        this.eventParams = null;
        this.loadMoreCount = 0;
        this.refreshCount = 0;
        this.startTime = 0;
        this.stopTime = 0;
        // The adapter keeps this fragment to reach its activity, cache directory and counters.
        this.adapter = new DiscoverAdapter(this);
        this.users = new ArrayList<>();
    }

    @Override
    public void onStart() {
        super.onStart();
        this.eventParams = new HashMap<>();
        this.startTime = System.currentTimeMillis();
    }

    @Override
    public void onStop() {
        super.onStop();
        this.stopTime = System.currentTimeMillis();
        // The duration and counts are converted to strings because the event takes a
        // String-to-String map.
        this.eventParams.put(getString(R.string.game_watch_time), TimeUtil.formatDuration(this.startTime, this.stopTime));
        this.eventParams.put(getString(R.string.discover_loadmore_count), new StringBuilder(String.valueOf(this.loadMoreCount)).toString());
        // The browsed count is the adapter's row count at stop time, not a count of rows actually
        // viewed.
        this.eventParams.put(getString(R.string.discover_browsed_count), new StringBuilder(String.valueOf(this.adapter.getCount())).toString());
        this.eventParams.put(getString(R.string.discover_refresh_count), new StringBuilder(String.valueOf(this.refreshCount)).toString());
        FlurryAgent.logEvent(getString(R.string.discover_tab_page), this.eventParams);
    }

    @Override
    protected void initViews() {
        super.initViews();
        this.avatarView = (ImageView) findView(R.id.avatar);
        this.gamesLayout = (LinearLayout) findView(R.id.games_layout);
        this.userNameView = (TextView) findView(R.id.user_name);
        this.publishPostCountView = (TextView) findView(R.id.publish_post_count);
        this.getVoteCountView = (TextView) findView(R.id.get_vote_count);
        this.relationGameView = (TextView) findView(R.id.relation_game_message);
        this.refreshButton = (TextView) findView(R.id.refesh_recommend_person);
        this.followButton = (ImageView) findView(R.id.follow_recommend);
        // Both buttons stay disabled until the first recommendation request returns;
        // RecommendUsersCallback enables them on success and on error.
        this.followButton.setEnabled(false);
        this.refreshButton.setEnabled(false);
        // A retry skips to the next queued user, or fetches a new batch when none remain.
        setOnRetryListener(new RecommendRetryListener(this));
        loadRecommendUsers();
    }

    final void loadRecommendUsers() {
        // Asynchronous. The callback appends the returned users to the queue and shows its head.
        ApiClient.requestWithCallback("discovery/user", ApiClient.newParams(), new RecommendUsersCallback(this));
    }

    /**
     * Rebinds every header view and installs fresh listeners that hold this entity. The refresh
     * listener is attached here too, so the refresh button has no listener until some user has
     * been shown.
     */
    public void showUser(UserEntity entity) {
        ImageLoader.INSTANCE.displayImage(entity.avatar, this.avatarView);
        this.userNameView.setText(entity.nickName);
        this.publishPostCountView.setText(getString(R.string.publish_post_count, new Object[]{Integer.valueOf(entity.postCount)}));
        this.getVoteCountView.setText(getString(R.string.get_post_vote_count, new Object[]{Integer.valueOf(entity.votedCount)}));
        // The collected-games text and the shared-games text are joined into one line.
        this.relationGameView.setText(getString(R.string.collection_game_count, new Object[]{Integer.valueOf(entity.attentGameCount)}) + getString(R.string.relation_game_with_you, new Object[]{Integer.valueOf(entity.sameGameCount)}));
        showRecentGames(entity.recentGames, this.gamesLayout);
        this.avatarView.setOnClickListener(new AvatarClickListener(this, entity));
        this.userNameView.setOnClickListener(new UserNameClickListener(this, entity));
        this.followButton.setOnClickListener(new FollowClickListener(this, entity));
        this.refreshButton.setOnClickListener(new RefreshClickListener(this));
        this.publishPostCountView.setOnClickListener(new PostCountClickListener(this, entity));
        this.getVoteCountView.setOnClickListener(new VoteCountClickListener(this, entity));
    }

    /**
     * A null or empty list clears the row.
     */
    private void showRecentGames(List<GameEntity> _games, LinearLayout gamesLayout) {
        // Clearing first makes the next user's games replace the previous row instead of adding to
        // it.
        gamesLayout.removeAllViews();
        if (_games != null) {
            RoundedImageView imageView = null;
            // number of game icons that fit into the screen width
            int maxIcons = (MyApplication.screenWidth - (dp2px(50) * 2)) / dp2px(37);
            // Caps the icons at what fits. For example, if dp2px(50) is 150 and dp2px(37) is 111
            // on a 1080-pixel screen, (1080 - 300) / 111 gives 7, so 10 games show at most 7 and 3
            // games show 3.
            int count = _games.size() < maxIcons ? _games.size() : maxIcons;
            int index = 0;
            while (index < _games.size() && index < count) {
                final GameEntity game = _games.get(index);
                // A game without an icon adds no view but still uses one of the count slots, so
                // fewer icons than count may appear.
                if (game.icon != null) {
                    imageView = new RoundedImageView(getActivity());
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imageView.setCornerRadius(DensityUtil.INSTANCE.dpToPx(5.0f));
                    imageView.setPadding(0, 0, 0, 0);
                    imageView.mutateBackground(false);
                    imageView.setOval(false);
                    imageView.setOnClickListener(new GameIconClickListener(this, game));
                    // Each icon is 25dp square with 5dp rounded corners and 12dp of space to its
                    // right.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) DensityUtil.INSTANCE.dpToPx(25.0f), (int) DensityUtil.INSTANCE.dpToPx(25.0f));
                    params.bottomMargin = 0;
                    params.topMargin = 0;
                    params.leftMargin = 0;
                    params.rightMargin = (int) DensityUtil.INSTANCE.dpToPx(12.0f);
                    ImageLoader.INSTANCE.displayImage(game.icon, imageView);
                    gamesLayout.addView(imageView, params);
                }
                index++;
            }
        }
    }

    @Override
    protected int getHeaderLayoutId() {
        // Layout of the recommended-user card. RecommendUsersCallback hides it when the queue
        // stays empty.
        return R.layout.c_recomment_person;
    }
}
