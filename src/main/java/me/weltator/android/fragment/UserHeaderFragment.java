/*
 * Shows a user's name, follower and following counts and a follow button, and hands its views to
 * the owning UserActivity to pin or scroll. setUser may be called before or after the views exist:
 * initViews binds right away when a user is already set, and otherwise a later bindUser call fills
 * the views, which must not happen before initViews. For another user the button follows or
 * unfollows through ApiClient and flips the local ifollow flag on success; for the signed-in user
 * it opens profile editing. The two count areas open FriendsActivity on the followers or
 * followings list.
 */
package me.weltator.android.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;

import me.weltator.android.R;
import me.weltator.android.activity.EditProfileActivity;
import me.weltator.android.activity.FriendsActivity;
import me.weltator.android.activity.UserActivity;
import me.weltator.android.bean.UserEntity;
import me.weltator.android.framework.ApiClient;
import me.weltator.android.framework.BaseFragment;
import me.weltator.android.framework.DataMap;
import me.weltator.android.framework.ResponseCallback;
import me.weltator.android.net.error.Meta;
import me.weltator.android.storage.TicketStore;
import me.weltator.android.util.ProgressDialogManager;
import me.weltator.android.util.ToastUtil;

@SuppressLint("ValidFragment")
public class UserHeaderFragment extends BaseFragment implements View.OnClickListener {

    @Override
    public void onClick(View v) {
        // Only the three views given this listener in initViews reach here; any other id is
        // ignored.
        switch (v.getId()) {
            case R.id.follower_layout:
                onClickFollower(v);
                break;
            case R.id.follow_layout:
                onClickFollowing(v);
                break;
            case R.id.follow_status:
                onClickFollowOrEdit(v);
                break;
        }
    }

    private TextView followingCountView;

    private TextView followerCountView;

    private TextView nameView;

    private TextView followLabel;

    private TextView followerLabel;

    private View splitLine;

    private ImageView followStatusView;

    private LinearLayout followerLayout;

    private LinearLayout followLayout;

    /**
     * Every header view, handed to the activity as pinned views.
     */
    private ArrayList<View> allViews;

    /**
     * The two count areas, handed to the activity as scroll views; both are also in allViews.
     */
    private ArrayList<View> buttonViews;

    private UserActivity activity;

    public UserHeaderFragment(UserActivity activity) {
        super(R.layout.f_user_header_info);
        this.activity = activity;
    }

    /**
     * Set by setUser; bindUser, updateFollowStatus and the click handlers all dereference it, so
     * it must be set before any of them runs.
     */
    UserEntity user;

    public void setUser(UserEntity user) {
        this.user = user;
    }

    public boolean showHeader = true;

    @Override
    protected void initViews() {
        followerCountView = (TextView) findView(R.id.follower_count);
        followerLabel = (TextView) findView(R.id.follower_label);
        followingCountView = (TextView) findView(R.id.follow_count);
        followLabel = (TextView) findView(R.id.follow_label);
        splitLine = findView(R.id.split_line);
        nameView = (TextView) findView(R.id.user_name);
        followStatusView = (ImageView) findView(R.id.follow_status);
        followLayout = (LinearLayout) findView(R.id.follow_layout);
        followerLayout = (LinearLayout) findView(R.id.follower_layout);

        followStatusView.setOnClickListener(this);
        followerLayout.setOnClickListener(this);
        followLayout.setOnClickListener(this);

        allViews = new ArrayList<View>();
        allViews.add(followingCountView);
        allViews.add(nameView);
        allViews.add(followLabel);
        allViews.add(followerCountView);
        allViews.add(followerLabel);
        allViews.add(splitLine);
        allViews.add(followStatusView);
        allViews.add(followLayout);
        allViews.add(followerLayout);

        buttonViews = new ArrayList<View>();
        buttonViews.add(followerLayout);
        buttonViews.add(followLayout);

        // The views are registered with the activity before any user data is bound, so this
        // happens even while user is still null.
        activity.addPinnedViews(allViews);
        activity.addScrollViews(buttonViews);
        activity.setCoverImage(followStatusView);
        // Without a user yet, the views keep their layout contents until bindUser is called later.
        if (user != null) {
            bindUser();
        }
    }

