/*
 * Binds one row of a user's game list: icon, name, platform icons, the game's score drawn as digit
 * images, and the user's own state and rating. A strip of four state buttons slides open or shut
 * below the row by animating its top margin. Each button handler sets entity.type, relabels,
 * rehighlights and toggles the strip. In follow mode, chosen by the first constructor, a static
 * map in FollowGamesActivity keyed by game id decides whether an untouched row opens with the
 * strip showing. The second constructor supplies a Handler that is told about moves into and out
 * of cancel.
 */
package me.weltator.android.post;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import me.weltator.android.R;
import me.weltator.android.activity.FollowGamesActivity;
import me.weltator.android.bean.CategoryEntity;
import me.weltator.android.bean.UserGameEntity;
import me.weltator.android.bean.type.UserGameType;
import me.weltator.android.framework.EntityViewHolder;
import me.weltator.android.util.ImageLoader;

public class UserGameAdapter extends EntityViewHolder<UserGameEntity> {

    /**
     * Start and end topMargin of the strip for the current toggle; they are worked out in the
     * animation's initialize.
     */
    int openTopMargin;
    int closedTopMargin;

    /**
     * Parallel to stateButtonIds: stateValues[i] is the state of the i-th button, which
     * updateStateButtons relies on.
     */
    private int[] stateValues = {
            UserGameType.wanna, UserGameType.ongoing, UserGameType.played, UserGameType.cancel
    };

    private int[] stateButtonIds = {
            R.id.state_want_btn, R.id.state_playing_btn, R.id.state_played_btn,
            R.id.state_cancel_btn
    };

    RelativeLayout.LayoutParams stateParams;
    View stateGroup;
    View gameMsgLayout;
    private LinearLayout platformsLayout;

    /**
     * Digit images indexed by value 0 to 9; a score of 10 uses its own background image instead.
     */
    private int[] numberDrawables = {
            R.drawable.icon_num_0, R.drawable.icon_num_1, R.drawable.icon_num_2,
            R.drawable.icon_num_3, R.drawable.icon_num_4, R.drawable.icon_num_5,
            R.drawable.icon_num_6, R.drawable.icon_num_7, R.drawable.icon_num_8,
            R.drawable.icon_num_9
    };

    /**
     * Whether the strip was visible when the current toggle began; the listener uses it to pick
     * the end state.
     */
    boolean stateVisible = false;
    private final int playingValue = 1;
    private final int playedValue = 2;

    private volatile boolean animating = false;

    private Handler handler;

    /**
     * These two flags decide what an unknown state becomes in updateGameState.
     */
    private boolean defaultPlayed = false;
    private boolean followGamesMode = false;

    public UserGameAdapter(Context context, Class<?> clazz) {
        super(context);

        // Comparing toString output means only FollowGamesActivity itself turns follow mode on;
        // handler stays null in this constructor.
        if (clazz.toString().equals(FollowGamesActivity.class.toString())) {
            followGamesMode = true;
        }
        Log.d("debug", (new StringBuilder(String.valueOf(clazz.toString().equals(FollowGamesActivity.class.toString())))).append(" ---- ").toString());
    }

    /**
     * Follow mode stays off here; the state clicks send messages 1 and 2 to this handler.
     */
    public UserGameAdapter(Context context, boolean defaultState, Handler handler) {
        super(context);

        defaultPlayed = defaultState;

        this.handler = handler;
    }

    @Override
    public void onItemClick() {

    }

