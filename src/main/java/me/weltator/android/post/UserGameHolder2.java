package me.weltator.android.post;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.List;

import me.weltator.android.R;
import me.weltator.android.activity.GameActivity;
import me.weltator.android.activity.HomeActivity;
import me.weltator.android.activity.UserActivity;
import me.weltator.android.bean.UserEntity;
import me.weltator.android.bean.UserGameEntity;
import me.weltator.android.framework.BaseActivity;
import me.weltator.android.framework.EntityViewHolder;
import me.weltator.android.util.DensityUtil;
import me.weltator.android.util.LocalGameManager;
import me.weltator.android.util.StringUtil;
import me.weltator.android.util.ViewHelper;
import org.apache.commons.lang3.StringUtils;

/**
 * Binds a UserGameEntity (one user's entry for a game) into a row with the game icon, name,
 * rating, comment and tags, new-post and new-user counters, actions that depend on whether the
 * game is installed, and a strip of recent user avatars. How many avatars fit depends on measured
 * widths, so bindData lays the strip out at once and again through a one-shot global layout
 * listener. Taps route by name through bindClick to the onClick methods, several of which cast
 * context to Activity, BaseActivity or HomeActivity.
 */
@SuppressLint("NewApi")
public class UserGameHolder2 extends EntityViewHolder<UserGameEntity> {

    public UserGameHolder2(Context context) {
        super(context);
    }

    @Override
    public void bindData() {
        // The 60dp icon size is converted to pixels so the image is loaded at the size it is
        // shown.
        int iconSize = BaseActivity.dpToPx(60, context);
        loadImage(R.id.game_icon, entity.game.icon, iconSize, iconSize);
        setText(R.id.game_name, entity.game.name);

        // A rating of zero or less counts as unrated and hides the rating bar.
        if (entity.rating > 0) {
            setRating(R.id.rating, entity.rating);
            showView(R.id.rating);
        } else {
            hideView(R.id.rating);
        }

        if (StringUtils.isEmpty(entity.comment)) {
            hideView(R.id.comment);
        } else {
            setText(R.id.comment, entity.comment);
            showView(R.id.comment);
        }
        // tags must not be null; the tags are joined with single spaces, so ["rpg", "coop"]
        // becomes "rpg coop".
        if (entity.tags.size() == 0) {
            hideView(R.id.tags);
        } else {
            setText(R.id.tags, StringUtil.join(entity.tags, " "));
            showView(R.id.tags);
        }

        // The counter is shown with a plus sign, so a newPostCount of 3 reads "+3".
        if (entity.game.newPostCount > 0) {
            setText(R.id.new_post_count, "+" + entity.game.newPostCount);
            showView(R.id.new_post_count);
            showView(R.id.label_post);
        } else {
            hideView(R.id.new_post_count);
            hideView(R.id.label_post);
        }

        if (entity.game.newUserCount > 0) {
            setText(R.id.new_user_count, "+" + entity.game.newUserCount);
            showView(R.id.new_user_count);
            showView(R.id.label_user);
        } else {
            hideView(R.id.new_user_count);
            hideView(R.id.label_user);
        }

        // The divider only appears when both counters are visible, while the whole status block
        // below needs just one of them.
        if (entity.game.newUserCount > 0 && entity.game.newPostCount > 0) {
            showView(R.id.split_new_post_user_line);
        } else {
            hideView(R.id.split_new_post_user_line);
        }

        if (entity.game.newUserCount > 0 || entity.game.newPostCount > 0) {
            showView(R.id.new_status_layout);
        } else {
            hideView(R.id.new_status_layout);
        }

        // Installed games get launch and screen-record actions; other games get record and, if a
        // package name exists, download. actions_sep1 is hidden in both branches.
        if (LocalGameManager.isInstalled(entity.game.packageName)) {
            showView(R.id.lauch_btn);
            hideView(R.id.download_btn);

            showView(R.id.recordscreen_btn);
            hideView(R.id.record_btn);

            hideView(R.id.actions_sep1);

        } else {
            hideView(R.id.actions_sep1);
            // A null or empty package name hides download, since the store page is looked up by
            // that name.
            if (entity.game.packageName != null && entity.game.packageName.length() > 0)
                showView(R.id.download_btn);
            else
                hideView(R.id.download_btn);
            hideView(R.id.lauch_btn);

            hideView(R.id.recordscreen_btn);
            showView(R.id.record_btn);
        }

        // On a fresh view the measured widths are still 0, so this first call returns early and
        // the listener's call does the real layout.
        layoutRecentUsers();
        addLayoutListener();

        bindClick(R.id.download_btn, "download");
        bindClick(R.id.lauch_btn, "launch");

        bindClick(R.id.record_btn, "record");
        bindClick(R.id.recordscreen_btn, "recordScreen");

        bindClick(R.id.game_content_layout, "gameContent");
    }

