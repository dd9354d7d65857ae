/*
 * Shows the activity's games as icon-and-name cells. Each icon gets a GameClickListener for its
 * position, which writes the chosen game back to the activity. The adapter keeps the list it was
 * given, so changes to games show after the adapter is notified.
 */
package me.weltator.android.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import me.weltator.android.R;
import me.weltator.android.bean.GameEntity;

public class SelectGameAdapter extends BaseAdapter {
    final SelectGameActivity activity;
    private Context c;
    public List<GameEntity> games;
    private LayoutInflater li;

    @Override
    public Object getItem(int position) {
        return getGame(position);
    }

    public SelectGameAdapter(SelectGameActivity sga, Context c, List<GameEntity> games) {
        activity = sga;
        this.c = c;
        this.games = games;
    }

    @Override
    public int getCount() {
        return this.games.size();
    }

    public GameEntity getGame(int position) {
        return this.games.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every position reports id 0, so item ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The inflater is fetched once from the context. A new view is inflated on every call, and
        // convertView is not reused.
        if (this.li == null) {
            this.li = (LayoutInflater) this.c.getSystemService("layout_inflater");
        }
        View view = this.li.inflate(R.layout.c_select_game, parent, false);
        assert view != null;
        ImageView game_icon = (ImageView) view.findViewById(R.id.game_icon);
        GameEntity game = getGame(position);
        game_icon.setImageDrawable(game.localIcon);
        // The icon is sized to the activity's iconSize in both width and height.
        activity.setIconSize(game_icon, this.activity.iconSize, this.activity.iconSize);
        // The listener captures this position, so clicks resolve the game through getGame at click
        // time.
        game_icon.setOnClickListener(new GameClickListener(this, position));
        ((TextView) view.findViewById(R.id.game_name)).setText(game.name);
        return view;
    }
}