    @Override
    public void bindData() {
        // Views and layout params are looked up again on every bind and kept in fields for the
        // click handlers and the animation.
        stateGroup = findView(R.id.state_group);
        gameMsgLayout = findView(R.id.game_msg_layout);
        stateParams = (RelativeLayout.LayoutParams) stateGroup.getLayoutParams();
        platformsLayout = (LinearLayout) findView(R.id.platforms_layout);

        // A game seen for the first time is marked true (untouched). Every click handler sets it
        // to false, and because the map is static, the flag outlives this row.
        if (!FollowGamesActivity.gameFollowStates.containsKey(entity.game.id)) {
            FollowGamesActivity.gameFollowStates.put(entity.game.id, true);
        }

        Log.d("debug", entity.game.id + " -- id -- ");
        Log.d("debug", followGamesMode + " --- " + FollowGamesActivity.gameFollowStates.get(entity.game.id) + " --- " + entity.type);

        // The put above ensures an entry, so unboxing never meets null. Only an untouched game
        // with state -1 in follow mode opens with the strip showing.
        if (followGamesMode && (FollowGamesActivity.gameFollowStates.get(entity.game.id) && entity.type == -1)) {
            hideView(R.id.corner_image);
            showView(R.id.state_group);
        } else {
            stateGroup.setVisibility(View.GONE);
            showView(R.id.corner_image);
            hideView(R.id.state_group);
        }

        loadImage(R.id.game_icon, entity.game.icon);
        setText(R.id.game_name, entity.game.name);

        //如果是关注游戏页面的模式
        if (followGamesMode && (entity.type != UserGameType.cancel &&

                entity.type != UserGameType.wanna && entity.type != -1)) {
            // In follow mode the stars show only for ongoing and played. Elsewhere -1 still
            // passes, because updateGameState then turns it into played or ongoing.
            showView(R.id.rating);
            setRating(R.id.rating, entity.rating);
        }
        //如果不是关注游戏页面的模式，显示评分
        else if (!followGamesMode && (entity.type != UserGameType.cancel &&

                entity.type != UserGameType.wanna)) {
            showView(R.id.rating);
            setRating(R.id.rating, entity.rating);
        } else {
            hideView(R.id.rating);
        }
        updateRating(entity.game.ratingValue);
        // This runs after the star choice above, so visibility is decided on the raw type before
        // an unknown value is rewritten.
        updateGameState(entity.type);

        fillPlatforms(entity.game.platforms, platformsLayout);

        updateStateButtons();

        bindClick(R.id.state_playing_btn, "playing");
        bindClick(R.id.state_played_btn, "played");
        bindClick(R.id.state_want_btn, "want");
        bindClick(R.id.state_cancel_btn, "cancel");
        bindClick(R.id.rating, "rating");
        bindClick(R.id.game_msg_layout, "function");
        // The open strip goes below the row once the row holds its game.
        if (stateGroup.getVisibility() == View.VISIBLE) {
            expandStateGroup();
        }
    }


    /**
     * Tapping the row only toggles the strip, and clears the untouched flag so a later bind won't
     * reopen it.
     */
    public void onClickFunction(View v) {
        FollowGamesActivity.gameFollowStates.put(entity.game.id, false);
        toggleStateGroup();
    }


    public void onClickPlaying(View v) {
        FollowGamesActivity.gameFollowStates.put(entity.game.id, false);
        // Message 1 goes out only on a move out of cancel, and only if a handler was given.
        if (entity.type == UserGameType.cancel && handler != null) {
            handler.sendEmptyMessage(1);
        }
        entity.type = UserGameType.ongoing;
        TextView title = (TextView) view.findViewById(R.id.game_state);
        title.setText(context.getString(R.string.is_playing));
        RatingBar rating = (RatingBar) view.findViewById(R.id.rating);

        // 0 is View.VISIBLE, so the stars are shown only when they were hidden.
        if (rating.getVisibility() != 0) {
            showView(rating);
        }
        rating.setRating(entity.rating);
        updateStateButtons();

        toggleStateGroup();
    }

    public void onClickPlayed(View v) {
        FollowGamesActivity.gameFollowStates.put(entity.game.id, false);
        if (entity.type == UserGameType.cancel && handler != null) {
            handler.sendEmptyMessage(1);
        }
        entity.type = UserGameType.played;
        TextView title = (TextView) view.findViewById(R.id.game_state);
        title.setText(R.string.has_played);

        RatingBar rating = (RatingBar) view.findViewById(R.id.rating);
        if (rating.getVisibility() != 0) {
            showView(rating);
        }
        rating.setRating(entity.rating);
        updateStateButtons();

        toggleStateGroup();
    }

    private void expandStateGroup() {
        stateParams = (RelativeLayout.LayoutParams) stateGroup.getLayoutParams();
        // measure(0, 0) is an UNSPECIFIED spec, so it gives the row's natural height even before
        // layout. That height becomes the strip's top margin, placing it just below.
        gameMsgLayout.measure(0, 0);
        stateParams.topMargin = gameMsgLayout.getMeasuredHeight();
        stateGroup.setLayoutParams(stateParams);
        stateGroup.getParent().requestLayout();
    }

