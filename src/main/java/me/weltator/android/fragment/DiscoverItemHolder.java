/*
 * Binds one discovery row and handles taps on it. Binding fills the title, banner and icon, shows
 * the platform icons through the adapter or hides their row, and sizes the banner from the height
 * the adapter shares. A tap first reports a view to "discovery/pv", then opens a user, post, game
 * or game-timeline screen according to the entry's type.
 */
package me.weltator.android.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.LinearLayout;

import me.weltator.android.R;
import me.weltator.android.activity.GameActivity;
import me.weltator.android.activity.GameTimerShaftActivity;
import me.weltator.android.activity.PostActivity;
import me.weltator.android.activity.UserActivity;
import me.weltator.android.bean.DiscoverEntity;
import me.weltator.android.framework.ApiClient;
import me.weltator.android.framework.EntityViewHolder;
import me.weltator.android.util.DimenUtil;

class DiscoverItemHolder extends EntityViewHolder<DiscoverEntity> {
    final DiscoverAdapter adapter;

    DiscoverItemHolder(DiscoverAdapter discoverAdapter, Context context) {
        super(context);
        adapter = discoverAdapter;
    }

    @Override
    public void bindData() {
        setValue(R.id.title, this.entity.title);
        // The banner URL gets a w parameter with the row's current width. For example, banner
        // "b.jpg" on a 720-pixel row becomes "b.jpg?w=720". An unlaid-out view reports width 0.
        setValue(R.id.banner, new StringBuilder(String.valueOf(this.entity.banner)).append("?w=").append(this.view.getWidth()).toString());
        loadImage(R.id.avatar, this.entity.icon);
        // A null or empty platform list hides the layout so a recycled row shows no stale icons.
        if (this.entity.platforms == null || this.entity.platforms.size() <= 0) {
            hideView(R.id.platforms_layout);
        } else {
            showView(R.id.platforms_layout);
            adapter.showPlatformIcons(this.entity.platforms, (LinearLayout) findView(R.id.platforms_layout));
        }
        // banner height is half of the usable screen width, computed once
        if (adapter.bannerHeight == 0) {
            // For example, a 1080-pixel screen with 24 pixels of padding on each side gives 1032,
            // which the next line halves to 516. The padding of whichever row binds first is used
            // for all rows.
            adapter.bannerHeight = (DimenUtil.INSTANCE.getScreenWidth() - this.view.getPaddingLeft()) - this.view.getPaddingRight();
            adapter.bannerHeight /= 2;
        }
        // Set on every bind so each recycled row carries the shared height.
        this.view.findViewById(R.id.banner).getLayoutParams().height = adapter.bannerHeight;
    }

    @Override
    public void onItemClick() {
        // The view is reported for every type, including values outside 0 to 3, which then open
        // nothing.
        ApiClient.request("discovery/pv", ApiClient.newParams().addParam("discoveryId", this.entity.id));
        if (this.entity.type == 0) {
            Intent intent = new Intent(adapter.fragment.getActivity(), UserActivity.class);
            intent.putExtra("id", this.entity.objectId);
            // The extra's key comes from the source_activity string, and its value is the host
            // activity's toString(). The cast requires the holder's context to be an Activity.
            intent.putExtra(this.context.getString(R.string.source_activity), ((Activity) this.context).toString());
            startActivity(intent);
        } else if (this.entity.type == 1) {
            Intent intent = new Intent(adapter.fragment.getActivity(), PostActivity.class).putExtra("id", this.entity.objectId);
            intent.putExtra(this.context.getString(R.string.source_activity), ((Activity) this.context).toString());
            startActivity(intent);
        } else if (this.entity.type == 2) {
            Intent intent = new Intent(adapter.fragment.getActivity(), GameActivity.class).putExtra("id", this.entity.objectId);
            intent.putExtra(this.context.getString(R.string.source_activity), ((Activity) this.context).toString());
            startActivity(intent);
        } else if (this.entity.type == 3) {
            Intent intent = new Intent(adapter.fragment.getActivity(), GameTimerShaftActivity.class).putExtra("id", this.entity.objectId);
            intent.putExtra(this.context.getString(R.string.source_activity), ((Activity) this.context).toString());
            startActivity(intent);
        }
    }
}
