/*
 * List adapter showing games as rows of icon, name and rating; tapping a row opens GameActivity
 * for that game. Rows are inflated once and reused, and each getView call rebinds both the content
 * and the click handler for the current position. The click passes the game id and a source label
 * to the activity, then notifies the optional GameClickListener.
 */
package me.weltator.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.List;

import me.weltator.android.R;
import me.weltator.android.activity.GameActivity;
import me.weltator.android.bean.GameEntity;
import me.weltator.android.util.ImageLoader;

public class RelatedGameAdapter extends BaseAdapter {
    List<GameEntity> games;
    Context context;
    GameClickListener listener;

    public void setOnGameClickListener(GameClickListener listener) {
        this.listener = listener;
    }

    public RelatedGameAdapter(List<GameEntity> games, Context context) {
        this.games = games;
        this.context = context;
    }

    /**
     * Swaps the list reference rather than copying its contents, then redraws the rows.
     */
    public void setGames(List<GameEntity> gameList) {
        this.games = gameList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // The games list must not be null, since its size is read directly.
        return games.size();
    }

    @Override
    public Object getItem(int i) {
        return games.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids do not follow a game when setGames reorders or
        // replaces the list.
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Only new rows are inflated; recycled rows keep their views and are rebound below.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.c_folder_item, null);
        }
        // The handler is replaced on every bind so that a recycled row opens the game now at its
        // position; the game is read from games only at click time.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, GameActivity.class);
                intent.putExtra("id", games.get(position).id);
                intent.putExtra(context.getString(R.string.source_activity), context.getString(R.string.home_post_related_game));
                context.startActivity(intent);
                // The callback runs after startActivity, and only if one has been set.
                if (listener != null) {
                    listener.onGameClick();
                }
            }
        });
        ImageView gameIcon = (ImageView) convertView.findViewById(R.id.game_icon);
        TextView gameName = (TextView) convertView.findViewById(R.id.gameName);
        RatingBar gameRating = (RatingBar) convertView.findViewById(R.id.rating);
        GameEntity game = games.get(position);
        ImageLoader.INSTANCE.displayImage(game.icon, gameIcon);
        gameName.setText(game.name);
        gameRating.setRating(game.rating);
        return convertView;
    }
}