    public void onClickWant(View v) {
        FollowGamesActivity.gameFollowStates.put(entity.game.id, false);
        if (entity.type == UserGameType.cancel && handler != null) {
            handler.sendEmptyMessage(1);
        }
        entity.type = UserGameType.wanna;
        TextView title = (TextView) view.findViewById(R.id.game_state);
        title.setText(context.getString(R.string.want_play));

        RatingBar rating = (RatingBar) view.findViewById(R.id.rating);
        rating.setRating(entity.rating);
        // Want hides the stars, matching how bindData treats wanna.
        if (rating.getVisibility() == 0) {
            hideView(rating);
        }
        updateStateButtons();

        toggleStateGroup();
    }

    public void onClickCancel(View v) {
        FollowGamesActivity.gameFollowStates.put(entity.game.id, false);
        // Message 2 goes out only on a move into cancel, so repeated cancel taps send nothing.
        if (entity.type != UserGameType.cancel && handler != null) {
            handler.sendEmptyMessage(2);
        }
        entity.type = UserGameType.cancel;
        // Cancelling also resets the user's rating to zero.
        entity.rating = 0;
        TextView title = (TextView) view.findViewById(R.id.game_state);
        title.setText("");

        RatingBar rating = (RatingBar) view.findViewById(R.id.rating);
        rating.setRating(entity.rating);
        if (rating.getVisibility() == 0) {
            hideView(rating);
        }
        updateStateButtons();

        toggleStateGroup();
    }

    public void onChangeRating(RatingBar ratingBar) {
        // The star value is truncated to an int, e.g. 3.5 becomes 3.
        entity.rating = (int) ratingBar.getRating();
        Log.d("debug", entity.rating + " rating ");
    }

    private void updateStateButtons() {
        for (int i = 0; i < stateValues.length; i++) {
            TextView button = (TextView) findView(stateButtonIds[i]);

            // A type matching no button, such as -1, leaves all four unselected.
            if (entity.type == stateValues[i]) {
                button.setTextColor(context.getResources().getColor(R.color.game_status_selection));
            } else {
                button.setTextColor(context.getResources().getColor(R.color.game_status_no_selection));
            }
        }
    }

