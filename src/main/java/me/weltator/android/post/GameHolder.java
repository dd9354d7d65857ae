/*
 * Binds a game row: the icon and name, rating stars and a score when the rating is positive, and a
 * strip of platform icons sorted by descending weight. Tapping the row opens the game's page. The
 * download handler opens the game's market listing and the launch handler starts the installed
 * app; each needs a non-null package name. Every intent carries the calling activity's toString()
 * as its source extra.
 */
package me.weltator.android.post;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import me.weltator.android.R;
import me.weltator.android.activity.GameActivity;
import me.weltator.android.bean.CategoryEntity;
import me.weltator.android.bean.GameEntity;
import me.weltator.android.framework.EntityViewHolder;
import me.weltator.android.util.ImageLoader;
import me.weltator.android.util.LocalGameManager;

public class GameHolder extends EntityViewHolder<GameEntity> {

    public GameHolder(Context context) {
        super(context);
    }

    @Override
    public void bindData() {
        loadImage(R.id.game_icon, entity.icon);
        setText(R.id.game_name, entity.name);

        if (entity.rating > 0) {
            showView(R.id.rating_layout);
            setRating(R.id.rating, entity.rating);
            setRating(R.id.game_score, entity.ratingValue);
        } else {
            hideView(R.id.rating_layout);
        }

        // An empty platform list hides the strip with GONE, so it takes no space.
        if (entity.platforms.size() > 0) {
            LinearLayout contain = (LinearLayout) findView(R.id.game_platforms);
            contain.setVisibility(View.VISIBLE);
            renderPlatforms(entity.platforms, contain);
        } else {
            findView(R.id.game_platforms).setVisibility(View.GONE);
        }
    }

    private void renderPlatforms(List<CategoryEntity> platforms, LinearLayout contain) {
        // Clearing first keeps repeated binds from stacking new icons after the old ones.
        contain.removeAllViews();
        // The sort is in place, so the entity's own platforms list is reordered.
        sortPlatforms(platforms);

        for (int i = 0; i < platforms.size(); i++) {
            CategoryEntity pCategory = platforms.get(i);

            // Platforms without a photo are skipped, so the strip can hold fewer icons than there
            // are platforms.
            if (pCategory.photo == null) continue;
            ImageView imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imageView.setAdjustViewBounds(true);
            imageView.setPadding(0, 0, 0, 0);

            // Height is fixed to the platform_icon_height dimension in pixels. Width wraps the
            // image, and adjustViewBounds lets it follow the aspect ratio.
            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, context.getResources().getDimensionPixelSize(R.dimen.platform_icon_height));
            params.bottomMargin = 0;
            params.topMargin = 0;
            params.leftMargin = 0;
            params.rightMargin = 0;

            ImageLoader.INSTANCE.displayImage(pCategory.photo, imageView);
            contain.addView(imageView, params);
        }
    }

    private void sortPlatforms(List<CategoryEntity> platforms) {
        Collections.sort(platforms, new Comparator() {
            public int compareWeight(CategoryEntity categoryEntity, CategoryEntity categoryEntity2) {
                // Higher weight sorts first: weights 5 and 2 return -1, placing 5 ahead, and equal
                // weights return 0.
                return categoryEntity.weight > categoryEntity2.weight ? -1
                                                                      : ((categoryEntity.weight == categoryEntity2.weight) ? 0 : 1);
            }

            public int compare(Object p1, Object p2) {
                CategoryEntity pp1 = (CategoryEntity) p1;
                CategoryEntity pp2 = (CategoryEntity) p2;
                return compareWeight(pp1, pp2);
            }
        });
    }

    @Override
    public void onItemClick() {
        Intent intent = new Intent(context, GameActivity.class);
        intent.putExtra("id", entity.id);
        intent.putExtra(context.getString(R.string.source_activity), ((Activity) context).toString());
        context.startActivity(intent);
    }

    public void onClickDownload(View v) {
        String pkg = entity.packageName;
        if ( pkg != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The market scheme asks the system for a store listing of this package; if no app
            // handles it, startActivity throws ActivityNotFoundException.
            intent.setData(Uri.parse("market://details?id=" + pkg));
            intent.putExtra(context.getString(R.string.source_activity), ((Activity) context).toString());
            context.startActivity(intent);
        }
    }

    public void onClickLaunch(View v) {
        String pkg = entity.packageName;
        // Launch runs only if LocalGameManager reports the package as installed and the package
        // manager returns a launch intent; otherwise the click does nothing.
        if (pkg !=null && LocalGameManager.isInstalled(pkg)) {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkg);
            if (intent == null) return;
            intent.putExtra(context.getString(R.string.source_activity), ((Activity) context).toString());
            context.startActivity(intent);
        }
    }
}
