/*
 * Opens GameTimerShaftActivity for the header's bound game, passing the entity through a static
 * setter and its id as the "id" extra; bindGame must already have set userGame.
 */
package me.weltator.android.fragment;

import android.content.Intent;
import android.view.View;

import me.weltator.android.activity.GameTimerShaftActivity;

class TimerShaftClickListener implements View.OnClickListener {

    final MyGameHeaderFragment fragment;

    TimerShaftClickListener(MyGameHeaderFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(fragment.getActivity(), GameTimerShaftActivity.class);
        GameTimerShaftActivity.setUserGame(fragment.userGame);
        intent.putExtra("id", fragment.userGame.id);
        fragment.startActivity(intent);
    }
}