    private Animation createToggleAnimation() {
        Animation animation = new Animation() {
            @Override
            public void initialize(int width, int height, int parentWidth,
                                   int parentHeight) {
                super.initialize(width, height, parentWidth, parentHeight);
                // Direction comes from the strip's visibility at start. With a 120 px row and a 48
                // px strip, a shown strip's margin moves from 120 to 72, and a hidden one moves
                // from 72 to 120.
                if (stateGroup.getVisibility() == View.VISIBLE) {
                    openTopMargin = gameMsgLayout.getHeight();
                    closedTopMargin = openTopMargin - stateGroup.getHeight();
                } else {
                    closedTopMargin = gameMsgLayout.getHeight();
                    stateGroup.setVisibility(View.INVISIBLE);
                    // INVISIBLE keeps the strip undrawn while it slides. A strip never laid out
                    // has height 0, so the game_state_height dimension is used instead.
                    int stateHeight = stateGroup.getHeight() != 0 ? stateGroup
                            .getHeight() : context.getResources()
                            .getDimensionPixelSize(R.dimen.game_state_height);
                    openTopMargin = closedTopMargin - stateHeight;
                }
                // In the hidden branch this is false, since the strip was just made INVISIBLE.
                stateVisible = stateGroup.getVisibility() == View.VISIBLE;
            }

            @Override
            protected void applyTransformation(float interpolatedTime,
                                               Transformation t) {
                // The margin moves linearly in interpolatedTime: it is openTopMargin at 0,
                // closedTopMargin at 1, and halfway at 0.5.
                stateParams.topMargin = openTopMargin
                        - (int) ((openTopMargin - closedTopMargin) * interpolatedTime);
                stateGroup.setLayoutParams(stateParams);
            }
        };

        animation.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The corner image is hidden as the strip starts opening and comes back once it
                // has closed.
                if (!stateVisible) {
                    hideView(R.id.corner_image);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (stateVisible) {
                    stateGroup.setVisibility(View.INVISIBLE);
                    showView(R.id.corner_image);
                } else {
                    stateGroup.setVisibility(View.VISIBLE);
                }
            }
        });

        animation.setDuration(300);
        // Runs 300 ms, easing out with a 1.5 deceleration factor.
        animation.setInterpolator(new DecelerateInterpolator(1.5f));
        return animation;
    }

    private void toggleStateGroup() {
        animating = !animating;
        // Each call starts a fresh animation whose initialize reads the current visibility, so a
        // second call reverses the first.
        stateGroup.startAnimation(createToggleAnimation());
    }

    private void updateRating(float itemRating) {
        // A game score of zero hides the whole score block.
        if (itemRating != 0) {
            showView(R.id.rating_layout);
            ViewGroup parentLayout = (ViewGroup) findView(R.id.rating_layout);
            parentLayout.setVisibility(View.VISIBLE);
            ImageView firstNum = (ImageView) findView(R.id.first_num);
            ImageView secondNum = (ImageView) findView(R.id.second_num);

            float rating = entity.game.ratingValue;

            int firstValue = (int) rating;
            // Integer part and first decimal digit, e.g. 7.5 gives 7 and 5. The score must lie
            // within 0 to 10 to index the digit array.
            int secondValue = (int) ((rating - firstValue) * 10);

            // Exactly 10 has no two-digit form, so one image replaces both digits and the point.
            if (firstValue == 10) {
                parentLayout.setBackgroundResource(R.drawable.icon_num_10);
                firstNum.setVisibility(View.GONE);
                secondNum.setVisibility(View.GONE);
                findView(R.id.point_flag).setVisibility(View.GONE);
            } else {
                // A recycled row may have shown 10, so the digits and point come back.
                parentLayout.setBackgroundResource(0);
                firstNum.setVisibility(View.VISIBLE);
                secondNum.setVisibility(View.VISIBLE);
                findView(R.id.point_flag).setVisibility(View.VISIBLE);
                firstNum.setImageResource(numberDrawables[firstValue]);
                secondNum.setImageResource(numberDrawables[secondValue]);
            }
        } else {
            hideView(R.id.rating_layout);
        }
    }

    private void updateGameState(int state) {
        if (state == UserGameType.wanna) {
            setText(R.id.game_state, context.getString(R.string.want_play));
        } else if (state == UserGameType.ongoing) {
            setText(R.id.game_state, context.getString(R.string.is_playing));
        } else if (state == UserGameType.cancel) {
            setText(R.id.game_state, "");
        } else if (state == UserGameType.played) {
            setText(R.id.game_state, context.getString(R.string.has_played));
        } else {
            // Any other value, such as -1, is written back to entity.type: played with
            // defaultPlayed, -1 in follow mode, ongoing otherwise.
            if (defaultPlayed) {
                entity.type = UserGameType.played;
                setText(R.id.game_state, context.getString(R.string.has_played));
            } else if (followGamesMode) {
                entity.type = -1;
                setText(R.id.game_state, "");
            } else {
                entity.type = UserGameType.ongoing;
                setText(R.id.game_state, context.getString(R.string.is_playing));
            }
        }
    }

    /**
     * 填充game platfroms
     */
    private void fillPlatforms(List<CategoryEntity> platforms, LinearLayout layout) {

        // Clearing first makes each bind replace the icons instead of adding to earlier ones.
        layout.removeAllViews();

        sortByWeight(platforms);
        for (int i = 0; i < platforms.size(); i++) {

            // A platform without a photo gets no icon.
            if (platforms.get(i).photo == null) {
                continue;
            }
            ImageView imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imageView.setAdjustViewBounds(true);
            imageView.setPadding(0, 0, 0, 0);
            int height = context.getResources().getDimensionPixelSize(R.dimen.platform_icon_height);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, height);
            params.bottomMargin = 0;
            params.topMargin = 0;
            params.leftMargin = 0;
            params.rightMargin = 0;

            ImageLoader.INSTANCE.displayImage(platforms.get(i).photo, imageView);
            layout.addView(imageView, params);
        }
    }

    private void sortByWeight(List<CategoryEntity> platforms) {
        // Sorts the game's own list in place, highest weight first. Collections.sort is stable, so
        // equal weights keep their order.
        Collections.sort(platforms, new Comparator() {
            @Override
            public int compare(Object object, Object targetObject) {
                return compareWeight((CategoryEntity) object, (CategoryEntity) targetObject);
            }

            public int compareWeight(CategoryEntity platform,
                                     CategoryEntity targetPlatform) {
                if (platform.weight > targetPlatform.weight) {
                    return -1;
                } else if (platform.weight == targetPlatform.weight) {
                    return 0;
                }

                return 1;
            }
        });

    }
}
