/*
 * Shows a list of games as square icons in a grid cell layout. Each cell is sized to the owning
 * UserDetailHolder's columnWidth, loads its image through ImageLoader, and opens GameActivity with
 * that game's id when tapped. The list is read by position on every call, so whoever builds the
 * adapter decides what is shown.
 */
package me.weltator.android.post;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.makeramen.RoundedImageView;

import java.util.List;

import me.weltator.android.R;
import me.weltator.android.activity.GameActivity;
import me.weltator.android.bean.GameEntity;
import me.weltator.android.util.ImageLoader;

class GameIconAdapter extends BaseAdapter {
    private List<GameEntity> games;
    Context context;
    final UserDetailHolder parent;

    /**
     * The raw List is assigned to a List<GameEntity> field without a check, so any non-GameEntity
     * element only fails with a ClassCastException when getGame reads it.
     */
    public GameIconAdapter(UserDetailHolder parent, List games, Context context) {
        super();
        this.parent = parent;
        this.games = games;
        this.context = context;
    }

    @Override
    public int getCount() {
        return games.size();
    }

    @Override
    public Object getItem(int i) {
        return getGame(i);
    }

    public GameEntity getGame(int position) {
        return games.get(position);
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position, so ids are not stable across changes to the list.
        return i;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        // A recycled view is reused as is; only a missing view is inflated, with no parent passed.
        if (view == null)
            view = LayoutInflater.from(context).inflate(R.layout.c_user_gameicon, null);

        RoundedImageView gameIcon = (RoundedImageView) view.findViewById(R.id.game_icon);
        gameIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) gameIcon.getLayoutParams();
        // Width and height both come from parent.columnWidth, so icons are square and match the
        // grid column width; with a 162px column each icon is 162x162px.
        layoutParams.width = parent.columnWidth;
        layoutParams.height = parent.columnWidth;
        gameIcon.setLayoutParams(layoutParams);
        ImageLoader.INSTANCE.displayImage(getGame(i).icon, gameIcon);

        // The listener is set again on every call because a recycled view would otherwise still
        // open the game of the position it last showed.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, GameActivity.class);
                intent.putExtra("id", getGame(i).id);
                context.startActivity(intent);
            }
        });

        return view;
    }
}
