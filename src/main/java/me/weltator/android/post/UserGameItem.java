/*
 * Binds a row for one of the user's games: its icon, its name, an optional rating, and three
 * tappable areas registered under the keys recordScreen, launch and gameContent. The content area
 * opens GameActivity for the game, the record-screen control hands the game to the hosting
 * HomeActivity, and the launch control starts the installed app.
 */
package me.weltator.android.post;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import me.weltator.android.R;
import me.weltator.android.activity.GameActivity;
import me.weltator.android.activity.HomeActivity;
import me.weltator.android.bean.UserGameEntity;
import me.weltator.android.framework.EntityViewHolder;
import me.weltator.android.util.LocalGameManager;

public class UserGameItem extends EntityViewHolder<UserGameEntity> {

    public UserGameItem(Context context) {
        super(context);
    }

    @Override
    public void bindData() {
        loadImage(R.id.game_icon, entity.game.icon);
        setText(R.id.game_name, entity.game.name);
        // A rating of zero or below counts as none, so the rating view is hidden rather than shown
        // empty.
        if (entity.rating > 0) {
            setRating(R.id.rating, entity.rating);
        } else {
            hideView(R.id.rating);
        }
        //添加点击标签
        bindClick(R.id.recordscreen_btn,"recordScreen");
        bindClick(R.id.lauch_btn,"launch");
        bindClick(R.id.game_content_layout,"gameContent");
    }

    @Override
    public void onItemClick() {}

    public void onClickGameContent(View v) {
        Intent intent = new Intent(context, GameActivity.class);
        intent.putExtra("id", entity.game.id);
        intent.putExtra(context.getString(R.string.source_activity), ((Activity) context).toString());
        context.startActivity(intent);
    }

    /**
     * Casts the context to HomeActivity, so this handler works only when the row is hosted there.
     */
    public void onClickRecordScreen(View v) {
        ((HomeActivity)context).launchGame(entity.game);
    }

    public void onClickLaunch(View v) {
        String packageName = entity.game.packageName;
        // Launching happens only for a known package that LocalGameManager reports as installed;
        // otherwise the tap does nothing.
        if (packageName != null && LocalGameManager.isInstalled(packageName)) {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            // getLaunchIntentForPackage returns null for a package with no launcher activity, and
            // the tap is then ignored.
            if (intent == null) return;
            intent.putExtra(context.getString(R.string.source_activity),((Activity)context).toString());
            context.startActivity(intent);
        }
    }
}