    // Lays out the recent users again once the view has been measured, then stops listening
    public void addLayoutListener() {
        // Each bind adds a new listener, and each one removes itself after its first layout pass,
        // so listeners do not pile up.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                layoutRecentUsers();
                removeLayoutListener(view, this);
            }
        });
    }

    public void onClickGameContent(View v) {
        Intent intent = new Intent(context, GameActivity.class);
        intent.putExtra("id", entity.game.id);
        // The activity's toString is passed under the key read from R.string.source_activity, and
        // the cast needs an Activity context.
        intent.putExtra(context.getString(R.string.source_activity), ((Activity) context).toString());
        context.startActivity(intent);
    }

    // removeGlobalOnLayoutListener was replaced by removeOnGlobalLayoutListener in API 16
    public void removeLayoutListener(View v, ViewTreeObserver.OnGlobalLayoutListener listener) {
        if (Build.VERSION.SDK_INT < 16) {
            v.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
        } else {
            v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        }
    }

    @Override
    public void release() {

    }

    // Fills the space left beside the new-status counts with as many recent user avatars as fit
    public void layoutRecentUsers() {
        LinearLayout statusLayout = (LinearLayout) view.findViewById(R.id.new_status_layout);
        LinearLayout countLayout = (LinearLayout) view.findViewById(R.id.new_status_count_layout);

        // The space is whatever the status layout has beyond the counters; it is 0 before the
        // first measure pass.
        int leftSpace = statusLayout.getMeasuredWidth() - countLayout.getMeasuredWidth();
        Log.d("debug", "leftSpace --- " + leftSpace);
        // Only exactly 0 stops early; a negative value still clears the strip but yields no
        // avatars.
        if (leftSpace == 0) {
            return;
        }

        List<UserEntity> recentUsers = entity.game.recentUsers;
        LinearLayout recentUserLayout = (LinearLayout) findView(R.id.recent_user_layout);
        if (recentUsers != null && recentUsers.size() > 0) {
            recentUserLayout.setVisibility(View.VISIBLE);
            // Clearing first lets the bind call and the listener call both run without adding the
            // avatars twice.
            recentUserLayout.removeAllViews();
            // Each avatar takes 27dp plus an 8dp right margin. At density 2 that is 70px, so 300px
            // of space fits 300 / 70 = 4.28, truncated to 4.
            int count = (int) ((leftSpace) / (DensityUtil.INSTANCE.dpToPx(27f) + DensityUtil.INSTANCE.dpToPx(8f)));

            // The count is also capped by the list size and by newUserCount, so a newUserCount of
            // 0 shows no avatars even though the strip is visible.
            for (int i = 0; i < recentUsers.size() && i < count && i < entity.game.newUserCount; i++) {
                addRecentUser(recentUsers.get(i), recentUserLayout, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, UserActivity.class);
                        intent.putExtra(context.getString(R.string.source_activity), ((BaseActivity) context).toString());
                        // The user id comes from the tag addRecentUser set, so each avatar opens
                        // its own user.
                        intent.putExtra("id", (String) v.getTag());
                        startActivity(intent);
                    }
                });
                // Passing 0 for both specs measures with UNSPECIFIED mode, refreshing the strip's
                // own size after each avatar is added.
                recentUserLayout.measure(0, 0);
            }
        } else {
            recentUserLayout.setVisibility(View.GONE);
        }

        view.requestLayout();
    }

    public void onClickDownload(View v) {
        String packageName = entity.game.packageName;
        // A market URI asks the system to open the store page for that package.
        if (packageName != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + packageName));
            intent.putExtra(context.getString(R.string.source_activity), ((Activity) context).toString());
            context.startActivity(intent);
        }
    }

    private void addRecentUser(UserEntity recentUser, LinearLayout layout, View.OnClickListener listener) {
        // The size is truncated to whole pixels and used for both the image and its layout box, so
        // avatars stay square.
        int size = (int) DensityUtil.INSTANCE.dpToPx(27f);
        ImageView avatar = ViewHelper.INSTANCE.createRoundedUrlImage(context, recentUser.avatar, size);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(size, size);
        layoutParams.rightMargin = (int) DensityUtil.INSTANCE.dpToPx(8f);
        layout.addView(avatar, layoutParams);
        avatar.setOnClickListener(listener);
        // The tag carries the user id that the shared click listener reads back.
        avatar.setTag(recentUser.id);
    }

    public void onClickLaunch(View v) {
        String packageName = entity.game.packageName;
        // Installation is checked again at click time, and a package with no launch intent makes
        // the tap do nothing.
        if (packageName != null && LocalGameManager.isInstalled(packageName)) {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent == null) {
                return;
            }
            intent.putExtra(context.getString(R.string.source_activity), ((Activity) context).toString());
            context.startActivity(intent);
        }
    }

    public void onClickRecordScreen(View v) {
        // The record actions need a HomeActivity context; any other context throws
        // ClassCastException here.
        HomeActivity activity = (HomeActivity) context;
        activity.launchGame(entity.game);
    }

    public void onClickRecord(View v) {
        HomeActivity activity = (HomeActivity) context;
        activity.recordGame(entity.game);
    }
}
