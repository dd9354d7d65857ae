/*
 * Opens GameActivity for the game whose icon was tapped, passing the game's id as the "id" extra.
 * One listener is created per icon shown in the recent-games row.
 */
package me.weltator.android.fragment;

import android.content.Intent;
import android.view.View;

import me.weltator.android.activity.GameActivity;
import me.weltator.android.bean.GameEntity;

class GameIconClickListener implements View.OnClickListener {
    final RecommendPersonFragment fragment;
    private final GameEntity game;

    GameIconClickListener(RecommendPersonFragment recommendPersonFragment, GameEntity gameEntity) {
        fragment = recommendPersonFragment;
        game = gameEntity;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(fragment.getActivity(), GameActivity.class);
        intent.putExtra("id", game.id);
        fragment.startActivity(intent);
    }
}