    public void bindUser() {
        followingCountView.setText(String.valueOf(user.followingCount));
        followerCountView.setText(String.valueOf(user.followerCount));
        nameView.setText(user.nickName);
        updateFollowStatus();
        // The button is made visible only after updateFollowStatus has set its image, so it
        // appears with an image that matches the user.
        followStatusView.setVisibility(View.VISIBLE);
    }

    public void onClickFollowOrEdit(View v) {
        // The signed-in user is detected by comparing ids with TicketStore.userId; user.id must
        // not be null here.
        if (!user.id.equals(TicketStore.userId)) {
            ProgressDialogManager.INSTANCE.show(getActivity());
            // The endpoint comes from the current flag: "unfollow" when ifollow is true, "follow"
            // otherwise. The progress dialog is hidden in both callbacks.
            ApiClient.requestWithCallback(user.ifollow ? "unfollow" : "follow", ApiClient.newParams().addParam("userId", user.id), new ResponseCallback() {
                @Override
                public void onSuccess(DataMap data) {
                    ProgressDialogManager.INSTANCE.hide();
                    // The flag is flipped locally rather than read back from the response; the
                    // follower count on screen is not changed.
                    user.ifollow = !user.ifollow;
                    // The screen may have been left while the request was on its way.
                    if (isAdded()) updateFollowStatus();
                }

                @Override
                public void onError(Meta meta) {
                    ProgressDialogManager.INSTANCE.hide();
                    if (isAdded()) ToastUtil.show(getActivity(), getActivity().getString(R.string.net_error));
                }
            });
        } else {
            Intent intent = new Intent(getActivity(), EditProfileActivity.class);
            intent.putExtra("INTENT_IS_EDIT_FROM_MENU", true);
            // The activity's toString is passed under the user_activity key, the same extra the
            // FriendsActivity intents below carry.
            intent.putExtra(getString(R.string.user_activity), getActivity().toString());
            startActivity(intent);
        }
    }

    /**
     * Picks the button image from whether the user is the signed-in one and from the two follow
     * flags. For another user each call also logs an analytics event, so one is logged on every
     * bind as well as after each toggle.
     */
    void updateFollowStatus() {
        if (user.id.equals(TicketStore.userId)) {
            followStatusView.setImageResource(R.drawable.btn_modify_user_data);
        } else {
            // Example: ifollow true and followi false skips this branch and shows
            // btn_has_followed; ifollow false shows btn_not_followed whatever followi is.
            if (user.ifollow && user.followi) {
                FlurryAgent.logEvent(getString(R.string.follow_user));
                followStatusView.setImageResource(R.drawable.btn_both_followed);
            } else if (user.ifollow) {
                FlurryAgent.logEvent(getString(R.string.follow_user));
                followStatusView.setImageResource(R.drawable.btn_has_followed);
            } else {
                FlurryAgent.logEvent(getString(R.string.cancel_follow));
                followStatusView.setImageResource(R.drawable.btn_not_followed);
            }
        }
    }

    /**
     * Reads user.id, user.nickName and getActivity(), so it needs a bound user and an attached
     * fragment.
     */
    public void onClickFollower(View v) {
        Intent intent = new Intent(getActivity(), FriendsActivity.class);
        intent.putExtra("source", "followers");
        intent.putExtra("id", user.id);
        intent.putExtra("nickName", user.nickName);
        intent.putExtra(getString(R.string.user_activity), getActivity().toString());
        startActivity(intent);
    }

    /**
     * Same as onClickFollower except that the source extra is "followings".
     */
    public void onClickFollowing(View v) {
        Intent intent = new Intent(getActivity(), FriendsActivity.class);
        intent.putExtra("source", "followings");
        intent.putExtra("id", user.id);
        intent.putExtra("nickName", user.nickName);
        intent.putExtra(getString(R.string.user_activity), getActivity().toString());
        startActivity(intent);
    }

}
